// Stand-in for the PTT server, which is not part of this repository. It serves, on 127.0.0.1 only,
// what this app asks of the server: GET /health with the installer it was given, GET
// /unduh?android=1 with that file's bytes, and GET / with the page bundled in the APK.
// Run from the project's root: java stubs/PttServer.java PORT [APK]
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class PttServer {
    private static final Pattern VERSION = Pattern.compile("\\d+\\.\\d+\\.\\d+");
    private static final Path PAGE = Paths.get("src/main/assets/web/index.html");

    public static void main(String[] args) throws IOException {
        HttpServer server = start(Integer.parseInt(args[0]), args.length > 1 ? Paths.get(args[1]) : null);
        System.out.println("PTT stand-in on http://127.0.0.1:" + server.getAddress().getPort());
    }

    /** Starts serving on 127.0.0.1:port (0 picks a free port); apk may be null. */
    public static HttpServer start(int port, Path apk) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/health", x -> send(x, 200, "application/json",
                health(apk).getBytes(StandardCharsets.UTF_8)));
        server.createContext("/unduh", x -> {
            if (apk == null || !"android=1".equals(x.getRequestURI().getQuery())) {
                send(x, 404, "text/plain", "no installer".getBytes(StandardCharsets.UTF_8));
            } else {
                send(x, 200, "application/vnd.android.package-archive", Files.readAllBytes(apk));
            }
        });
        server.createContext("/", x -> {
            if ("/".equals(x.getRequestURI().getPath())) {
                send(x, 200, "text/html; charset=utf-8", Files.readAllBytes(PAGE));
            } else {
                send(x, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
            }
        });
        server.start();
        return server;
    }

    private static String health(Path apk) throws IOException {
        if (apk == null) {
            return "{\"installerAndroid\": null}";
        }
        String name = apk.getFileName().toString();
        Matcher m = VERSION.matcher(name);
        return "{\"installerAndroid\": {\"name\": " + quote(name)
                + ", \"version\": " + (m.find() ? quote(m.group()) : "null")
                + ", \"size\": " + Files.size(apk) + "}}";
    }

    private static String quote(String s) {
        return "\"" + s.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
    }

    private static void send(HttpExchange x, int status, String type, byte[] body) throws IOException {
        x.getResponseHeaders().set("Content-Type", type);
        x.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = x.getResponseBody()) {
            out.write(body);
        }
    }
}
