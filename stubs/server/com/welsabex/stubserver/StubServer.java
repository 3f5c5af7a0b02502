// Stand-in for the recipe servers the app fetches from (hosts *.example): one HTTPS server on
// 127.0.0.1:443 answering every path the app requests (matched on the file name), computed from the
// data file in System property stub.data (stubs/server/data.json); key store in stub.keystore (PKCS12,
// password changeit, alias server). Every JSON array sent ends with one extra element ({} or ""), as
// the app's parsers skip an array's last element. Shared state is kept in JDK types under a System
// property, because Robolectric may load this class in more than one class loader.
package com.welsabex.stubserver;

import static java.nio.charset.StandardCharsets.UTF_8;

import java.io.*;
import java.net.*;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.util.*;
import java.util.concurrent.*;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Function;
import java.util.function.Predicate;
import javax.net.ssl.*;

public final class StubServer {
    private static final String STATE = "stubserver.state";
    private static final char[] PASSWORD = "changeit".toCharArray();
    private static final int PAGE = 8;

    /** The answer to every image path: a 16x16 PNG of one colour. */
    private static final byte[] PNG = Base64.getDecoder().decode("iVBORw0KGgoAAAANSUhEUgAAABAAAAAQCAIAAACQkWg2AAAAHUlEQVR4"
            + "XmN4UGVDEmLAFMKPRjUQg0Y1EINorwEAe4KWEPH0jHMAAAAASUVORK5CYII=");

    private final Map<String, Object> data;

    private StubServer(Map<String, Object> data) {
        this.data = data;
    }

    // ---- control API ----

    /** Starts the server once per JVM; later calls, from any class loader, do nothing. */
    public static void start() {
        Map<String, Object> state = state();
        synchronized (state) {
            if (state.containsKey("socket")) return;
            try {
                String json = Files.readString(Path.of(System.getProperty("stub.data")), UTF_8);
                StubServer server = new StubServer(cast(new Parser(json).value()));

                KeyStore keys = KeyStore.getInstance("PKCS12");
                try (InputStream in = new FileInputStream(System.getProperty("stub.keystore"))) {
                    keys.load(in, PASSWORD);
                }
                KeyManagerFactory kmf = KeyManagerFactory.getInstance("SunX509");
                kmf.init(keys, PASSWORD);
                // The first TLS provider: under Robolectric that is Conscrypt, as for the app's
                // requests (the JDK's own cannot start once Conscrypt is installed).
                SSLContext tls = SSLContext.getInstance("TLS");
                tls.init(kmf.getKeyManagers(), null, null);
                ServerSocket socket = tls.getServerSocketFactory().createServerSocket(443, 50, InetAddress.getByName("127.0.0.1"));
                state.put("socket", socket);
                daemon(() -> server.serve(socket)).start();
            } catch (Exception e) {
                throw new IllegalStateException("stub server did not start", e);
            }
        }
    }

    /** Offline: every request answers 503, so the app's readText() throws IOException. */
    public static void setOffline(boolean offline) {
        ((AtomicBoolean) state().get("offline")).set(offline);
    }

    /** Path + query of every request so far, in order, images excluded. */
    public static List<String> requests() {
        List<String> requests = cast(state().get("requests"));
        synchronized (requests) {
            return List.copyOf(requests);
        }
    }

    public static void clearRequests() {
        ((List<?>) state().get("requests")).clear();
    }

    /** Online, requests cleared, posted comments and deletions undone. */
    public static void reset() {
        setOffline(false);
        clearRequests();
        ((List<?>) state().get("comments")).clear();
        ((Set<?>) state().get("deleted")).clear();
    }

    private static Map<String, Object> state() {
        Map<Object, Object> props = System.getProperties();
        if (props.get(STATE) == null) {
            Map<String, Object> state = new ConcurrentHashMap<>();
            state.put("offline", new AtomicBoolean());
            state.put("requests", Collections.synchronizedList(new ArrayList<String>())); // path + query
            state.put("comments", Collections.synchronizedList(new ArrayList<Map<String, Object>>())); // posted
            state.put("deleted", ConcurrentHashMap.newKeySet()); // emails whose data was deleted
            props.putIfAbsent(STATE, state);
        }
        return cast(props.get(STATE));
    }

    private static Thread daemon(Runnable run) {
        Thread thread = new Thread(run, "stub-server");
        thread.setDaemon(true);
        return thread;
    }

    // ---- HTTP on a TLS socket (com.sun.net.httpserver answers 400 to the raw '|' of fridgeprocess2) ----

    private void serve(ServerSocket socket) {
        ExecutorService pool = Executors.newCachedThreadPool(StubServer::daemon);
        while (!socket.isClosed()) {
            try {
                Socket client = socket.accept();
                pool.execute(() -> handle(client));
            } catch (IOException e) {
                // only that connection fails
            }
        }
    }

    private void handle(Socket client) {
        try (client) {
            client.setSoTimeout(15000);
            InputStream in = new BufferedInputStream(client.getInputStream());
            String[] request = readLine(in).split(" ");
            while (!readLine(in).isEmpty()) {
                // headers: unused, as every request of the app is a plain GET
            }
            // Answers come from the request target alone; method, host and headers are never read,
            // so every *.example host gets the same answers.
            client.getOutputStream().write(answer(request[1]));
        } catch (Exception e) {
            // a broken connection or handshake ends only that connection
        }
    }

    private static String readLine(InputStream in) throws IOException {
        ByteArrayOutputStream line = new ByteArrayOutputStream();
        for (int c = in.read(); c != '\n'; c = in.read()) {
            if (c < 0) throw new EOFException();
            if (c != '\r') line.write(c);
        }
        return line.toString(UTF_8);
    }

    // ---- answers, computed from data.json ----

    /** The whole HTTP response to a request for target (path + query). */
    private byte[] answer(String target) {
        int q = target.indexOf('?');
        String path = q < 0 ? target : target.substring(0, q);
        String name = path.substring(path.lastIndexOf('/') + 1).toLowerCase(Locale.ROOT);
        boolean image = name.matches(".*\\.(png|jpe?g|webp)");
        List<String> requests = cast(state().get("requests"));
        if (!image) requests.add(target);
        if (((AtomicBoolean) state().get("offline")).get()) return response("503 Service Unavailable", "text/plain", "offline");
        if (image) return response("200 OK", "image/png", PNG);
        Object body = route(name, params(q < 0 ? "" : target.substring(q + 1)));
        if (body == null) return response("404 Not Found", "text/plain", "not found");
        if (body instanceof String) return response("200 OK", "text/plain", body);
        StringBuilder json = new StringBuilder();
        write(body, json);
        return response("200 OK", "application/json", json);
    }

    private static byte[] response(String status, String type, Object body) {
        byte[] bytes = body instanceof byte[] b ? b : body.toString().getBytes(UTF_8);
        String head = "HTTP/1.1 " + status + "\r\nContent-Type: " + type + (body == PNG ? "" : "; charset=utf-8")
                + "\r\nContent-Length: " + bytes.length + "\r\nConnection: close\r\n\r\n";
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.writeBytes(head.getBytes(UTF_8));
        out.writeBytes(bytes);
        return out.toByteArray();
    }

    private Object route(String name, Map<String, String> p) {
        List<Map<String, Object>> recipes = list(data, "recipes"), videos = list(data, "videos");
        Map<String, Object> banner = cast(data.get("banner")), account = cast(data.get("account"));
        Set<Object> deleted = cast(state().get("deleted"));
        boolean live = !deleted.contains(lower(account.get("email")));
        boolean mine = live && lower(account.get("email")).equals(lower(p.get("email")));
        List<Map<String, Object>> userRecipes = live ? list(account, "recipes") : List.of();
        List<Map<String, Object>> photos = live ? list(account, "photos") : List.of();
        Predicate<Map<String, Object>> recommended = r -> Boolean.TRUE.equals(r.get("recommended"));
        String search = lower(p.get("search"));
        return switch (name) {
            case "newcategories5.php" -> obj("data", each(list(data, "categories"), c -> pick("source=image qsource=id lang=title", c)),
                    "banner", each(List.of(banner), b -> pick("img=image idstring=id title", b)),
                    "personaldata", each(filter(recipes, recommended), r -> pick("source=image qsource=id lang=name duration", r)));
            case "storyviewdata.php" -> obj("videofeed", videos(byId(videos, list(data, "videofeed"))),
                    "kitchenstories", videos(byId(videos, list(data, "kitchenstories"))),
                    "userphotos", each(photos, f -> pick("recipeid imageurl=image username userphoto", f, account)),
                    "userrecipes", each(userRecipes, r -> pick("id name username photourl=userphoto imageurl=image", r, account)));
            case "categorygrid.php" -> grid(filter(recipes, r -> r.get("category").equals(p.get("category"))), p);
            case "notification.php" -> grid(byId(recipes, list(banner, "recipes")), p);
            case "newarrivals2.php" -> grid(recipes.subList(Math.max(0, recipes.size() - 6), recipes.size()), p);
            case "recommendgrid3.php" -> grid(filter(recipes, recommended), p);
            case "fridgeprocess2.php" -> { // obj=tomato|onion|: the recipes holding every chosen item
                    List<String> chosen = Arrays.stream(lower(p.get("obj")).split("\\|")).map(String::trim).filter(i -> !i.isEmpty()).toList();
                yield grid(filter(recipes, r -> !chosen.isEmpty() && list(r, "items").containsAll(chosen)), p);
            }
            case "searchrecipes.php" -> obj("recipes", each(filter(recipes, r -> lower(r.get("name")).contains(search)), StubServer::gridItem),
                    "videos", videos(filter(videos, v -> lower(v.get("title")).contains(search))));
            case "searchdetails4.php" -> details(byId(recipes, List.of(p.getOrDefault("id", ""))),
                    r -> pick("id recipename=name imgurl=image calories duration favcount ingredients steps", r));
            case "myrecipedetail2.php" -> details(byId(userRecipes, List.of(p.getOrDefault("id", ""))),
                    r -> pick("id name imgurl=image username userphoto ingredients steps", r, account));
            case "myrecipes.php" -> obj("data", each(mine ? userRecipes : List.of(), r -> pick("id recipename=name imgurl=image", r)));
            case "myrecipeimages.php" -> obj("data", each(mine ? photos : List.of(), f -> pick("recipeid recipename=name imageurl=image",
                    f, byId(recipes, List.of((String) f.get("recipeid"))).stream().findFirst().orElse(Map.of()))));
            case "comments.php" -> {
                List<Map<String, Object>> comments = new ArrayList<>(list(data, "comments"));
                comments.addAll(list(state(), "comments"));
                Collections.reverse(comments); // newest first
                yield obj("data", each(filter(comments, c -> c.get("frompage").equals(p.getOrDefault("frompage", ""))
                        && !deleted.contains(lower(c.get("email")))), c -> pick("name photourl comment", c)));
            }
            case "postcomment.php" -> {
                if (p.getOrDefault("comment", "").isBlank()) yield "error";
                Map<String, Object> comment = new HashMap<>();
                for (String k : List.of("frompage", "email", "name", "photourl", "comment")) comment.put(k, p.getOrDefault(k, ""));
                // Posted comments live only in memory: reset() or a new JVM loses them, and
                // data.json is never written.
                list(state(), "comments").add(comment);
                yield "success";
            }
            case "deletealluserdata.php" -> {
                // Nothing is removed here. The email is only marked, route hides that account's
                // recipes, photos and comments, and reset() undoes it.
                deleted.add(lower(p.get("email")));
                yield "success";
            }
            case "recipefinder.php" -> {
                Map<String, Object> store = cast(data.get("store")), sections = new LinkedHashMap<>();
                for (String section : List.of("vegetables", "fruits", "non-veg", "other", "preference")) {
                    sections.put(section, each(list(store, section), i -> pick("ing langing imgurl=image", i)));
                }
                yield sections;
            }
            case "videofeed.php" -> obj("data", videos(byId(videos, list(data, "videofeed"))));
            case "videosgrid.php" -> obj("data", videos(page(videos, p)));
            case "videosearch.php" -> obj("data", videos(filter(videos, v -> lower(v.get("title")).contains(search))));
            case "foodbookoriginals.php" -> obj("data", videos(filter(videos, v -> "Food Book Originals".equals(v.get("channel")))));
            default -> null;
        };
    }

    /** {"data":[the item]}; no item: null (404). */
    private static Object details(List<Map<String, Object>> found, Function<Map<String, Object>, Object> item) {
        return found.isEmpty() ? null : obj("data", each(found.subList(0, 1), item));
    }

    private static Map<String, Object> grid(List<Map<String, Object>> recipes, Map<String, String> p) {
        return obj("data", each(page(recipes, p), StubServer::gridItem));
    }

    private static Map<String, Object> gridItem(Map<String, Object> r) {
        return pick("id recipename=name calories duration favcount imgurl=image", r);
    }

    private static List<Object> videos(List<Map<String, Object>> videos) {
        return each(videos, v -> pick("storyurl storyimgurl=image storytitle=title storydesc=desc auther=channel autherimg=channelimage",
                Map.of("storyurl", "https://www.youtube.com/watch?v=" + v.get("id")), v));
    }

    /** The items whose "id" is in ids, in the order of ids. */
    private static List<Map<String, Object>> byId(List<Map<String, Object>> items, List<String> ids) {
        List<Map<String, Object>> found = new ArrayList<>();
        for (String id : ids) found.addAll(filter(items, i -> id.equals(i.get("id"))));
        return found;
    }

    /** No page (or page=0): items 0..7; page=N: items 8N..8N+7; past the end: none. */
    private static <T> List<T> page(List<T> items, Map<String, String> p) {
        String page = p.getOrDefault("page", "0");
        int from = Math.min(page.matches("\\d{1,6}") ? Integer.parseInt(page) * PAGE : 0, items.size());
        return items.subList(from, Math.min(from + PAGE, items.size()));
    }

    private static Map<String, String> params(String query) {
        Map<String, String> p = new HashMap<>();
        for (String pair : query.split("&")) {
            int eq = pair.indexOf('=');
            if (!pair.isEmpty()) p.put(decode(eq < 0 ? pair : pair.substring(0, eq)), eq < 0 ? "" : decode(pair.substring(eq + 1)));
        }
        return p;
    }

    private static String decode(String s) {
        try {
            return URLDecoder.decode(s, UTF_8);
        } catch (IllegalArgumentException e) {
            return s;
        }
    }

    // ---- small JSON helpers: picking, building, writing, reading ----

    private static String lower(Object s) {
        return s == null ? "" : s.toString().toLowerCase(Locale.ROOT);
    }

    @SuppressWarnings("unchecked")
    private static <T> T cast(Object o) {
        return (T) o;
    }

    private static <T> List<T> list(Map<String, ?> map, String key) {
        return cast(map.get(key));
    }

    private static <T> List<T> filter(List<T> items, Predicate<T> keep) {
        return items.stream().filter(keep).toList();
    }

    private static Map<String, Object> obj(Object... keysAndValues) {
        Map<String, Object> m = new LinkedHashMap<>();
        for (int i = 0; i < keysAndValues.length; i += 2) m.put((String) keysAndValues[i], keysAndValues[i + 1]);
        return m;
    }

    /** A new object from spec "key answerKey=sourceKey ...": each value from the first source holding it. */
    @SafeVarargs
    private static Map<String, Object> pick(String spec, Map<String, ?>... sources) {
        Map<String, Object> m = new LinkedHashMap<>();
        for (String field : spec.split(" ")) {
            String[] names = field.split("=");
            String from = names[names.length - 1];
            Object value = "";
            for (int i = sources.length - 1; i >= 0; i--) if (sources[i].containsKey(from)) value = sources[i].get(from);
            m.put(names[0], value);
        }
        return m;
    }

    private static List<Object> each(List<Map<String, Object>> items, Function<Map<String, Object>, Object> toJson) {
        return items.stream().map(toJson).toList();
    }

    private static void write(Object o, StringBuilder b) {
        if (o instanceof Map<?, ?> m) {
            b.append('{');
            for (Map.Entry<?, ?> e : m.entrySet()) {
                write(String.valueOf(e.getKey()), b);
                write(e.getValue(), b.append(':'));
                b.append(',');
            }
            b.setLength(b.length() - (m.isEmpty() ? 0 : 1));
            b.append('}');
        } else if (o instanceof List<?> l) { // every array ends with the extra element: {} ("" after strings)
            b.append('[');
            for (Object item : l) {
                write(item, b);
                b.append(',');
            }
            b.append(l.isEmpty() || l.get(0) instanceof Map ? "{}" : "\"\"").append(']');
        } else if (o instanceof String s) {
            b.append('"');
            for (char c : s.toCharArray()) {
                if (c == '"' || c == '\\') b.append('\\').append(c);
                else if (c < 0x20) b.append(String.format("\\u%04x", (int) c));
                else b.append(c);
            }
            b.append('"');
        } else {
            b.append(o); // Boolean or null
        }
    }

    /** A small recursive-descent reader for data.json: objects, arrays, strings, true, false, null. */
    private static final class Parser {
        private final String s;
        private int i;

        Parser(String s) {
            this.s = s;
        }

        Object value() {
            char c = next();
            if (c == '{' || c == '[') {
                Map<String, Object> map = new LinkedHashMap<>();
                List<Object> list = new ArrayList<>();
                char close = c == '{' ? '}' : ']';
                if (next() != close) {
                    i--;
                    do {
                        if (c == '[') list.add(value());
                        else if (value() instanceof String key && next() == ':') map.put(key, value());
                        else throw error();
                    } while (next() == ',');
                    if (s.charAt(i - 1) != close) throw error();
                }
                return c == '{' ? map : list;
            }
            if (c == '"') {
                StringBuilder b = new StringBuilder();
                for (c = s.charAt(i++); c != '"'; c = s.charAt(i++)) {
                    if (c == '\\') {
                        c = s.charAt(i++);
                        int k = "nrtbf".indexOf(c);
                        if (k >= 0) c = "\n\r\t\b\f".charAt(k);
                        else if (c == 'u') c = (char) Integer.parseInt(s.substring(i, i += 4), 16);
                    }
                    b.append(c);
                }
                return b.toString();
            }
            for (String word : List.of("true", "false", "null")) { // data.json holds no numbers
                if (s.startsWith(word, i - 1)) {
                    i += word.length() - 1;
                    return word.equals("null") ? null : Boolean.valueOf(word);
                }
            }
            throw error();
        }

        /** The next character that is not white space, consumed. */
        private char next() {
            while (Character.isWhitespace(s.charAt(i))) i++;
            return s.charAt(i++);
        }

        private IllegalArgumentException error() {
            return new IllegalArgumentException("data.json: unexpected '" + s.charAt(i - 1) + "' at offset " + (i - 1));
        }
    }
}
