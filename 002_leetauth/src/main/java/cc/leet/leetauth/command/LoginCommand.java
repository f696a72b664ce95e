/*
 * Handles /login by passing args to ToolBox.sendPassword with the "login" call and turning its
 * one-word answer into a message: "ok" also authenticates the sender's name, while "wrong" and
 * "unknown" only report.
 */
package cc.leet.leetauth.command;

import cc.leet.leetauth.LeetAuth;
import cc.leet.leetauth.util.Message;
import cc.leet.leetauth.util.ToolBox;

import cn.nukkit.command.Command;
import cn.nukkit.command.CommandSender;

public class LoginCommand extends Command {

    private LeetAuth plugin;

    public LoginCommand(LeetAuth plugin) {
        super("login", "Log in with your password", "/login <password>");
        this.plugin = plugin;
    }

    @Override
    public boolean execute(CommandSender sender, String label, String[] args) {
        String answer = ToolBox.sendPassword(this.plugin, sender, "login", args);

        // A null answer matches no branch, so nothing more is sent; execute returns true in every
        // case.
        if("ok".equals(answer)) {
            this.plugin.authenticate(sender.getName());
            sender.sendMessage(Message.loggedIn());
        } else if("wrong".equals(answer)) {
            sender.sendMessage(Message.wrongPassword());
        } else if("unknown".equals(answer)) {
            sender.sendMessage(Message.notRegistered());
        }
        return true;
    }
}
