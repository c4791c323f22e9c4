/*
 * Stand-in for the analytics collector (which can't be reached here): on 127.0.0.1, any free port,
 * it accepts the batch POST with a basic-auth key and a JSON body, answers 200 or the status a
 * test sets (with or without a reply body), and keeps every batch it received.
 */
package com.tellalin.stubs;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

public final class StubCollector implements AutoCloseable {

    private final HttpServer mServer;
    private final BlockingQueue<String> mBatches = new LinkedBlockingQueue<>();
    private volatile int mStatus = 200;
    private volatile boolean mBody = true;

    public StubCollector() throws IOException {
        mServer = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        mServer.createContext("/v1/batch", exchange -> {
            String auth = exchange.getRequestHeaders().getFirst("Authorization");
            String key = auth != null && auth.startsWith("Basic ")
                    ? new String(Base64.getDecoder().decode(auth.substring(6)), StandardCharsets.UTF_8) : "";
            int status = !"POST".equals(exchange.getRequestMethod()) ? 405 : key.indexOf(':') < 1 ? 401 : mStatus;
            try (InputStream in = exchange.getRequestBody()) {
                if (status != 405 && status != 401) {
                    mBatches.add(new String(in.readAllBytes(), StandardCharsets.UTF_8));
                }
            }
            byte[] reply = ("{\"success\":" + (status == 200) + "}").getBytes(StandardCharsets.UTF_8);
            boolean body = mBody;
            exchange.sendResponseHeaders(status, body ? reply.length : -1);
            try (OutputStream out = exchange.getResponseBody()) {
                if (body) {
                    out.write(reply);
                }
            }
        });
        mServer.start();
    }

    /** The batch address, for the analytics upload setting. */
    public String url() {
        return "http://127.0.0.1:" + mServer.getAddress().getPort() + "/v1/batch";
    }

    /** The status later batches are answered with, and whether the reply has a body. */
    public void status(int status, boolean body) {
        mStatus = status;
        mBody = body;
    }

    /** The next batch received, in arrival order; null if none comes in time. */
    public String nextBatch(long timeout, TimeUnit unit) throws InterruptedException {
        return mBatches.poll(timeout, unit);
    }

    @Override
    public void close() {
        mServer.stop(0);
    }
}
