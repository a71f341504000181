// A stand-in for the book server www.books.example, for runs and tests on this machine (see below).

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * A stand-in for the book server (http://www.books.example/) on the loopback address, so that a
 * run of the app talks to this machine only. Run it as
 *
 *     java stubs/BookServer.java PORT [SALT]
 *
 * and point the app's Java at it as its proxy: -Dhttp.proxyHost=127.0.0.1 -Dhttp.proxyPort=PORT.
 * It answers from what each request carries:
 * - /android/market2.php?p=&as=&st=&do=: the store link, as data{$$$}hash with hash = MD5 (lower
 *   hex) of SALT + data, as MainActivity.hashWith checks it. For asset 0 data is
 *   uri:market://details?id=p, otherwise the action com.example.store.SHOW_ASSET with the extras
 *   product, asset and store. SALT is the app's unless given: another one gives replies the app
 *   refuses.
 * - /android/review.php?...&a=&b=: an answer of the review prompt; replies "review a b".
 * - /android/event.php?e=&a=: an event of the review prompt; replies "event e a".
 * - /log: every request received so far (this one not), one a line.
 * A request without a parameter it needs gets 400. Each request is printed as it arrives.
 */
final class BookServer {
    static final List<String> log = new ArrayList<>();
    static String salt;

    public static void main(String[] args) throws IOException {
        salt = args.length > 1 ? args[1] : "SALT_PLACEHOLDER";
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), Integer.parseInt(args[0])), 0);
        server.createContext("/", BookServer::answer);
        server.start();
        System.out.println("BookServer on 127.0.0.1:" + server.getAddress().getPort() + ", salt " + salt);
    }

    /**
     * A proxied request names the whole URL (http://www.books.example/...); getRequestURI keeps
     * it, and its path and query are read the same either way.
     */
    static synchronized void answer(HttpExchange exchange) throws IOException {
        URI uri = exchange.getRequestURI();
        Map<String, String> query = new HashMap<>();
        for (String pair : uri.getRawQuery() == null ? new String[0] : uri.getRawQuery().split("&")) {
            String[] kv = pair.split("=", 2);
            query.put(kv[0], kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
        }
        int status = 200;
        String reply;
        if (uri.getPath().equals("/log")) {
            reply = String.join("\n", log);
        } else {
            log.add(exchange.getRequestMethod() + " " + uri);
            System.out.println(log.get(log.size() - 1));
            String[] needs = needs(uri.getPath());
            String missing = null;
            for (int i = 0; needs != null && i < needs.length; i++) {
                if (!query.containsKey(needs[i])) {
                    missing = needs[i];
                }
            }
            if (needs == null) {
                status = 404;
                reply = "unknown " + uri.getPath();
            } else if (missing != null) {
                status = 400;
                reply = "missing " + missing;
            } else if (uri.getPath().endsWith("market2.php")) {
                String data = query.get("as").equals("0") ? "uri:market://details?id=" + query.get("p")
                        : "com.example.store.SHOW_ASSET{$$}product{$}" + query.get("p") + "{$$}asset{$}" + query.get("as")
                        + "{$$}store{$}" + query.get("st");
                reply = data + "{$$$}" + md5(salt + data);
            } else if (uri.getPath().endsWith("review.php")) {
                reply = "review " + query.get("a") + " " + query.get("b");
            } else {
                reply = "event " + query.get("e") + " " + query.get("a");
            }
        }
        byte[] body = reply.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "text/plain; charset=utf-8");
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    /**
     * The parameters a path of the server needs; null for a path it does not serve.
     */
    static String[] needs(String path) {
        switch (path) {
            case "/android/market2.php": return new String[] {"p", "as", "st"};
            case "/android/review.php": return new String[] {"a", "b"};
            case "/android/event.php": return new String[] {"e", "a"};
            default: return null;
        }
    }

    static String md5(String text) {
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8))) {
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
