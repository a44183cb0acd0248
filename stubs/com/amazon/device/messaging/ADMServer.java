// Stand-in for the ADM REST server that SendADM talks to (not served): an HTTPS server on this
// machine with the OAuth token endpoint and the messages endpoint. It issues random bearer tokens
// to its one client and takes a message only with a token it issued, the ADM message headers and a
// registration id it knows. Its certificate is made with the JDK's keytool, and the HTTPS clients
// of this JVM are told to trust it.
package com.amazon.device.messaging;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.meldelix.ADM.SendADM;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.security.KeyStore;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

public class ADMServer {
    private final HttpsServer server;
    private final String clientId;
    private final String clientSecret;
    private final Set<String> registrationIds;
    private final Set<String> tokens = new HashSet<String>();
    /** Each message taken, as "<registrationId> <request body>". */
    public final List<String> delivered = new CopyOnWriteArrayList<String>();

    public ADMServer(String clientId, String clientSecret, String... registrationIds) throws Exception {
        this.clientId = clientId;
        this.clientSecret = clientSecret;
        this.registrationIds = new HashSet<String>(Arrays.asList(registrationIds));
        SSLContext ssl = selfSignedContext();
        // Unlike the real ADM service, whose certificate is publicly trusted, this makes every
        // later HttpsURLConnection in the JVM that keeps the default factory trust only this
        // self-signed key.
        HttpsURLConnection.setDefaultSSLSocketFactory(ssl.getSocketFactory());
        server = HttpsServer.create(new InetSocketAddress("localhost", 0), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        server.createContext("/auth/O2/token", exchange -> token(exchange));
        server.createContext("/messaging/registrations/", exchange -> message(exchange));
        server.start();
    }

    /**
     * The real endpoints sit at a fixed public host, while these URLs use the port the system
     * picked when the server bound port 0.
     */
    public String authUrl() {
        return "https://localhost:" + server.getAddress().getPort() + "/auth/O2/token";
    }

    public String messagesUrl() {
        return "https://localhost:" + server.getAddress().getPort() + "/messaging/registrations/%1$s/messages";
    }

    public void stop() {
        server.stop(0);
    }

    private static SSLContext selfSignedContext() throws Exception {
        File store = File.createTempFile("adm-stub", ".p12");
        store.delete();
        store.deleteOnExit();
        String keytool = System.getProperty("java.home") + "/bin/keytool";
        Process p = new ProcessBuilder(keytool, "-genkeypair", "-alias", "adm", "-keyalg", "RSA", "-keysize", "2048",
                "-dname", "CN=localhost", "-ext", "SAN=dns:localhost", "-validity", "2", "-storetype", "PKCS12",
                "-keystore", store.getPath(), "-storepass", "adm-stub", "-keypass", "adm-stub")
                .redirectErrorStream(true).start();
        read(p.getInputStream());
        if (p.waitFor() != 0) {
            throw new IOException("keytool failed");
        }
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(store)) {
            keys.load(in, "adm-stub".toCharArray());
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keys, "adm-stub".toCharArray());
        TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        tmf.init(keys);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), tmf.getTrustManagers(), null);
        return ssl;
    }

    private static String read(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        for (int n; (n = in.read(buffer)) > 0; ) {
            out.write(buffer, 0, n);
        }
        return out.toString("UTF-8");
    }

    private static void answer(HttpExchange exchange, int code, Map<String, Object> body) throws IOException {
        byte[] bytes = new Gson().toJson(body).getBytes("UTF-8");
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(code, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private static Map<String, Object> field(String name, Object value) {
        Map<String, Object> map = new HashMap<String, Object>();
        map.put(name, value);
        return map;
    }

    private void token(HttpExchange exchange) throws IOException {
        Map<String, String> form = new HashMap<String, String>();
        for (String pair : read(exchange.getRequestBody()).split("&")) {
            String[] kv = pair.split("=", 2);
            form.put(URLDecoder.decode(kv[0], "UTF-8"), kv.length > 1 ? URLDecoder.decode(kv[1], "UTF-8") : "");
        }
        if (!"POST".equals(exchange.getRequestMethod()) || !"client_credentials".equals(form.get("grant_type"))) {
            answer(exchange, 400, field("error", "unsupported_grant_type"));
        } else if (!clientId.equals(form.get("client_id")) || !clientSecret.equals(form.get("client_secret"))) {
            answer(exchange, 401, field("error", "invalid_client"));
        } else {
            String token = UUID.randomUUID().toString();
            synchronized (tokens) {
                tokens.add(token);
            }
            Map<String, Object> body = field("access_token", token);
            body.put("token_type", "bearer");
            body.put("scope", form.get("scope"));
            // As from the real token endpoint the reply says 3600 seconds, but no token here ever
            // expires: none is removed from tokens, so each stays valid until the server stops.
            body.put("expires_in", 3600);
            answer(exchange, 200, body);
        }
    }

    private void message(HttpExchange exchange) throws IOException {
        String[] path = exchange.getRequestURI().getPath().split("/");
        String registrationId = path.length == 5 && "messages".equals(path[4]) ? path[3] : null;
        String auth = exchange.getRequestHeaders().getFirst("Authorization");
        boolean authorized;
        synchronized (tokens) {
            authorized = auth != null && auth.startsWith("Bearer ") && tokens.contains(auth.substring(7));
        }
        String body = read(exchange.getRequestBody());
        if (!authorized) {
            answer(exchange, 401, field("reason", "AccessTokenExpired"));
        } else if (!"com.amazon.device.messaging.ADMMessage@1.0".equals(exchange.getRequestHeaders().getFirst("X-Amzn-Type-Version"))) {
            answer(exchange, 400, field("reason", "UnsupportedType"));
        } else if (registrationId == null || !registrationIds.contains(registrationId)) {
            answer(exchange, 400, field("reason", "InvalidRegistrationId"));
        } else {
            try {
                // Checks only that data is a JSON object; unlike the real service, no limit on
                // payload size is applied.
                new Gson().fromJson(body, JsonObject.class).getAsJsonObject("data").size();
            } catch (RuntimeException e) {
                answer(exchange, 400, field("reason", "InvalidData"));
                return;
            }
            delivered.add(registrationId + " " + body);
            answer(exchange, 200, field("registrationID", registrationId));
        }
    }

    /**
     * Starts the stand-in for SendADM's placeholder client and registration id, points SendADM at it
     * through the adm.auth.url and adm.messages.url settings, and runs SendADM's main.
     */
    public static void main(String[] args) throws Exception {
        ADMServer server = new ADMServer("YOUR_CLIENT_ID", "YOUR_CLIENT_SECRET", "YOUR_REGISTRATION_ID");
        System.setProperty("adm.auth.url", server.authUrl());
        System.setProperty("adm.messages.url", server.messagesUrl());
        SendADM.main(args);
        System.out.println("ADM stand-in delivered: " + server.delivered);
        server.stop();
    }
}
