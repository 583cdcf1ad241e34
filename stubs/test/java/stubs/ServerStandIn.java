package stubs;

import co.altaro.teddytheguardian_new.utils.ServerUtils;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Stand-in for the app's server, which can't be had: an HTTP server on 127.0.0.1 that takes
 * app.php's form posts, keeps what push_data sends and answers JSON with ServerUtils.SERVER_OK, or
 * SERVER_NO for an action it does not know. start() points the app at it (-Dteddy.server), so it
 * must run before ServerUtils is first used.
 */
public class ServerStandIn {
    private static ServerStandIn instance;

    private final HttpServer server;
    private final List<Map<String, String>> pushed = new CopyOnWriteArrayList<>();

    public static synchronized ServerStandIn start() {
        if (instance == null)
            instance = new ServerStandIn();
        return instance;
    }

    private ServerStandIn() {
        try {
            server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        server.createContext("/mobile/app.php", this::handle);
        server.start();
        System.setProperty("teddy.server", "http://127.0.0.1:" + server.getAddress().getPort() + "/mobile/");
    }

    /**
     * The forms that push_data posted, oldest first.
     */
    public List<Map<String, String>> pushed() {
        return pushed;
    }

    private void handle(HttpExchange exchange) throws IOException {
        Map<String, String> form = new HashMap<>();
        String body = new String(readAll(exchange), StandardCharsets.UTF_8);
        for (String pair : body.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0)
                form.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"),
                        URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
        }
        String result = ServerUtils.SERVER_NO;
        if ("POST".equals(exchange.getRequestMethod()) && ServerUtils.PUSH_DATA.equals(form.get("action"))) {
            pushed.add(form);
            result = ServerUtils.SERVER_OK;
        }
        byte[] reply = ("{\"result\":\"" + result + "\"}").getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(200, reply.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(reply);
        }
    }

    private static byte[] readAll(HttpExchange exchange) throws IOException {
        java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        int read;
        while ((read = exchange.getRequestBody().read(buffer)) > 0)
            out.write(buffer, 0, read);
        return out.toByteArray();
    }
}
