package cc.leet.leetauth.util;

import cc.leet.leetauth.LeetAuth;

import cn.nukkit.utils.Config;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

/**
 * Keeps the plugin's messages in messages.yml in the data folder, written from the default in the jar
 * when missing, and a map of key to text read from it.
 */
public class MessageHandler {

    private Config messageConfig;
    private Map<String, String> messages = new HashMap<String, String>();

    public void reloadMessageConfig() {
        LeetAuth plugin = LeetAuth.getPlugin();
        plugin.saveResource("messages.yml");
        messageConfig = new Config(new File(plugin.getDataFolder(), "messages.yml"), Config.YAML);
    }

    public void saveMessageConfig() {
        messageConfig.save();
    }

    public void reloadMessageMap() {
        messages.clear();
        for(Map.Entry<String, Object> entry : messageConfig.getAll().entrySet()) {
            messages.put(entry.getKey(), String.valueOf(entry.getValue()));
        }
    }

    public String getMessage(String key) {
        return messages.get(key);
    }
}
