// Stand-in for the news API that the app reads, which can't be had here, and for the hosts that
// its Remote Config names (the stream, the video pages, the images). It listens on port 80 of this
// machine; stubs/api/hosts, given to the JVM as -Djdk.net.hosts.file, points the app's hosts here.
// The API works over stubs/api/data.json (settings, user, articles), kept in memory, so posted and
// deleted comments last until the server is started again; any other path is a file of
// stubs/api/www.
package newsapi;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Reader;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.stream.Collectors;

/**
 * Serves the app's news API from one JSON document read when the server is built, and serves files
 * for every other path, on a loopback HTTP server. start builds the single instance and sends
 * every request to handle. handle merges the query fields and, for requests other than GET, the
 * body's form fields into one map, then dispatches on method and path to the news, comment, user
 * and report answers or to file. The methods that read or change article state are synchronized on
 * the server, and nothing is ever written back to data.json.
 */
public final class NewsApiServer {
    /** Items with videos sent beside each page, for the article's bonus video card. */
    private static final int BONUS_VIDEOS = 5;
    /**
     * Joins user name, message and post time into one stored comment string; deleteComment must be
     * given that whole string to find it.
     */
    private static final String SEPARATOR = "[::]";

    /**
     * The started server, or null before start and after stop; only start and stop change it,
     * under the class lock.
     */
    private static NewsApiServer running;

    private final File dir;
    private final JsonObject data;
    /**
     * Holds the same objects as the articles array inside data, so a comment change made through
     * this list also shows in data.
     */
    private final List<JsonObject> articles = new ArrayList<>();
    /** Article ids reported by the app, in order. */
    public final List<String> reports = new CopyOnWriteArrayList<>();
    /**
     * Set by start before the server becomes visible through running.
     */
    private HttpServer http;

    private NewsApiServer(File dir) throws IOException {
        this.dir = dir;
        try (Reader reader = Files.newBufferedReader(new File(dir, "data.json").toPath(), StandardCharsets.UTF_8)) {
            // A missing or unreadable data.json throws out of start before running is set, so a
            // later start can try again.
            data = new Gson().fromJson(reader, JsonObject.class);
        }
        for (JsonElement article : data.getAsJsonArray("articles")) articles.add(article.getAsJsonObject());
    }

    /** The running server, started on first call from the data in dir. */
    public static synchronized NewsApiServer start(File dir) throws IOException {
        if (running == null) {
            NewsApiServer server = new NewsApiServer(dir);
            // Binds only the loopback address, port 80, with a backlog of 50; a bind failure also
            // leaves running null.
            server.http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 80), 50);
            server.http.createContext("/", server::handle);
            // The cached pool handles requests in parallel, so shared state sits behind
            // synchronized methods; daemon threads let the JVM exit while the server runs.
            server.http.setExecutor(Executors.newCachedThreadPool(r -> {
                Thread t = new Thread(r, "news-api");
                t.setDaemon(true);
                return t;
            }));
            server.http.start();
            running = server;
        }
        // A later call with another dir still returns the first server unchanged.
        return running;
    }

    /** Stops the running server; the next start reads the data file again. */
    public static synchronized void stop() {
        if (running != null) {
            // A delay of zero stops the server at once, without waiting for exchanges still in
            // progress.
            running.http.stop(0);
            running = null;
        }
    }

    /** A value of the settings that every news answer carries. */
    public synchronized String setting(String name) {
        // Goes through getAsString, so a flag set below reads back as "true" or "false"; a name
        // absent from settings makes get return null, and this throws NullPointerException.
        return settings().get(name).getAsString();
    }

    /** Changes a flag of the settings until the server is started again. */
    public synchronized void setting(String name, boolean value) {
        // Edits the very object that news adds to each answer, so the next news answer shows the
        // change.
        settings().addProperty(name, value);
    }

    private JsonObject settings() {
        return data.getAsJsonObject("settings");
    }

    public synchronized List<String> comments(long newsId) {
        JsonObject article = find(newsId);
        // Null rather than an empty list tells handle that the article doesn't exist, so it
        // answers 404.
        return article == null ? null : strings(article.getAsJsonArray("simpleComments"));
    }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            String path = exchange.getRequestURI().getPath();
            Map<String, String> params = form(exchange.getRequestURI().getRawQuery());
            String method = exchange.getRequestMethod();
            // Body fields go in after query fields, so on POST or PUT a body value replaces a
            // query value of the same name.
            if (!"GET".equals(method)) params.putAll(form(readBody(exchange)));
            // Method and path must match exactly; any other pair falls through to file, which
            // answers 404 to anything but GET.
            switch (method + " " + path) {
                case "GET /via/api/v4/news":
                    json(exchange, 200, news(params));
                    break;
                case "GET /via/api/v4/comments": {
                    List<String> comments = comments(number(params.get("id")));
                    if (comments == null) text(exchange, 404, "no such article");
                    else json(exchange, 200, new Gson().toJsonTree(comments));
                    break;
                }
                case "POST /via/api/v4/scomment":
                    postComment(exchange, params);
                    break;
                case "PUT /via/api/admin/comment":
                    deleteComment(exchange, params);
                    break;
                case "GET /via/api/v4/user":
                    json(exchange, 200, data.get("user"));
                    break;
                case "GET /via/api/v4/report":
                    // reports is a CopyOnWriteArrayList, so this add needs no server lock.
                    reports.add(params.get("id"));
                    System.out.println("news-api: article " + params.get("id") + " reported");
                    text(exchange, 200, "reported");
                    break;
                default:
                    file(exchange, method, path);
            }
        } catch (RuntimeException e) {
            // Runtime errors, such as an article lacking a field that the code reads, become a 500
            // carrying the exception text; an IOException is not caught here.
            text(exchange, 500, String.valueOf(e));
        } finally {
            exchange.close();
        }
    }

    private synchronized JsonObject news(Map<String, String> params) {
        List<JsonObject> list;
        // t=single skips filters, sorting and paging and gives at most the one article with that
        // id.
        if ("single".equals(params.get("t"))) {
            JsonObject article = find(number(params.get("id")));
            list = article == null ? Collections.emptyList() : Collections.singletonList(article);
        } else {
            list = articles.stream().filter(a -> matches(a, params)).collect(Collectors.toList());
            Comparator<JsonObject> order = "popular".equals(params.get("nt"))
                    ? Comparator.comparingLong(a -> a.get("visits").getAsLong())
                    : Comparator.comparingLong(a -> a.get("date").getAsLong());
            // Reversed, so the newest or the most visited come first.
            list.sort(order.reversed());
            int limit = (int) number(params.getOrDefault("l", "20"));
            // A page past the end sets from to the list size, which gives an empty page.
            int from = (int) Math.min(list.size(), (number(params.getOrDefault("p", "1")) - 1) * limit);
            // For example, p=3 and l=10 over 25 matches give from 20 and the sublist from 20 to
            // 25, five articles, so results says 5.
            list = list.subList(from, Math.min(list.size(), from + limit));
        }
        JsonObject answer = new JsonObject();
        answer.add("newsList", toJson(list));
        // Taken from all articles, whatever the filters or single mode: the five newest that have
        // at least one video.
        answer.add("bonusList2", toJson(articles.stream()
                .filter(a -> a.getAsJsonArray("videos").size() > 0)
                .sorted(Comparator.comparingLong((JsonObject a) -> a.get("date").getAsLong()).reversed())
                .limit(BONUS_VIDEOS).collect(Collectors.toList())));
        answer.add("settings", settings());
        answer.addProperty("results", list.size());
        answer.addProperty("millis", System.currentTimeMillis());
        return answer;
    }

    /**
     * Every filter given must pass, and a filter whose parameter is absent is skipped.
     */
    private static boolean matches(JsonObject article, Map<String, String> params) {
        String tag = params.get("tag");
        if (tag != null && !strings(article.getAsJsonArray("tags")).contains(tag)) return false;
        String category = params.get("c");
        if (category != null && !category.equals(article.get("category").getAsString())) return false;
        Set<String> sources = list(params.get("s"));
        if (!sources.isEmpty() && !sources.contains(article.get("source").getAsString())) return false;
        // vt and ct filter only when their value is exactly "true".
        if ("true".equals(params.get("vt")) && article.getAsJsonArray("videos").size() == 0) return false;
        if ("true".equals(params.get("ct")) && article.getAsJsonArray("simpleComments").size() == 0) return false;
        // An empty ids list matches nothing: the user has commented on nothing yet.
        return !params.containsKey("ids") || list(params.get("ids")).contains(article.get("id").getAsString());
    }

    private synchronized void postComment(HttpExchange exchange, Map<String, String> params) throws IOException {
        JsonObject article = find(number(params.get("newsId")));
        String username = params.getOrDefault("username", ""), message = params.getOrDefault("message", "");
        if (article == null) {
            text(exchange, 404, "no such article");
        } else if (username.isEmpty() || message.isEmpty()) {
            // A missing username or message defaults to "" and is refused here.
            text(exchange, 400, "username and message are needed");
        } else {
            // Stored as name, separator, message, separator, millis; a name or message that holds
            // the separator is stored unchanged.
            article.getAsJsonArray("simpleComments").add(username + SEPARATOR + message + SEPARATOR + System.currentTimeMillis());
            // Rewritten from the array size so that scCount matches the comments after each post.
            article.addProperty("scCount", article.getAsJsonArray("simpleComments").size());
            text(exchange, 200, "comment saved");
        }
    }

    private synchronized void deleteComment(HttpExchange exchange, Map<String, String> params) throws IOException {
        JsonObject article = find(number(params.get("newsId")));
        // An unknown article gives an empty array, so the loop is skipped and the answer is the
        // same 404 as for an unknown comment.
        JsonArray comments = article == null ? new JsonArray() : article.getAsJsonArray("simpleComments");
        for (int i = 0; i < comments.size(); i++) {
            // Only an exact match of the whole stored string counts, and only the first equal
            // comment is removed.
            if (comments.get(i).getAsString().equals(params.get("comment"))) {
                comments.remove(i);
                article.addProperty("scCount", comments.size());
                text(exchange, 200, "comment deleted");
                return;
            }
        }
        text(exchange, 404, "no such comment");
    }

    /** A file of www; the CDN keeps one size of each image, so /img/xs/ and /img/sm/ read /img/lg/. */
    private void file(HttpExchange exchange, String method, String path) throws IOException {
        // Both /img/sm/a.png and /img/xs/a.png read www/img/lg/a.png; only a leading prefix is
        // rewritten.
        File file = new File(new File(dir, "www"), path.replaceFirst("^/img/(xs|sm)/", "/img/lg/"));
        // Any path containing ".." is refused, as are directories, missing files and methods other
        // than GET.
        if (!"GET".equals(method) || path.contains("..") || !file.isFile()) {
            text(exchange, 404, "not found");
            return;
        }
        String name = file.getName();
        // The type follows the extension; any other file, a .jpg for one, is sent as HTML.
        String type = name.endsWith(".png") ? "image/png"
                : name.endsWith(".m3u8") ? "application/vnd.apple.mpegurl"
                : name.endsWith(".mp4") ? "video/mp4" : "text/html; charset=utf-8";
        send(exchange, 200, type, Files.readAllBytes(file.toPath()));
    }

    private JsonObject find(long id) {
        // Linear scan comparing ids as longs, so a request for 007 finds id 7.
        for (JsonObject article : articles) if (article.get("id").getAsLong() == id) return article;
        return null;
    }

    private static JsonArray toJson(List<JsonObject> list) {
        JsonArray array = new JsonArray();
        list.forEach(array::add);
        return array;
    }

    private static List<String> strings(JsonArray array) {
        List<String> list = new ArrayList<>();
        array.forEach(e -> list.add(e.getAsString()));
        return list;
    }

    /** "a,b," gives {a, b}; null or "" gives an empty set. */
    private static Set<String> list(String commaList) {
        // split keeps a leading empty string, as in ",a", which the next line removes; null
        // becomes "", whose split gives one empty string, also removed.
        Set<String> set = new HashSet<>(Arrays.asList((commaList == null ? "" : commaList).split(",")));
        set.remove("");
        return set;
    }

    private static long number(String value) {
        try {
            return Long.parseLong(value);
        } catch (NumberFormatException e) {
            // Null or non-numeric text, such as id=abc, gives -1 instead of throwing.
            return -1;
        }
    }

    private static String readBody(HttpExchange exchange) throws IOException {
        try (InputStream in = exchange.getRequestBody()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    private static Map<String, String> form(String encoded) {
        Map<String, String> map = new LinkedHashMap<>();
        if (encoded == null || encoded.isEmpty()) return map;
        for (String pair : encoded.split("&")) {
            int eq = pair.indexOf('=');
            // "a=1&b&c=x=y" gives a=1, b="" and c="x=y", since only the first '=' splits; a
            // repeated key keeps its last value.
            String key = eq < 0 ? pair : pair.substring(0, eq);
            String value = eq < 0 ? "" : pair.substring(eq + 1);
            // URLDecoder also turns '+' into a space, as form encoding requires.
            map.put(URLDecoder.decode(key, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
        }
        return map;
    }

    private static void json(HttpExchange exchange, int status, JsonElement body) throws IOException {
        send(exchange, status, "application/json; charset=utf-8", new Gson().toJson(body).getBytes(StandardCharsets.UTF_8));
    }

    private static void text(HttpExchange exchange, int status, String body) throws IOException {
        send(exchange, status, "text/plain; charset=utf-8", body.getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        // The exact byte length is sent; a zero length makes HttpServer use chunked encoding,
        // which still ends properly when the stream closes with nothing written.
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
