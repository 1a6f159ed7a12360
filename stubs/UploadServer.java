package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashSet;
import java.util.Set;

/**
 * Stand-in for the exam's upload server, JDK only, on loopback. POST
 * /student_upload_answer_image_android takes the JSON {"uniquekey":…,"base64image":…}, accepts
 * only the keys it was started with and only a JPEG, stores it as DIR/KEY/N.jpg and answers
 * {"success":…,"message":…}. Runs by itself as: java stubs/UploadServer.java PORT DIR KEY…
 */
public class UploadServer {
    private final HttpServer server;
    private final File dir;
    private final Set<String> keys;

    public UploadServer(int port, File dir, String... keys) throws IOException {
        this.dir = dir;
        this.keys = new HashSet<>(Arrays.asList(keys));
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/student_upload_answer_image_android", this::handle);
        server.start();
    }

    public static void main(String[] args) throws IOException {
        UploadServer server = new UploadServer(Integer.parseInt(args[0]), new File(args[1]),
                Arrays.copyOfRange(args, 2, args.length));
        System.out.println("Listening on " + server.url());
    }

    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/student_upload_answer_image_android";
    }

    public void stop() {
        server.stop(0);
    }

    private synchronized void handle(HttpExchange exchange) throws IOException {
        String answer;
        try {
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            String key = field(body, "uniquekey");
            String base64 = field(body, "base64image");
            byte[] image = null;
            if (!"POST".equals(exchange.getRequestMethod())) {
                answer = reply(false, "Only POST is served");
            } else if (!keys.contains(key)) {
                answer = reply(false, "Unknown unique key: " + key);
            } else if (base64 == null || (image = Base64.getMimeDecoder().decode(base64)).length < 2
                    || image[0] != (byte) 0xFF || image[1] != (byte) 0xD8) {
                answer = reply(false, "The image is no JPEG");
            } else {
                File keyDir = new File(dir, key);
                keyDir.mkdirs();
                int n = 1;
                while (new File(keyDir, n + ".jpg").exists()) {
                    n++;
                }
                Files.write(new File(keyDir, n + ".jpg").toPath(), image);
                answer = reply(true, "Answer image " + n + " received for " + key);
            }
        } catch (RuntimeException e) {
            answer = reply(false, "Malformed request: " + e);
        }
        byte[] bytes = answer.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(200, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    /** The string value of the member name in the JSON body, unescaped; null when it is missing. */
    static String field(String body, String name) {
        int at = body.indexOf("\"" + name + "\"");
        if (at < 0) {
            return null;
        }
        int i = body.indexOf('"', body.indexOf(':', at + name.length() + 2)) + 1;
        StringBuilder value = new StringBuilder();
        for (char c; (c = body.charAt(i++)) != '"'; value.append(c)) {
            if (c == '\\') {
                c = body.charAt(i++);
                if (c == 'u') {
                    c = (char) Integer.parseInt(body.substring(i, i += 4), 16);
                } else if ("bfnrt".indexOf(c) >= 0) {
                    c = "\b\f\n\r\t".charAt("bfnrt".indexOf(c));
                }
            }
        }
        return value.toString();
    }

    private static String reply(boolean success, String message) {
        StringBuilder json = new StringBuilder("{\"success\":" + success + ",\"message\":\"");
        for (char c : message.toCharArray()) {
            json.append(c == '"' || c == '\\' ? "\\" + c : c < ' ' ? String.format("\\u%04x", (int) c) : "" + c);
        }
        return json.append("\"}").toString();
    }
}
