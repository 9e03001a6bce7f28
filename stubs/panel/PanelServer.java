// Stand-in for the reseller panel, a sign-in service that can't be had here. It answers the gate's
// boot, login, preview and refresh as shared/PANEL.md says, from providers.properties beside it,
// and serves the two placeholder images that its previews name. JDK only; run from the project
// root: java stubs/panel/PanelServer.java [port]
package panel;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.io.Reader;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;
import java.util.Properties;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class PanelServer {

    static final String HOME = "stubs/panel/";
    private final Properties providers = new Properties();
    /** Token → {installation, provider id, login}; kept in memory only, so a restart forgets them. */
    private final Map<String, String[]> sessions = new ConcurrentHashMap<>();
    private final HttpServer server;

    public PanelServer(int port) throws IOException {
        try (Reader input = Files.newBufferedReader(Path.of(HOME + "providers.properties"))) {
            providers.load(input);
        }
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public void stop() {
        server.stop(0);
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8787;
        new PanelServer(port);
        System.out.println("Painel substituto em http://127.0.0.1:" + port + "/");
    }

    private void handle(HttpExchange exchange) throws IOException {
        String action = exchange.getRequestURI().getPath().substring(1);
        if (action.equals("logo.png") || action.equals("background.png")) {
            send(exchange, 200, "image/png", Files.readAllBytes(Path.of(HOME + action)));
            return;
        }
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        String installation = exchange.getRequestHeaders().getFirst("X-Installation");
        String authorization = exchange.getRequestHeaders().getFirst("Authorization");
        String token = authorization == null ? "" : authorization.replaceFirst("^Bearer ", "");
        String[] session = sessions.get(token);
        if (session != null && !session[0].equals(installation)) session = null;
        String id = field(body, "id");
        String name = providers.getProperty(id + ".name");
        String reply;
        switch (action) {
            case "boot":
                reply = session == null ? "{\"authenticated\":false}"
                    : "{\"authenticated\":true,\"session\":" + session(session) + "}";
                break;
            case "login":
                if (name == null) {
                    refuse(exchange, 404, "provider", "Provedor não encontrado.");
                    return;
                }
                String login = field(body, "user");
                if (!field(body, "pass").equals(providers.getProperty(id + ".user." + login))) {
                    refuse(exchange, 401, "credentials", "Login ou senha incorretos.");
                    return;
                }
                reply = issue(new String[]{installation, id, login});
                break;
            case "preview":
                if (name == null) {
                    refuse(exchange, 404, "provider", "Provedor não encontrado.");
                    return;
                }
                String images = "http://" + exchange.getRequestHeaders().getFirst("Host") + "/";
                reply = "{\"name\":" + quote(name) + ",\"logo\":" + quote(images + "logo.png")
                    + ",\"background\":" + quote(images + "background.png") + "}";
                break;
            case "refresh":
                if (session == null) {
                    refuse(exchange, 401, "session", "Sessão encerrada. Entre novamente.");
                    return;
                }
                sessions.remove(token);
                reply = issue(session);
                break;
            default:
                refuse(exchange, 404, "action", "Ação desconhecida.");
                return;
        }
        send(exchange, 200, "application/json", reply.getBytes(StandardCharsets.UTF_8));
    }

    /** A new random token bound to the session's installation. */
    private String issue(String[] session) {
        String token = UUID.randomUUID().toString().replace("-", "");
        sessions.put(token, session);
        return "{\"token\":" + quote(token) + ",\"session\":" + session(session) + "}";
    }

    private String session(String[] session) {
        return "{\"provider\":" + quote(session[1]) + ",\"name\":" + quote(providers.getProperty(session[1] + ".name"))
            + ",\"user\":" + quote(session[2]) + "}";
    }

    private static void refuse(HttpExchange exchange, int status, String code, String message) throws IOException {
        String reply = "{\"code\":" + quote(code) + ",\"message\":" + quote(message) + "}";
        send(exchange, status, "application/json", reply.getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange exchange, int status, String type, byte[] data) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, data.length);
        try (OutputStream output = exchange.getResponseBody()) {
            output.write(data);
        }
    }

    /** A string member of the flat JSON object the gate sends, unescaped; "" when it is missing. */
    static String field(String json, String key) {
        Matcher match = Pattern.compile("\"" + Pattern.quote(key) + "\"\\s*:\\s*\"((?:[^\"\\\\]|\\\\.)*)\"").matcher(json);
        if (!match.find()) return "";
        String raw = match.group(1);
        StringBuilder value = new StringBuilder();
        for (int index = 0; index < raw.length(); index++) {
            char next = raw.charAt(index);
            if (next == '\\') {
                next = raw.charAt(++index);
                if (next == 'u') {
                    next = (char) Integer.parseInt(raw.substring(index + 1, index + 5), 16);
                    index += 4;
                } else if ("bfnrt".indexOf(next) >= 0) {
                    next = "\b\f\n\r\t".charAt("bfnrt".indexOf(next));
                }
            }
            value.append(next);
        }
        return value.toString();
    }

    static String quote(String value) {
        StringBuilder quoted = new StringBuilder("\"");
        for (char next : value.toCharArray()) {
            if (next == '"' || next == '\\') quoted.append('\\').append(next);
            else if (next < 0x20) quoted.append(String.format("\\u%04x", (int) next));
            else quoted.append(next);
        }
        return quoted.append('"').toString();
    }
}
