package web;

import com.sun.net.httpserver.HttpExchange;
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
import java.nio.file.Files;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Random;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicLong;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.GZIPOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * Stand-in for the https hosts the app names: www.python.org and files.pythonhosted.org, where
 * the build's tools are downloaded (Python's Android tree and PyPI's ziglang wheel), and
 * api.github.com, whose releases/latest the release check reads.
 *
 * One server on port 443 of the loopback address answers for all three. The JVM reaches it
 * through its hosts file (-Djdk.net.hosts.file) and trusts it through its trust store
 * (-Djavax.net.ssl.trustStore and -Password); the server's own key store, server.p12, lies
 * beside that trust store, both made by the build. The tool archives are made here, of the
 * layout the app unpacks, with stand-in contents, and served with Range requests honoured; the
 * release's tag_name is read from release_tag.txt in this folder at every request.
 */
public final class Hosts {
    private Hosts() {}

    /** What every copy of this class in the JVM shares (each test sandbox loads its own copy):
     * JDK objects kept in the system properties. */
    @SuppressWarnings("unchecked")
    private static <T> T shared(String key, T initial) {
        return (T) System.getProperties().computeIfAbsent("web.hosts." + key, k -> initial);
    }

    /** The requests served, "host path range", oldest first. */
    public static List<String> log() {
        return shared("log", Collections.synchronizedList(new ArrayList<>()));
    }

    /** The next tool download ends after this many bytes, as a dropped connection would. */
    public static void cutNext(long bytes) {
        shared("cut", new AtomicLong()).set(bytes);
    }

    /** The next tool download waits after this many bytes (when negative, this many before its
     * end) until release(), as a slow one would. */
    public static void holdNext(long bytes) {
        shared("released", new AtomicLong()).set(0);
        shared("hold", new AtomicLong()).set(bytes);
    }

    public static void release() {
        shared("released", new AtomicLong()).set(1);
    }

    /** Starts the server once for the whole JVM; later calls find it running. */
    public static synchronized void start() throws Exception {
        if (shared("started", new AtomicLong()).getAndSet(1) != 0) return;
        String password = System.getProperty("javax.net.ssl.trustStorePassword", "changeit");
        File keys = new File(new File(System.getProperty("javax.net.ssl.trustStore")).getParentFile(),
                "server.p12");
        KeyStore store = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(keys)) {
            store.load(in, password.toCharArray());
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(store, password.toCharArray());
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), null, null);
        HttpsServer server = HttpsServer.create(
                new InetSocketAddress(InetAddress.getLoopbackAddress(), 443), 16);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        server.createContext("/", Hosts::serve);
        server.setExecutor(Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "web-hosts");
            t.setDaemon(true);
            return t;
        }));
        server.start();
    }

    private static final Pattern PYTHON =
            Pattern.compile("/ftp/python/([0-9.]+)/python-\\1-aarch64-linux-android\\.tar\\.gz");
    private static final Pattern ZIG =
            Pattern.compile("/packages/.*/ziglang-([0-9.]+)-py3-none-[^/]*aarch64[^/]*\\.whl");
    private static final Pattern RELEASE = Pattern.compile("/repos/[^/]+/[^/]+/releases/latest");
    private static final Pattern RANGE = Pattern.compile("bytes=(\\d+)-(\\d*)");

    private static void serve(HttpExchange x) throws IOException {
        String host = String.valueOf(x.getRequestHeaders().getFirst("Host")).replaceFirst(":\\d+$", "");
        String path = x.getRequestURI().getPath();
        String range = x.getRequestHeaders().getFirst("Range");
        log().add(host + " " + path + (range != null ? " " + range : ""));
        try {
            Matcher python = PYTHON.matcher(path), zig = ZIG.matcher(path);
            if (host.equals("api.github.com") && RELEASE.matcher(path).matches()) {
                String tag = new String(Files.readAllBytes(
                        new File("stubs/web/release_tag.txt").toPath()), StandardCharsets.UTF_8).trim();
                byte[] body = ("{\"tag_name\": \"" + tag + "\", \"name\": \"" + tag
                        + "\", \"draft\": false, \"prerelease\": false}").getBytes(StandardCharsets.UTF_8);
                x.getResponseHeaders().set("Content-Type", "application/json");
                x.sendResponseHeaders(200, body.length);
                x.getResponseBody().write(body);
            } else if (host.equals("www.python.org") && python.matches()) {
                send(x, range, archive("python-" + python.group(1), () -> pythonTree(python.group(1))));
            } else if (host.equals("files.pythonhosted.org") && zig.matches()) {
                send(x, range, archive("zig-" + zig.group(1), () -> zigWheel(zig.group(1))));
            } else {
                x.sendResponseHeaders(404, -1);
            }
        } finally {
            x.close();
        }
    }

    /** The archive, whole or from the asked byte on; a cut set beforehand ends it early. */
    private static void send(HttpExchange x, String range, byte[] file) throws IOException {
        int from = 0, to = file.length - 1;
        Matcher m = range == null ? null : RANGE.matcher(range);
        boolean ranged = m != null && m.matches();
        if (ranged) {
            from = (int) Math.min(Long.parseLong(m.group(1)), Integer.MAX_VALUE);
            if (!m.group(2).isEmpty()) to = (int) Math.min(Long.parseLong(m.group(2)), to);
            if (from > to) {
                x.getResponseHeaders().set("Content-Range", "bytes */" + file.length);
                x.sendResponseHeaders(416, -1);
                return;
            }
            x.getResponseHeaders().set("Content-Range", "bytes " + from + "-" + to + "/" + file.length);
        }
        x.getResponseHeaders().set("Accept-Ranges", "bytes");
        x.sendResponseHeaders(ranged ? 206 : 200, to + 1 - from);
        long cut = shared("cut", new AtomicLong()).getAndSet(0);
        long hold = shared("hold", new AtomicLong()).getAndSet(0);
        int length = to + 1 - from;
        if (hold < 0) hold += length;
        OutputStream out = x.getResponseBody();
        if (hold > 0 && hold < length) {
            out.write(file, from, (int) hold);
            out.flush();
            while (shared("released", new AtomicLong()).get() == 0) {
                try {
                    Thread.sleep(20);
                } catch (InterruptedException e) {
                    throw new IOException(e);
                }
            }
            from += (int) hold;
            length -= (int) hold;
        }
        if (cut > 0 && cut < length) {
            out.write(file, from, (int) cut);
            out.flush();
            // The server closes a connection whose handler fails under the promised length: what
            // the client sees of a dropped one.
            throw new IOException("cut after " + cut + " bytes");
        }
        out.write(file, from, length);
    }

    private interface Maker {
        byte[] make() throws IOException;
    }

    /** An archive made once and kept for the JVM's life. */
    private static byte[] archive(String key, Maker maker) throws IOException {
        synchronized (Hosts.class) {
            byte[] made = shared("archive." + key, new byte[0]);
            if (made.length == 0) {
                made = maker.make();
                System.getProperties().put("web.hosts.archive." + key, made);
            }
            return made;
        }
    }

    /** Incompressible filler, so an archive is a few MB as a download of some size is. */
    private static byte[] filler(int size, long seed) {
        byte[] b = new byte[size];
        new Random(seed).nextBytes(b);
        return b;
    }

    /** Python's Android tree: prefix/ holds bin, include and lib; testbed/ is not needed. */
    private static byte[] pythonTree(String version) throws IOException {
        String minor = version.replaceFirst("^(\\d+\\.\\d+).*", "$1");
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (GZIPOutputStream gz = new GZIPOutputStream(bytes)) {
            tar(gz, "prefix/", '5', 0755, new byte[0], "");
            tar(gz, "prefix/bin/python" + minor, '0', 0755,
                    "#!/bin/sh\necho stand-in python\n".getBytes(StandardCharsets.UTF_8), "");
            tar(gz, "prefix/bin/python3", '2', 0777, new byte[0], "python" + minor);
            tar(gz, "prefix/include/python" + minor + "/Python.h", '0', 0644,
                    "/* stand-in */\n".getBytes(StandardCharsets.UTF_8), "");
            tar(gz, "prefix/lib/libpython" + minor + ".so", '0', 0755, filler(5 << 19, 1), "");
            tar(gz, "prefix/lib/python" + minor + "/os.py", '0', 0644,
                    "# stand-in\n".getBytes(StandardCharsets.UTF_8), "");
            tar(gz, "testbed/README", '0', 0644, "stand-in\n".getBytes(StandardCharsets.UTF_8), "");
            gz.write(new byte[1024]);   // two empty blocks end a tar
        }
        return bytes.toByteArray();
    }

    /** One ustar entry: its header, then its data padded to 512 bytes. */
    private static void tar(OutputStream out, String name, char type, int mode, byte[] data,
                            String link) throws IOException {
        byte[] h = new byte[512];
        put(h, 0, name);
        put(h, 100, String.format("%07o", mode));
        put(h, 108, "0000000");
        put(h, 116, "0000000");
        put(h, 124, String.format("%011o", data.length));
        put(h, 136, String.format("%011o", 0));
        h[156] = (byte) type;
        put(h, 157, link);
        put(h, 257, "ustar");
        put(h, 263, "00");
        // The checksum is summed with its own field as spaces.
        for (int i = 148; i < 156; i++) h[i] = ' ';
        int sum = 0;
        for (byte b : h) sum += b & 0xFF;
        put(h, 148, String.format("%06o", sum));
        h[154] = 0;
        out.write(h);
        out.write(data);
        out.write(new byte[(512 - data.length % 512) % 512]);
    }

    private static void put(byte[] h, int at, String text) {
        byte[] b = text.getBytes(StandardCharsets.UTF_8);
        System.arraycopy(b, 0, h, at, b.length);
    }

    /** PyPI's ziglang wheel: ziglang/ holds zig and its lib/, beside the wheel's dist-info. */
    private static byte[] zigWheel(String version) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            entry(zip, "ziglang/__init__.py", "");
            entry(zip, "ziglang/__main__.py", "import os, sys\n"
                    + "os.execv(os.path.join(os.path.dirname(__file__), 'zig'), ['zig'] + sys.argv[1:])\n");
            // The stand-in zig: "zig cc -c in.c -o out.o" finds its lib folder as zig does, and
            // takes the C file's text as the object.
            entry(zip, "ziglang/zig", "#!/bin/sh\n"
                    + "[ \"$1\" = cc ] || { echo \"stand-in zig: only cc\"; exit 1; }\n"
                    + "[ -f \"$ZIG_LIB_DIR/std/std.zig\" ] || { echo \"error: unable to find zig installation directory\"; exit 1; }\n"
                    + "shift; out=; in=\n"
                    + "while [ $# -gt 0 ]; do case \"$1\" in -o) out=$2; shift;; -*) ;; *) in=$1;; esac; shift; done\n"
                    + "cat \"$in\" > \"$out\"\n");
            entry(zip, "ziglang/lib/std/std.zig", "// stand-in\n");
            zip.putNextEntry(new ZipEntry("ziglang/lib/libc/musl/libc.a"));
            zip.write(filler(7 << 19, 2));
            zip.closeEntry();
            String info = "ziglang-" + version + ".dist-info/";
            entry(zip, info + "METADATA", "Metadata-Version: 2.1\nName: ziglang\nVersion: " + version + "\n");
            entry(zip, info + "WHEEL", "Wheel-Version: 1.0\nRoot-Is-Purelib: false\n");
            entry(zip, info + "RECORD", "");
        }
        return bytes.toByteArray();
    }

    private static void entry(ZipOutputStream zip, String name, String text) throws IOException {
        zip.putNextEntry(new ZipEntry(name));
        zip.write(text.getBytes(StandardCharsets.UTF_8));
        zip.closeEntry();
    }
}
