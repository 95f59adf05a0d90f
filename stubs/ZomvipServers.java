// Stand-in for the app's install server and push server (install.example, push.example), reached through
// http.proxyHost/http.proxyPort. It records and prints each install report, and serves the messages file
// (id|title|content|param a line) to each device in order, id -1 when none is left.
// Run: java stubs/ZomvipServers.java PORT MESSAGES_FILE NETHOUR
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.LinkedBlockingQueue;

public class ZomvipServers {

    /** Each install report's query parameters (u, f, v). */
    public final LinkedBlockingQueue<Map<String, String>> installs = new LinkedBlockingQueue<>();
    private final Map<String, Integer> sentCount = new HashMap<>();
    private final Path messages;
    private final int nethour;
    private final HttpServer server;

    public ZomvipServers(int port, Path messages, int nethour) throws IOException {
        this.messages = messages;
        this.nethour = nethour;
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/InstallInfo.ashx", this::install);
        server.createContext("/Business/push.ashx", this::push);
        server.start();
    }

    public void stop() {
        server.stop(0);
    }

    private void install(HttpExchange exchange) throws IOException {
        Map<String, String> query = query(exchange);
        installs.add(query);
        System.out.println("install: u=" + query.get("u") + " f=" + query.get("f") + " v=" + query.get("v"));
        answer(exchange, "ok");
    }

    private void push(HttpExchange exchange) throws IOException {
        String device = query(exchange).get("u");
        List<String> lines = Files.readAllLines(messages, StandardCharsets.UTF_8);
        lines.removeIf(line -> line.trim().isEmpty());
        int sent = sentCount.getOrDefault(device, 0);
        String[] message = {"-1", "", "", ""};
        if (sent < lines.size()) {
            message = lines.get(sent).split("\\|", 4);
            sentCount.put(device, sent + 1);
        }
        answer(exchange, "<?xml version=\"1.0\" encoding=\"utf-8\"?><push><nethour>" + nethour + "</nethour>"
                + "<id>" + message[0].trim() + "</id><body><title>" + xml(message[1]) + "</title><content>"
                + xml(message[2]) + "</content><param>" + xml(message[3]) + "</param></body></push>");
    }

    private static Map<String, String> query(HttpExchange exchange) {
        Map<String, String> query = new HashMap<>();
        String raw = exchange.getRequestURI().getRawQuery();
        for (String pair : raw == null ? new String[0] : raw.split("&")) {
            String[] kv = pair.split("=", 2);
            query.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8),
                    kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
        }
        return query;
    }

    private static String xml(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }

    private static void answer(HttpExchange exchange, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "text/xml; charset=utf-8");
        exchange.sendResponseHeaders(200, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    public static void main(String[] args) throws IOException {
        new ZomvipServers(Integer.parseInt(args[0]), Paths.get(args[1]), Integer.parseInt(args[2]));
        System.out.println("stand-in for install.example and push.example on 127.0.0.1:" + args[0]);
    }
}
