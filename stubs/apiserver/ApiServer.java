/*
 * Stand-in for the app's advert API server, which cannot be had here. It loads a JSON data file of
 * adverts into memory and answers the calls that ApiInterface makes, on the JDK's HTTP server:
 * lists and searches filtered by type and category and paged, each advert's files with pictures
 * it serves itself (placeholder.png beside the data file), mark and delete. Every answer is
 * computed from the data, and changes last while it runs. An unknown advert gets a 404 with an
 * error field. Alone: java apiserver.ApiServer <data file> <port>.
 */
package apiserver;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.io.Reader;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class ApiServer {
    public static final int PAGE_SIZE = 5;

    private final Gson gson = new Gson();
    private final List<JsonObject> adverts = new ArrayList<>();
    private final byte[] picture;
    private final HttpServer server;

    public ApiServer(Path data, int port) throws IOException {
        try (Reader reader = Files.newBufferedReader(data, StandardCharsets.UTF_8)) {
            for (JsonElement advert : gson.fromJson(reader, JsonObject.class).getAsJsonArray("adverts")) {
                adverts.add(advert.getAsJsonObject());
            }
        }
        picture = Files.readAllBytes(data.resolveSibling("placeholder.png"));
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/api/", this::api);
        server.createContext("/files/", this::file);
        server.start();
    }

    public void stop() {
        server.stop(0);
    }

    private synchronized void api(HttpExchange exchange) throws IOException {
        String[] path = exchange.getRequestURI().getPath().substring("/api/".length()).split("/");
        Map<String, String> query = query(exchange.getRequestURI().getRawQuery());
        String route = "";
        if (path.length == 2 && path[1].equals("adverts")) {
            route = "{scope}/adverts";
        } else if (path.length >= 2 && path[0].equals("adverts")) {
            route = path[1].equals("search") ? "adverts/search" : path.length == 2 ? "adverts/{id}" : "adverts/{id}/" + path[2];
        }
        JsonObject advert;
        switch (exchange.getRequestMethod() + " " + route) {
            case "GET {scope}/adverts":
                // Only the users' scope exists.
                if (!path[0].equals("users")) {
                    error(exchange, 404, "Unknown scope " + path[0]);
                } else {
                    page(exchange, query, null);
                }
                break;
            case "GET adverts/search":
                page(exchange, query, query.getOrDefault("query", "").toLowerCase(Locale.ROOT));
                break;
            case "GET adverts/{id}/files":
                if ((advert = find(exchange, path[1])) != null) {
                    JsonArray files = new JsonArray();
                    JsonArray types = advert.getAsJsonArray("files");
                    for (int i = 0; i < types.size(); i++) {
                        JsonObject file = new JsonObject();
                        file.addProperty("url", "http://" + exchange.getRequestHeaders().getFirst("Host")
                                + "/files/" + path[1] + "/" + i + ".png");
                        file.add("type", types.get(i));
                        files.add(file);
                    }
                    JsonObject body = new JsonObject();
                    body.add("advertFiles", files);
                    send(exchange, 200, body);
                }
                break;
            case "POST adverts/{id}/mark":
                if ((advert = find(exchange, path[1])) != null) {
                    advert.addProperty("marked", true);
                    message(exchange, "Advert marked");
                }
                break;
            case "DELETE adverts/{id}":
                if ((advert = find(exchange, path[1])) != null) {
                    adverts.remove(advert);
                    message(exchange, "Advert deleted");
                }
                break;
            default:
                error(exchange, 404, "No such call: " + exchange.getRequestMethod() + " " + exchange.getRequestURI().getPath());
        }
    }

    /**
     * The adverts of the asked type and category (either left out means any), whose title or
     * description holds the search words when there are any, newest first, one page of them.
     */
    private void page(HttpExchange exchange, Map<String, String> query, String search) throws IOException {
        List<JsonObject> selected = new ArrayList<>();
        for (JsonObject advert : adverts) {
            String text = (advert.get("title").getAsString() + "\n" + advert.get("description").getAsString()).toLowerCase(Locale.ROOT);
            if (matches(advert, "type", query) && matches(advert, "category", query) && (search == null || text.contains(search))) {
                selected.add(advert);
            }
        }
        selected.sort(Comparator.comparing((JsonObject advert) -> advert.get("createdAt").getAsString()).reversed());
        int page = query.containsKey("page") ? Integer.parseInt(query.get("page")) : 1;
        JsonArray items = new JsonArray();
        for (int i = (page - 1) * PAGE_SIZE; i >= 0 && i < Math.min(page * PAGE_SIZE, selected.size()); i++) {
            JsonObject item = selected.get(i).deepCopy();
            // Files come from their own call.
            item.remove("files");
            items.add(item);
        }
        JsonObject body = new JsonObject();
        body.add("adverts", items);
        body.addProperty("page", page);
        body.addProperty("hasNextPage", page * PAGE_SIZE < selected.size());
        send(exchange, 200, body);
    }

    private static boolean matches(JsonObject advert, String field, Map<String, String> query) {
        return !query.containsKey(field) || advert.get(field).getAsString().equals(query.get(field));
    }

    /**
     * The advert with this id, or null after answering 404.
     */
    private JsonObject find(HttpExchange exchange, String id) throws IOException {
        for (JsonObject advert : adverts) {
            if (advert.get("id").getAsString().equals(id)) {
                return advert;
            }
        }
        error(exchange, 404, "Advert " + id + " not found");
        return null;
    }

    /**
     * GET /files/{advert id}/{index}.png: the placeholder picture, for each file the advert has.
     */
    private synchronized void file(HttpExchange exchange) throws IOException {
        String[] path = exchange.getRequestURI().getPath().split("/");
        JsonObject advert = path.length == 4 ? find(exchange, path[2]) : null;
        if (advert != null) {
            int index = Integer.parseInt(path[3].replace(".png", ""));
            if (index < advert.getAsJsonArray("files").size()) {
                exchange.getResponseHeaders().set("Content-Type", "image/png");
                exchange.sendResponseHeaders(200, picture.length);
                try (OutputStream out = exchange.getResponseBody()) {
                    out.write(picture);
                }
            } else {
                error(exchange, 404, "File " + path[3] + " not found");
            }
        }
    }

    private void message(HttpExchange exchange, String message) throws IOException {
        JsonObject body = new JsonObject();
        body.addProperty("message", message);
        send(exchange, 200, body);
    }

    private void error(HttpExchange exchange, int status, String error) throws IOException {
        JsonObject body = new JsonObject();
        body.addProperty("error", error);
        send(exchange, status, body);
    }

    private void send(HttpExchange exchange, int status, JsonObject body) throws IOException {
        byte[] bytes = gson.toJson(body).getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private static Map<String, String> query(String raw) throws IOException {
        Map<String, String> query = new HashMap<>();
        if (raw != null) {
            for (String pair : raw.split("&")) {
                String[] parts = pair.split("=", 2);
                query.put(URLDecoder.decode(parts[0], "UTF-8"), parts.length > 1 ? URLDecoder.decode(parts[1], "UTF-8") : "");
            }
        }
        return query;
    }

    public static void main(String[] args) throws IOException {
        new ApiServer(Paths.get(args[0]), Integer.parseInt(args[1]));
    }
}
