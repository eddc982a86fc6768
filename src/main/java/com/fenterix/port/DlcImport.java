package com.fenterix.port;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * The game's DLC titles brought in from another emulator's sdmc tree: a
 * title's folder is sdmc/Nintendo 3DS/.../title/0004008c/&lt;the game's
 * unique id&gt;, and it is copied to the same place under the game's own
 * save folder.
 */
final class DlcImport {

    /** The high word of every DLC title's id. */
    private static final String DLC_HIGH = "0004008c";

    /** A DLC title found in a folder. */
    static final class Title {
        /** How many of its contents can be read. */
        int readable;
        /** The bytes of those contents. */
        long bytes;
        /** Why it can't be imported, or null. */
        String problem;
        /** Where it lies: the folder named by its id's low word, inside the high word's. */
        File folder;

        /** The title id, 16 lower-case hex digits, from the folder's name and its parent's. */
        String id() {
            return (folder.getParentFile().getName() + folder.getName()).toLowerCase(Locale.ROOT);
        }
    }

    /** Told the bytes copied so far of all there is to copy. */
    interface Progress { void step(long done, long total); }

    private final boolean es;

    DlcImport(boolean es) {
        this.es = es;
    }

    /** Sets the title's problem when it is not a DLC of the game whose title is gameTitle. */
    void check(Title t, String gameTitle) {
        String id = t.id();
        // A DLC's id is 0004008c followed by the game's own low word.
        if (id.equals(DLC_HIGH + gameTitle.toLowerCase(Locale.ROOT))) return;
        t.problem = es ? "Ese DLC (" + id + ") no es de " + Game.SHORT + "."
                : "That DLC (" + id + ") isn't " + Game.SHORT + "'s.";
    }

    /** Where the title goes under the save folder's sdmc tree. */
    static File target(File localFolder, Title t) {
        String id = t.id();
        return new File(SaveFolder.sdmc(localFolder),
                "title/" + id.substring(0, 8) + "/" + id.substring(8));
    }

    /**
     * Copies the title's folder to its target, each file renamed into place once whole, telling
     * the bytes done after each file.
     */
    static void install(Title t, File localFolder, Progress p) throws IOException {
        List<File> files = new ArrayList<>();
        files(t.folder, files);
        long total = 0;
        for (File f : files) total += f.length();
        File target = target(localFolder, t);
        String base = t.folder.getAbsolutePath();
        long done = 0;
        for (File f : files) {
            SaveFolder.copyChecked(f, new File(target, f.getAbsolutePath().substring(base.length() + 1)));
            done += f.length();
            p.step(done, total);
        }
    }

    /** Every file under a folder. */
    private static void files(File dir, List<File> out) throws IOException {
        File[] kids = dir.listFiles();
        // listFiles() gives null when the folder cannot be read.
        if (kids == null) throw new IOException("can't read " + dir);
        for (File k : kids) {
            if (k.isDirectory()) files(k, out);
            else out.add(k);
        }
    }
}
