/*
 * Stand-in for the platform's alert server (the real one can't be had here), written from what
 * RokAlertService calls. It binds to 127.0.0.1 only and keeps its alerts in memory.
 *   GET  /api/mobile/alerts/stream  Server-Sent Events: "hello" with latest_id, then an "alert"
 *        event (with an id: line) for each alert after after_id / Last-Event-ID, then new ones as
 *        they are added, and a heartbeat comment every 15 s.
 *   GET  /api/mobile/alerts?after_id=N&limit=M  the alerts after N, at most M, as a JSON array.
 *        Both need "Authorization: Bearer TOKEN", else 401.
 *   POST /api/platform/alerts  the platform's side: a form body with title, body and target_path
 *        adds an alert under the next id and answers it as JSON.
 * Run: java stubs/AlertServer.java PORT TOKEN
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;

public class AlertServer {
    private static final List<String> alerts = new ArrayList<>(); // alert JSON; id is index + 1
    private static String token;

    public static void main(String[] args) throws IOException {
        token = args[1];
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), Integer.parseInt(args[0])), 0);
        server.setExecutor(Executors.newCachedThreadPool());
        server.createContext("/api/mobile/alerts/stream", AlertServer::stream);
        server.createContext("/api/mobile/alerts", AlertServer::list);
        server.createContext("/api/platform/alerts", AlertServer::add);
        server.start();
        System.out.println("Alert server on http://127.0.0.1:" + server.getAddress().getPort());
    }

    private static Map<String, String> params(String text) {
        Map<String, String> map = new HashMap<>();
        if (text == null) return map;
        for (String pair : text.split("&")) {
            String[] kv = pair.split("=", 2);
            if (!kv[0].isEmpty()) map.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8), kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
        }
        return map;
    }

    private static long number(String text) {
        try {
            return text == null ? 0 : Long.parseLong(text.trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    private static String quote(String text) {
        StringBuilder out = new StringBuilder("\"");
        for (char c : text.toCharArray()) {
            if (c == '"' || c == '\\') out.append('\\').append(c);
            else if (c < 0x20) out.append(String.format("\\u%04x", (int) c));
            else out.append(c);
        }
        return out.append('"').toString();
    }

    private static boolean authorized(HttpExchange exchange) throws IOException {
        if (("Bearer " + token).equals(exchange.getRequestHeaders().getFirst("Authorization"))) return true;
        answer(exchange, 401, "{\"error\":\"unauthorized\"}");
        return false;
    }

    private static void answer(HttpExchange exchange, int code, String json) throws IOException {
        byte[] bytes = json.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(code, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private static void list(HttpExchange exchange) throws IOException {
        if (!authorized(exchange)) return;
        Map<String, String> query = params(exchange.getRequestURI().getRawQuery());
        long after = number(query.get("after_id"));
        long limit = query.containsKey("limit") ? number(query.get("limit")) : 30;
        List<String> found = new ArrayList<>();
        synchronized (alerts) {
            for (long id = after + 1; id <= alerts.size() && found.size() < limit; id++) found.add(alerts.get((int) id - 1));
        }
        answer(exchange, 200, "[" + String.join(",", found) + "]");
    }

    private static void add(HttpExchange exchange) throws IOException {
        if (!"POST".equals(exchange.getRequestMethod())) {
            answer(exchange, 405, "{\"error\":\"POST only\"}");
            return;
        }
        Map<String, String> form = params(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
        String json;
        synchronized (alerts) {
            json = "{\"id\":" + (alerts.size() + 1) + ",\"title\":" + quote(form.getOrDefault("title", ""))
                    + ",\"body\":" + quote(form.getOrDefault("body", ""))
                    + ",\"target_path\":" + quote(form.getOrDefault("target_path", "")) + "}";
            alerts.add(json);
            alerts.notifyAll();
        }
        System.out.println("Added alert " + json);
        answer(exchange, 201, json);
    }

    private static void stream(HttpExchange exchange) throws IOException {
        if (!authorized(exchange)) return;
        long sent = Math.max(number(params(exchange.getRequestURI().getRawQuery()).get("after_id")),
                number(exchange.getRequestHeaders().getFirst("Last-Event-ID")));
        exchange.getResponseHeaders().set("Content-Type", "text/event-stream");
        exchange.sendResponseHeaders(200, 0);
        try (OutputStream out = exchange.getResponseBody()) {
            int latest;
            synchronized (alerts) {
                latest = alerts.size();
            }
            write(out, "event: hello\ndata: {\"latest_id\":" + latest + "}\n\n");
            while (true) {
                List<String> fresh = new ArrayList<>();
                synchronized (alerts) {
                    if (alerts.size() <= sent) alerts.wait(15_000);
                    for (long id = sent + 1; id <= alerts.size(); id++) fresh.add("event: alert\nid: " + id + "\ndata: " + alerts.get((int) id - 1) + "\n\n");
                }
                if (fresh.isEmpty()) write(out, ": heartbeat\n\n");
                for (String event : fresh) write(out, event);
                sent += fresh.size();
            }
        } catch (IOException | InterruptedException e) {
            // The client went away.
        }
    }

    private static void write(OutputStream out, String text) throws IOException {
        out.write(text.getBytes(StandardCharsets.UTF_8));
        out.flush();
    }
}
