// Placeholder until its issue fills it
package com.fenterix.port;

import java.io.File;
import java.io.IOException;

final class DlcImport {
    static final class Title {
        int readable;
        long bytes;
        String problem;
        File folder;
        String id() { return ""; }
    }
    interface Progress { void step(long done, long total); }
    DlcImport(boolean es) {}
    void check(Title t, String gameTitle) {}
    static File target(File localFolder, Title t) { return localFolder; }
    static void install(Title t, File localFolder, Progress p) throws IOException {}
}
