package com.bridelor.app;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

/**
 * A scripted alert server on 127.0.0.1 for the service tests: each path answers its queued
 * responses once each, in turn, then 503. A 200 stream stays open, with heartbeats, until release()
 * or 20 s. Every request
 * is logged as "time path?query|Authorization|Last-Event-ID".
 */
final class ScriptedServer implements AutoCloseable {
    final HttpServer server;
    final Map<String, Queue<Object[]>> script = new ConcurrentHashMap<>();
    final List<String> requests = new CopyOnWriteArrayList<>();
    final CountDownLatch held = new CountDownLatch(1);

    ScriptedServer() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.setExecutor(Executors.newCachedThreadPool(r -> {
            Thread thread = new Thread(r);
            thread.setDaemon(true);
            return thread;
        }));
        server.createContext("/", this::handle);
        server.start();
    }

    String base() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    ScriptedServer on(String path, int code, String body) {
        script.computeIfAbsent(path, p -> new ConcurrentLinkedQueue<>()).add(new Object[]{code, body});
        return this;
    }

    void release() {
        held.countDown();
    }

    long count(String path) {
        return requests.stream().filter(r -> r.contains(" " + path + "?")).count();
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        requests.add(System.currentTimeMillis() + " " + exchange.getRequestURI() + "|" + exchange.getRequestHeaders().getFirst("Authorization")
                + "|" + exchange.getRequestHeaders().getFirst("Last-Event-ID"));
        Object[] next = script.getOrDefault(path, new ConcurrentLinkedQueue<>()).poll();
        byte[] body = (next == null ? "" : (String) next[1]).getBytes(StandardCharsets.UTF_8);
        int code = next == null ? 503 : (Integer) next[0];
        exchange.sendResponseHeaders(code, path.endsWith("/stream") && code == 200 ? 0 : body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
            out.flush();
            // Heartbeats while held, as a live server sends them: the JVM's HttpURLConnection, unlike
            // Android's, lets a disconnect from another thread take effect only when a read returns.
            for (int beat = 0; path.endsWith("/stream") && code == 200 && beat < 100 && !held.await(200, TimeUnit.MILLISECONDS); beat++) {
                out.write(": beat\n\n".getBytes(StandardCharsets.UTF_8));
                out.flush();
            }
        } catch (InterruptedException | IOException ignored) {
        }
    }

    @Override
    public void close() {
        release();
        server.stop(0);
    }
}
