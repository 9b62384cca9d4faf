/*
 * Stand-in für den Server des Verlags (Webseite und fWS-Schnittstelle), kein Teil der App.
 * Ein kleiner HTTP-Server auf com.sun.net.httpserver des JDK: er beantwortet GET und POST gleich,
 * rechnet jede Antwort aus seinen Daten (stubs/server/data oder -Dstandin.data=...), seinem Zustand
 * (Anmeldungen) und der Anfrage aus. Start: java -cp target/test-classes
 * de.pelsavia.standin.PublisherServer [port]; Tests: PublisherServer.start(port) ... stop().
 */
package de.pelsavia.standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import javax.imageio.ImageIO;

/**
 * Loads users.properties into users, then fills calls (keyed lowercase module plus "/" plus
 * method) and the prefix resources from the area classes before the loopback server starts. handle
 * records each path with its query, then builds a Request from query and body parameters (the JSON
 * object in fWSin is spread into them) and from the login behind any cookie whose name contains
 * fCMSaUTh. It routes /_fWS/json/ paths to calls and wraps their answer in status 1, sends rpcexec
 * to login and registration (which add sessions), then tries prefixes in registration order,
 * generated icons, and files under data/pages. HttpStatus becomes that plain-text code; any other
 * RuntimeException becomes a 500.
 */
public class PublisherServer {

    /** Eine fWS-Methode: liefert den Inhalt von "data" der Antwort {"status":1,"data":...}. */
    interface Call {
        Object answer(Request request) throws IOException;
    }

    /** Eine Datei oder Seite außerhalb von fWS: schreibt die Antwort selbst (send). */
    interface Resource {
        void serve(Request request, String path) throws IOException;
    }

    /** Beendet eine Anfrage mit einem HTTP-Fehlercode (z. B. 403, 404). */
    static final class HttpStatus extends RuntimeException {
        private static final long serialVersionUID = 1L;
        final int code;

        HttpStatus(int code) {
            super(String.valueOf(code));
            this.code = code;
        }
    }

    /** Eine Anfrage: Id aus dem Pfad, Parameter aus Query, Formular und fWSin, Anmeldung per Cookie. */
    static final class Request {
        final HttpExchange exchange;
        String id;
        final Map<String, Object> params;
        final String token;
        final String login;

        Request(HttpExchange exchange, Map<String, Object> params, String token, String login) {
            this.exchange = exchange;
            this.params = params;
            this.token = token;
            this.login = login;
        }

        String param(String name) {
            Object value = params.get(name);
            return value == null ? "" : String.valueOf(value);
        }
    }

    private final HttpServer http;
    private final Path data = Paths.get(System.getProperty("standin.data", "stubs/server/data")).toAbsolutePath().normalize();
    private final List<String> requests = Collections.synchronizedList(new ArrayList<>());
    private final Map<String, Call> calls = new HashMap<>();
    private final Map<String, Resource> resources = new LinkedHashMap<>();
    /** Benutzername -> Passwort, aus data/users.properties und Registrierungen. */
    private final Map<String, String> users = new ConcurrentHashMap<>();
    /** Wert des Cookies fCMSaUTh -> Benutzername. */
    private final Map<String, String> sessions = new ConcurrentHashMap<>();

    private PublisherServer(int port) throws IOException {
        Properties stored = new Properties();
        stored.load(Files.newBufferedReader(data.resolve("users.properties"), StandardCharsets.UTF_8));
        stored.forEach((user, password) -> users.put((String) user, (String) password));

        on("app/getAndroidConfig", r -> ((Map<?, ?>) readJson("config.json")).get("data"));
        on("user/fetch", r -> map("customer", r.login == null ? null : map("data", map("login", r.login))));
        on("user/refreshSession", r -> {
            System.out.println("Stand-in-Server: refreshSession für " + r.login);
            return map("loggedIn", r.login != null);
        });
        on("user/logout", r -> {
            if (r.token != null) {
                sessions.remove(r.token);
            }
            System.out.println("Stand-in-Server: logout für " + r.login);
            r.exchange.getResponseHeaders().add("Set-Cookie", "fCMSaUTh=; Path=/; Max-Age=0");
            return map("loggedOut", true);
        });

        // Die Aufrufe der einzelnen Bereiche
        GalleryCalls.register(this);
        EpaperCalls.register(this);
        PushCalls.register(this);
        BookmarkCalls.register(this);
        TopicCalls.register(this);
        PaymentCalls.register(this);

        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        http.createContext("/", this::handle);
        http.start();
    }

    public static PublisherServer start(int port) throws IOException {
        return new PublisherServer(port);
    }

    public void stop() {
        http.stop(0);
    }

    public int port() {
        return http.getAddress().getPort();
    }

    /** Pfade (mit Query) aller bisher empfangenen Anfragen, in ihrer Reihenfolge. */
    public List<String> requests() {
        synchronized (requests) {
            return new ArrayList<>(requests);
        }
    }

    /** Meldet eine fWS-Methode an, Schlüssel "modul/methode". */
    void on(String moduleAndMethod, Call call) {
        calls.put(moduleAndMethod, call);
    }

    /** Meldet Dateien oder Seiten unter einem Pfad-Präfix an, z. B. "/epaper-files/". */
    void onPath(String prefix, Resource resource) {
        resources.put(prefix, resource);
    }

    public static void main(String[] args) throws IOException {
        System.setProperty("java.awt.headless", "true");
        PublisherServer server = start(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
        System.out.println("Stand-in-Server des Verlags läuft auf http://localhost:" + server.port() + "/ mit Daten aus " + server.data);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String query = exchange.getRequestURI().getRawQuery();
        requests.add(path + (query == null ? "" : "?" + query));
        try {
            String token = cookie(exchange, "fCMSaUTh");
            Request request = new Request(exchange, params(exchange, query), token, token == null ? null : sessions.get(token));
            if (path.startsWith("/_fWS/json/")) {
                fws(path, request);
            } else if (path.equals("/_/tools/rpcexec.html")) {
                rpc(request);
            } else if (resource(path) != null) {
                resource(path).serve(request, path);
            } else if (path.startsWith("/icons/") && path.endsWith(".png")) {
                send(exchange, 200, "image/png", icon(path));
            } else {
                page(exchange, path, request.login);
            }
        } catch (HttpStatus status) {
            send(exchange, status.code, "text/plain", String.valueOf(status.code).getBytes(StandardCharsets.UTF_8));
        } catch (RuntimeException e) {
            e.printStackTrace();
            send(exchange, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
        }
    }

    private Resource resource(String path) {
        for (Map.Entry<String, Resource> entry : resources.entrySet()) {
            if (path.startsWith(entry.getKey())) {
                return entry.getValue();
            }
        }
        return null;
    }

    /** /_fWS/json/<modul>/<id>/<methode>[/] -> {"status":1,"data":...} */
    private void fws(String path, Request request) throws IOException {
        String[] parts = path.substring("/_fWS/json/".length()).split("/");
        Call call = parts.length == 3 ? calls.get(parts[0].toLowerCase() + "/" + parts[2]) : null;
        if (call == null) {
            throw new HttpStatus(404);
        }
        request.id = parts[1];
        Object answer = call.answer(request);
        send(request.exchange, 200, "application/json; charset=utf-8",
                Json.write(map("status", 1, "data", answer)).getBytes(StandardCharsets.UTF_8));
    }

    /** Anmeldung (call=directlogin) und Registrierung (call=quickregister) mit XML-Antwort (Formular: Weiterleitung). */
    private void rpc(Request r) throws IOException {
        String user = r.param("user");
        String password = r.param("plainpassword");
        int code;
        if ("directlogin".equals(r.param("call"))) {
            code = !password.isEmpty() && password.equals(users.get(user)) ? 0 : 701;
        } else if ("quickregister".equals(r.param("call"))) {
            if (!user.matches("[A-Za-z0-9._-]{3,30}") || users.containsKey(user)) {
                code = 702;
            } else if (!r.param("email").matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")) {
                code = 802;
            } else {
                code = password.isEmpty() ? 703 : 0;
            }
            if (code == 0) {
                users.put(user, password);
            }
        } else {
            code = 400;
        }
        if (code == 0 && ("directlogin".equals(r.param("call")) || "true".equals(r.param("permaLogin")))) {
            String token = UUID.randomUUID().toString();
            sessions.put(token, user);
            r.exchange.getResponseHeaders().add("Set-Cookie", "fCMSaUTh=" + token + "; Path=/");
            r.exchange.getResponseHeaders().add("Set-Cookie", "fCMS=" + UUID.randomUUID() + "; Path=/");
        }
        System.out.println("Stand-in-Server: " + r.param("call") + " " + user + " -> Code " + code);
        if (!r.param("weiter").isEmpty()) {
            // das Formular der Login-Seite (loginUrl): weiter zur Zielseite, sonst zurück zum Formular
            r.exchange.getResponseHeaders().add("Location", code == 0 ? r.param("weiter") : "/login/?code=" + code);
            send(r.exchange, 303, "text/plain", new byte[0]);
            return;
        }
        send(r.exchange, 200, "text/xml; charset=utf-8",
                ("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<response><code>" + code + "</code></response>\n")
                        .getBytes(StandardCharsets.UTF_8));
    }

    /** Seiten und Dateien aus data/pages; "/x/" liefert data/pages/x/index.html. */
    private void page(HttpExchange exchange, String path, String login) throws IOException {
        Path pages = data.resolve("pages");
        Path file = pages.resolve("." + path + (path.endsWith("/") ? "index.html" : "")).normalize();
        if (!file.startsWith(pages) || !Files.isRegularFile(file)) {
            throw new HttpStatus(404);
        }
        String name = file.getFileName().toString();
        if (name.endsWith(".js")) {
            send(exchange, 200, "application/javascript; charset=utf-8", Files.readAllBytes(file));
        } else if (name.endsWith(".css")) {
            send(exchange, 200, "text/css; charset=utf-8", Files.readAllBytes(file));
        } else {
            String html = Files.readString(file).replace("<!--login-->",
                    login == null ? "Nicht angemeldet" : "Angemeldet als " + login);
            send(exchange, 200, "text/html; charset=utf-8", html.getBytes(StandardCharsets.UTF_8));
        }
    }

    /** Platzhalter-Icon: eine volle Fläche, aktiv (Name endet auf _aktiv) blau, sonst grau. */
    private static byte[] icon(String path) throws IOException {
        BufferedImage image = new BufferedImage(48, 48, BufferedImage.TYPE_INT_RGB);
        int colour = path.endsWith("_aktiv.png") ? 0x1565C0 : 0x616161;
        for (int x = 0; x < 48; x++) {
            for (int y = 0; y < 48; y++) {
                image.setRGB(x, y, colour);
            }
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "png", out);
        return out.toByteArray();
    }

    Object readJson(String name) throws IOException {
        return Json.parse(Files.readString(data.resolve(name)));
    }

    /** Query und urlencodierter Rumpf; das Feld fWSin (JSON-Objekt) wird aufgelöst. */
    private static Map<String, Object> params(HttpExchange exchange, String query) throws IOException {
        Map<String, Object> params = new LinkedHashMap<>();
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        for (String text : new String[]{query, body}) {
            if (text == null || text.isEmpty()) {
                continue;
            }
            for (String pair : text.split("&")) {
                int eq = pair.indexOf('=');
                String key = decode(eq < 0 ? pair : pair.substring(0, eq));
                String value = eq < 0 ? "" : decode(pair.substring(eq + 1));
                if ("fWSin".equals(key)) {
                    ((Map<?, ?>) Json.parse(value)).forEach((k, v) -> params.put((String) k, v));
                } else {
                    params.put(key, value);
                }
            }
        }
        return params;
    }

    private static String decode(String text) {
        try {
            return URLDecoder.decode(text, StandardCharsets.UTF_8);
        } catch (IllegalArgumentException e) {
            // Die App hängt Listen-Parameter uncodiert an.
            return text;
        }
    }

    private static String cookie(HttpExchange exchange, String nameContains) {
        for (String header : exchange.getRequestHeaders().getOrDefault("Cookie", List.of())) {
            for (String cookie : header.split(";")) {
                int eq = cookie.indexOf('=');
                String value = eq < 0 ? "" : cookie.substring(eq + 1).trim();
                if (cookie.substring(0, Math.max(eq, 0)).contains(nameContains) && !value.isEmpty()) {
                    return value;
                }
            }
        }
        return null;
    }

    static Map<String, Object> map(Object... keysAndValues) {
        Map<String, Object> map = new LinkedHashMap<>();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            map.put((String) keysAndValues[i], keysAndValues[i + 1]);
        }
        return map;
    }

    static void send(HttpExchange exchange, int code, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
