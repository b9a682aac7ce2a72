/*
 * Stand-in for Segment's HTTP API, which can't be reached here: a small local server that answers
 * the two calls the Segment Android library makes when the plug-in's segment_url points at it.
 *   GET  /v1/projects/{key}/settings  project settings naming the "Segment.io" integration
 *   POST /v1/import                   a gzip JSON batch, Basic authorization with the write key
 * It keeps and prints each message it receives. Only the write key it was started with is served.
 */
package segment;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.zip.GZIPInputStream;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SegmentApi {
    private final String writeKey;
    private final HttpServer server;
    /** Every message of every accepted batch, in the order received. */
    public final List<JSONObject> messages = new CopyOnWriteArrayList<>();

    public SegmentApi(int port, String writeKey) throws IOException {
        this.writeKey = writeKey;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/v1/projects/", exchange -> answer(exchange, true));
        server.createContext("/v1/import", exchange -> answer(exchange, false));
        server.start();
    }

    public int port() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    private void answer(HttpExchange exchange, boolean settings) throws IOException {
        try {
            if (settings) {
                settings(exchange);
            } else {
                batch(exchange);
            }
        } catch (JSONException e) {
            reply(exchange, 400, "{}");
        }
    }

    private void settings(HttpExchange exchange) throws IOException, JSONException {
        if (!exchange.getRequestURI().getPath().equals("/v1/projects/" + writeKey + "/settings")) {
            reply(exchange, 404, "{}");
            return;
        }
        JSONObject segmentIo = new JSONObject().put("apiKey", writeKey);
        // Only Segment.io is listed, so onIntegrationReady fires only for that name here, whereas
        // real project settings also list each device-mode destination enabled for the source.
        JSONObject settings = new JSONObject()
                .put("integrations", new JSONObject().put("Segment.io", segmentIo))
                .put("plan", new JSONObject().put("track", new JSONObject()));
        reply(exchange, 200, settings.toString());
    }

    private void batch(HttpExchange exchange) throws IOException, JSONException {
        String expected = "Basic " + Base64.getEncoder()
                .encodeToString((writeKey + ":").getBytes(StandardCharsets.UTF_8));
        if (!"POST".equals(exchange.getRequestMethod())
                || !expected.equals(exchange.getRequestHeaders().getFirst("Authorization"))) {
            reply(exchange, 401, "{}");
            return;
        }
        InputStream body = exchange.getRequestBody();
        if ("gzip".equals(exchange.getRequestHeaders().getFirst("Content-Encoding"))) {
            body = new GZIPInputStream(body);
        }
        JSONArray batch = new JSONObject(new String(body.readAllBytes(), StandardCharsets.UTF_8))
                .getJSONArray("batch");
        for (int i = 0; i < batch.length(); i++) {
            JSONObject message = batch.getJSONObject(i);
            messages.add(message);
            String type = message.optString("type");
            System.out.println(type + " " + message.optString("event", message.optString("name"))
                    + " userId=" + message.optString("userId")
                    + " anonymousId=" + message.optString("anonymousId")
                    + (type.equals("identify") ? " traits=" + message.optJSONObject("traits")
                            : " properties=" + message.optJSONObject("properties"))
                    + " campaign=" + message.optJSONObject("context").optJSONObject("campaign"));
        }
        reply(exchange, 200, "{}");
    }

    private static void reply(HttpExchange exchange, int status, String json) throws IOException {
        byte[] bytes = json.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, bytes.length);
        exchange.getResponseBody().write(bytes);
        exchange.close();
    }

    /** Arguments: port, write key. */
    public static void main(String[] args) throws IOException {
        SegmentApi api = new SegmentApi(Integer.parseInt(args[0]), args[1]);
        System.out.println("Segment stand-in on http://127.0.0.1:" + api.port() + " for key " + args[1]);
    }
}
