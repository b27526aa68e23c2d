package com.drarivex.saahosongs;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.concurrent.Executors;

/**
 * A small HTTP server on 127.0.0.1 for the app's remote tracks and status pages. A slow answer
 * sends its body in 1 KiB parts, pausing between them.
 */
final class LocalServer implements AutoCloseable {
    private final HttpServer server;
    /** How many requests the server has answered. */
    final java.util.concurrent.atomic.AtomicInteger requests = new java.util.concurrent.atomic.AtomicInteger();

    LocalServer() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
    }

    String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    LocalServer serve(String path, int status, String type, byte[] body, long pauseMillis) {
        server.createContext(path, exchange -> {
            requests.incrementAndGet();
            exchange.getResponseHeaders().add("Content-Type", type);
            exchange.sendResponseHeaders(status, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                for (int at = 0; at < body.length; at += 1024) {
                    out.write(body, at, Math.min(1024, body.length - at));
                    out.flush();
                    Thread.sleep(pauseMillis);
                }
            } catch (InterruptedException | IOException e) {
                // the client went away
            }
        });
        return this;
    }

    @Override
    public void close() {
        server.stop(0);
    }
}
