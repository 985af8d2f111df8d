/*
 * Starts listening in its constructor and sends every request, whatever its method, to handle.
 * handle logs the request, reads its body and picks an answer by path. adResponse builds the ad's
 * JSON with file and tracker URLs that point back at this same server.
 */
package adserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.Reader;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * A small stand-in of MoPub's ad server, which no longer exists, on 127.0.0.1. It reads its ads
 * from a folder, one "<ad unit id>.properties" file each (title, ctatext, clk, icon, video, the
 * last two naming files in the folder), and answers POST /m/ad for the ad unit id in the request
 * body as the MoPub SDK expects; an unknown id gets an answer with no ad. It serves the folder's
 * files under /files/, and answers any other path (trackers, /m/gdpr_sync, /m/open) with an
 * empty 200. It prints each request that it gets.
 */
public class AdServer {
    /** Each request's path and query, in the order they came. */
    public final List<String> requests = new CopyOnWriteArrayList<>();
    private final File ads;
    private final HttpServer server;

    public AdServer(File ads, int port) throws IOException {
        this.ads = ads;
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        System.out.println("ad server: " + exchange.getRequestMethod() + " " + exchange.getRequestURI());
        requests.add(exchange.getRequestURI().toString());
        int status = 200;
        byte[] answer = new byte[0];
        try {
            if (path.equals("/m/ad")) {
                String id = body.isEmpty() ? "" : new JSONObject(body).optString("id");
                answer = adResponse(id).getBytes(StandardCharsets.UTF_8);
                exchange.getResponseHeaders().set("Content-Type", "application/json");
            } else if (path.startsWith("/files/")) {
                File file = new File(ads, path.substring("/files/".length()));
                if (file.isFile()) answer = Files.readAllBytes(file.toPath());
                else status = 404;
            }
        } catch (JSONException e) {
            status = 400;
        }
        exchange.sendResponseHeaders(status, answer.length == 0 ? -1 : answer.length);
        exchange.getResponseBody().write(answer);
        exchange.close();
    }

    private String adResponse(String id) throws IOException, JSONException {
        JSONArray responses = new JSONArray();
        File adFile = new File(ads, id + ".properties");
        if (!id.isEmpty() && adFile.isFile()) {
            Properties ad = new Properties();
            try (Reader reader = new FileReader(adFile, StandardCharsets.UTF_8)) {
                ad.load(reader);
            }
            String files = url() + "/files/";
            JSONObject content = new JSONObject()
                    .put("title", ad.getProperty("title"))
                    .put("ctatext", ad.getProperty("ctatext"))
                    .put("clk", ad.getProperty("clk"))
                    .put("iconimage", files + ad.getProperty("icon"))
                    .put("videourl", files + ad.getProperty("video"))
                    .put("imptracker", new JSONArray().put(url() + "/track/impression?id=" + id))
                    .put("clktracker", url() + "/track/click?id=" + id);
            responses.put(new JSONObject()
                    .put("metadata", new JSONObject().put("x-adtype", "json"))
                    .put("content", content.toString()));
        }
        return new JSONObject().put("ad-responses", responses).toString();
    }
}
