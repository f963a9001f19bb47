/*
 * Stand-in for the speed-test server, which can't be had here: a small working replacement on
 * 127.0.0.1 that serves the paths of Constants.URLS (ping target, download file, upload sink,
 * speed notes and statistics) with the JDK's own HTTP server.
 */
package host;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class SpeedTestServer {
    /** The app's URLs carry no port. */
    public static final int PORT = 80;
    static final long HUGE_SIZE = 100L * 1024 * 1024;
    /** The same salt that the app appends to the values that it signs. */
    static final String SIGN_SALT = "SIGN_SALT_PLACEHOLDER";
    /** The statistics fields, in the order in which HistoryDBItem signs them. */
    static final String[] SIGNED_FIELDS = { "cell_id", "connect_time", "connection_type", "dB", "download",
            "download_data", "download_time", "imei", "lac", "location", "mccmnc", "model", "msisdn", "os",
            "upload", "upload_data", "upload_time", "x", "y" };

    private final HttpServer server;
    private final ExecutorService executor;

    public SpeedTestServer() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", PORT), 0);
        executor = Executors.newCachedThreadPool(runnable -> {
            Thread thread = new Thread(runnable, "speed-test server");
            thread.setDaemon(true);
            return thread;
        });
        server.setExecutor(executor);
        server.createContext("/p.gif", exchange -> answer(exchange, 200, "GIF89a", "image/gif"));
        server.createContext("/b/100m.bin", SpeedTestServer::download);
        server.createContext("/post.pl", SpeedTestServer::upload);
        server.createContext("/pmport/speed.php", exchange ->
                answer(exchange, 200, speedNote(query(exchange).get("speed")), "application/json"));
        server.createContext("/pmport/statistic.php", exchange ->
                answer(exchange, 200, statistics(query(exchange)), "text/plain"));
    }

    public static SpeedTestServer start() throws IOException {
        SpeedTestServer speedTestServer = new SpeedTestServer();
        speedTestServer.server.start();
        return speedTestServer;
    }

    public void stop() {
        server.stop(0);
        executor.shutdownNow();
    }

    /** Streams HUGE_SIZE bytes without holding them; a client that goes away ends it. */
    private static void download(HttpExchange exchange) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", "application/octet-stream");
        exchange.sendResponseHeaders(200, HUGE_SIZE);
        byte[] chunk = new byte[64 * 1024];
        try (OutputStream out = exchange.getResponseBody()) {
            for (long sent = 0; sent < HUGE_SIZE; sent += chunk.length)
                out.write(chunk, 0, (int) Math.min(chunk.length, HUGE_SIZE - sent));
        } catch (IOException clientGone) {
            exchange.close();
        }
    }

    /** Reads the whole body and answers the byte count, followed by two characters, on one line. */
    private static void upload(HttpExchange exchange) throws IOException {
        long received = 0;
        byte[] buffer = new byte[64 * 1024];
        try (InputStream in = exchange.getRequestBody()) {
            for (int n; (n = in.read(buffer)) != -1;)
                received += n;
        }
        answer(exchange, 200, received + " B\n", "text/plain");
    }

    /** {"ok": note} for a speed in kbps; below 0 a general note; no number gives {"error": …}. */
    static String speedNote(String speedParameter) {
        long speed;
        try {
            speed = Long.parseLong(speedParameter);
        } catch (NumberFormatException | NullPointerException e) {
            return "{\"error\": \"speed is missing or not a number\"}";
        }
        String note;
        if (speed < 0)
            note = "Your speed is being measured. <a href=\"http://speedtest.example/speeds.html\">What can you do at"
                    + " each speed?</a>";
        else if (speed < 128)
            note = "<b>Slow</b> (" + speed + " kbps): good for e-mail and text messages.";
        else if (speed < 1024)
            note = "<b>Medium</b> (" + speed + " kbps): good for browsing the web and music.";
        else if (speed < 8192)
            note = "<b>Fast</b> (" + speed + " kbps): good for video calls and HD video.";
        else
            note = "<b>Very fast</b> (" + speed + " kbps): good for large downloads and several HD videos at once.";
        return "{\"ok\": \"" + note.replace("\"", "\\\"") + "\"}";
    }

    /** OK when the sign is the MD5 of the signed fields and the salt, else a refusal. */
    static String statistics(Map<String, String> parameters) {
        StringBuilder values = new StringBuilder();
        for (String field : SIGNED_FIELDS) {
            String value = parameters.get(field);
            values.append(value == null ? "" : value);
        }
        values.append(SIGN_SALT);
        return md5(values.toString()).equals(parameters.get("sign")) ? "OK" : "REFUSED: wrong signature";
    }

    private static String md5(String text) {
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8)))
                hex.append(String.format("%02x", b));
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    private static Map<String, String> query(HttpExchange exchange) throws UnsupportedEncodingException {
        Map<String, String> parameters = new HashMap<>();
        String query = exchange.getRequestURI().getRawQuery();
        if (query != null)
            for (String pair : query.split("&")) {
                int equals = pair.indexOf('=');
                if (equals > 0)
                    parameters.put(pair.substring(0, equals), URLDecoder.decode(pair.substring(equals + 1), "UTF-8"));
            }
        return parameters;
    }

    private static void answer(HttpExchange exchange, int code, String body, String type) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", type + "; charset=utf-8");
        exchange.sendResponseHeaders(code, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
