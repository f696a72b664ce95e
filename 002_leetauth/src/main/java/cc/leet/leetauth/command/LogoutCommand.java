/*
 * Handles /logout by clearing the sender's authenticated state and confirming, with no checks: any
 * sender, the console included, and any arguments are accepted, and it always returns true.
 */
package cc.leet.leetauth.command;

import cc.leet.leetauth.LeetAuth;
import cc.leet.leetauth.util.Message;

import cn.nukkit.command.Command;
import cn.nukkit.command.CommandSender;

public class LogoutCommand extends Command {

    private LeetAuth plugin;

    public LogoutCommand(LeetAuth plugin) {
        super("logout", "Log out", "/logout");
        this.plugin = plugin;
    }

    @Override
    public boolean execute(CommandSender sender, String label, String[] args) {
        this.plugin.deauthenticate(sender.getName());
        sender.sendMessage(Message.loggedOut());
        return true;
    }
}
