/*
 * Stand-in for the publisher's pack server, which this machine cannot reach: a small HTTP server
 * on 127.0.0.1 that serves the files of one folder, each by the last segment of the request path,
 * and 404 for a name it lacks. useAsProxy() points Java's http.proxyHost/http.proxyPort at it, so
 * the app's URLs stay as they are.
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;

public class PackServer {

    private final HttpServer server;

    public PackServer(final File folder) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                String path = exchange.getRequestURI().getPath();
                File file = new File(folder, path.substring(path.lastIndexOf('/') + 1));
                if (file.isFile()) {
                    exchange.sendResponseHeaders(200, file.length());
                    OutputStream out = exchange.getResponseBody();
                    Files.copy(file.toPath(), out);
                    out.close();
                } else {
                    exchange.sendResponseHeaders(404, -1);
                }
                exchange.close();
            }
        });
        server.start();
    }

    /** Sends the JVM's plain HTTP requests through this server. */
    public void useAsProxy() {
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(server.getAddress().getPort()));
    }

    public void stop() {
        server.stop(0);
    }
}
