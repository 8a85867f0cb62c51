/*
 * Stand-in for the app's server, which renders videos and cannot be had here. It replaces that
 * server and serves, on 127.0.0.1 only, from the data folder (stubs/data, or the system property
 * "hypnos.stub.data"):
 *   GET  /template        the template list (template.json, "{server}" replaced by the base URL)
 *   GET  /files/<name>    design maps, preview videos, snapshots ("{server}" replaced in .json)
 *   PUT  /<bucket>/<key>  an object upload as the OSS SDK sends it to an IP (path-style) endpoint,
 *                         kept in memory under "<bucket>/<key>" and answered as OSS answers
 *   GET  /<bucket>/<key>  the uploaded object
 *   POST /vfactory2       the video factory: keeps the design map it is sent and answers with the
 *                         output video and snapshot from the data folder; the factory does not
 *                         render, its output is always files/output.mp4
 * Start it from the project root with `java stubs/server/hypnos/stub/StubServer.java [port]`
 * (default 8080), or in-process with StubServer.start(0) on a free port.
 */
package hypnos.stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class StubServer {

    private static final Pattern RANGE = Pattern.compile("bytes=(\\d+)-(\\d*)");

    private final HttpServer mServer;
    private final File mData;
    private final File mDesignMapFile;
    /** Uploaded objects, keyed by "<bucket>/<key>" (the request path without its leading "/"). */
    private final Map<String, byte[]> mObjects = new ConcurrentHashMap<>();
    private volatile String mLastDesignMap;

    private StubServer(HttpServer server) {
        this.mServer = server;
        this.mData = new File(System.getProperty("hypnos.stub.data", "stubs/data"));
        this.mDesignMapFile = new File(System.getProperty("java.io.tmpdir"), "hypnos-stub/last-designmap.json");
        server.createContext("/", this::handle);
        server.setExecutor(Executors.newCachedThreadPool(r -> {
            Thread thread = new Thread(r, "stub-server");
            thread.setDaemon(true);
            return thread;
        }));
    }

    /** Starts the server on 127.0.0.1 at this port; 0 takes a free one. */
    public static StubServer start(int port) throws IOException {
        StubServer stub = new StubServer(HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0));
        stub.mServer.start();
        return stub;
    }

    /** The base URL with its trailing slash, e.g. "http://127.0.0.1:8080/". */
    public String url() {
        return "http://127.0.0.1:" + mServer.getAddress().getPort() + "/";
    }

    public void stop() {
        mServer.stop(0);
    }

    /** The last body the render call accepted, or null when none came yet. */
    public String lastDesignMap() {
        return mLastDesignMap;
    }

    /** An uploaded object by "<bucket>/<key>", e.g. "hypnos/photo.jpg", or null. */
    public byte[] object(String key) {
        return mObjects.get(key);
    }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            String method = exchange.getRequestMethod();
            String path = exchange.getRequestURI().getPath();
            if (path.equals("/template") && method.equals("GET")) {
                sendText(exchange, 200, "application/json", readData(new File(mData, "template.json")));
            } else if (path.equals("/vfactory2") && method.equals("POST")) {
                factory(exchange);
            } else if (path.startsWith("/files/") && !path.contains("..")) {
                File file = new File(new File(mData, "files"), path.substring("/files/".length()));
                if (!file.isFile()) {
                    sendText(exchange, 404, "text/plain", "Not Found");
                } else if (file.getName().endsWith(".json")) {
                    sendText(exchange, 200, "application/json", readData(file));
                } else {
                    sendBytes(exchange, contentType(file.getName()), Files.readAllBytes(file.toPath()));
                }
            } else if (method.equals("PUT") && path.indexOf('/', 1) > 1) {
                putObject(exchange, path.substring(1));
            } else if (mObjects.containsKey(path.substring(1))) {
                sendBytes(exchange, contentType(path), mObjects.get(path.substring(1)));
            } else {
                sendText(exchange, 404, "text/plain", "Not Found");
            }
        } finally {
            exchange.close();
        }
    }

    /**
     * Answers a PutObject as OSS does: 200, no body, the ETag (quoted upper-case hex MD5 of the
     * bytes) and a request id. CRC64 is not sent: the SDK checks it only when asked to.
     */
    private void putObject(HttpExchange exchange, String key) throws IOException {
        byte[] bytes = exchange.getRequestBody().readAllBytes();
        mObjects.put(key, bytes);
        StringBuilder md5 = new StringBuilder();
        try {
            for (byte b : MessageDigest.getInstance("MD5").digest(bytes)) {
                md5.append(String.format("%02X", b));
            }
        } catch (java.security.NoSuchAlgorithmException e) {
            throw new IOException(e);
        }
        exchange.getResponseHeaders().set("ETag", "\"" + md5 + "\"");
        exchange.getResponseHeaders().set("x-oss-request-id", UUID.randomUUID().toString().replace("-", "").toUpperCase());
        exchange.getResponseHeaders().set("Server", "AliyunOSS");
        exchange.sendResponseHeaders(200, -1);
    }

    /**
     * A body that is a JSON object with "userElements" is kept as the design map and answered with
     * code 0 and the output video; anything else gets code 1 and a message.
     */
    private void factory(HttpExchange exchange) throws IOException {
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8).trim();
        if (body.startsWith("{") && body.endsWith("}") && body.contains("\"userElements\"")) {
            mLastDesignMap = body;
            mDesignMapFile.getParentFile().mkdirs();
            Files.write(mDesignMapFile.toPath(), body.getBytes(StandardCharsets.UTF_8));
            long size = new File(mData, "files/output.mp4").length();
            sendText(exchange, 200, "application/json", "{\"code\":0,\"message\":\"ok\",\"data\":{"
                    + "\"out_video_filesize\":" + size + ",\"outputurl\":\"" + url() + "files/output.mp4\","
                    + "\"snapshot\":\"" + url() + "files/output.png\"}}");
        } else {
            sendText(exchange, 200, "application/json", "{\"code\":1,\"message\":\"请求内容不是设计图\","
                    + "\"data\":{\"out_video_filesize\":0,\"outputurl\":\"\",\"snapshot\":null}}");
        }
    }

    /** A data file as text, "{server}" replaced by the base URL without its trailing slash. */
    private String readData(File file) throws IOException {
        String base = url().substring(0, url().length() - 1);
        return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8).replace("{server}", base);
    }

    private static String contentType(String name) {
        String lower = name.toLowerCase();
        if (lower.endsWith(".mp4")) return "video/mp4";
        if (lower.endsWith(".png")) return "image/png";
        if (lower.endsWith(".jpg") || lower.endsWith(".jpeg")) return "image/jpeg";
        if (lower.endsWith(".gif")) return "image/gif";
        return "application/octet-stream";
    }

    private static void sendText(HttpExchange exchange, int code, String type, String text) throws IOException {
        byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", type + "; charset=utf-8");
        exchange.sendResponseHeaders(code, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    /** Serves bytes, one "bytes=a-b" range with 206 when asked (download clients probe with one). */
    private static void sendBytes(HttpExchange exchange, String type, byte[] bytes) throws IOException {
        int from = 0;
        int to = bytes.length - 1;
        int code = 200;
        String range = exchange.getRequestHeaders().getFirst("Range");
        Matcher matcher = range == null ? null : RANGE.matcher(range.trim());
        if (matcher != null && matcher.matches() && Integer.parseInt(matcher.group(1)) < bytes.length) {
            from = Integer.parseInt(matcher.group(1));
            if (!matcher.group(2).isEmpty()) to = Math.min(to, Integer.parseInt(matcher.group(2)));
            code = 206;
            exchange.getResponseHeaders().set("Content-Range", "bytes " + from + "-" + to + "/" + bytes.length);
        }
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.getResponseHeaders().set("Accept-Ranges", "bytes");
        int length = to - from + 1;
        if (exchange.getRequestMethod().equals("HEAD")) {
            exchange.getResponseHeaders().set("Content-Length", String.valueOf(length));
            exchange.sendResponseHeaders(code, -1);
            return;
        }
        exchange.sendResponseHeaders(code, length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes, from, length);
        }
    }

    public static void main(String[] args) throws IOException {
        StubServer stub = start(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
        System.out.println("stand-in server: " + stub.url());
        System.out.println("data: " + stub.mData.getAbsolutePath());
        System.out.println("design maps sent to /vfactory2 are written to: " + stub.mDesignMapFile.getAbsolutePath());
    }
}
