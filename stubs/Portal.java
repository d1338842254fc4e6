/*
 * Stand-in for the game portal's HTTP server, which can't be had here. The launcher reaches it as
 * its HTTP proxy (-Dhttp.proxyHost/-Dhttp.proxyPort), so it answers by path, whatever host the
 * request names:
 *   search_game_line_list?server_id=N&sign=..        areas of server N     (portal-data.txt)
 *   search_game_line_lists?line_server_id=ID&sign=.. lines of area ID      (portal-data.txt)
 *   search_client_up_file?sign=..                    every file of update/, with its MD5
 *   update/<path>                                    the update files themselves
 *   archives                                         the news page
 * A wrong sign gets a non-zero code. Run from the project folder: java stubs/Portal.java
 * Settings: -Dportal.port (8899), -Dportal.dir (stubs), -Dportal.main: the update file that is
 * listed as the main program (none by default).
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.stream.Collectors;
import java.util.stream.Stream;

public class Portal {
    // The key the launcher signs its requests with (ConstantsRes.SECRET_KEY).
    static final String KEY = "YOUR_SECRET_KEY";
    static final Path DIR = Paths.get(System.getProperty("portal.dir", "stubs"));
    static final Path UPDATE = DIR.resolve("update");
    static final String MAIN_FILE = System.getProperty("portal.main", "");

    public static void main(String[] args) throws IOException {
        int port = Integer.getInteger("portal.port", 8899);
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", Portal::handle);
        server.start();
        System.out.println("portal stand-in on 127.0.0.1:" + port);
    }

    static void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        Map<String, String> query = new TreeMap<>();
        String raw = exchange.getRequestURI().getRawQuery();
        for (String pair : raw == null ? new String[0] : raw.split("&")) {
            String[] kv = pair.split("=", 2);
            query.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8),
                    kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
        }
        try {
            switch (path) {
                case "/search_game_line_list":
                    api(exchange, query, areas(query.get("server_id")));
                    break;
                case "/search_game_line_lists":
                    api(exchange, query, lines(query.get("line_server_id")));
                    break;
                case "/search_client_up_file":
                    api(exchange, query, updateFiles(exchange.getRequestHeaders().getFirst("Host")));
                    break;
                case "/archives":
                    send(exchange, 200, "text/html; charset=utf-8", Files.readAllBytes(DIR.resolve("archives.html")));
                    break;
                default:
                    Path file = UPDATE.resolve(path.replaceFirst("^/update/", "")).normalize();
                    if (path.startsWith("/update/") && file.startsWith(UPDATE) && Files.isRegularFile(file)) {
                        send(exchange, 200, "application/octet-stream", Files.readAllBytes(file));
                    } else {
                        send(exchange, 404, "text/html; charset=utf-8", "<html><body>404 not found</body></html>".getBytes(StandardCharsets.UTF_8));
                    }
            }
        } catch (Exception e) {
            e.printStackTrace();
            send(exchange, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
        }
    }

    // Answers {"code":0,"data":[...]} when the sign matches, and a non-zero code when it does not.
    static void api(HttpExchange exchange, Map<String, String> query, List<String> data) throws Exception {
        String json = !sign(query).equals(query.get("sign"))
                ? "{\"code\":1,\"msg\":\"sign error\"}"
                : "{\"code\":0,\"data\":[" + String.join(",", data) + "]}";
        send(exchange, 200, "application/json", json.getBytes(StandardCharsets.UTF_8));
    }

    // MD5 of the key, today's date and the other parameters' values sorted by name.
    static String sign(Map<String, String> query) throws Exception {
        StringBuilder text = new StringBuilder(KEY + new SimpleDateFormat("yyyy-MM-dd").format(new Date()));
        query.forEach((name, value) -> {
            if (!name.equals("sign")) {
                text.append(value);
            }
        });
        return md5(text.toString().getBytes(StandardCharsets.UTF_8));
    }

    // portal-data.txt: "area <server id> <area id> <name>" and
    // "line <area id> <line_name_top> <line_name> <ip> <port>", one a line.
    static List<String[]> data(String kind, String key) throws IOException {
        return Files.readAllLines(DIR.resolve("portal-data.txt"), StandardCharsets.UTF_8).stream()
                .map(line -> line.trim().split("\\s+"))
                .filter(f -> f[0].equals(kind) && f.length > 2 && f[1].equals(key))
                .collect(Collectors.toList());
    }

    static List<String> areas(String serverId) throws IOException {
        List<String> areas = new ArrayList<>();
        for (String[] f : data("area", serverId)) {
            areas.add("{\"id\":" + f[2] + ",\"name\":" + quote(f[3]) + "}");
        }
        return areas;
    }

    static List<String> lines(String areaId) throws IOException {
        List<String> lines = new ArrayList<>();
        for (String[] f : data("line", areaId)) {
            lines.add("{\"line_name_top\":" + quote(f[2]) + ",\"line_name\":" + quote(f[3])
                    + ",\"line_ip\":" + quote(f[4]) + ",\"line_port\":" + f[5] + "}");
        }
        return lines;
    }

    // Each file of update/ goes to its folder there (filedir) in the client folder.
    static List<String> updateFiles(String host) throws Exception {
        List<String> files = new ArrayList<>();
        List<Path> paths;
        try (Stream<Path> walk = Files.walk(UPDATE)) {
            paths = walk.filter(Files::isRegularFile).sorted().collect(Collectors.toList());
        }
        for (Path file : paths) {
            String relative = UPDATE.relativize(file).toString().replace('\\', '/');
            String dir = file.getParent().equals(UPDATE) ? "." : UPDATE.relativize(file.getParent()).toString();
            files.add("{\"filename\":" + quote(URLEncoder.encode(file.getFileName().toString(), StandardCharsets.UTF_8))
                    + ",\"filedir\":" + quote(URLEncoder.encode(dir, StandardCharsets.UTF_8))
                    + ",\"filemd5\":" + quote(md5(Files.readAllBytes(file)))
                    + ",\"fileurl\":" + quote("http://" + host + "/update/" + relative)
                    + ",\"ismainfile\":" + (relative.equals(MAIN_FILE) ? 1 : 0) + "}");
        }
        return files;
    }

    static String md5(byte[] bytes) throws Exception {
        StringBuilder hex = new StringBuilder();
        for (byte b : MessageDigest.getInstance("MD5").digest(bytes)) {
            hex.append(String.format("%02x", b));
        }
        return hex.toString();
    }

    // A JSON string, with anything beyond ASCII escaped so that no charset is assumed.
    static String quote(String text) {
        StringBuilder json = new StringBuilder("\"");
        for (char c : text.toCharArray()) {
            json.append(c == '"' || c == '\\' ? "\\" + c : c < 0x20 || c > 0x7e ? String.format("\\u%04x", (int) c) : String.valueOf(c));
        }
        return json.append('"').toString();
    }

    static void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
