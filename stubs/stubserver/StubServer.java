/*
 * Replacement for the servers the app talks to (the app's own REST server and the social
 * networks' APIs, which cannot be had): the stub server's entry points, its HTTP/HTTPS listeners
 * and the dispatch by Host header.
 */
package stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.security.KeyStore;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.zip.CRC32;
import java.util.zip.DeflaterOutputStream;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * The stub server: a stand-in for the app's own REST server and for the social networks' APIs
 * (Facebook Graph, Twitter 1.1, Instagram v1, LinkedIn v1, Tumblr v2 and their sign-in
 * endpoints), which cannot be had. It answers every host named in stubs/hosts on 127.0.0.1,
 * port 80 (http, through Relay) and 443 (https, key from the PKCS12 file named by javax.net.ssl.trustStore),
 * choosing a handler by the Host header, from state it keeps in memory (State). Tests seed and
 * inspect that state through the admin endpoints under /__stub/ (see Accounts).
 *
 * Start it once per JVM with ensureStarted() (each Robolectric sandbox loads its own copy of
 * this class, so the running server is marked in System.getProperties()), or standalone with
 * main().
 */
public final class StubServer {

    static final String MARKER = "stubserver.running";

    static final Set<String> APP_HOSTS = new HashSet<String>(Arrays.asList(
            "dev.api.example", "dev.service.example", "dev.sample-app.example", "dev.service-host.example",
            "dev.api-host.example", "api.sample-host.example", "dev.example", "dev.app.example",
            "dev.app-server.example", "dev.social-app.example", "api.example"));

    private final State state = new State();
    private final AppApi app = new AppApi(state);
    private final Accounts accounts = new Accounts(state);
    private final FacebookApi facebook = new FacebookApi(state, accounts);
    private final TwitterApi twitter = new TwitterApi(state, accounts);
    private final InstagramApi instagram = new InstagramApi(state, accounts);
    private final LinkedInApi linkedIn = new LinkedInApi(state, accounts);
    private final TumblrApi tumblr = new TumblrApi(state, accounts);

    private HttpServer http;
    private HttpsServer https;

    private StubServer() {
        accounts.setApp(app);
    }

    /**
     * Starts the one server of this JVM unless a loader has already done so, binding
     * 127.0.0.1:80 and :443. The marker stored in the system properties is what all class
     * loaders share (-Dstubserver.running=... also keeps it from starting, e.g. when a standalone
     * server already answers).
     */
    public static void ensureStarted() {
        synchronized (System.getProperties()) {
            if (System.getProperties().get(MARKER) != null) {
                return;
            }
            try {
                new StubServer().start(80, 443);
                System.getProperties().put(MARKER, "127.0.0.1:80,443");
            } catch (IOException e) {
                throw new IllegalStateException("stub server could not start: " + e, e);
            }
        }
    }

    /** Runs the server standalone: {@code java stubserver.StubServer [httpPort [httpsPort]]}. */
    public static void main(String[] args) throws Exception {
        int httpPort = args.length > 0 ? Integer.parseInt(args[0]) : 80;
        int httpsPort = args.length > 1 ? Integer.parseInt(args[1]) : 443;
        new StubServer().start(httpPort, httpsPort);
        System.getProperties().put(MARKER, "127.0.0.1:" + httpPort + "," + httpsPort);
        System.out.println("stub server on 127.0.0.1:" + httpPort + " (http) and :" + httpsPort + " (https)");
        Object forever = new Object();
        synchronized (forever) {
            while (true) {
                forever.wait();
            }
        }
    }

    private void start(int httpPort, int httpsPort) throws IOException {
        InetAddress loopback = InetAddress.getByName(System.getProperty("stubserver.address", "127.0.0.1"));
        ExecutorService executor = Executors.newCachedThreadPool(new ThreadFactory() {
            private int count;

            @Override
            public synchronized Thread newThread(Runnable runnable) {
                Thread thread = new Thread(runnable, "stub-server-" + (++count));
                thread.setDaemon(true);
                return thread;
            }
        });
        HttpHandler handler = new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                serve(exchange);
            }
        };

        // Behind the relay, which passes on what the http port gets (see Relay).
        http = HttpServer.create(new InetSocketAddress(loopback, 0), 64);
        http.createContext("/", handler);
        http.setExecutor(executor);

        SSLContext ssl = sslContext();
        if (ssl != null) {
            https = HttpsServer.create(new InetSocketAddress(loopback, httpsPort), 64);
            https.setHttpsConfigurator(new HttpsConfigurator(ssl));
            https.createContext("/", handler);
            https.setExecutor(executor);
        }
        http.start();
        Relay.start(new InetSocketAddress(loopback, httpPort), http.getAddress(), executor);
        if (https != null) {
            https.start();
        }
    }

    /**
     * The server's TLS context over the PKCS12 file the clients trust (same file, same password).
     * Conscrypt provides it because Robolectric installs Conscrypt first; a JDK context would break
     * TLS for the whole JVM.
     */
    private static SSLContext sslContext() {
        String path = System.getProperty("javax.net.ssl.trustStore", "target/stub-server.p12");
        File file = new File(path);
        if (!file.isFile()) {
            System.err.println("stub server: no key store at " + file.getAbsolutePath() + ", https is off");
            return null;
        }
        char[] password = System.getProperty("javax.net.ssl.trustStorePassword", "changeit").toCharArray();
        try {
            KeyStore keyStore = KeyStore.getInstance(System.getProperty("javax.net.ssl.trustStoreType", "PKCS12"));
            InputStream in = new FileInputStream(file);
            try {
                keyStore.load(in, password);
            } finally {
                in.close();
            }
            KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            keys.init(keyStore, password);
            SSLContext context = SSLContext.getInstance("TLS", org.conscrypt.Conscrypt.newProvider());
            context.init(keys.getKeyManagers(), null, null);
            return context;
        } catch (Exception e) {
            throw new IllegalStateException("stub server: cannot use key store " + path + ": " + e, e);
        }
    }

    private void serve(HttpExchange exchange) throws IOException {
        Call call;
        try {
            byte[] body = Call.readAll(exchange.getRequestBody());
            String host = exchange.getRequestHeaders().getFirst("Host");
            if (host == null) {
                host = "";
            }
            host = host.toLowerCase(Locale.US);
            if (host.indexOf(':') >= 0) {
                host = host.substring(0, host.indexOf(':'));
            }
            java.net.URI uri = exchange.getRequestURI();
            String rawPath = uri.getRawPath();
            if (uri.getScheme() == null && uri.getRawAuthority() != null) {
                // a request line like "POST //1/nearby_users_sync" reads as an authority "1"
                rawPath = "//" + uri.getRawAuthority() + (rawPath == null ? "" : rawPath);
            }
            call = new Call(exchange.getRequestMethod(), host, rawPath, uri.getRawQuery(),
                    exchange.getRequestHeaders(), body);
            synchronized (state) {
                dispatch(call);
            }
        } catch (Exception e) {
            e.printStackTrace();
            call = new Call("GET", "", "/", null, null, null);
            call.json(500, Call.map("error", "server_error", "error_description", String.valueOf(e)));
        }
        try {
            for (Map.Entry<String, String> header : call.outHeaders.entrySet()) {
                exchange.getResponseHeaders().set(header.getKey(), header.getValue());
            }
            if (call.contentType != null) {
                exchange.getResponseHeaders().set("Content-Type", call.contentType);
            }
            boolean empty = call.out.length == 0 || call.status == 204 || call.status == 304
                    || "HEAD".equals(call.method);
            exchange.sendResponseHeaders(call.status, empty ? -1 : call.out.length);
            if (!empty) {
                OutputStream out = exchange.getResponseBody();
                out.write(call.out);
                out.close();
            }
        } finally {
            exchange.close();
        }
    }

    private void dispatch(Call call) {
        if (call.path.startsWith("/__stub/") || call.path.equals("/__stub")) {
            accounts.admin(call);
        } else if (call.route("GET", "/pictures/*")) {
            picture(call, call.arg(0));
        } else if (APP_HOSTS.contains(call.host)) {
            app.handle(call);
        } else if (call.host.equals("graph.facebook.com")) {
            facebook.handle(call);
        } else if (call.host.equals("api.twitter.com")) {
            twitter.handle(call);
        } else if (call.host.equals("api.instagram.com")) {
            instagram.handle(call);
        } else if (call.host.equals("api.linkedin.com") || call.host.equals("www.linkedin.com")) {
            linkedIn.handle(call);
        } else if (call.host.equals("api.tumblr.com") || call.host.equals("www.tumblr.com")) {
            tumblr.handle(call);
        } else if (call.host.equals("img.youtube.com") && call.route("GET", "/vi/*/*")) {
            picture(call, "youtube-" + call.arg(0));
        } else {
            call.text(404, "text/plain; charset=utf-8", "The stub server does not serve " + call.host + call.path);
        }
    }

    /** Generated pictures: /pictures/{key} on any host, one plain colour per key. */
    static void picture(Call call, String key) {
        call.bytes(200, "image/png", png(key.replaceAll("\\.(png|jpe?g|gif)$", "")));
    }

    /** URL of the generated picture for a key, on a given host. */
    static String pictureUrl(String host, String key) {
        return "https://" + host + "/pictures/" + Call.encode(key) + ".png";
    }

    /** A 64x64 PNG of one colour derived from the key. */
    static byte[] png(String key) {
        int size = 64;
        int hash = key.hashCode();
        byte r = (byte) (64 + ((hash >> 16) & 0x7f));
        byte g = (byte) (64 + ((hash >> 8) & 0x7f));
        byte b = (byte) (64 + (hash & 0x7f));
        try {
            ByteArrayOutputStream raw = new ByteArrayOutputStream();
            DeflaterOutputStream deflate = new DeflaterOutputStream(raw);
            for (int y = 0; y < size; y++) {
                deflate.write(0);
                for (int x = 0; x < size; x++) {
                    deflate.write(r);
                    deflate.write(g);
                    deflate.write(b);
                }
            }
            deflate.close();
            ByteArrayOutputStream png = new ByteArrayOutputStream();
            png.write(new byte[]{(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1a, '\n'});
            ByteArrayOutputStream header = new ByteArrayOutputStream();
            DataOutputStream h = new DataOutputStream(header);
            h.writeInt(size);
            h.writeInt(size);
            h.write(new byte[]{8, 2, 0, 0, 0});
            chunk(png, "IHDR", header.toByteArray());
            chunk(png, "IDAT", raw.toByteArray());
            chunk(png, "IEND", new byte[0]);
            return png.toByteArray();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    private static void chunk(ByteArrayOutputStream png, String type, byte[] data) throws IOException {
        DataOutputStream out = new DataOutputStream(png);
        out.writeInt(data.length);
        byte[] typeBytes = type.getBytes("US-ASCII");
        out.write(typeBytes);
        out.write(data);
        CRC32 crc = new CRC32();
        crc.update(typeBytes);
        crc.update(data);
        out.writeInt((int) crc.getValue());
    }
}
