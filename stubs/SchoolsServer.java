/*
 * Stand-in for the schools server at Config.baseUrl, which can't be had here. It serves only what
 * the app calls: POST index.php/admin/schoolsList answers with DIR/schools.json, read at every
 * request; GET images/NAME answers with DIR/images/NAME; anything else, or a missing file, is 404.
 * Run: java stubs/SchoolsServer.java DIR PORT (it prints its base URL; PORT 0 takes a free one).
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;

public class SchoolsServer {
    public static void main(String[] args) throws IOException {
        System.out.println(start(Path.of(args[0]), Integer.parseInt(args[1])));
    }

    /** Serves DIR on this machine's PORT and returns the base URL, with its trailing slash. */
    public static String start(Path dir, int port) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", exchange -> answer(exchange, dir));
        server.start();
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    private static void answer(HttpExchange exchange, Path dir) throws IOException {
        String method = exchange.getRequestMethod();
        String path = exchange.getRequestURI().getPath();
        Path file = null;
        if (method.equals("POST") && path.equals("/index.php/admin/schoolsList")) {
            file = dir.resolve("schools.json");
        } else if (method.equals("GET") && path.startsWith("/images/")) {
            file = dir.resolve("images").resolve(path.substring("/images/".length()));
        }
        if (file == null || !Files.isRegularFile(file)) {
            exchange.sendResponseHeaders(404, -1);
        } else {
            byte[] body = Files.readAllBytes(file);
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        }
        exchange.close();
    }
}
