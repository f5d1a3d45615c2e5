package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.util.concurrent.Executors;

/**
 * Stands in for the plain HTTP hosts on port 80 (files.example, maps-server.example,
 * ftp-stud.hs-esslingen.de, admin.vendor.example, validation-one.example, validation-two.example).
 * Every file under the root folder is served by its path: maps/&lt;folder&gt;/&lt;name&gt; (HTTP map tab),
 * pub/Mirrors/download.mapsforge.org/maps/... (FTP map tab), current/ITrip_&lt;v&gt;.apk,
 * downloads/determinantes/determinantes.pdf, web/uploads/&lt;image&gt;.
 * /list.php?f=/&lt;folder&gt; lists root/maps/&lt;folder&gt;; the version and validation paths answer JSON.
 */
public class HttpStub {

    /** The answer of /usuarios/version, "MM_yyyy". */
    public static volatile String versionName = "01_2000";

    static HttpServer start(final File root) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 80), 0);
        server.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange ex) throws IOException {
                File f = new File(root, ex.getRequestURI().getPath());
                if (f.isFile()) {
                    send(ex, 200, Files.readAllBytes(f.toPath()));
                } else {
                    send(ex, 404, new byte[0]);
                }
            }
        });
        server.createContext("/list.php", new HttpHandler() {
            @Override
            public void handle(HttpExchange ex) throws IOException {
                String q = ex.getRequestURI().getRawQuery();
                File dir = new File(root, "maps" + URLDecoder.decode(q == null ? "" : q.replaceFirst("^f=", ""), "UTF-8"));
                File[] files = dir.listFiles();
                if (files == null) {
                    send(ex, 404, new byte[0]);
                    return;
                }
                StringBuilder sb = new StringBuilder("{\"files\":[");
                for (File f : files) {
                    if (sb.charAt(sb.length() - 1) == '}') sb.append(',');
                    sb.append("{\"name\":").append(quote(f.getName()))
                            .append(",\"type\":\"").append(f.isDirectory() ? 1 : 0)
                            .append("\",\"modified\":\"").append(f.lastModified())
                            .append("\",\"size\":\"").append(f.isDirectory() ? 0 : f.length()).append("\"}");
                }
                send(ex, 200, sb.append("]}").toString());
            }
        });
        server.createContext("/usuarios/version", new HttpHandler() {
            @Override
            public void handle(HttpExchange ex) throws IOException {
                send(ex, 200, "{\"versionName\":" + quote(versionName) + "}");
            }
        });
        // Licence validation: always refused, whatever is sent.
        server.createContext("/usuarios/initialize", new HttpHandler() {
            @Override
            public void handle(HttpExchange ex) throws IOException {
                send(ex, 200, "{\"iTripValid\":false,\"nombre\":\"\"}");
            }
        });
        server.createContext("/dispositivo/initialize", new HttpHandler() {
            @Override
            public void handle(HttpExchange ex) throws IOException {
                send(ex, 200, "{\"serialValid\":false}");
            }
        });
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
        return server;
    }

    static String quote(String s) {
        return "\"" + s.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
    }

    static void send(HttpExchange ex, int code, String body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
        send(ex, code, body.getBytes("UTF-8"));
    }

    static void send(HttpExchange ex, int code, byte[] body) throws IOException {
        ex.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        OutputStream os = ex.getResponseBody();
        os.write(body);
        os.close();
    }
}
