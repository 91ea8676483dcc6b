// Stand-in for the app's backend (https://service.example): HTTPS listener, routing, envelope, event stream.
package backend;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * Serves the app's API on 127.0.0.1:443 over HTTPS (certificate for service.example from the
 * keystore at system property stub.keystore, default target/stub-keystore.p12, password changeit;
 * made with keytool when missing). State lives in memory.
 */
public final class StubServer {
    static final String STOP = "__stop__";

    private HttpsServer server;
    private ExecutorService pool;
    private volatile Api api;
    private final List<String[]> log = Collections.synchronizedList(new ArrayList<>());

    private StubServer() {
    }

    private static StubServer running;

    /** Starts the server once per JVM; later calls do nothing. */
    public static void start() {
        if (remote("start") == null) localStart();
    }

    /** Stops the server and drops all state. */
    public static void stop() {
        if (remote("stop") == null) localStop();
    }

    /** Drops all stored data (users, posts, messages…) and the request log, and seeds afresh. */
    public static void reset() {
        if (remote("reset") == null) localReset();
    }

    /** Bodies of the recorded requests whose path starts with pathPrefix, oldest first. */
    @SuppressWarnings("unchecked")
    public static List<String> requests(String pathPrefix) {
        Object r = remote("requests", pathPrefix);
        return r != null ? (List<String>) r : localLog(pathPrefix);
    }

    /**
     * One server per JVM: when this class was loaded by another loader than the system one (e.g.
     * a Robolectric sandbox), the call goes to the system loader's copy. Returns null when this
     * copy is the one to act.
     */
    private static Object remote(String method, String... args) {
        Class<?> home;
        try {
            home = Class.forName(StubServer.class.getName(), true, ClassLoader.getSystemClassLoader());
        } catch (Throwable e) {
            return null;
        }
        if (home == StubServer.class) return null;
        try {
            Class<?>[] types = new Class<?>[args.length];
            java.util.Arrays.fill(types, String.class);
            Object r = home.getMethod(method, types).invoke(null, (Object[]) args);
            return r == null ? Boolean.TRUE : r;
        } catch (java.lang.reflect.InvocationTargetException e) {
            throw e.getCause() instanceof RuntimeException ? (RuntimeException) e.getCause() : new IllegalStateException(e.getCause());
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    private static synchronized void localStart() {
        if (running != null) return;
        StubServer s = new StubServer();
        try {
            s.open();
        } catch (Exception e) {
            s.close();
            throw new IllegalStateException("stub server: cannot listen on 127.0.0.1:" + port() + ": " + e, e);
        }
        running = s;
    }

    private static synchronized void localStop() {
        if (running != null) running.close();
        running = null;
    }

    private static synchronized void localReset() {
        if (running == null) return;
        Api old = running.api;
        running.api = new Api();
        old.closeStreams();
        running.log.clear();
    }

    private static synchronized List<String> localLog(String prefix) {
        List<String> out = new ArrayList<>();
        if (running == null) return out;
        synchronized (running.log) {
            for (String[] r : running.log) if (r[1].startsWith(prefix)) out.add(r[2]);
        }
        return out;
    }

    /**
     * Checks a host name against the DNS names of the peer certificate, as Android's default
     * verifier does (the JDK's default one refuses every name; ApiClient.patch consults it).
     */
    public static javax.net.ssl.HostnameVerifier hostnameVerifier() {
        return (host, session) -> {
            try {
                java.security.cert.X509Certificate c = (java.security.cert.X509Certificate) session.getPeerCertificates()[0];
                if (c.getSubjectAlternativeNames() != null) {
                    // Each alternative-name entry is compared whole and without regard to case, so
                    // a wildcard entry in the certificate never matches here, unlike Android's
                    // default verifier, which accepts a single leading wildcard label.
                    for (List<?> n : c.getSubjectAlternativeNames()) if (host.equalsIgnoreCase(String.valueOf(n.get(1)))) return true;
                }
            } catch (Exception ignored) {
            }
            return false;
        };
    }

    public static void main(String[] args) throws Exception {
        start();
        Runtime.getRuntime().addShutdownHook(new Thread(StubServer::stop));
        System.out.println("stub backend for https://service.example listening on 127.0.0.1:" + port() + " (Ctrl-C to stop)");
        Thread.currentThread().join();
    }

    static int port() {
        return Integer.getInteger("stub.port", 443);
    }

    private void open() throws Exception {
        String path = System.getProperty("stub.keystore", "target/stub-keystore.p12");
        char[] pw = System.getProperty("stub.keystore.password", "changeit").toCharArray();
        File ks = new File(path);
        if (!ks.exists()) makeKeystore(ks, pw);
        KeyStore store = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(ks)) {
            store.load(in, pw);
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(store, pw);
        SSLContext ctx = SSLContext.getInstance("TLS");
        ctx.init(kmf.getKeyManagers(), null, null);
        // Robolectric puts Conscrypt first among the JVM's providers; the JDK's TLS classes, set
        // up on the first engine, then take EC parameters from it and fail. Set them up without it.
        java.security.Provider[] providers = java.security.Security.getProviders();
        for (java.security.Provider p : providers) if (p.getName().equals("Conscrypt")) java.security.Security.removeProvider(p.getName());
        try {
            ctx.createSSLEngine();
        } finally {
            for (int i = 0; i < providers.length; i++) if (providers[i].getName().equals("Conscrypt")) java.security.Security.insertProviderAt(providers[i], i + 1);
        }
        api = new Api();
        server = HttpsServer.create(new InetSocketAddress("127.0.0.1", port()), 64);
        server.setHttpsConfigurator(new HttpsConfigurator(ctx));
        pool = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "stub-backend");
            t.setDaemon(true);
            return t;
        });
        server.setExecutor(pool);
        server.createContext("/", this::handle);
        server.start();
    }

    /** Same keytool steps as make-cert.sh. */
    private static void makeKeystore(File ks, char[] pw) throws Exception {
        File dir = ks.getAbsoluteFile().getParentFile();
        dir.mkdirs();
        String keytool = System.getProperty("java.home") + File.separator + "bin" + File.separator + "keytool";
        String pass = new String(pw);
        File cer = new File(dir, "stub-cert.cer");
        File ts = new File(dir, "stub-truststore.p12");
        run(keytool, "-genkeypair", "-alias", "service", "-keyalg", "RSA", "-keysize", "2048", "-validity", "3650",
                "-dname", "CN=service.example", "-ext", "SAN=dns:service.example,dns:localhost,ip:127.0.0.1",
                "-keystore", ks.getPath(), "-storetype", "PKCS12", "-storepass", pass, "-keypass", pass);
        run(keytool, "-exportcert", "-alias", "service", "-keystore", ks.getPath(), "-storepass", pass, "-file", cer.getPath());
        ts.delete();
        run(keytool, "-importcert", "-noprompt", "-alias", "service", "-file", cer.getPath(),
                "-keystore", ts.getPath(), "-storetype", "PKCS12", "-storepass", pass);
    }

    private static void run(String... cmd) throws Exception {
        Process pr = new ProcessBuilder(cmd).redirectErrorStream(true).start();
        String out = new String(pr.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        if (pr.waitFor() != 0) throw new IOException("keytool failed: " + out);
    }

    private void close() {
        Api a = api;
        if (a != null) a.closeStreams();
        if (server != null) server.stop(0);
        server = null;
        if (pool != null) pool.shutdownNow();
    }

    // ---- one exchange ----

    private void handle(HttpExchange ex) throws IOException {
        String method = ex.getRequestMethod().toUpperCase();
        String path = ex.getRequestURI().getRawPath();
        String query = ex.getRequestURI().getRawQuery() == null ? "" : ex.getRequestURI().getRawQuery();
        byte[] raw;
        try (InputStream in = ex.getRequestBody()) {
            raw = in.readAllBytes();
        }
        String ctype = String.valueOf(ex.getRequestHeaders().getFirst("Content-Type"));
        String bodyText = ctype.startsWith("multipart/") ? "(multipart " + raw.length + " bytes)" : new String(raw, StandardCharsets.UTF_8);
        log.add(new String[] {method, path, bodyText, query});
        synchronized (log) {
            while (log.size() > 5000) log.remove(0);
        }
        boolean patch = "PATCH".equals(method);
        try {
            if ("GET".equals(method) && path.startsWith("/uploads/")) {
                byte[] img = api.upload(path.substring(9));
                if (img == null) throw new Api.Err(404, "NOT_FOUND", "文件不存在");
                ex.getResponseHeaders().set("Content-Type", Api.mime(img));
                ex.getResponseHeaders().set("Cache-Control", "max-age=86400");
                ex.sendResponseHeaders(200, img.length);
                ex.getResponseBody().write(img);
                ex.close();
                return;
            }
            if ("GET".equals(method) && "/api/stream".equals(path)) {
                stream(ex, query);
                return;
            }
            Req r = new Req();
            r.method = method;
            r.path = path;
            r.q = parseQuery(query);
            r.raw = raw;
            r.ctype = ctype;
            r.device = ex.getRequestHeaders().getFirst("X-Device-Id");
            String auth = ex.getRequestHeaders().getFirst("Authorization");
            r.token = auth != null && auth.startsWith("Bearer ") ? auth.substring(7).trim() : null;
            if (!ctype.startsWith("multipart/")) {
                try {
                    r.body = Json.parseObject(bodyText);
                } catch (RuntimeException e) {
                    throw new Api.Err(400, "BAD_JSON", "请求格式不对");
                }
            } else {
                r.body = new M();
            }
            Object data = api.dispatch(r);
            send(ex, 200, M.of("ok", true, "data", data == null ? new M() : data), patch);
        } catch (Api.Err e) {
            M err = M.of("code", e.code, "message", e.getMessage());
            if (e.meta != null) err.put("meta", e.meta);
            if (e.data != null) err.put("data", e.data);
            M body = M.of("ok", false, "error", err);
            if (e.data != null) body.put("data", e.data);
            send(ex, e.status, body, patch);
        } catch (Exception e) {
            e.printStackTrace();
            send(ex, 500, M.of("ok", false, "error", M.of("code", "SERVER_ERROR", "message", "服务器开小差了：" + e)), patch);
        }
    }

    private static void send(HttpExchange ex, int status, M body, boolean close) throws IOException {
        byte[] b = Json.write(body).getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        if (close) ex.getResponseHeaders().set("Connection", "close");
        ex.sendResponseHeaders(status, b.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(b);
        }
        ex.close();
    }

    static java.util.Map<String, String> parseQuery(String q) {
        java.util.Map<String, String> m = new java.util.LinkedHashMap<>();
        for (String kv : q.split("&")) {
            if (kv.isEmpty()) continue;
            int i = kv.indexOf('=');
            String k = i < 0 ? kv : kv.substring(0, i);
            String v = i < 0 ? "" : kv.substring(i + 1);
            try {
                m.put(URLDecoder.decode(k, "UTF-8"), URLDecoder.decode(v, "UTF-8"));
            } catch (Exception e) {
                m.put(k, v);
            }
        }
        return m;
    }

    /**
     * The event stream: one JSON object per "data:" line, a ": ping" comment every
     * stub.keepalive.ms (default 15000, under the client's 35 s read timeout).
     */
    private void stream(HttpExchange ex, String query) throws IOException {
        java.util.Map<String, String> q = parseQuery(query);
        String auth = ex.getRequestHeaders().getFirst("Authorization");
        long uid = api.streamUser(q.get("ticket"), q.get("token"), auth != null && auth.startsWith("Bearer ") ? auth.substring(7).trim() : null);
        if (uid <= 0) {
            send(ex, 401, M.of("ok", false, "error", M.of("code", "UNAUTHORIZED", "message", "请先登录")), false);
            return;
        }
        BlockingQueue<String> queue = new LinkedBlockingQueue<>();
        api.subscribe(uid, queue);
        ex.getResponseHeaders().set("Content-Type", "text/event-stream; charset=utf-8");
        ex.getResponseHeaders().set("Cache-Control", "no-cache");
        long keep = Long.getLong("stub.keepalive.ms", 15000L);
        try {
            ex.sendResponseHeaders(200, 0);
            OutputStream out = ex.getResponseBody();
            out.write(": connected\n\n".getBytes(StandardCharsets.UTF_8));
            out.flush();
            while (true) {
                String ev = queue.poll(keep, TimeUnit.MILLISECONDS);
                if (STOP.equals(ev)) break;
                String chunk = ev == null ? ": ping\n\n" : "data: " + ev + "\n\n";
                out.write(chunk.getBytes(StandardCharsets.UTF_8));
                out.flush();
            }
        } catch (IOException | InterruptedException ignored) {
            // the client went away or the server is stopping
        } finally {
            api.unsubscribe(uid, queue);
            ex.close();
        }
    }

    /** One API request as the handlers see it. */
    static final class Req {
        String method, path, ctype, token, device;
        java.util.Map<String, String> q;
        byte[] raw;
        M body;
        M user;
        String[] params;

        String q(String k) {
            String v = q.get(k);
            return v == null ? "" : v.trim();
        }

        long ql(String k) {
            try {
                return (long) Double.parseDouble(q(k));
            } catch (NumberFormatException e) {
                return 0;
            }
        }

        long id() {
            return Long.parseLong(params[0]);
        }

        long uid() {
            return user == null ? 0 : user.l("id");
        }
    }

    /** The parts of a multipart/form-data body: name -> {filename, type, bytes}. */
    static java.util.Map<String, Object[]> multipart(Req r) {
        java.util.Map<String, Object[]> parts = new java.util.LinkedHashMap<>();
        int bi = r.ctype.indexOf("boundary=");
        if (bi < 0) return parts;
        String boundary = r.ctype.substring(bi + 9).replace("\"", "").trim();
        byte[] delim = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
        byte[] b = r.raw;
        int pos = indexOf(b, delim, 0);
        while (pos >= 0) {
            int start = pos + delim.length;
            if (start + 1 < b.length && b[start] == '-' && b[start + 1] == '-') break;
            start += 2;
            int next = indexOf(b, delim, start);
            if (next < 0) break;
            int end = next - 2;
            int hdrEnd = indexOf(b, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), start);
            if (hdrEnd < 0 || hdrEnd > end) break;
            String headers = new String(b, start, hdrEnd - start, StandardCharsets.UTF_8);
            String name = attr(headers, "name"), filename = attr(headers, "filename");
            String type = "";
            for (String h : headers.split("\r\n")) if (h.toLowerCase().startsWith("content-type:")) type = h.substring(13).trim();
            ByteArrayOutputStream data = new ByteArrayOutputStream();
            data.write(b, hdrEnd + 4, Math.max(0, end - hdrEnd - 4));
            parts.put(name, new Object[] {filename, type, data.toByteArray()});
            pos = next;
        }
        return parts;
    }

    private static String attr(String headers, String key) {
        int i = headers.indexOf(" " + key + "=\"");
        if (i < 0) i = headers.indexOf(";" + key + "=\"");
        if (i < 0) return "";
        int s = i + key.length() + 3;
        int e = headers.indexOf('"', s);
        return e < 0 ? "" : headers.substring(s, e);
    }

    private static int indexOf(byte[] b, byte[] pat, int from) {
        outer:
        for (int i = Math.max(0, from); i <= b.length - pat.length; i++) {
            for (int j = 0; j < pat.length; j++) if (b[i + j] != pat[j]) continue outer;
            return i;
        }
        return -1;
    }
}
