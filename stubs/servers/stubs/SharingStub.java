package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.security.KeyStore;
import java.security.Provider;
import java.security.Security;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Scanner;
import java.util.TimeZone;
import java.util.concurrent.Executors;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

/**
 * Stands in for the position-sharing hosts (HTTPS, port 443): sharing-b.example
 * /index.php/locations/tokenize (funade) and sharing-c.example /locations/tokenize (aispilot).
 * It keeps the last position per token and answers the other tokens' last positions as a JSON
 * array of {token, stamp (UTC yyyy-MM-dd HH:mm:ss), name, latitude, longitude, speed, cog}.
 * Its certificate is made by keytool at start and becomes this JVM's only trusted one.
 */
public class SharingStub {

    private static final Map<String, String> positions = new LinkedHashMap<String, String>();

    /** Records a position as if the device with this token had posted it. */
    public static synchronized void put(String token, String name, double lat, double lon, double speed, double cog) {
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
        positions.put(token, "{\"token\":" + HttpStub.quote(token) + ",\"stamp\":\"" + sdf.format(new Date())
                + "\",\"name\":" + HttpStub.quote(name) + ",\"latitude\":" + lat + ",\"longitude\":" + lon
                + ",\"speed\":" + speed + ",\"cog\":" + cog + "}");
    }

    /** The JSON array of every token's last position except the given one. */
    public static synchronized String othersOf(String token) {
        StringBuilder sb = new StringBuilder();
        for (Map.Entry<String, String> e : positions.entrySet()) {
            if (!e.getKey().equals(token)) sb.append(sb.length() == 0 ? "" : ",").append(e.getValue());
        }
        return "[" + sb + "]";
    }

    static HttpsServer start() throws Exception {
        File ks = File.createTempFile("sharing", ".p12");
        ks.delete();
        Process p = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair",
                "-keystore", ks.getPath(), "-storetype", "PKCS12", "-storepass", "stubpass", "-keypass", "stubpass",
                "-alias", "stub", "-keyalg", "RSA", "-validity", "3650", "-dname", "CN=sharing-c.example",
                "-ext", "SAN=dns:sharing-b.example,dns:sharing-c.example,dns:tracking-a.example")
                .inheritIO().start();
        if (p.waitFor() != 0) throw new IOException("keytool failed");
        KeyStore store = KeyStore.getInstance("PKCS12");
        FileInputStream in = new FileInputStream(ks);
        store.load(in, "stubpass".toCharArray());
        in.close();
        ks.delete();
        KeyManagerFactory kmf = KeyManagerFactory.getInstance("SunX509", "SunJSSE");
        kmf.init(store, "stubpass".toCharArray());
        TrustManagerFactory tmf = TrustManagerFactory.getInstance("PKIX", "SunJSSE");
        tmf.init(store);
        SSLContext ssl = SSLContext.getInstance("TLS", "SunJSSE");
        ssl.init(kmf.getKeyManagers(), tmf.getTrustManagers(), null);
        HttpsURLConnection.setDefaultSSLSocketFactory(ssl.getSocketFactory());
        // Robolectric puts Conscrypt first, and the JDK's TLS classes then fail to set up: they
        // are set up here without it.
        Provider conscrypt = Security.getProvider("Conscrypt");
        if (conscrypt != null) Security.removeProvider("Conscrypt");
        ssl.createSSLEngine();
        if (conscrypt != null) Security.insertProviderAt(conscrypt, 1);

        HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        HttpHandler tokenize = new HttpHandler() {
            @Override
            public void handle(HttpExchange ex) throws IOException {
                Map<String, String> form = new HashMap<String, String>();
                Scanner s = new Scanner(ex.getRequestBody(), "UTF-8").useDelimiter("&");
                while (s.hasNext()) {
                    String[] kv = s.next().split("=", 2);
                    form.put(URLDecoder.decode(kv[0], "UTF-8"), kv.length > 1 ? URLDecoder.decode(kv[1], "UTF-8") : "");
                }
                String token = form.get("Locations[token]");
                put(token, form.get("Locations[name]"), Double.parseDouble(form.get("Locations[latitude]")),
                        Double.parseDouble(form.get("Locations[longitude]")), Double.parseDouble(form.get("Locations[speed]")),
                        Double.parseDouble(form.get("Locations[cog]")));
                HttpStub.send(ex, 200, othersOf(token));
            }
        };
        server.createContext("/index.php/locations/tokenize", tokenize);
        server.createContext("/locations/tokenize", tokenize);
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
        return server;
    }
}
