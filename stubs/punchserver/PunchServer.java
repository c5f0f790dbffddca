// Stand-in for the punch server, which can't be had here: it listens on localhost, records every
// request (method, path, headers, body) and answers as a server would, from what it gets. On
// PUNCH_PATH a request with neither an Authorization header nor a cookie gets 401, any other a 2xx with
// a JSON body; every other path gets 404. The same answers come over HTTPS, with a self-signed
// certificate made at run time, so that the connectivity probe can be pointed here; trust() makes the
// run trust it.
package punchserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

import org.json.JSONException;
import org.json.JSONObject;

public class PunchServer implements HttpHandler {
    public static final String PUNCH_PATH = "/punch";
    private static final char[] PASSWORD = "punchserver".toCharArray();

    public static class Request {
        public final String method;
        public final String path;
        public final String query;
        public final Map<String, List<String>> headers;
        public final String body;

        Request(HttpExchange exchange, String body) {
            method = exchange.getRequestMethod();
            path = exchange.getRequestURI().getPath();
            query = exchange.getRequestURI().getQuery();
            headers = exchange.getRequestHeaders();
            this.body = body;
        }

        public String header(String name) {
            List<String> values = headers.get(name);
            return values == null || values.isEmpty() ? null : values.get(0);
        }
    }

    public final List<Request> requests = Collections.synchronizedList(new ArrayList<Request>());
    private final HttpServer http;
    private final HttpsServer https;
    private final SSLContext clientContext;

    /** Port 0 takes a free port. */
    public PunchServer(int httpPort, int httpsPort) throws Exception {
        KeyStore keyStore = makeCertificate();
        KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(keyStore, PASSWORD);
        SSLContext serverContext = SSLContext.getInstance("TLS");
        serverContext.init(keys.getKeyManagers(), null, null);
        TrustManagerFactory trust = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        trust.init(keyStore);
        clientContext = SSLContext.getInstance("TLS");
        clientContext.init(null, trust.getTrustManagers(), null);

        InetAddress loopback = InetAddress.getLoopbackAddress();
        http = HttpServer.create(new InetSocketAddress(loopback, httpPort), 0);
        http.createContext("/", this);
        http.start();
        https = HttpsServer.create(new InetSocketAddress(loopback, httpsPort), 0);
        https.setHttpsConfigurator(new HttpsConfigurator(serverContext));
        https.createContext("/", this);
        https.start();
    }

    private static KeyStore makeCertificate() throws Exception {
        File file = File.createTempFile("punchserver", ".p12");
        file.delete();
        file.deleteOnExit();
        Process keytool = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair",
                "-alias", "localhost", "-keyalg", "RSA", "-keysize", "2048", "-validity", "2",
                "-dname", "CN=localhost", "-ext", "SAN=dns:localhost", "-storetype", "PKCS12",
                "-keystore", file.getPath(), "-storepass", new String(PASSWORD), "-keypass", new String(PASSWORD))
                .redirectErrorStream(true).start();
        keytool.getInputStream().readAllBytes();
        if (keytool.waitFor() != 0) {
            throw new IOException("keytool failed");
        }
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(file)) {
            keyStore.load(in, PASSWORD);
        }
        return keyStore;
    }

    public String punchUrl() {
        return "http://localhost:" + http.getAddress().getPort() + PUNCH_PATH;
    }

    public String httpsUrl() {
        return "https://localhost:" + https.getAddress().getPort() + "/";
    }

    /** Makes HTTPS connections of this run trust the server's certificate. */
    public void trust() {
        HttpsURLConnection.setDefaultSSLSocketFactory(clientContext.getSocketFactory());
    }

    public void stop() {
        http.stop(0);
        https.stop(0);
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        exchange.getRequestBody().transferTo(bytes);
        Request request = new Request(exchange, bytes.toString(StandardCharsets.UTF_8));
        requests.add(request);

        int status;
        JSONObject answer = new JSONObject();
        try {
            if (!PUNCH_PATH.equals(request.path)) {
                status = 404;
                answer.put("error", "no such path: " + request.path);
            } else if (request.header("Authorization") == null && request.header("Cookie") == null) {
                status = 401;
                answer.put("error", "no session");
            } else {
                status = "POST".equalsIgnoreCase(request.method) ? 201 : 200;
                answer.put("received", request.body.isEmpty() ? JSONObject.NULL : new JSONObject(request.body));
            }
        } catch (JSONException e) {
            status = 400;
            answer = new JSONObject(Collections.singletonMap("error", "body is not JSON"));
        }
        byte[] out = answer.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, out.length);
        try (OutputStream body = exchange.getResponseBody()) {
            body.write(out);
        }
    }
}
