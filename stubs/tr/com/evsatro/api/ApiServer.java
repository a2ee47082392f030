// EvsaTro oy API'si (https://evsatro.com.tr/api/) yerine gecen kucuk yerel sunucu (stubs/):
// 127.0.0.1'de dinler, anahtari ve son oy verenleri tutar, odul alinanlari isaretler.
// Kullanim: ApiServer <port> <32 onaltilik anahtar> [oy veren oyuncular...]
package tr.com.evsatro.api;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

public final class ApiServer {

    public static void main(String[] args) throws IOException {
        HttpServer server = start(Integer.parseInt(args[0]), args[1], Arrays.asList(args).subList(2, args.length));
        System.out.println("EvsaTro API yerine: http://127.0.0.1:" + server.getAddress().getPort() + "/api/");
    }

    /** Sunucuyu baslatir (port 0: bos bir port). */
    public static HttpServer start(int port, final String key, Collection<String> voters) throws IOException {
        final Set<String> voted = new HashSet<String>(voters);
        final Set<String> claimed = new HashSet<String>();
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/api/", new HttpHandler() {
            public void handle(HttpExchange exchange) throws IOException {
                Map<String, String> query = new HashMap<String, String>();
                String raw = exchange.getRequestURI().getRawQuery();
                for (String pair : (raw == null ? "" : raw).split("&")) {
                    int eq = pair.indexOf('=');
                    if (eq > 0) query.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
                }
                String user = query.get("username");
                String body;
                if (!key.equals(query.get("key"))) {
                    body = "Invalid server key";
                } else if (!voted.contains(user)) {
                    body = "0";
                } else if (claimed.contains(user)) {
                    body = "2";
                } else {
                    body = "1";
                    if ("post".equals(query.get("action"))) claimed.add(user);
                }
                byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
                exchange.sendResponseHeaders(200, bytes.length);
                OutputStream out = exchange.getResponseBody();
                out.write(bytes);
                out.close();
            }
        });
        server.start();
        return server;
    }
}
