package cc.leet.leetauth.util;

import cc.leet.leetauth.LeetAuth;

import cn.nukkit.Player;
import cn.nukkit.command.CommandSender;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.HexFormat;

public class ToolBox {

    public static String bytesToHex(byte[] bytes) {
        return HexFormat.of().formatHex(bytes);
    }

    /**
     * Calls the auth service at https://url:port/call with the given query parameters (name, value,
     * name, value...) and returns its one-word answer. The connection uses the socket factory that
     * LeetAuth.onEnable sets for every HttpsURLConnection.
     */
    public static String request(String url, int port, String call, String... parameters) throws IOException {
        StringBuilder query = new StringBuilder();
        for (int i = 0; i < parameters.length; i += 2) {
            query.append(i == 0 ? "?" : "&").append(parameters[i]).append('=')
                    .append(URLEncoder.encode(parameters[i + 1], StandardCharsets.UTF_8));
        }
        try (InputStream in = new URL("https", url, port, "/" + call + query).openStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8).trim();
        }
    }

    /**
     * Sends the player's name and the salted hash of the password in args[0] to the service's call
     * and returns the answer. The console, a missing password and an unreachable service are told so
     * and give null.
     */
    public static String sendPassword(LeetAuth plugin, CommandSender sender, String call, String[] args) {
        if(!(sender instanceof Player)) {
            sender.sendMessage(Message.playersOnly());
            return null;
        }
        if(args.length < 1) {
            sender.sendMessage(Message.missingPassword());
            return null;
        }
        String name = sender.getName();
        try {
            return request(plugin.APIURL, plugin.APIPORT, call, "key", plugin.APIKEY, "name", name,
                    "hash", plugin.hash(name.toLowerCase(), args[0]));
        } catch(IOException e) {
            plugin.getLogger().warning("Auth service call " + call + " failed: " + e.getMessage());
            sender.sendMessage(Message.serviceError());
            return null;
        }
    }
}
