/*
 * Stand-ins for the outside hosts the app talks to, which can't be had here. One HTTP server on
 * this machine's loopback serves, by path:
 * - data.example: the lesson audio files held under stubs/hosts/data.example;
 * - glosbe.com: the word pages held under stubs/hosts/glosbe.com (/en/{lang}/{word}, plain HTML)
 *   and the translate API (/gapi_v0_1/translate), which answers from those pages in JSON, with no
 *   results for a word it has no page of;
 * - dictionary-api.example: the dictionary API (/apiv1/api/looked-up), which answers a GET from
 *   what it has stored and a POST by reading the translations out of the page's html it is given.
 * The setting "stubs.hosts" (a system property) names the hosts whose https URLs go to it; a URL
 * to any other host fails as an unknown host, as this machine has no outside network.
 */
package hosts;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLDecoder;
import java.net.URLStreamHandler;
import java.net.UnknownHostException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class StubHosts {
    private static final Path ROOT = Paths.get("stubs/hosts");
    private static final Pattern ENTRY = Pattern.compile("<li class=\"tr\">(.*?)</li>", Pattern.DOTALL);
    private static final Pattern PHRASE = Pattern.compile("<b class=\"phrase\">(.*?)</b>");
    private static final Pattern MEANING = Pattern.compile("<i class=\"meaning\">(.*?)</i>");
    private static final Pattern EXAMPLE = Pattern.compile(
            "<li class=\"ex\"><span class=\"first\">(.*?)</span><span class=\"second\">(.*?)</span></li>");

    private static StubHosts running;

    public final HttpServer server;
    /** While true, the translate API is out of service and answers 503. */
    public volatile boolean translateApiDown;
    /** Above 0, each file transfer breaks off after this many bytes, as a dropped connection does. */
    public volatile int dropAfter;
    /** The dictionary API's store: lang/word to its answer. */
    private final Map<String, String> lookedUp = new ConcurrentHashMap<>();

    /**
     * Starts the server once and sends the https URLs of the hosts the setting names to it.
     */
    public static synchronized StubHosts start() throws IOException {
        if (running == null) {
            running = new StubHosts();
            final int port = running.server.getAddress().getPort();
            // Other protocols get null, which leaves the JVM's own handlers in place; URL accepts
            // such a factory only once per JVM, so it is set under the running check.
            URL.setURLStreamHandlerFactory(protocol -> !"https".equals(protocol) ? null : new URLStreamHandler() {
                @Override
                protected URLConnection openConnection(URL url) throws IOException {
                    String hosts = System.getProperty("stubs.hosts", "");
                    if (!Arrays.asList(hosts.split(",")).contains(url.getHost())) {
                        throw new UnknownHostException(url.getHost());
                    }
                    // Unlike a real https host, the request goes as plain HTTP with no TLS to the
                    // loopback server, with the host name moved into the path, so the caller gets
                    // an HttpURLConnection rather than an HttpsURLConnection.
                    return new URL("http", "127.0.0.1", port, "/" + url.getHost() + url.getFile()).openConnection();
                }
            });
        }
        return running;
    }

    private StubHosts() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", this::serveFile);
        server.createContext("/glosbe.com/gapi_v0_1/translate", exchange -> {
            if (translateApiDown) {
                send(exchange, 503, "service unavailable");
                return;
            }
            Map<String, String> query = form(exchange.getRequestURI().getRawQuery());
            Path page = ROOT.resolve("glosbe.com/en").resolve(query.get("dest")).resolve(query.get("phrase")).normalize();
            boolean known = page.startsWith(ROOT.resolve("glosbe.com")) && Files.isRegularFile(page);
            send(exchange, 200, fromPage(known ? new String(Files.readAllBytes(page), StandardCharsets.UTF_8) : "", query.get("dest")));
        });
        server.createContext("/dictionary-api.example/apiv1/api/looked-up", exchange -> {
            Map<String, String> query = form(exchange.getRequestURI().getRawQuery());
            String key = query.get("lang") + "/" + query.get("word");
            if ("POST".equals(exchange.getRequestMethod())) {
                String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
                String html = form(body).getOrDefault("html", "");
                String answer = fromPage(html, query.get("lang"));
                if (ENTRY.matcher(html).find()) {
                    lookedUp.put(key, answer);
                }
                send(exchange, 200, answer);
            } else {
                send(exchange, 200, lookedUp.getOrDefault(key, fromPage("", query.get("lang"))));
            }
        });
        server.start();
    }

    private void serveFile(HttpExchange exchange) throws IOException {
        Path file = ROOT.resolve(exchange.getRequestURI().getPath().substring(1)).normalize();
        if (!file.startsWith(ROOT) || !Files.isRegularFile(file)) {
            send(exchange, 404, "not found");
            return;
        }
        if (dropAfter > 0) {
            exchange.sendResponseHeaders(200, 0);
            // A length of 0 makes the reply chunked, and the exception then ends it after
            // dropAfter bytes, so the client gets a cut-off transfer where a real host would send
            // the whole file.
            exchange.getResponseBody().write(Files.readAllBytes(file), 0, dropAfter);
            exchange.getResponseBody().flush();
            throw new IOException("connection dropped");
        }
        exchange.sendResponseHeaders(200, Files.size(file));
        try (OutputStream out = exchange.getResponseBody()) {
            Files.copy(file, out);
        }
    }

    /**
     * The translate API's JSON for a word page: an entry in "tuc" for each translation, with its
     * phrase and meanings where the page has them, and the page's examples.
     */
    static String fromPage(String html, String lang) {
        try {
            JSONArray tuc = new JSONArray();
            Matcher entry = ENTRY.matcher(html);
            while (entry.find()) {
                JSONObject translation = new JSONObject();
                Matcher phrase = PHRASE.matcher(entry.group(1));
                if (phrase.find()) {
                    translation.put("phrase", new JSONObject().put("text", phrase.group(1)).put("language", lang));
                }
                JSONArray meanings = new JSONArray();
                Matcher meaning = MEANING.matcher(entry.group(1));
                while (meaning.find()) {
                    meanings.put(new JSONObject().put("text", meaning.group(1)).put("language", "en"));
                }
                if (meanings.length() > 0) {
                    translation.put("meanings", meanings);
                }
                tuc.put(translation);
            }
            JSONArray examples = new JSONArray();
            Matcher example = EXAMPLE.matcher(html);
            while (example.find()) {
                examples.put(new JSONObject().put("first", example.group(1)).put("second", example.group(2)));
            }
            return new JSONObject().put("result", "ok").put("tuc", tuc).put("examples", examples).toString();
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    private static Map<String, String> form(String encoded) throws IOException {
        Map<String, String> fields = new HashMap<>();
        for (String pair : encoded == null ? new String[0] : encoded.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                fields.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
            }
        }
        return fields;
    }

    private static void send(HttpExchange exchange, int status, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
