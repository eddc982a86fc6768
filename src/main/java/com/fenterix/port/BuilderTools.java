package com.fenterix.port;

import android.content.Context;
import android.content.res.AssetManager;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.zip.GZIPInputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * The build's tools: Python and Zig, downloaded once (a stopped download goes on from where it
 * stopped) and unpacked in the app's own files, and the build scripts copied out of the assets.
 */
final class BuilderTools {
    /** A tool: where it comes from, about how big it is, and how its archive unpacks. */
    static final class Tool {
        final String name, version, url;
        /** About how many bytes the download is, and how many the unpacked tool takes. */
        final long size, installed;
        /** The archive's folder whose contents make the tool's folder. */
        final String keep;
        /** The tool's programs, made executable once unpacked. */
        final String[] programs;
        Tool(String name, String version, String url, long size, long installed, String keep,
             String... programs) {
            this.name = name; this.version = version; this.url = url;
            this.size = size; this.installed = installed; this.keep = keep; this.programs = programs;
        }
        /** The archive's file name, the last part of its address. */
        String file() { return url.substring(url.lastIndexOf('/') + 1); }
    }

    /** Python's official Android build, from python.org: a tar.gz whose prefix/ is the home. */
    static final Tool PYTHON = new Tool("python", "3.14.0",
            "https://www.python.org/ftp/python/3.14.0/python-3.14.0-aarch64-linux-android.tar.gz",
            30L << 20, 60L << 20, "prefix/");
    /** Zig, as PyPI's ziglang wheel: a zip whose ziglang/ holds zig and its lib/. */
    static final Tool ZIG = new Tool("zig", "0.13.0",
            "https://files.pythonhosted.org/packages/py3/z/ziglang/"
                    + "ziglang-0.13.0-py3-none-manylinux_2_17_aarch64.manylinux2014_aarch64.whl",
            45L << 20, 140L << 20, "ziglang/", "zig");
    private static final Tool[] TOOLS = {PYTHON, ZIG};
    /** Written last into an unpacked tool's folder: the version that is there. */
    private static final String INSTALLED = "installed.txt";
    /** The assets' folder that holds the build scripts. */
    private static final String ASSETS = "builder";

    interface Progress {
        void step(String detail, long done, long total);
        boolean cancelled();
        void log(String line);
    }

    static final class Cancelled extends IOException {}

    private BuilderTools() {}

    static File root(Context c) { return new File(c.getFilesDir(), "builder"); }

    /** The build scripts, copied out of the assets afresh, so they always match the app. */
    static File scripts(Context c) {
        File scripts = new File(root(c), "scripts");
        deleteTree(scripts);
        try {
            copyAssets(c.getAssets(), ASSETS, scripts);
        } catch (IOException e) {
            // A script that is missing fails when the build starts it, as a tools failure.
            Log.w("MH3U", "builder: the scripts: " + e);
        }
        return scripts;
    }

    private static void copyAssets(AssetManager assets, String path, File to) throws IOException {
        String[] names = assets.list(path);
        // A file lists no names; a folder lists its entries.
        if (names == null || names.length == 0) {
            to.getParentFile().mkdirs();
            try (InputStream in = assets.open(path); OutputStream out = new FileOutputStream(to)) {
                copy(in, out, Long.MAX_VALUE);
            }
            return;
        }
        for (String name : names) copyAssets(assets, path + "/" + name, new File(to, name));
    }

    /** PYTHONHOME, with lib/ beside it. */
    static File python(Context c) { return new File(root(c), PYTHON.name); }
    static File zig(Context c) { return new File(new File(root(c), ZIG.name), "zig"); }
    static File zigLib(Context c) { return new File(new File(root(c), ZIG.name), "lib"); }

    /** A file's text, "" when it is missing or can't be read. */
    static String readText(File f) {
        // Read to the end rather than by length: /proc files say they are empty.
        try (InputStream in = new FileInputStream(f)) {
            ByteArrayOutputStream text = new ByteArrayOutputStream();
            copy(in, text, Long.MAX_VALUE);
            return text.toString("UTF-8");
        } catch (IOException e) {
            return "";
        }
    }

    /** Writes a text whole, as AppHome writes the app's files, making its folder first. */
    static void writeText(File f, String text) throws IOException {
        f.getParentFile().mkdirs();
        AppHome.write(f, text);
    }

    /** The bytes a file or tree takes; links count as nothing, and are not followed. */
    static long sizeOf(File f) {
        if (Files.isSymbolicLink(f.toPath())) return 0;
        File[] inside = f.listFiles();
        if (inside == null) return f.length();
        long size = 0;
        for (File g : inside) size += sizeOf(g);
        return size;
    }

    /** Deletes a file or tree; a link is deleted, never what it points to. */
    static void deleteTree(File f) {
        File[] inside = Files.isSymbolicLink(f.toPath()) ? null : f.listFiles();
        if (inside != null) for (File g : inside) deleteTree(g);
        f.delete();
    }

    /** What the tools and the leftovers take now, the trees renamed aside for deletion too. */
    static long used(Context c) {
        long size = sizeOf(root(c));
        File[] aside = c.getFilesDir().listFiles(
                f -> f.getName().startsWith(BuilderService.TRASH + root(c).getName() + "-"));
        if (aside != null) for (File f : aside) size += sizeOf(f);
        return size;
    }

    /** What is still to download, less what a stopped download already holds. */
    static long toDownload(Context c) {
        long size = 0;
        for (Tool t : TOOLS) if (!installed(c, t)) size += Math.max(0, t.size - fetched(c, t));
        return size;
    }

    /** What installing the tools still needs on the disk: the rest of the downloads, unpacked. */
    static long toInstall(Context c) {
        long size = 0;
        for (Tool t : TOOLS)
            if (!installed(c, t)) size += Math.max(0, t.size - fetched(c, t)) + t.installed;
        return size;
    }

    private static File folder(Context c, Tool t) { return new File(root(c), t.name); }

    private static File archive(Context c, Tool t) {
        return new File(new File(root(c), "downloads"), t.file());
    }

    private static File partial(Context c, Tool t) {
        return new File(archive(c, t).getPath() + ".part");
    }

    private static boolean installed(Context c, Tool t) {
        return readText(new File(folder(c, t), INSTALLED)).equals(t.version);
    }

    /** The bytes of a tool's download on the disk, whole or stopped part way. */
    private static long fetched(Context c, Tool t) {
        return archive(c, t).length() + partial(c, t).length();
    }

    /** Downloads and unpacks whatever tool is not there yet. */
    static void ensure(Context c, Progress p) throws IOException {
        for (Tool t : TOOLS) {
            if (installed(c, t)) continue;
            if (p.cancelled()) throw new Cancelled();
            File archive = archive(c, t);
            if (!archive.isFile()) fetch(t, archive, partial(c, t), p);
            unpack(t, archive, folder(c, t), p);
            archive.delete();
        }
        // Nothing is left to go on from once both are in.
        new File(root(c), "downloads").delete();
    }

    private static void fetch(Tool t, File archive, File part, Progress p) throws IOException {
        part.getParentFile().mkdirs();
        long have = part.length();
        HttpURLConnection conn = (HttpURLConnection) new URL(t.url).openConnection();
        try {
            conn.setConnectTimeout(15000);
            conn.setReadTimeout(30000);
            // What a stopped download holds is asked for no more: only the rest.
            if (have > 0) conn.setRequestProperty("Range", "bytes=" + have + "-");
            int code = conn.getResponseCode();
            // A server that sends the whole file again is written over the stopped part.
            boolean resumed = code == HttpURLConnection.HTTP_PARTIAL;
            if (code != HttpURLConnection.HTTP_OK && !resumed)
                throw new IOException(t.name + ": HTTP " + code + " from " + t.url);
            if (!resumed) have = 0;
            long total = have + conn.getContentLengthLong();
            p.log("download " + t.name + " " + t.version + ": " + t.url
                    + (have > 0 ? ", from byte " + have : "") + ", " + total + " bytes");
            try (InputStream in = conn.getInputStream();
                 OutputStream out = new FileOutputStream(part, resumed)) {
                byte[] buffer = new byte[64 << 10];
                p.step("download:" + t.name, have, total);
                for (int n; (n = in.read(buffer)) > 0; ) {
                    out.write(buffer, 0, n);
                    have += n;
                    p.step("download:" + t.name, have, total);
                    // A cancel as the last bytes come keeps the whole download.
                    if (p.cancelled() && have != total) throw new Cancelled();
                }
            }
            // A connection that ends early keeps what came for the next try.
            if (have < total) throw new IOException(t.name + ": the download stopped at " + have
                    + " of " + total + " bytes");
        } finally {
            conn.disconnect();
        }
        if (!part.renameTo(archive)) throw new IOException("could not keep " + archive);
    }

    /** Unpacks the archive's kept folder into a new folder, and only then puts it in place. */
    private static void unpack(Tool t, File archive, File folder, Progress p) throws IOException {
        p.step("unpack:" + t.name, 0, 0);
        p.log("unpack " + archive.getName());
        File fresh = new File(folder.getPath() + ".new");
        deleteTree(fresh);
        try (InputStream in = new BufferedInputStream(new FileInputStream(archive))) {
            if (archive.getName().endsWith(".tar.gz")) untar(new GZIPInputStream(in), t.keep, fresh, p);
            else unzip(new ZipInputStream(in), t.keep, fresh, p);
        }
        for (String program : t.programs) new File(fresh, program).setExecutable(true, false);
        writeText(new File(fresh, INSTALLED), t.version);
        deleteTree(folder);
        if (!fresh.renameTo(folder)) throw new IOException("could not put " + t.name + " in place");
    }

    /** The place of an archive's entry in the tool's folder, or null outside the kept folder. */
    private static File target(String name, String keep, File to) {
        if (name.startsWith("./")) name = name.substring(2);
        return name.startsWith(keep) && name.length() > keep.length()
                ? new File(to, name.substring(keep.length())) : null;
    }

    private static void unzip(ZipInputStream zip, String keep, File to, Progress p)
            throws IOException {
        for (ZipEntry e; (e = zip.getNextEntry()) != null; ) {
            if (p.cancelled()) throw new Cancelled();
            File f = target(e.getName(), keep, to);
            if (f == null) continue;
            if (e.isDirectory()) {
                f.mkdirs();
                continue;
            }
            f.getParentFile().mkdirs();
            try (OutputStream out = new FileOutputStream(f)) {
                copy(zip, out, Long.MAX_VALUE);
            }
        }
    }

    /** A tar stream: 512-byte headers, each file's data padded to 512; long names come in
     * GNU "L" entries or pax "x" entries before the entry they name. */
    private static void untar(InputStream tar, String keep, File to, Progress p) throws IOException {
        byte[] header = new byte[512];
        String longName = null;
        while (readFully(tar, header) && header[0] != 0) {
            if (p.cancelled()) throw new Cancelled();
            String name = field(header, 0, 100);
            // ustar splits a long path into a prefix and a name.
            String prefix = field(header, 345, 155);
            if (!prefix.isEmpty()) name = prefix + "/" + name;
            long size = octal(header, 124, 12);
            long mode = octal(header, 100, 8);
            char type = (char) header[156];
            if (longName != null) name = longName;
            longName = null;
            byte[] data = null;
            if (type == 'L' || type == 'x') {
                data = new byte[(int) size];
                if (!readFully(tar, data)) throw new IOException("the archive ends early");
                skip(tar, (512 - size % 512) % 512);
                String text = new String(data, StandardCharsets.UTF_8);
                if (type == 'L') longName = field(data, 0, data.length);
                // pax records are "<length> <key>=<value>\n"; only the path matters here.
                for (String record : text.split("\n")) {
                    int at = record.indexOf(" path=");
                    if (type == 'x' && at >= 0) longName = record.substring(at + 6);
                }
                continue;
            }
            File f = target(name, keep, to);
            if (f != null && type == '5') f.mkdirs();
            else if (f != null && type == '2') {
                f.getParentFile().mkdirs();
                Files.createSymbolicLink(f.toPath(), Paths.get(field(header, 157, 100)));
            } else if (f != null && (type == '0' || type == 0)) {
                f.getParentFile().mkdirs();
                try (OutputStream out = new FileOutputStream(f)) {
                    copy(tar, out, size);
                }
                if ((mode & 0100) != 0) f.setExecutable(true, false);
                skip(tar, (512 - size % 512) % 512);
                continue;
            }
            skip(tar, (size + 511) / 512 * 512);
        }
    }

    /** A NUL-ended text field of a tar header. */
    private static String field(byte[] b, int at, int length) {
        int end = at;
        while (end < at + length && b[end] != 0) end++;
        return new String(b, at, end - at, StandardCharsets.UTF_8);
    }

    /** A number of a tar header, in octal digits. */
    private static long octal(byte[] b, int at, int length) {
        String digits = field(b, at, length).trim();
        return digits.isEmpty() ? 0 : Long.parseLong(digits, 8);
    }

    private static boolean readFully(InputStream in, byte[] b) throws IOException {
        int n = 0;
        for (int r; n < b.length && (r = in.read(b, n, b.length - n)) > 0; ) n += r;
        return n == b.length;
    }

    /** Copies size bytes, or with Long.MAX_VALUE everything to the stream's end. */
    private static void copy(InputStream in, OutputStream out, long size) throws IOException {
        byte[] buffer = new byte[64 << 10];
        while (size > 0) {
            int n = in.read(buffer, 0, (int) Math.min(buffer.length, size));
            if (n <= 0 && size == Long.MAX_VALUE) return;
            if (n <= 0) throw new IOException("the archive ends early");
            if (out != null) out.write(buffer, 0, n);
            if (size != Long.MAX_VALUE) size -= n;
        }
    }

    private static void skip(InputStream in, long n) throws IOException {
        copy(in, null, n);
    }
}
