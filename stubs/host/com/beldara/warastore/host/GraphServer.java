// Host side of the runs and tests, not shipped: stands in for Facebook's Graph API server. It serves
// /me and /me/friends (limit and offset paging) over HTTPS on loopback from what its caller gives it;
// the hosts file maps graph.facebook.test to loopback and the SDK is pointed at it.
package com.beldara.warastore.host;

import com.facebook.FacebookSdk;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

import org.json.JSONArray;
import org.json.JSONObject;

public class GraphServer {
    private static final char[] PASSWORD = "graph-host".toCharArray();
    private static KeyStore keyStore;
    private final HttpsServer server;
    private final JSONObject me;
    private final JSONArray friends;
    // Each request's path and query, in order.
    public final List<String> requests = Collections.synchronizedList(new ArrayList<String>());

    public GraphServer(JSONObject me, JSONArray friends) throws Exception {
        this.me = me;
        this.friends = friends;
        SSLContext ssl = SSLContext.getInstance("TLS");
        KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(keyStore(), PASSWORD);
        TrustManagerFactory trust = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        trust.init(keyStore());
        ssl.init(keys.getKeyManagers(), trust.getTrustManagers(), null);
        HttpsURLConnection.setDefaultSSLSocketFactory(ssl.getSocketFactory());
        server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        server.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                answer(exchange);
            }
        });
        server.start();
        FacebookSdk.setFacebookDomain("facebook.test:" + server.getAddress().getPort());
    }

    public void stop() {
        server.stop(0);
        FacebookSdk.setFacebookDomain("facebook.com");
    }

    private void answer(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String query = exchange.getRequestURI().getRawQuery();
        requests.add(path + "?" + query);
        Map<String, String> params = new HashMap<String, String>();
        for (String pair : (query == null ? "" : query).split("&")) {
            String[] kv = pair.split("=", 2);
            params.put(kv[0], kv.length > 1 ? URLDecoder.decode(kv[1], "UTF-8") : "");
        }
        int status = 200;
        String body;
        try {
            // No access token is checked and any HTTP method gets the same answer, unlike the
            // Graph API, which refuses /me without a valid token.
            if (path.endsWith("/me/friends")) {
                int offset = Integer.parseInt(params.containsKey("offset") ? params.get("offset") : "0");
                int limit = Integer.parseInt(params.containsKey("limit") ? params.get("limit") : "25");
                JSONArray page = new JSONArray();
                for (int i = offset; i < Math.min(friends.length(), offset + limit); i++) {
                    page.put(friends.get(i));
                }
                // The reply holds only data, without the paging object with next and previous
                // links that the Graph API adds to edge results.
                body = new JSONObject().put("data", page).toString();
            } else if (path.endsWith("/me")) {
                body = me.toString();
            } else {
                status = 404;
                body = "{\"error\":{\"message\":\"Unknown path " + path + "\",\"type\":\"GraphMethodException\",\"code\":100}}";
            }
        } catch (Exception e) {
            status = 500;
            body = "{\"error\":{\"message\":\"" + e + "\",\"code\":1}}";
        }
        byte[] bytes = body.getBytes("UTF-8");
        exchange.getResponseHeaders().add("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, bytes.length);
        exchange.getResponseBody().write(bytes);
        exchange.close();
    }

    // A self-signed certificate for graph.facebook.test, made once by the JDK's keytool.
    private static synchronized KeyStore keyStore() throws Exception {
        if (keyStore == null) {
            File file = File.createTempFile("graph-host", ".p12");
            file.delete();
            file.deleteOnExit();
            Process keytool = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair", "-keyalg", "RSA",
                    "-alias", "graph", "-dname", "CN=graph.facebook.test", "-ext", "SAN=dns:graph.facebook.test",
                    "-storetype", "PKCS12", "-keystore", file.getPath(), "-storepass", new String(PASSWORD), "-validity", "2")
                    .redirectErrorStream(true).start();
            keytool.getInputStream().readAllBytes();
            if (keytool.waitFor() != 0) throw new IOException("keytool failed");
            keyStore = KeyStore.getInstance("PKCS12");
            InputStream in = new FileInputStream(file);
            try {
                keyStore.load(in, PASSWORD);
            } finally {
                in.close();
            }
        }
        return keyStore;
    }
}
