// Stand-in for the spreadsheet server (spreadsheets.google.com), which can't be had here: an
// HTTPS server on 127.0.0.1:443 that serves a folder. GET /tq?key=K answers a Google
// Visualization "tq" answer built from K.csv (each line a row, each comma-separated field a cell
// {"v": field}); any other path answers the file of that name. The JVM is pointed here by
// settings only (surefire's argLine): jdk.net.hosts.file=stubs/hosts, and the key store that
// the build makes as javax.net.ssl key store and trust store.
package feedserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.Executors;

import javax.net.ssl.SSLContext;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SpreadsheetServer {

    public static HttpsServer start(final File folder) throws Exception {
        HttpsServer server = HttpsServer.create(
                new InetSocketAddress(InetAddress.getLoopbackAddress(), 443), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(SSLContext.getDefault()));
        server.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                String path = exchange.getRequestURI().getPath();
                String query = exchange.getRequestURI().getQuery();
                // Only the key parameter is read; any other tq parameter, such as a query, is
                // ignored, while the real service applies it.
                boolean tq = path.equals("/tq") && query != null && query.startsWith("key=");
                File file = new File(folder, tq ? query.substring(4) + ".csv" : path.substring(1));
                byte[] body = null;
                try {
                    if (file.isFile()) {
                        body = tq ? visualizationAnswer(file).getBytes(StandardCharsets.UTF_8)
                                : Files.readAllBytes(file.toPath());
                    }
                } catch (JSONException e) {
                    throw new IOException(e);
                }
                if (body == null) {
                    exchange.sendResponseHeaders(404, -1);
                } else {
                    exchange.sendResponseHeaders(200, body.length);
                    try (OutputStream out = exchange.getResponseBody()) {
                        out.write(body);
                    }
                }
                exchange.close();
            }
        });
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
        return server;
    }

    static String visualizationAnswer(File csv) throws IOException, JSONException {
        JSONArray rows = new JSONArray();
        for (String line : Files.readAllLines(csv.toPath(), StandardCharsets.UTF_8)) {
            if (line.isEmpty()) {
                continue;
            }
            JSONArray cells = new JSONArray();
            // Fields are split on every comma with no quoting, and every cell value stays a
            // string; a real Visualization table also carries "cols" and typed values.
            for (String field : line.split(",", -1)) {
                cells.put(new JSONObject().put("v", field));
            }
            rows.put(new JSONObject().put("c", cells));
        }
        JSONObject response = new JSONObject().put("version", "0.6").put("status", "ok")
                .put("table", new JSONObject().put("rows", rows));
        return "/*O_o*/\ngoogle.visualization.Query.setResponse(" + response + ");";
    }
}
