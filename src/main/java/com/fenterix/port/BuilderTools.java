// Placeholder until its issue fills it
package com.fenterix.port;

import android.content.Context;

import java.io.File;
import java.io.IOException;

final class BuilderTools {
    static final class Tool {
        final String name, version;
        Tool(String name, String version) { this.name = name; this.version = version; }
    }
    static final Tool PYTHON = new Tool("python", "");
    static final Tool ZIG = new Tool("zig", "");
    interface Progress {
        void step(String detail, long done, long total);
        boolean cancelled();
        void log(String line);
    }
    static final class Cancelled extends IOException {}
    private BuilderTools() {}
    static File root(Context c) { return new File(c.getFilesDir(), "builder"); }
    static File scripts(Context c) { return new File(root(c), "scripts"); }
    static File python(Context c) { return new File(root(c), "python"); }
    static File zig(Context c) { return new File(root(c), "zig"); }
    static File zigLib(Context c) { return new File(root(c), "zig"); }
    static String readText(File f) { return ""; }
    static void writeText(File f, String text) throws IOException { throw new IOException("placeholder"); }
    static long sizeOf(File f) { return 0; }
    static void deleteTree(File f) {}
    static long used(Context c) { return 0; }
    static long toDownload(Context c) { return 0; }
    static long toInstall(Context c) { return 0; }
    static void ensure(Context c, Progress p) throws IOException { throw new IOException("placeholder"); }
}
