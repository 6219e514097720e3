// Stand-in for the game's life server (a server of its own, not rebuilt here): a small HTTP server on
// the JDK's com.sun.net.httpserver, bound on 127.0.0.1. POST /accounts issues a new random token;
// POST /products/standalone answers 200 for "Authorization: Bearer <a token it issued>", else 401;
// anything else 404. Run: java com.renratia.stubs.lifeserver.LifeServer [port] (default 8080).
package com.renratia.stubs.lifeserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public class LifeServer {
    private final HttpServer server;
    private final Set<String> tokens = ConcurrentHashMap.newKeySet();

    private LifeServer(HttpServer server) {
        this.server = server;
    }

    /** Starts a server on 127.0.0.1:port (0 picks a free port; see port()). */
    public static LifeServer start(int port) throws IOException {
        HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        final LifeServer life = new LifeServer(http);
        http.createContext("/", exchange -> life.handle(exchange));
        http.start();
        return life;
    }

    public int port() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        drain(exchange.getRequestBody());
        String path = exchange.getRequestURI().getPath();
        boolean post = "POST".equals(exchange.getRequestMethod());
        if (post && "/accounts".equals(path)) {
            String token = UUID.randomUUID().toString();
            tokens.add(token);
            send(exchange, 200, "{\"token\": \"" + token + "\"}");
        } else if (post && "/products/standalone".equals(path)) {
            String auth = exchange.getRequestHeaders().getFirst("Authorization");
            boolean known = auth != null && auth.startsWith("Bearer ") && tokens.contains(auth.substring(7));
            send(exchange, known ? 200 : 401, known ? "{}" : "{\"error\": \"unauthorized\"}");
        } else {
            send(exchange, 404, "{\"error\": \"not found\"}");
        }
    }

    private static void drain(InputStream in) throws IOException {
        byte[] buffer = new byte[1024];
        while (in.read(buffer) != -1) {
        }
        in.close();
    }

    private static void send(HttpExchange exchange, int code, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(code, bytes.length);
        OutputStream out = exchange.getResponseBody();
        out.write(bytes);
        out.close();
    }

    public static void main(String[] args) throws IOException {
        LifeServer life = start(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
        System.out.println("Life server stand-in listening on http://127.0.0.1:" + life.port());
    }
}
