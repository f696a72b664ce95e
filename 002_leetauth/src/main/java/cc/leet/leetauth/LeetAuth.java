/*
 * Runs the authentication plugin's lifecycle and keeps the shared auth state and password hashing
 * used by the commands and listener. onEnable clears old "defaults" files and loads settings. If
 * no API key is set, it schedules enrollment. It then registers the three commands and the
 * listener and installs a process-wide TLS socket factory. The players map, keyed by player name,
 * is the single record of who is authenticated: authenticate and deauthenticate write it, and
 * isAuthenticated reads it for every guarded event.
 */
package cc.leet.leetauth;

import cc.leet.leetauth.command.LoginCommand;
import cc.leet.leetauth.command.LogoutCommand;
import cc.leet.leetauth.command.RegisterCommand;
import cc.leet.leetauth.task.EnrollTask;
import cc.leet.leetauth.util.MessageHandler;
import cc.leet.leetauth.util.ToolBox;

import cn.nukkit.Player;
import cn.nukkit.plugin.PluginBase;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.nio.file.Files;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;

import jonelo.jacksum.JacksumAPI;
import jonelo.jacksum.algorithm.AbstractChecksum;

public class LeetAuth extends PluginBase {

    /**
     * Set at the start of onEnable, so getPlugin returns null until the plugin has been enabled.
     */
    private static LeetAuth plugin;
    private static MessageHandler messageHandler = new MessageHandler();

    /**
     * Maps a player name to whether that player is authenticated. Entries are not removed on quit,
     * only flipped to false.
     */
    public Map<String, Boolean> players = new HashMap<String, Boolean>();
    /**
     * Only cleared in this class, during onDisable.
     */
    public static ConcurrentHashMap<String, Long> running = new ConcurrentHashMap<String, Long>();
    public static List<String> needsUpdate = new ArrayList<String>();
    public String APIKEY;
    public String APIURL;
    public int APIPORT;
    public TrustManager[] trustManagers;
    public SSLContext sslContext;
    public HostnameVerifier hostnameVerifier;
    public int passwordLength;

    @Override
    public void onEnable() {
        plugin = this;

        if(!Files.exists(this.getDataFolder().toPath())) {
            if(!this.getDataFolder().mkdir()) {
                this.getLogger().critical("Failed to create data folder!");
            }
        }

        File folder = new File(this.getDataFolder().getAbsolutePath());

        // Files whose names start with "defaults" are deleted before saveDefaultConfig runs. A
        // failed delete is only logged, and startup continues.
        File[] temp = folder.listFiles();
        if(temp != null) {
            for(File file : temp) {
                if(file.getName().startsWith("defaults") && !file.delete()) {
                    this.getLogger().warning("Failed to delete temporary file " + file.getName() + " in "+ file.getAbsolutePath());
                }
            }
        }

        this.saveDefaultConfig();
        // Must run before the API key check below, because it is what fills APIKEY, APIURL and
        // APIPORT from the config.
        this.reloadSettings();


        // An empty key means the server is not enrolled. The URL and port are forced back to the
        // built-in defaults, whatever the config said, and enrollment runs as a synchronous
        // scheduler task.
        if(this.APIKEY.length() < 1) {
            this.APIURL = "api.leet.cc";
            this.APIPORT = 443;
            this.getServer().getScheduler().scheduleTask(new EnrollTask(plugin));
        }

        this.getServer().getCommandMap().register("login", new LoginCommand(plugin));
        this.getServer().getCommandMap().register("register", new RegisterCommand(plugin));
        this.getServer().getCommandMap().register("logout", new LogoutCommand(plugin));

        this.getServer().getPluginManager().registerEvents(new LeetListener(plugin), this);

        try {
            //Use the platform's default trust managers so certificate chains are validated
            TrustManagerFactory trustManagerFactory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            // Passing a null KeyStore makes the factory fall back to the JVM's default trust
            // store.
            trustManagerFactory.init((KeyStore) null);
            trustManagers = trustManagerFactory.getTrustManagers();

            sslContext = SSLContext.getInstance("SSL");
            sslContext.init(null, trustManagers, new SecureRandom());
        } catch (NoSuchAlgorithmException | KeyManagementException | KeyStoreException e) {
            e.printStackTrace();
        }

        // Replaces the default socket factory for every HttpsURLConnection in the JVM, not only
        // this plugin's requests.
        HttpsURLConnection.setDefaultSSLSocketFactory(sslContext.getSocketFactory());

        // Defers to whatever default verifier HttpsURLConnection holds at the moment each check
        // runs.
        hostnameVerifier = new HostnameVerifier() {
            @Override
            public boolean verify(String hostname, SSLSession session) {
                return HttpsURLConnection.getDefaultHostnameVerifier().verify(hostname, session);
            }
        };


    }

    @Override
    public void onDisable() {
        // Message config is written before the in-memory state is cleared.
        messageHandler.saveMessageConfig();
        running.clear();
        needsUpdate.clear();
        players.clear();
    }

    public void reloadSettings() {
        this.reloadConfig();

        // Each value falls back to its default when the key is absent, and the cast assumes the
        // stored type matches.
        this.APIKEY =       (String)    this.getConfig().get("api-key", "");
        this.APIURL =       (String)    this.getConfig().get("api-url", "api.leet.cc");
        this.APIPORT =      (Integer)   this.getConfig().get("api-port", 443);

        messageHandler.reloadMessageConfig();
        messageHandler.saveMessageConfig();
        messageHandler.reloadMessageMap();
    }

    public static LeetAuth getPlugin() {
        return plugin;
    }

    /**
     * Always returns true, because it reads back the value it has just stored. If the player is
     * online, it also removes effect 15, the one the listener adds on join.
     */
    public boolean authenticate(String p) {
        this.players.put(p, true);
        Player player = this.getServer().getPlayer(p);
        if(player != null) {
            player.removeEffect(15);
        }
        return this.players.get(p);
    }

    public static MessageHandler getMessageHandler() {
        return messageHandler;
    }

    /**
     * Always returns true, because the stored false is negated on read.
     */
    public boolean deauthenticate(String p) {
        this.players.put(p, false);
        return !this.players.get(p);
    }

    /**
     * Names never seen by the join handler count as unauthenticated.
     */
    public boolean isAuthenticated(String p) {
        if(!this.players.containsKey(p))
            return false;
        return this.players.get(p);
    }
    
    /**
     * Takes SHA-512 of password+salt and Whirlpool of salt+password, XORs them byte by byte and
     * hex-encodes the result in lowercase. Both digests are 64 bytes, so the output is 128 hex
     * characters. Any failure yields an empty string.
     */
    public String hash(String salt, String password) {

        byte[] passalt;
        byte[] whirl;
        byte[] temp;
        
        String hashed;
        
        try {
            MessageDigest md = MessageDigest.getInstance("SHA-512");

            md.update((password + salt).getBytes("UTF-8"));

            passalt = md.digest();

            
            AbstractChecksum wp = JacksumAPI.getChecksumInstance("whirlpool");

            wp.update((salt + password).getBytes("UTF-8"));
            
            whirl = wp.getByteArray();
            
            
            temp = new byte[passalt.length];
            
            // The loop length comes from the SHA-512 digest. It relies on the Whirlpool digest
            // being at least as long, which holds at 64 bytes each.
            for(int i = 0; i < passalt.length; i++)
                temp[i] = (byte) (passalt[i] ^ whirl[i]);
            
            hashed = ToolBox.bytesToHex(temp);
        } catch (NoSuchAlgorithmException | UnsupportedEncodingException e) {
            e.printStackTrace();
            return "";
        }
        
        return hashed.toLowerCase();
        
    }
}
