/*
 * Stand-in for the firmware download server (which can't be reached here): serves the files under
 * a folder on 127.0.0.1, any free port, writing its own address where a file says {host}. A
 * missing file gives 404.
 */
package com.tellalin.stubs;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

public final class StubDownloadServer implements AutoCloseable {

    private final HttpServer mServer;

    /** Serves the stand-in files beside this class, in stubs/downloads. */
    public StubDownloadServer() throws IOException {
        this(Paths.get("stubs", "downloads"));
    }

    public StubDownloadServer(Path folder) throws IOException {
        mServer = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        String host = "127.0.0.1:" + mServer.getAddress().getPort();
        mServer.createContext("/", exchange -> {
            Path file = folder.resolve(exchange.getRequestURI().getPath().substring(1)).normalize();
            byte[] body = file.startsWith(folder) && Files.isRegularFile(file)
                    ? new String(Files.readAllBytes(file), StandardCharsets.UTF_8).replace("{host}", host)
                            .getBytes(StandardCharsets.UTF_8)
                    : null;
            exchange.sendResponseHeaders(body != null ? 200 : 404, body != null ? body.length : -1);
            if (body != null) {
                try (OutputStream out = exchange.getResponseBody()) {
                    out.write(body);
                }
            }
            exchange.close();
        });
        mServer.start();
    }

    /** The address of the lookup file, for the firmware-update check's lookup setting. */
    public String lookupUrl() {
        return "http://127.0.0.1:" + mServer.getAddress().getPort() + "/lookup.xml";
    }

    @Override
    public void close() {
        mServer.stop(0);
    }
}
