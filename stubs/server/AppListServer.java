package server;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Paths;

/**
 * Stands in for the maker's app-list server (not rebuilt): serves a JSON list of apps (AppItem's
 * fields) at http://127.0.0.1:PORT/apps.json, on the loopback address only. A development and test
 * tool: it uses the JDK's own HTTP server; nothing in the app calls it.
 *
 * Start: java stubs/server/AppListServer.java [port] [json file]
 */
public class AppListServer {

    private final HttpServer server;

    private AppListServer(HttpServer server) {
        this.server = server;
    }

    /** Serves the given JSON on the port (0: any free port) until stop. */
    public static AppListServer start(int port, final byte[] json) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/apps.json", exchange -> {
            exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
            exchange.sendResponseHeaders(200, json.length);
            try (OutputStream body = exchange.getResponseBody()) {
                body.write(json);
            }
        });
        server.start();
        return new AppListServer(server);
    }

    /** The address of the list, for the app's app_list_url setting. */
    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/apps.json";
    }

    public void stop() {
        server.stop(0);
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8765;
        String file = args.length > 1 ? args[1] : "stubs/server/apps.json";
        AppListServer server = start(port, Files.readAllBytes(Paths.get(file)));
        System.out.println("Serving " + file + " at " + server.url() + " (Ctrl-C stops)");
    }
}
