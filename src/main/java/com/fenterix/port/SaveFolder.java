package com.fenterix.port;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Environment;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Where the save data lives — the sdmc/ tree under the chosen folder.
 *
 * By default it is the game's own folder. The user may point the game at any
 * folder the phone can write, so the same save can be used elsewhere.
 *
 * What is chosen is the FOLDER. If it does not hold a save itself, the save
 * is looked for inside it, under "MHXX save".
 */
final class SaveFolder {

    private SaveFolder() {}

    static final class Info {
        boolean valid;
        int hunters;           // active hunters summed across the flavors present
        long time;             // ms, newest of system/system_backup of the present flavors
    }

    // The game flavors whose saves a folder can hold.
    static final String[] TITLES = { Game.XX.titleLow, Game.GEN.titleLow };
    static final String ZEROS = "00000000000000000000000000000000";
    /** The sub-folder a save is looked for under. */
    static final String SUB = "MHXX save";
    static final int NOT_FOUND = 1, NO_PERMISSION = 2, EMPTY = 3, CONFLICT = 4, IN_USE = 6;
    // "in use" is a hint, not a lock. A session that stopped without saying so
    // must unlock the folder by itself, or nobody could ever get back into it.
    // Fifteen minutes.
    static final long FRESH_S = 15 * 60;
    static final String MARKER = ".mhxx-in-use";

    static final String[] FILES = Game.SAVE_FILES;

    /** Where all app data lives. AppHome decides it. */
    static File home(Context ctx) {
        return AppHome.home(ctx);
    }

    /** The game's own save folder, used when no folder is chosen. */
    static File local(Context ctx) {
        return new File(home(ctx), "user");
    }

    /** Where a save about to be overwritten is kept first. */
    static File backups(Context ctx) {
        return new File(home(ctx), "save_backups");
    }

    /** A file of the app's own, in its home. */
    private static File file(Context c, String name) {
        return new File(home(c), name);
    }

    // The sdmc tree under whatever folder was chosen.
    static File sdmc(File folder) {
        return new File(folder, "sdmc/Nintendo 3DS/" + ZEROS + "/" + ZEROS);
    }

    static File extDir(File folder, String title) {
        return new File(sdmc(folder), "extdata/00000000/" + extId(title));
    }

    static String extId(String title) {
        // Takes characters 2 to 5 in upper case after "0000", e.g. "0012ab34" gives "000012AB".
        // The title must have at least 6 characters.
        return "0000" + title.substring(2, 6).toUpperCase(Locale.ROOT);
    }

    static File dataDir(File folder, String title) {
        return new File(extDir(folder, title), "user");
    }

    // The title, read as a hex number, picks the game profile.
    static Game.Profile profile(String title) {
        // Throws NumberFormatException on a non-hex title, and may return null.
        return Game.byUnique(Long.parseLong(title, 16));
    }

    /**
     * The title to write under, told by the installed game's exheader.
     * Failing that, the first title with a save in the active folder, or the
     * first title.
     */
    static String gameTitle(Context ctx) {
        // Only a whole exheader whose program id is one of ours counts.
        try (FileInputStream in = new FileInputStream(new File(ctx.getFilesDir(), "game/exheader.bin"))) {
            // 520 bytes is 0x200 plus the 8 bytes of the program id, the furthest this method
            // reads.
            byte[] h = new byte[520];
            int got;
            // read() may return fewer bytes than asked, so keep reading. A file shorter than 520
            // bytes leaves got short, and the fallback below is used.
            for (got = 0; got < h.length; ) {
                int n = in.read(h, got, h.length - got);
                if (n <= 0) break;
                got += n;
            }
            if (got == h.length) {
                long title = 0;
                // The program id is stored little-endian at 0x200, so bytes are taken from the
                // highest index down. The high word must be 0x00040000 once bits 1 to 3 are
                // cleared, so 0x0004000E also passes. The low word, as 8 lowercase hex digits,
                // must be one of TITLES.
                for (int i = 7; i >= 0; i--) title = title << 8 | (h[0x200 + i] & 0xff);
                String low = String.format(Locale.ROOT, "%08x", title & 0xffffffffL);
                if ((title >>> 32 & ~0xeL) == 0x0004_0000L && Arrays.asList(TITLES).contains(low)) return low;
            }
        } catch (IOException ignored) {}

        // The fallback looks in the active folder, the chosen one or the game's own.
        for (String t : TITLES) if (new File(dataDir(active(ctx), t), "system").isFile()) return t;
        return TITLES[0];
    }

    /** The folder the user chose, or null for the game's own. */
    static File chosen(Context ctx) {
        String p = AppHome.read(file(ctx, "save_folder.txt"));
        // An empty or missing file means no folder is chosen.
        return p.isEmpty() ? null : new File(p);
    }

    /** The folder the game reads: the chosen one, or the game's own. */
    static File active(Context ctx) {
        File f = chosen(ctx);
        return f == null ? local(ctx) : f;
    }

    static Info describe(File folder) {
        Info r = new Info();
        for (String t : TITLES) {
            File dir = dataDir(folder, t);
            File system = new File(dir, "system");
            Game.Profile p = profile(t);
            // Only a file of the size the profile fixes is a save.
            if (p == null || system.length() != p.systemSize) continue;
            r.valid = true;

            r.hunters += Game.hunters(system);

            // A missing system_backup gives 0, so the system file's time is taken.
            long newest = Math.max(system.lastModified(), new File(dir, "system_backup").lastModified());
            if (newest > r.time) r.time = newest;
        }

        return r;
    }

    static String when(long ms) {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.ROOT).format(new Date(ms));
    }

    /** One line describing what is in a folder. */
    static String line(Info s, boolean es) {
        if (!s.valid) return es ? "sin partida" : "no save";
        // A valid save with no active hunter shows only the time.
        if (s.hunters == 0) return (es ? "guardada el " : "saved ") + when(s.time);
        int h = s.hunters;
        return (es ? (h == 1 ? "1 cazador" : h + " cazadores")
                   : (h == 1 ? "1 hunter"  : h + " hunters"))
                + (es ? " · guardada el " : " · saved ") + when(s.time);
    }

    /**
     * Find the folder whose save is at `root` — which may be the folder
     * itself or one sub-folder down, so the user can pick either the folder
     * they made or its "MHXX save".
     */
    static File resolve(File root) {
        // A save at the root wins, then an existing sub-folder, then the picked folder if it is
        // the sub-folder. Otherwise the sub-folder is returned even though it does not exist.
        if (describe(root).valid) return root;
        File sub = new File(root, SUB);
        if (sub.isDirectory()) return sub;
        // Picked the sub-folder itself.
        if (root.getName().equals(SUB)) return root;
        return sub;
    }

    /** True when the folder holds a save either at its root or under "MHXX save". */
    static boolean holdsSave(File root) {
        return describe(root).valid || describe(new File(root, SUB)).valid;
    }

    /**
     * Why this folder cannot be chosen, or null if it can.
     *
     * Another app's folders are closed to us, and the app's own home is
     * already the game's own folder.
     */
    static String refusal(Context ctx, File folder, boolean es) {
        String p = folder.getAbsolutePath();
        if (p.contains("/Android/data/") || p.endsWith("/Android/data") || p.contains("/Android/obb")) {
            return es ? "Esa carpeta es de una app y Android la mantiene cerrada. Elige otra."
                      : "That folder belongs to an app, and Android keeps it closed. Choose another one.";
        }
        File h = home(ctx);
        String hp = h.getAbsolutePath();
        // Adding "/" keeps a sibling such as a name that merely starts with home from matching.
        if (p.equals(hp) || p.startsWith(hp + "/")) {
            return es ? "Esa es la carpeta propia del juego. Elige otra, o usa \"Usar la carpeta propia del juego\"."
                      : "That is the game's own folder. Choose another one, or use \"Use the game's own folder\".";
        }
        // Only an existing directory that passes probe() with 0 can be chosen.
        if (folder.isDirectory() && AppHome.probe(folder) == 0) return null;
        // Missing, or not writable by us.
        return es ? "El juego no puede escribir en esa carpeta. Elige una en la memoria del teléfono."
                  : "The game can't write in that folder. Choose one in the phone's storage.";
    }

    /** Whether the app has been given access to shared storage. */
    static boolean hasAccess(Context ctx) {
        // From API 30, all-files access is required. Below it, both storage permissions must be
        // granted.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R)
            return Environment.isExternalStorageManager();
        return ctx.checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED
            && ctx.checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Records a change of folder to be made later by applyPending().
     *
     * An empty folder means "back to the game's own"; keepFolderSave tells whose save
     * is kept.
     */
    static boolean setPending(Context ctx, File folder, boolean keepFolderSave) {
        // The file holds two lines, "folder=<path or empty>" and "keep=folder|device".
        String body = "folder=" + (folder == null ? "" : folder.getAbsolutePath()) + "\n"
                    + "keep=" + (keepFolderSave ? "folder" : "device") + "\n";
        return AppHome.writeText(file(ctx, "save_folder_pending.txt"), body);
    }

    private static Map<String, String> keys(File f) {
        Map<String, String> m = new LinkedHashMap<>();
        for (String line : AppHome.read(f).split("\n")) {
            int eq = line.indexOf('=');
            // Lines without '=' or with an empty key are skipped. A later duplicate key overwrites
            // an earlier one, and values are trimmed.
            if (eq > 0) m.put(line.substring(0, eq).trim(), line.substring(eq + 1).trim());
        }
        return m;
    }

    /**
     * Takes the pending change, if any, and makes it real. Returns null, or
     * the error that stopped it.
     *
     * The pending file is deleted whatever happened in here.
     */
    static synchronized String applyPending(Context ctx) {
        File f = file(ctx, "save_folder_pending.txt");
        if (!f.isFile()) return null;
        boolean es = Look.es();
        Map<String, String> kv = keys(f);
        // A missing folder key means "back to the game's own".
        String next = kv.containsKey("folder") ? kv.get("folder") : "";
        // Any value but "folder" keeps this device's save.
        boolean keepFolderSave = "folder".equals(kv.get("keep"));
        // Both are read before save_folder.txt is rewritten, so they describe the folder being
        // left.
        File prev = chosen(ctx);
        File prevData = active(ctx);
        String err = null;

        try {
            if (!next.isEmpty()) {
                File dst = new File(next);
                if (!dst.isDirectory() && !dst.mkdirs())
                    throw new IOException((es ? "no se pudo crear " : "couldn't make ") + dst);
                if (AppHome.probe(dst) != 0)
                    throw new IOException((es ? "no se puede escribir en " : "can't write in ") + dst);

                Info inDst = describe(dst);
                Info inPrev = describe(prevData);

                // Choosing the folder already in use copies nothing.
                if (!dst.equals(prevData)) {
                    if (keepFolderSave && inDst.valid) {
                        // The folder's save is kept; the one on the phone
                        // goes into a backup.
                        if (inPrev.valid) backup(ctx, prevData, "device");
                    } else {
                        // This device's save goes to the folder; a save the
                        // folder already held is backed up first.
                        if (inDst.valid) backup(ctx, dst, "folder");
                        // Nothing is copied when the phone has no save, so the folder's content
                        // stays.
                        if (inPrev.valid) copySave(prevData, dst);
                    }
                }

                // The chosen folder must hold an sdmc tree.
                File sdmc = new File(dst, "sdmc");
                if (!sdmc.isDirectory() && !sdmc.mkdirs())
                    throw new IOException("couldn't make " + sdmc);

                // Written only after all copying succeeded. An exception above leaves the previous
                // choice in place.
                AppHome.write(file(ctx, "save_folder.txt"), dst.getAbsolutePath());
                if (prev != null && !prev.equals(dst)) unmark(ctx, prev);
                Log.i("MH3U", "save folder: " + dst
                    + (keepFolderSave ? " (its save kept)" : " (this device's save copied there)"));
            } else if (prev != null) {
                // Back to the game's own.
                File own = local(ctx);
                Info inPrev = describe(prev), inOwn = describe(own);
                if (keepFolderSave && inPrev.valid) {
                    if (inOwn.valid) backup(ctx, own, "device");
                    copySave(prev, own);
                }
                // A failed delete is only an error if the file is still there.
                if (!file(ctx, "save_folder.txt").delete() && file(ctx, "save_folder.txt").exists())
                    throw new IOException("save_folder.txt");
                unmark(ctx, prev);
                Log.i("MH3U", "save folder: back to the game's own" + (keepFolderSave ? " (the folder's save copied)" : ""));
            }
            // The recorded state was about the previous folder.
            file(ctx, "save_folder_state.txt").delete();
        } catch (IOException e) {
            Log.e("MH3U", "save folder: " + e.getMessage());
            err = e.getMessage();
        }

        // Deleted on both success and error, so a failing change is not retried on every start.
        f.delete();
        return err;
    }

    /**
     * Replaces the save in `to` with the one in `from`.
     *
     * Each title's directory is built whole in a staging folder and then
     * swapped in, so old and new files are never mixed.
     */
    static void copySave(File from, File to) throws IOException {
        File stage = new File(to, ".mh4u-incoming"), old = new File(to, ".mh4u-old");
        deleteTree(stage); deleteTree(old);
        List<String> swapped = new ArrayList<>();
        for (String t : TITLES) {
            // A title with no save in the source leaves the destination's copy of it alone.
            if (!new File(dataDir(from, t), "system").isFile()) continue;
            File s = new File(stage, t);
            copyTree(extDir(from, t), s);
            // Whatever else the destination holds beside "user" is carried over.
            File[] rest = extDir(to, t).listFiles();
            if (rest != null) for (File e : rest) {
                // Skips the staging and old directories, which start with ".", and the "user"
                // directory that staging replaces.
                if (e.getName().equals("user") || e.getName().startsWith(".")) continue;
                // What came from the source wins over what the destination held.
                if (new File(s, e.getName()).exists()) continue;
                copyTree(e, new File(s, e.getName()));
            }
            swapped.add(t);
        }
        // Every title is staged before any swap starts, so a failed copy leaves the destination
        // untouched. A failed swap can still leave earlier titles already swapped.
        for (String t : swapped) swap(new File(stage, t), extDir(to, t), new File(old, t));
        deleteTree(stage); deleteTree(old);
    }

    private static void swap(File incoming, File dst, File keep) throws IOException {
        File parent = dst.getParentFile();
        if (parent != null && !parent.isDirectory() && !parent.mkdirs())
            throw new IOException("couldn't make " + parent);
        if (dst.exists()) {
            keep.getParentFile().mkdirs();
            // The old directory is moved aside, not deleted, so it can be put back if the new one
            // cannot be renamed in.
            if (!dst.renameTo(keep)) throw new IOException("couldn't move " + dst + " aside");
        }
        if (!incoming.renameTo(dst)) {
            // Restores the old directory on a failed rename before the error propagates.
            if (keep.exists()) keep.renameTo(dst);
            throw new IOException("couldn't put " + dst + " in place");
        }
    }

    /** Copies a directory tree, renaming each file into place only once it is whole. */
    static void copyTree(File src, File dst) throws IOException {
        if (src.isDirectory()) {
            if (!dst.isDirectory() && !dst.mkdirs()) throw new IOException("couldn't make " + dst);
            File[] files = src.listFiles();
            // listFiles() gives null when the directory cannot be read.
            if (files == null) throw new IOException("can't read " + src);
            for (File e : files) copyTree(e, new File(dst, e.getName()));
        } else {
            copyChecked(src, dst);
        }
    }

    static void deleteTree(File f) {
        File[] files = f.listFiles();
        if (files != null) for (File e : files) deleteTree(e);
        // Failures are ignored, and a missing file is a no-op.
        f.delete();
    }

    /**
     * Copies a file into a temporary one beside the destination, then
     * renames it into place.
     */
    static void copyChecked(File from, File dst) throws IOException {
        File parent = dst.getParentFile();
        if (parent != null && !parent.isDirectory() && !parent.mkdirs())
            throw new IOException("couldn't make " + parent);

        // The temporary file sits beside the destination, so the final rename stays within one
        // directory. A leftover from an earlier run is removed first.
        File tmp = new File(dst.getParentFile(), dst.getName() + ".mh4u-copy");
        tmp.delete();
        AppHome.copy(from, tmp);
        // If the rename fails, delete the destination and try once more.
        if (!tmp.renameTo(dst)) {
            if (!dst.delete() || !tmp.renameTo(dst)) {
                tmp.delete();
                throw new IOException("couldn't replace " + dst);
            }
        }
        // Keeping the source's time makes describe() and the newest-copy choice in
        // settleConflict() see the save's own age, not the copy time.
        dst.setLastModified(from.lastModified());
    }

    /**
     * Copies the save in `folder` into a NEW timestamped sub-folder under
     * save_backups, and returns it. A failure throws.
     */
    static File backup(Context ctx, File folder, String tag) throws IOException {
        String stamp = new SimpleDateFormat("yyyy-MM-dd_HH-mm-ss", Locale.US).format(new Date());
        File dir = new File(backups(ctx), stamp + "-" + tag);
        // Never merge two backups into one directory.
        for (int n = 2; dir.exists(); n++) dir = new File(backups(ctx), stamp + "-" + tag + "-" + n);
        for (String t : TITLES) {
            // If no title has data, nothing is copied and the returned directory is not created.
            if (!dataDir(folder, t).isDirectory()) continue;
            copyTree(extDir(folder, t), extDir(dir, t));
        }
        Log.i("MH3U", "save folder: the save of " + folder + " kept in " + dir);
        return dir;
    }

    static final class Problem {
        int kind;
        File folder;
        List<File> copies = new ArrayList<>();
        /** For IN_USE: who is in it, and since when. */
        String device;
        long since;
    }

    /**
     * What is wrong with the chosen folder, or null if nothing is.
     *
     * "Looks empty" is only a problem when a save was recorded there before.
     */
    static Problem check(Context ctx, boolean planning) {
        File folder = chosen(ctx);
        if (folder == null) return null;
        Problem p = new Problem();
        p.folder = folder;
        if (!folder.isDirectory() || !folder.canWrite()) {
            // A folder that cannot be reached counts as missing only when storage access was
            // granted.
            p.kind = hasAccess(ctx) ? NOT_FOUND : NO_PERMISSION;
            return p;
        }
        // A conflict is reported before anything else.
        p.copies = conflicts(folder);
        if (!p.copies.isEmpty()) {
            p.kind = CONFLICT;
            return p;
        }
        if (!describe(folder).valid) {
            // Whether a save was there before lives in the state file.
            if (!AppHome.read(file(ctx, "save_folder_state.txt")).isEmpty()) {
                p.kind = EMPTY;
                return p;
            }
            return null;
        }
        // When planning, the in-use mark is not consulted.
        if (!planning) {
            // A recent mark from another device means the folder is in use.
            // Marks older than FRESH_S, or more than a minute in the future,
            // are ignored.
            Map<String, String> m = keys(new File(folder, MARKER));
            long t = parse(m.get("time")), now = System.currentTimeMillis() / 1000;
            // Worked example with FRESH_S of 900: a mark at t=1000 counts while now is 940 to
            // 1899. At now=1900 it is stale. A missing or unreadable time parses to 0 and never
            // counts.
            if (t > 0 && now - t < FRESH_S && now >= t - 60 && m.containsKey("id")
                    && !m.get("id").equals(deviceId(ctx))) {
                p.kind = IN_USE;
                p.device = m.containsKey("name") ? m.get("name") : "?";
                // Marks hold seconds; since is in ms.
                p.since = t * 1000;
                return p;
            }
        }
        return null;
    }

    private static long parse(String s) {
        long v = 0;
        if (s != null) try { v = Long.parseLong(s.trim()); } catch (NumberFormatException ignored) {}
        return v;
    }

    /**
     * Files beside the save whose names are a save file's name with
     * something more — copies of the save that the folder picked up.
     */
    static List<File> conflicts(File folder) {
        List<File> out = new ArrayList<>();
        for (String t : TITLES) {
            File dir = dataDir(folder, t);
            File[] fs = dir.listFiles(File::isFile);
            if (fs == null) continue;
            // listFiles() has no fixed order; sorting by name keeps the list stable.
            Arrays.sort(fs, (a, b) -> a.getName().compareTo(b.getName()));
            for (File f : fs) if (base(f.getName()) != null) out.add(f);
        }
        return out;
    }

    /** Which save file a file is a copy of — or null, if it is not a copy. */
    static String base(String name) {
        // The copy's own temporary file is not a save.
        if (name.endsWith(".mh4u-copy")) return null;
        // An exact save file name is the save itself, not a copy.
        if (Arrays.asList(FILES).contains(name)) return null;
        String best = null;
        for (String f : FILES)
            if (name.startsWith(f) && name.length() > f.length()
                && (best == null || f.length() > best.length())) best = f;
        return best;
    }

    /**
     * Clears a conflict from the folder.
     *
     * With `take`, the newest copy of each save file replaces it; otherwise
     * the save stays as it was. Every copy, and every file replaced, is first
     * copied to the backup area; then the copies are removed.
     */
    static void settleConflict(Context ctx, File folder, boolean take) throws IOException {
        String stamp = new SimpleDateFormat("yyyy-MM-dd_HH-mm-ss", Locale.US).format(new Date());
        File bak = new File(backups(ctx), stamp + "-conflict");
        for (String t : TITLES) {
            File dir = dataDir(folder, t);
            File[] fs = dir.listFiles(File::isFile);
            if (fs == null) continue;
            Map<String, File> newest = new LinkedHashMap<>();
            for (File f : fs) {
                String b = base(f.getName());
                if (b == null) continue;
                // Every copy is backed up before anything is replaced or deleted.
                copyChecked(f, new File(bak, t + "/" + f.getName()));
                File ex = newest.get(b);
                // Per save file, keeps the newest copy. On equal times the first one listed stays.
                if (ex == null || f.lastModified() > ex.lastModified()) newest.put(b, f);
            }
            if (take) for (Map.Entry<String, File> e : newest.entrySet()) {
                File dst = new File(dir, e.getKey());
                if (dst.isFile()) copyChecked(dst, new File(bak, t + "/" + e.getKey()));
                copyChecked(e.getValue(), dst);
            }
            // Copies are removed only after all replacing is done. A copy that cannot be removed
            // is only logged.
            for (File f : fs) if (base(f.getName()) != null && !f.delete())
                Log.w("MH3U", "save folder: couldn't remove " + f);
        }
        Log.i("MH3U", "save folder: " + (take ? "the other versions taken" : "the save kept as it was") + ", the rest in " + bak);
    }

    /** The newest change to the save files and to their copies, as {save_ms, copies_ms}. */
    static long[] conflictTimes(File folder) {
        long save = 0, copy = 0;
        for (String t : TITLES) {
            File[] fs = dataDir(folder, t).listFiles(File::isFile);
            if (fs == null) continue;
            for (File f : fs) {
                if (base(f.getName()) != null) copy = Math.max(copy, f.lastModified());
                else if (Arrays.asList(FILES).contains(f.getName()))
                    save = Math.max(save, f.lastModified());
            }
        }
        return new long[] { save, copy };
    }

    /** Removes the in-use mark, but only when it is this device's own. */
    static void unmark(Context ctx, File folder) {
        File f = new File(folder, MARKER);
        // A missing or foreign mark has no matching id and is left alone.
        if (deviceId(ctx).equals(keys(f).get("id"))) f.delete();
    }

    /** Records the chosen folder's save state and marks the folder as in use by this device. */
    static void started(Context ctx) {
        File folder = chosen(ctx);
        if (folder == null) return;
        Info info = describe(folder);
        // The state is recorded only for a valid save, so check() can later tell a folder that was
        // emptied from one that never held a save.
        if (info.valid) {
            AppHome.writeText(file(ctx, "save_folder_state.txt"),
                    "time=" + info.time + "\nhunters=" + info.hunters + "\n");
        }
        AppHome.writeText(new File(folder, MARKER),
                "id=" + deviceId(ctx) + "\nname=" + deviceName(ctx) + "\ntime="
                + System.currentTimeMillis() / 1000 + "\n");
    }

    /** Goes back to the game's own folder without touching any save. */
    static void forget(Context ctx) {
        // The in-use mark in the folder is left as it is.
        file(ctx, "save_folder.txt").delete();
        file(ctx, "save_folder_state.txt").delete();
    }

    static String deviceId(Context ctx) { return device(ctx).get("id"); }
    static String deviceName(Context ctx) {
        String n = device(ctx).get("name");
        // An empty stored name falls back to the model.
        return n == null || n.isEmpty() ? Build.MODEL : n;
    }

    private static Map<String, String> device(Context ctx) {
        File f = file(ctx, "device.txt");
        Map<String, String> kv = keys(f);
        // An id is made once and stored, so the same device keeps it across runs.
        if (!kv.containsKey("id") || kv.get("id").isEmpty()) {
            // 8 random bytes, as hex.
            byte[] b = new byte[8];
            new SecureRandom().nextBytes(b);
            StringBuilder id = new StringBuilder();
            // 8 bytes give a 16-character hex id.
            for (byte x : b) id.append(String.format(Locale.ROOT, "%02x", x));
            kv.put("id", id.toString());
            kv.put("name", Build.MODEL != null && !Build.MODEL.isEmpty()
                ? Build.MODEL : "Android");
            AppHome.writeText(f, "id=" + kv.get("id") + "\nname=" + kv.get("name") + "\n");
        }
        return kv;
    }
}
