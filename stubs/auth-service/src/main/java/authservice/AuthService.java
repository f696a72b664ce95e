/*
 * Stand-in for the remote auth service that LeetAuth calls over HTTPS (a sign-in service that can't be
 * had here). It hands out api keys on /enroll and keeps, under each key, the registered names with their
 * password hashes; /lookup, /register and /login answer in one word from what it holds, and any call
 * but /enroll with an unknown key is refused. Keys and names are kept in a properties file.
 * Usage: AuthService <port> <keystore> <data file>; the keystore is made with keytool when missing.
 */
package authservice;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.UUID;

public class AuthService {

    public static final String PASSWORD = "changeit";

    public static void main(String[] args) throws Exception {
        start(Integer.parseInt(args[0]), new File(args[1]), new File(args[2]));
    }

    public static HttpsServer start(int port, File keystore, File dataFile) throws Exception {
        if (!keystore.exists()) {
            Process keytool = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair",
                    "-keystore", keystore.getPath(), "-storepass", PASSWORD, "-alias", "api", "-keyalg", "RSA",
                    "-validity", "3650", "-dname", "CN=api.leet.cc", "-ext", "SAN=dns:api.leet.cc,dns:localhost")
                    .inheritIO().start();
            if (keytool.waitFor() != 0) {
                throw new IOException("keytool failed to make " + keystore);
            }
        }
        KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(KeyStore.getInstance(keystore, PASSWORD.toCharArray()), PASSWORD.toCharArray());
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(keys.getKeyManagers(), null, null);

        Properties data = new Properties();
        if (dataFile.exists()) {
            try (Reader in = new FileReader(dataFile, StandardCharsets.UTF_8)) {
                data.load(in);
            }
        }
        HttpsServer server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        server.createContext("/", exchange -> answer(exchange, data, dataFile));
        server.start();
        return server;
    }

    private static synchronized void answer(HttpExchange exchange, Properties data, File dataFile) throws IOException {
        Map<String, String> query = new HashMap<>();
        String raw = exchange.getRequestURI().getRawQuery();
        for (String pair : raw == null ? new String[0] : raw.split("&")) {
            String[] parts = pair.split("=", 2);
            query.put(parts[0], URLDecoder.decode(parts.length > 1 ? parts[1] : "", StandardCharsets.UTF_8));
        }
        String path = exchange.getRequestURI().getPath();
        String key = query.get("key");
        String user = key + "/" + query.get("name");
        String hash = query.get("hash");

        int status = 200;
        boolean changed = false;
        String reply;
        if (path.equals("/enroll")) {
            reply = UUID.randomUUID().toString();
            changed = data.setProperty(reply, "") == null;
        } else if (key == null || !data.containsKey(key)) {
            status = 403;
            reply = "badkey";
        } else if (path.equals("/lookup")) {
            reply = data.containsKey(user) ? "registered" : "unregistered";
        } else if (path.equals("/register") && hash != null) {
            changed = data.putIfAbsent(user, hash) == null;
            reply = changed ? "registered" : "taken";
        } else if (path.equals("/login") && hash != null) {
            reply = !data.containsKey(user) ? "unknown" : data.getProperty(user).equals(hash) ? "ok" : "wrong";
        } else {
            status = 400;
            reply = "badrequest";
        }
        if (changed) {
            try (Writer out = new FileWriter(dataFile, StandardCharsets.UTF_8)) {
                data.store(out, "auth service stand-in: api keys, and key/name = password hash");
            }
        }
        byte[] body = reply.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(status, body.length);
        exchange.getResponseBody().write(body);
        exchange.close();
    }
}
