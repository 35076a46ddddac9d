// Stand-in for the SDK's licence cloud (a licence server that can't be had here). It serves the
// same routes on this machine over HTTPS, with the certificate that build/resources.sh makes
// (target/cloud/keystore.p12), and always refuses: the anonymous login (POST /api/1/auth/anon)
// answers 401, and so do the device-file listing (GET /api/1/files) and the file download
// (GET /api/1/filedata/<id>), since no session can exist. Point the SDK at it with the setting
// -Dcoloreye.cloud.url=https://localhost:<port> (start() sets it).
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public final class CloudStandIn implements AutoCloseable {
    public static final String KEYSTORE = "target/cloud/keystore.p12";
    public static final char[] PASSWORD = "changeit".toCharArray();

    private final HttpsServer mServer;
    /** Requests served so far, by every route. */
    public final AtomicInteger requests = new AtomicInteger();
    /** The bodies of the requests served so far. */
    public final List<String> bodies = new CopyOnWriteArrayList<>();

    private CloudStandIn() throws Exception {
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (FileInputStream in = new FileInputStream(KEYSTORE)) {
            keyStore.load(in, PASSWORD);
        }
        KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(keyStore, PASSWORD);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(keys.getKeyManagers(), null, null);

        mServer = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        mServer.setHttpsConfigurator(new HttpsConfigurator(ssl));
        mServer.createContext("/api/1/", this::handle);
        mServer.start();
    }

    /** Starts the stand-in on a free loopback port and points the SDK's cloud setting at it. */
    public static CloudStandIn start() throws Exception {
        CloudStandIn cloud = new CloudStandIn();
        System.setProperty("coloreye.cloud.url", "https://localhost:" + cloud.mServer.getAddress().getPort());
        return cloud;
    }

    private void handle(HttpExchange exchange) throws IOException {
        requests.incrementAndGet();
        String route = exchange.getRequestURI().getPath().substring("/api/1/".length());
        bodies.add(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
        boolean known = (route.equals("auth/anon") && exchange.getRequestMethod().equals("POST"))
                || route.equals("files") || route.startsWith("filedata/");
        byte[] body = (known ? "{\"error\":\"unauthorized\"}" : "{\"error\":\"not found\"}").getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(known ? 401 : 404, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    @Override
    public void close() {
        mServer.stop(0);
        System.clearProperty("coloreye.cloud.url");
    }
}
