/*
 * Stand-in for the SaaS back end of the TryLive SDK (player profiles, licence server, catalog
 * sync, view statistics, thumbnail and manifest files). Serves the data folder it is given
 * (stubs/saas/data: one folder per application package) under /public_api/domain/{package}/;
 * every answer is computed from those files at each request.
 */
package com.veltevio.trylive.saas.stub;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.OutputStream;
import java.io.Reader;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Stream;
import java.util.zip.GZIPOutputStream;

public class SaasServer {
    private static final String API = "/public_api/domain/";
    /** Strings in the data that start with this are paths of the domain's files, made absolute when served. */
    private static final String FILES = "files/";

    private final File dataDir;
    private final HttpServer server;
    private final Map<String, Integer> views = new ConcurrentHashMap<>();
    private final Set<String> sessions = ConcurrentHashMap.newKeySet();

    public SaasServer(File dataDir, int port) throws IOException {
        this.dataDir = dataDir;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::handle);
    }

    public void start() {
        server.start();
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange ex) throws IOException {
        int code = 200;
        byte[] body;
        String type = "application/json";
        try {
            ex.getRequestBody().readAllBytes();
            String path = ex.getRequestURI().getRawPath();
            String[] p = path.startsWith(API) && !path.contains("..") ? path.substring(API.length()).split("/") : new String[0];
            File domain = p.length > 1 ? new File(dataDir, p[0]) : null;
            if (domain == null || !domain.isDirectory()) throw new FileNotFoundException(path);
            Map<String, String> q = query(ex.getRequestURI().getRawQuery());
            String base = "http://" + ex.getRequestHeaders().getFirst("Host") + API + p[0] + "/";
            boolean post = ex.getRequestMethod().equals("POST");
            if (post != p[1].equals("notify")) {
                code = 405;
                body = "{}".getBytes(StandardCharsets.UTF_8);
            } else if (p[1].equals("files")) {
                File f = new File(domain, path.substring(API.length() + p[0].length() + 1));
                body = Files.readAllBytes(f.toPath());
                type = f.getName().endsWith(".png") ? "image/png" : f.getName().endsWith(".html") ? "text/html" : "application/json";
            } else {
                body = answer(domain, p, q, base).toString().getBytes(StandardCharsets.UTF_8);
            }
        } catch (IOException e) {
            code = 404;
            body = "{}".getBytes(StandardCharsets.UTF_8);
        } catch (RuntimeException e) {
            code = 400;
            body = "{}".getBytes(StandardCharsets.UTF_8);
        }
        System.err.println("saas stub: " + ex.getRequestMethod() + " " + ex.getRequestURI() + " -> " + code);
        String enc = ex.getRequestHeaders().getFirst("Accept-Encoding");
        if (enc != null && enc.contains("gzip")) {
            ByteArrayOutputStream zipped = new ByteArrayOutputStream();
            try (GZIPOutputStream z = new GZIPOutputStream(zipped)) {
                z.write(body);
            }
            body = zipped.toByteArray();
            ex.getResponseHeaders().set("Content-Encoding", "gzip");
        }
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(body);
        }
    }

    /** The JSON answer of an API request; p is the path after /public_api/domain/ split on "/". */
    private JsonElement answer(File domain, String[] p, Map<String, String> q, String base) throws IOException {
        JsonObject r = new JsonObject();
        switch (p[1]) {
            case "player_profiles":
                return absolute(read(new File(domain, "player_profiles/" + p[2] + ".json")), base);
            case "authorization":
                // A licence server: it grants no key to anyone.
                return r;
            case "notify":
                String medium = q.get("medium_id");
                if (medium == null || !mediumExists(domain, medium)) throw new FileNotFoundException(medium);
                String token = q.get("session_token");
                if (token == null || !sessions.contains(token)) {
                    token = UUID.randomUUID().toString();
                    sessions.add(token);
                }
                System.err.println("saas stub: view of " + medium + " (" + views.merge(medium, 1, Integer::sum) + " in all), session " + token);
                r.addProperty("session_token", token);
                return r;
            case "catalogs":
                File catalog = new File(domain, "catalogs/" + p[2]);
                if (!catalog.isDirectory()) throw new FileNotFoundException(catalog.getPath());
                if (p.length > 3 && p[3].equals("medias")) {
                    r.add("medias", absolute(search(read(new File(catalog, "medias.json")).getAsJsonArray(),
                            JsonParser.parseString(q.get("search")).getAsJsonObject()), base));
                    return r;
                }
                if ("updated_at".equals(q.get("mode"))) {
                    r.addProperty("updated_at", updatedAt(catalog));
                    return r;
                }
                return absolute(read(new File(catalog, "catalog.json")), base);
            default:
                throw new FileNotFoundException(p[1]);
        }
    }

    /** The medias that match every statement of the search's query, then the asked page of them. */
    private static JsonArray search(JsonArray medias, JsonObject search) {
        JsonObject query = search.has("query") ? search.getAsJsonObject("query") : new JsonObject();
        List<JsonElement> found = new ArrayList<>();
        for (JsonElement m : medias) {
            JsonObject media = m.getAsJsonObject();
            boolean match = true;
            for (Map.Entry<String, JsonElement> s : query.entrySet()) {
                String k = s.getKey();
                JsonElement have = k.startsWith("tags.")
                        ? (media.has("tags") ? media.getAsJsonObject("tags").get(k.substring(5)) : null) : media.get(k);
                Set<String> wanted = strings(s.getValue());
                wanted.retainAll(strings(have));
                match &= !wanted.isEmpty();
            }
            if (match) found.add(media);
        }
        JsonElement perPage = search.get("per_page");
        int page = search.has("page") ? search.get("page").getAsInt() : 1;
        int from = 0, to = found.size();
        if (perPage != null && !perPage.getAsString().equals("*")) {
            int n = perPage.getAsInt();
            from = n > 0 && page > 0 ? Math.min((page - 1) * n, to) : to;
            to = Math.min(from + n, to);
        }
        JsonArray r = new JsonArray();
        found.subList(from, to).forEach(r::add);
        return r;
    }

    /** The string values of a JSON value: an array's elements, a primitive itself, nothing for null. */
    private static Set<String> strings(JsonElement e) {
        Set<String> r = new HashSet<>();
        if (e == null || e.isJsonNull()) return r;
        if (e.isJsonArray()) e.getAsJsonArray().forEach(x -> r.add(x.getAsString()));
        else r.add(e.getAsString());
        return r;
    }

    private static boolean mediumExists(File domain, String medium) throws IOException {
        File[] catalogs = new File(domain, "catalogs").listFiles();
        for (File c : catalogs == null ? new File[0] : catalogs) {
            for (JsonElement m : read(new File(c, "medias.json")).getAsJsonArray()) {
                if (m.getAsJsonObject().get("id").getAsString().equals(medium)) return true;
            }
        }
        return false;
    }

    /** The time of the catalog's newest file, in the parsers' date format. */
    private static String updatedAt(File catalog) throws IOException {
        long last = 0;
        try (Stream<Path> files = Files.walk(catalog.toPath())) {
            for (Path f : (Iterable<Path>) files::iterator) last = Math.max(last, f.toFile().lastModified());
        }
        SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.FRANCE);
        f.setTimeZone(TimeZone.getTimeZone("UTC"));
        return f.format(new Date(last));
    }

    /** Makes the domain file paths inside e absolute against base (the server's address for this domain). */
    private static JsonElement absolute(JsonElement e, String base) {
        if (e.isJsonObject()) {
            for (Map.Entry<String, JsonElement> x : e.getAsJsonObject().entrySet()) x.setValue(absolute(x.getValue(), base));
        } else if (e.isJsonArray()) {
            JsonArray a = e.getAsJsonArray();
            for (int i = 0; i < a.size(); i++) a.set(i, absolute(a.get(i), base));
        } else if (e.isJsonPrimitive() && e.getAsJsonPrimitive().isString() && e.getAsString().startsWith(FILES)) {
            return new JsonPrimitive(base + e.getAsString());
        }
        return e;
    }

    private static JsonElement read(File f) throws IOException {
        try (Reader r = Files.newBufferedReader(f.toPath(), StandardCharsets.UTF_8)) {
            return JsonParser.parseReader(r);
        }
    }

    private static Map<String, String> query(String raw) {
        Map<String, String> r = new HashMap<>();
        if (raw == null) return r;
        for (String kv : raw.split("&")) {
            int i = kv.indexOf('=');
            if (i > 0) r.put(kv.substring(0, i), URLDecoder.decode(kv.substring(i + 1), StandardCharsets.UTF_8));
        }
        return r;
    }
}
