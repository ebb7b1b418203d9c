/*
 * Stand-in (stubs/) for the house-ad server: serves the files of one folder on a loopback port
 * (GET and HEAD, 404 for a missing file) for tests and tries.
 */
package de.norlerix.livewallpaper.rivercastle.free;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;

public class HouseAdServer implements AutoCloseable {
    private final HttpServer mServer;

    public HouseAdServer(final Path folder) throws IOException {
        mServer = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        mServer.createContext("/", exchange -> {
            final Path file = folder.resolve(exchange.getRequestURI().getPath().substring(1)).normalize();
            final boolean found = file.startsWith(folder) && Files.isRegularFile(file);
            final byte[] body = found ? Files.readAllBytes(file) : new byte[0];
            final boolean head = "HEAD".equals(exchange.getRequestMethod());
            exchange.sendResponseHeaders(found ? 200 : 404, head || body.length == 0 ? -1 : body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                if (!head) {
                    out.write(body);
                }
            }
        });
        mServer.start();
    }

    /** @return the address of the folder, ending in a slash */
    public String url() {
        return "http://" + mServer.getAddress().getHostString() + ":" + mServer.getAddress().getPort() + "/";
    }

    @Override
    public void close() {
        mServer.stop(0);
    }
}
