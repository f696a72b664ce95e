/*
 * Handles /register by passing args to ToolBox.sendPassword with the "register" call: "registered"
 * authenticates the name and confirms, and "taken" reports the name as already registered.
 */
package cc.leet.leetauth.command;

import cc.leet.leetauth.LeetAuth;
import cc.leet.leetauth.util.Message;
import cc.leet.leetauth.util.ToolBox;

import cn.nukkit.command.Command;
import cn.nukkit.command.CommandSender;

public class RegisterCommand extends Command {

    private LeetAuth plugin;

    public RegisterCommand(LeetAuth plugin) {
        super("register", "Register your name with a password", "/register <password>");
        this.plugin = plugin;
    }

    @Override
    public boolean execute(CommandSender sender, String label, String[] args) {
        String answer = ToolBox.sendPassword(this.plugin, sender, "register", args);

        // Any other answer, null included, sends nothing further.
        if("registered".equals(answer)) {
            this.plugin.authenticate(sender.getName());
            sender.sendMessage(Message.registered());
        } else if("taken".equals(answer)) {
            sender.sendMessage(Message.alreadyRegistered());
        }
        return true;
    }
}
