/*
 * Runs the name lookup off the main thread. The constructor captures every value the request
 * needs, onRun makes the network call and stores the one-word answer, or "error", as the task
 * result. onCompletion, which receives the Server, reads that result back and picks the message.
 */
package cc.leet.leetauth.task;

import cc.leet.leetauth.LeetAuth;
import cc.leet.leetauth.util.Message;
import cc.leet.leetauth.util.ToolBox;

import cn.nukkit.Player;
import cn.nukkit.Server;
import cn.nukkit.scheduler.AsyncTask;

import java.io.IOException;

/**
 * Asks the service whether the name is registered, then tells the player, on the main thread, to
 * /register or to /login.
 */
public class UserLookupTask extends AsyncTask {

    private LeetAuth plugin;
    private String name;
    private String apiUrl;
    private int apiPort;
    private String[] parameters;

    public UserLookupTask(LeetAuth plugin, String version, String name, String uuid, String address,
                          String serverIp, int serverPort, String apiKey, String apiUrl, int apiPort) {
        this.plugin = plugin;
        this.name = name;
        this.apiUrl = apiUrl;
        this.apiPort = apiPort;
        // Alternating name and value pairs, as ToolBox.request reads them; the server part is
        // joined as "ip:port".
        this.parameters = new String[] {"key", apiKey, "name", name, "uuid", uuid, "address", address,
                "server", serverIp + ":" + serverPort, "version", version};
    }

    @Override
    public void onRun() {
        try {
            this.setResult(ToolBox.request(this.apiUrl, this.apiPort, "lookup", this.parameters));
        } catch(IOException e) {
            this.plugin.getLogger().warning("Lookup of " + this.name + " failed: " + e.getMessage());
            this.setResult("error");
        }
    }

    @Override
    public void onCompletion(Server server) {
        // The player is fetched again by name because they may have left while the request ran;
        // then nothing is sent.
        Player player = server.getPlayer(this.name);
        if(player == null) {
            return;
        }
        if("registered".equals(this.getResult())) {
            player.sendMessage(Message.login());
        } else if("unregistered".equals(this.getResult())) {
            player.sendMessage(Message.register());
        } else {
            player.sendMessage(Message.serviceError());
        }
    }
}
