package cc.leet.leetauth.task;

import cc.leet.leetauth.LeetAuth;
import cc.leet.leetauth.util.ToolBox;

import cn.nukkit.scheduler.PluginTask;

import java.io.IOException;

/**
 * Asks the service at APIURL:APIPORT for an api key and keeps it in APIKEY and as api-key in
 * config.yml, so the next start uses it.
 */
public class EnrollTask extends PluginTask<LeetAuth> {

    public EnrollTask(LeetAuth owner) {
        super(owner);
    }

    @Override
    public void onRun(int currentTick) {
        LeetAuth plugin = this.getOwner();
        try {
            plugin.APIKEY = ToolBox.request(plugin.APIURL, plugin.APIPORT, "enroll",
                    "version", plugin.getDescription().getVersion());
        } catch(IOException e) {
            plugin.getLogger().error("Enrolment at " + plugin.APIURL + ":" + plugin.APIPORT + " failed: " + e.getMessage());
            return;
        }
        plugin.getConfig().set("api-key", plugin.APIKEY);
        plugin.saveConfig();
        plugin.getLogger().info("Enrolled at " + plugin.APIURL + "; the api-key is saved in config.yml");
    }
}
