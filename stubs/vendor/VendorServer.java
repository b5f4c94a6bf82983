/*
 * Stand-in for the vendor's server (apps.appvendor.example).
 * It serves CONTENT's files by path and answers getversion.php (androidversion:N), registerDevice.php and
 * login.php (username and MD5 password against users, name:MD5,...), from CONTENT/settings.properties,
 * where a system property of the same name overrides a setting.
 */
package vendor;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.FileReader;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Binds an HttpServer on loopback when constructed and sends every path to handle, which records
 * the path and raw query in requests and prints it, then matches the three endpoint suffixes
 * before falling back to a regular file inside the content root, else 404. Port 0 takes a free
 * port, which port() reports.
 */
public class VendorServer {
    public final List<String> requests = new CopyOnWriteArrayList<>();
    private final Properties settings = new Properties();
    private final Path content;
    private final HttpServer server;

    public VendorServer(int port, String content) throws IOException {
        this.content = Paths.get(content).toAbsolutePath().normalize();
        try (FileReader in = new FileReader(this.content.resolve("settings.properties").toFile())) {
            settings.load(in);
        }
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public int port() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    private String setting(String key) {
        return System.getProperty(key, settings.getProperty(key, ""));
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath(), query = exchange.getRequestURI().getRawQuery();
        requests.add(query == null ? path : path + "?" + query);
        System.out.println(requests.get(requests.size() - 1));
        Path file = content.resolve(path.substring(1)).normalize();
        String answer = path.endsWith("/getversion.php") ? "androidversion:" + setting("androidversion")
                : path.endsWith("/registerDevice.php") ? "registered " + param(query, "deviceId")
                : path.endsWith("/login.php") ? login(param(query, "username"), param(query, "password")) : null;
        byte[] body = answer != null ? answer.getBytes("UTF-8")
                : file.startsWith(content) && Files.isRegularFile(file) ? Files.readAllBytes(file) : null;
        exchange.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : body.length);
        if (body != null) {
            exchange.getResponseBody().write(body);
        }
        exchange.close();
    }

    private static String param(String query, String name) throws IOException {
        for (String pair : query == null ? new String[0] : query.split("&")) {
            if (pair.startsWith(name + "=")) {
                return URLDecoder.decode(pair.substring(name.length() + 1), "UTF-8");
            }
        }
        return null;
    }

    private String login(String username, String md5Password) {
        return ("," + setting("users") + ",").contains("," + username + ":" + md5Password + ",") ? "Welcome, " + username
                : "<span class=\"errortext\"><b>Incorrect username or password</b></span>";
    }
}
