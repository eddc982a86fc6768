package com.fenterix.port;

import android.content.Context;
import android.util.Log;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Where the app keeps its own files: the folder named in the private
 * {@code home.txt} if there is one, else the app-specific external folder,
 * else the private folder. Also puts right the files in the external folder
 * that belong to another app.
 */
final class AppHome {

    private static final String TAG = "MH3U";
    /** In the private folder: the path of the chosen home. */
    private static final String MARK = "home.txt";
    /** In the private folder: the old home, after the app's files left it. */
    private static final String MOVED = "home_moved.txt";

    /** Top-level names that are not copied when the home moves. */
    private static final String[] SKIP = {"cache", "shots"};

    /**
     * The chosen home wins even if its folder is missing. getExternalFilesDir returns null when
     * shared storage isn't available, so the private folder is the last fallback.
     */
    static File home(Context c) {
        File chosen = chosen(c);
        if (chosen != null) return chosen;
        File external = c.getExternalFilesDir(null);
        return external == null ? c.getFilesDir() : external;
    }

    /**
     * The folder that the home's launch.txt names with {@code settings=},
     * or the home itself.
     */
    static File data(Context c) {
        // A missing or unreadable launch.txt reads as "", which splits into one empty line, so the
        // home is returned.
        File home = home(c);
        for (String line : read(new File(home, "launch.txt")).split("\r?\n")) {
            line = line.trim();
            // "settings=" is 9 characters. The line is already trimmed, so a length over 9 means a
            // value follows. "settings=/x" gives /x.
            if (line.startsWith("settings=") && line.length() > 9)
                return new File(line.substring(9).trim());
        }
        return home;
    }

    static File external(Context c) {
        return c.getExternalFilesDir(null);
    }

    /** The home named in the private folder's mark, or null. */
    private static File chosen(Context c) {
        // A missing or empty mark means no home was chosen.
        File mark = new File(c.getFilesDir(), MARK);
        if (!mark.isFile()) return null;
        String was = read(mark);
        return was.isEmpty() ? null : new File(was);
    }

    /**
     * With no chosen home: if the external folder can be written, repairs the
     * files in it that belong to another app; if it belongs to another app,
     * copies the app's own files to the private folder and makes that the home.
     */
    static synchronized void ensure(Context c) {
        // The mark written at the end of a move makes this return on every later start, so the
        // move happens once.
        if (chosen(c) != null) return;
        File external = c.getExternalFilesDir(null);
        if (external == null) return;
        // 0 means the app can create files there. In that case only a repair runs, limited to 5
        // levels and, through the shared counter, 4000 entries.
        int probe = probe(external);
        if (probe == 0) {
            repair(external, 0, new int[]{0}, 5);
            return;
        }
        // Only a folder owned by another app is left; other errors leave it be.
        if (probe != android.system.OsConstants.EACCES
                && probe != android.system.OsConstants.EPERM) {
            Log.w(TAG, "home: " + external + " can't be written ("
                    + android.system.OsConstants.errnoName(probe)
                    + "): left as it is");
            return;
        }
        File home = c.getFilesDir();
        Log.w(TAG, "home: " + external + " belongs to another app ("
                + android.system.OsConstants.errnoName(probe)
                + "): the private folder " + home + " is used");
        // An array so that copyTree can add to the count across calls.
        int[] copied = {0};
        File[] top = external.listFiles();
        if (top != null) for (File e : top) {
            if (skipped(e.getName())) continue;
            // The app's own folders, and top-level files that aren't too large.
            boolean ok = e.isDirectory()
                    ? owned(e.getName())
                    : e.isFile() && e.length() <= TOP_FILE_MAX;
            if (ok) copyTree(e, new File(home, e.getName()), copied);
        }
        // MOVED is written before MARK. If the app stops between the two, there is no mark, so the
        // next start runs the move again. copyTree skips files already copied, so the move goes on
        // from there. The mark is written even if some copies failed.
        writeText(new File(home, MOVED), external.getAbsolutePath());
        writeText(new File(home, MARK), home.getAbsolutePath());
        Log.i(TAG, "home: " + copied[0] + " file(s) copied from " + external);
    }

    /** The old home once after a move, then forgotten; null if there was no move. */
    static String movedNotice(Context c) {
        File moved = new File(c.getFilesDir(), MOVED);
        if (!moved.isFile()) return null;
        String was = read(moved);
        // Deleted once read, so the notice shows only once. An empty file still counts as a move,
        // with the package's folder as the path.
        moved.delete();
        return was.isEmpty() ? "Android/data/" + c.getPackageName() : was;
    }

    /** Whether a top-level name stays behind when the home moves. */
    private static boolean skipped(String name) {
        for (String s : SKIP) if (s.equals(name)) return true;
        // Hidden names and .tmp names include the probe file and the leftovers of copyTree and
        // repair.
        return name.startsWith(".") || name.endsWith(".tmp");
    }

    /** The largest top-level file that is copied or repaired. */
    private static final long TOP_FILE_MAX = 4L << 20;

    /** 0 if a new file can be made in the folder, else the errno. */
    static int probe(File external) {
        // The pid in the name keeps two processes from probing with the same file. O_EXCL makes an
        // existing file an error (EEXIST) rather than reusing it.
        File probeFile = new File(external, ".mh4u-probe-" + android.os.Process.myPid());
        try {
            java.io.FileDescriptor fd = android.system.Os.open(probeFile.getAbsolutePath(),
                    android.system.OsConstants.O_CREAT
                    | android.system.OsConstants.O_EXCL
                    | android.system.OsConstants.O_WRONLY, 0600);
            android.system.Os.close(fd);
            android.system.Os.remove(probeFile.getAbsolutePath());
            return 0;
        } catch (android.system.ErrnoException e) {
            // Removes the probe file if it was made but closing or removing it failed.
            probeFile.delete();
            return e.errno;
        }
    }

    private static boolean owned(String name) {
        for (String d : OWNED) if (d.equals(name)) return true;
        return false;
    }

    /** Top-level folders that are the app's own. */
    private static final String[] OWNED = {"user", "save_import", "save_import_extra", "save_backups"};

    /** Suffix of a folder's copy while it takes the original's place. */
    private static final String DIR_COPY = ".mine-dir.tmp";

    /**
     * Replaces what belongs to another app in a folder by the app's own
     * copies, down to {@code max} levels, and puts back what an earlier
     * replacement left half done. {@code budget} counts the entries seen.
     */
    private static void repair(File dir, int depth, int[] budget, int max) {
        File[] list = dir.listFiles();
        // listFiles gives null for a file or an unreadable folder. The depth check counts from 0
        // at the top.
        if (list == null || depth > max) return;
        // sdmc first.
        java.util.Arrays.sort(list, (a, b) -> Boolean.compare(
                !a.getName().equals("sdmc"), !b.getName().equals("sdmc")));

        // One timestamp, made only when needed, for every folder set aside in this call.
        String at = null;
        for (File f : list) {
            // The counter is shared by the whole recursion, so the limit is 4000 entries in all.
            if (++budget[0] > 4000) return;
            String n = f.getName();
            // These checks come before the general ".tmp" branch, which would otherwise pass these
            // names over.
            if (n.endsWith(".other-app.tmp") || n.endsWith(".mine.tmp")) {
                // A file's replacement that stopped halfway: put one of them back.
                String base = n.substring(0, n.lastIndexOf('.', n.length() - 5));
                File orig = new File(dir, base);
                File mine = new File(dir, base + ".mine.tmp");
                File other = new File(dir, base + ".other-app.tmp");

                File copy = mine.isFile() ? mine : other;
                // Only when the original was set aside (other exists) and its name is free. Both
                // temporary names lead here, and the second one finds the name taken. The copy is
                // preferred over the set-aside original.
                if (!orig.exists() && other.isFile() && copy.renameTo(orig))
                    Log.w(TAG, "home: " + orig + " put back from "
                            + copy.getName());
            } else if (n.endsWith(DIR_COPY)) {
                // A folder's copy that didn't take the original's place.
                File orig = new File(dir, n.substring(0, n.length()
                        - DIR_COPY.length()));
                // A set-aside original shows that the copy was complete before the swap. Without
                // one, the copy is left alone.
                boolean moved = false;
                for (File g : list)
                    moved |= g.getName().startsWith(orig.getName() + ".other-app-");
                if (orig.exists()) {
                    deleteTree(f);
                } else if (moved && f.renameTo(orig)) {
                    Log.w(TAG, "home: " + orig + " put back from " + n);
                }
            } else if (n.contains(".other-app-") || n.endsWith(".tmp")
                    || (depth == 0 && f.isDirectory() && !owned(f.getName()))) {
                // Set aside, temporary, or not the app's own: left as it is.
            } else if (f.isDirectory()) {
                // Any result other than EACCES or EPERM, including other errors, means it is
                // searched deeper rather than replaced.
                int errno = probe(f);
                if (errno != android.system.OsConstants.EACCES
                        && errno != android.system.OsConstants.EPERM) {
                    // Under sdmc it goes deeper.
                    repair(f, depth + 1, budget, depth == 1 && n.equals("sdmc")
                            ? SAVES_DEPTH : max);
                    continue;
                }
                // Another app's folder: copy it whole, set it aside, put the copy in its place.
                File mine = new File(dir, n + DIR_COPY);
                // Clears a leftover copy, because copyTree would keep its old files.
                deleteTree(mine);
                int[] files = {0};
                if (!copyTree(f, mine, files)) {
                    deleteTree(mine);
                    Log.w(TAG, "home: " + f + " belongs to another app and "
                            + "can't be copied whole: left as it is");
                    continue;
                }

                // Locale.US keeps the digits ASCII in the file name.
                if (at == null)
                    at = new SimpleDateFormat("yyyy-MM-dd_HH-mm-ss",
                            Locale.US).format(new Date());
                // The copy is finished before the original is moved aside. Each failure below
                // undoes the steps back to the original.
                File other = new File(dir, n + ".other-app-" + at);
                if (!f.renameTo(other)) {
                    deleteTree(mine);
                    Log.w(TAG, "home: " + f + " belongs to another app and "
                            + "can't be moved aside");
                    continue;
                }
                if (mine.renameTo(f)) {
                    Log.w(TAG, "home: " + f + " belonged to another app: made"
                            + " again (" + files[0] + " file(s));" + " the old"
                        + " one is " + other.getName());
                } else if (other.renameTo(f)) {
                    deleteTree(mine);
                    Log.w(TAG, "home: " + f + " belongs to another app: its"
                            + " copy couldn't take its place, so it stays as it"
                            + " was");
                } else {
                    // The copy stays under its own name for the next start.
                    Log.e(TAG, "home: " + f + ": neither its copy ("
                            + mine.getName() + ") nor the original ("
                            + other.getName() + ") could take the name; the"
                            + " next start puts the copy there");
                }
            } else {
                if (depth == 0 && f.length() > TOP_FILE_MAX) continue;
                // A writable file is already the app's own, and an unreadable one can't be copied.
                if (f.canWrite() || !f.canRead()) continue;
                // Another app's file: copy it, set it aside, put the copy in its place.
                File mine = new File(dir, n + ".mine.tmp");
                File other = new File(dir, n + ".other-app.tmp");
                // Once the original exists only under its other name, the copy is kept so that the
                // next start can put it back.
                boolean dropCopy = true;
                try {
                    copy(f, mine);
                    if (!f.renameTo(other)) throw new IOException("can't move it aside");
                    if (mine.renameTo(f)) {
                        // In its place.
                    } else if (other.renameTo(f)) {
                        throw new IOException("can't put the copy in its place"
                                + " (the original stays)");
                    } else {
                        // The original is only under its other name now: the copy is kept.
                        dropCopy = false;
                        String state = "the original is " + other.getName()
                                + ", the copy " + mine.getName();
                        // Something else now has the name, so it isn't overwritten.
                        if (f.exists()) throw new IOException("can't put the "
                                + "copy in its place, something else took the "
                                + "name: " + state);
                        try {
                            copy(mine, f);
                        } catch (IOException e) {
                            // Removes a half-written file, so that the next start sees the name
                            // free and puts the copy there.
                            f.delete();
                            throw new IOException("can't put the copy in its"
                                    + " place (" + e.getMessage() + "): "
                                    + state);
                        }
                        Log.w(TAG, "home: " + f + ": the copy couldn't be"
                                + " renamed, so it was copied under the name");
                        if (!mine.delete())
                            Log.w(TAG, "home: " + mine + " couldn't be deleted");
                    }
                    // The set-aside original is deleted only after the copy has the name.
                    if (!other.delete())
                        Log.w(TAG, "home: " + other + " (the other app's"
                                + " original) couldn't be deleted");
                    Log.w(TAG, "home: " + f + " belonged to another app:"
                            + " replaced by the app's own copy");
                } catch (IOException e) {
                    if (dropCopy) mine.delete();
                    Log.w(TAG, "home: " + f + " belongs to another app: "
                            + e.getMessage());
                }
            }
        }
    }

    /** How deep repair goes under sdmc. */
    private static final int SAVES_DEPTH = 12;

    /**
     * Copies a file or folder, leaving out cache folders and the files the
     * copy already has; counts the files copied in {@code files[0]}. False if
     * anything couldn't be copied.
     */
    private static boolean copyTree(File src, File dst, int[] files) {
        boolean ok = true;
        if (src.isDirectory()) {
            // A "cache" folder at any depth is left out and counts as success.
            if (src.getName().equals("cache")) return true;
            dst.mkdirs();
            File[] kids = src.listFiles();
            // The folders are made first so that an empty source folder still gets its copy.
            if (kids == null || !dst.isDirectory()) {
                Log.w(TAG, "home: copying " + src + ": "
                        + (kids == null ? "it can't be read"
                                        : "the copy's folder can't be made"));
                return false;
            }
            // A failure doesn't stop the other entries from being copied.
            for (File kid : kids) ok &= copyTree(kid, new File(dst, kid.getName()), files);
            return ok;
        }
        // A file already there is kept, so a rerun goes on where the last one stopped.
        if (dst.exists()) return true;
        if (!src.canRead()) {
            Log.w(TAG, "home: copying " + src + ": it can't be read");
            return false;
        }
        // Copied under a temporary name, so a half copy never has the real one.
        File tmp = new File(dst.getParentFile(), dst.getName() + ".copy.tmp");
        try {
            copy(src, tmp);
            if (!tmp.renameTo(dst)) throw new IOException("can't rename " + tmp.getName());
            files[0]++;
            return true;
        } catch (IOException e) {
            tmp.delete();
            Log.w(TAG, "home: copying " + src + ": " + e.getMessage());
            return false;
        }
    }

    /**
     * listFiles gives null for a file, so the recursion ends at files.
     */
    private static void deleteTree(File f) {
        File[] kids = f.listFiles();
        if (kids != null) for (File k : kids) deleteTree(k);
        f.delete();
    }

    /** Copies a file, synced to the disk; fails if the copy is shorter. */
    static void copy(File src, File dst) throws IOException {
        try (java.io.FileInputStream in = new java.io.FileInputStream(src);
             java.io.FileOutputStream out = new java.io.FileOutputStream(dst)) {
            byte[] b = new byte[65536];
            int r;
            while ((r = in.read(b)) > 0) out.write(b, 0, r);
            // Synced before closing, so the following rename never points at unwritten data.
            out.getFD().sync();
        }
        // A length check only, not a content check.
        if (dst.length() != src.length()) throw new IOException("short copy");
    }

    /**
     * Writes a file through a temporary one renamed over it; if that fails,
     * writes the file itself.
     */
    static void write(File f, String text) throws IOException {
        byte[] data = text.getBytes(StandardCharsets.UTF_8);
        File tmp = new File(f.getParentFile(), f.getName() + ".tmp");
        try {
            try (java.io.FileOutputStream out = new java.io.FileOutputStream(tmp)) {
                out.write(data);
                out.getFD().sync();
            }
            if (tmp.renameTo(f)) return;
            // A rename onto an existing file can fail, so the old one is deleted and the rename
            // tried again.
            if (!f.delete() || !tmp.renameTo(f))
                throw new IOException("can't replace " + f.getName());
        } catch (IOException e) {
            tmp.delete();
            // The direct write isn't synced. If it fails too, the first error is thrown.
            try (java.io.FileOutputStream out = new java.io.FileOutputStream(f)) {
                out.write(data);
            } catch (IOException e2) {
                throw e;
            }
        }
    }

    /** Like {@link #write}, with the error logged: false if it failed. */
    static boolean writeText(File f, String text) {
        try {
            write(f, text);
            return true;
        } catch (IOException e) {
            Log.e(TAG, "writing " + f + ": " + e);
            return false;
        }
    }

    /** The first 8 KB of a file as trimmed text, or "" if it can't be read. */
    static String read(File f) {
        try (java.io.FileInputStream in = new java.io.FileInputStream(f)) {
            byte[] b = new byte[8192];
            int n = 0, r;
            while (n < b.length && (r = in.read(b, n, b.length - n)) > 0) n += r;
            return new String(b, 0, n, StandardCharsets.UTF_8).trim();
        } catch (IOException e) {
            // A missing file also gives "", which callers treat as no value.
            return "";
        }
    }
}
