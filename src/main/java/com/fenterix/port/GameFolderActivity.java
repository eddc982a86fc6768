/*
 * Decides at startup whether a previously chosen game folder can still run, and either starts the
 * game or shows a page for choosing one. Checking a folder runs in this order: contents sorts its
 * dumps with Dump and picks a code library, libraryVersionProblem compares the library's build id
 * with a table in the assets, then dump.prepare, syncMods and writeLaunch run, and accept saves
 * the folder path. Storage work runs on worker threads, and results are posted back with
 * runOnUiThread. The views status, pick and buildHere exist only after build() has run, so verify,
 * accept and choose need the page to be built first. Mods in the folder's mods directory are
 * mirrored into the app's user folder, with a record file listing the copies this code made.
 */
package com.fenterix.port;

import android.Manifest;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.Settings;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

public class GameFolderActivity extends Activity {
    /**
     * Boolean intent extra. When it is true, onCreate shows the page at once instead of trying an
     * automatic start, and accept only saves the new folder instead of starting the game.
     */
    static final String EXTRA_CHANGE = "change";
    /**
     * Library file name accepted when no file has the version's own library name. libraryIn ranks
     * it below that exact name and above any other *_native.so file.
     */
    static final String TOOL_LIBRARY = "libmh4u_code_native.so";
    /**
     * Name of the file in the mods target where syncMods appends the name of each new doubtful mod
     * it adds switched off, one name per line, without duplicates.
     */
    static final String FOUND_OFF = ".found_off";
    /**
     * Title id used when the prepared exheader can't give one. syncMods also uses it to define the
     * mod layout it treats as expected.
     */
    private static final String DEFAULT_TITLE = Game.TITLE;

    /**
     * Request codes: PICK for the system folder picker, READ for the runtime storage permission
     * and BUILD for the builder activity. onActivityResult and onRequestPermissionsResult branch
     * on them.
     */
    private static final int PICK = 1;
    private static final int READ = 2;
    private static final int BUILD = 3;
    private boolean change;
    /**
     * True when the default locale's language is Spanish. Every message is chosen by it, and it is
     * passed to Dump.
     */
    private boolean es;
    /**
     * Stays null until build() runs. proceed tests it to tell whether the page was ever shown.
     */
    private TextView status;
    private Button pick;
    private Button buildHere;
    /**
     * Created in onCreate and used both on the main thread and on verify's worker thread.
     */
    private Dump dump;
    /**
     * Folder offered to the Build button. verify sets it only when the game and its version are
     * known but a problem remains; null hides the button.
     */
    private File buildFolder;
    /**
     * Start stamp of the last builder job that was already verified, so that onResume doesn't
     * verify the same finished job twice.
     */
    private long builtSeen;
    /**
     * Set while the user is away in the all-files access settings. onResume opens the browser once
     * access is granted and then clears it.
     */
    private boolean waitingAccess;

    private File home() {
        return AppHome.home(this);
    }

    /**
     * Holds the absolute path of the chosen folder. accept writes it and saved reads it back.
     */
    private File savedFile() {
        return new File(home(), "game_folder.txt");
    }

    /**
     * While this file exists, startReady never starts the game directly. accept deletes it once a
     * folder has been saved.
     */
    private File rejectedFile() {
        return new File(home(), "game_folder_bad.txt");
    }

    /**
     * Lives in the app's internal files. dump.prepare writes the prepared game here, ready looks
     * here for source.txt and code.bin, and modTitle reads exheader.bin from here.
     */
    private File gameDir() {
        return new File(getFilesDir(), "game");
    }

    /**
     * Under the app home. It holds load/mods for syncMods and is handed to the game as the user=
     * line of launch.txt.
     */
    private File userDir() {
        return new File(home(), "user");
    }

    /**
     * Reads the path with a single read of at most 4096 bytes and trims it, so a trailing newline
     * is dropped. A missing, unreadable or blank file gives null, which callers treat as the first
     * run.
     */
    private File saved() {
        try (FileInputStream in = new FileInputStream(savedFile())) {
            byte[] b = new byte[4096];
            int n = in.read(b);
            String path = n > 0 ? new String(b, 0, n, StandardCharsets.UTF_8).trim() : "";
            return path.isEmpty() ? null : new File(path);
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Result of scanning one folder. It holds the first game dump and the first update dump in
     * name order, their program ids from Dump, the version Game.versionOf derives from them, and
     * the chosen code library. Fields stay null or 0 when nothing matching is found.
     */
    static final class Found {
        File game;
        long gameId;
        File update;
        long updateId;
        File library;
        Game.Version version;

        /**
         * Returns the update only when the derived version says it runs with one. Otherwise it
         * returns null, so prepare uses the base game alone even if an update file sits in the
         * folder.
         */
        File runUpdate() {
            return version != null && version.update ? update : null;
        }

        /**
         * File name to ask for in messages. With no known version it returns the generic pattern
         * that the folder picture also shows.
         */
        String libraryName() {
            return version != null ? version.library() : "libmhxx_<version>.so";
        }
    }

    private Found contents(File root) {
        return contents(root, dump);
    }

    /**
     * Lists only regular files and looks at .3ds, .cci, .cxi and .cia names, asking Dump for each
     * file's program id and kind. The first "game" and the first "update" in sorted order are kept
     * and later ones are ignored. The version is derived from both ids and the update's version
     * text, and the library is chosen from the same file list, so any regular file there may be
     * the library.
     */
    static Found contents(File root, Dump dump) {
        Found f = new Found();
        File[] files = root == null ? null : root.listFiles(file -> file.isFile());
        // A null root or a failed listing returns an empty Found before versionOf runs, so its
        // version stays null.
        if (files == null) return f;
        // Sorting makes "first" stable: with a.3ds and b.3ds both being games, a.3ds is always
        // taken.
        Arrays.sort(files);
        for (File file : files) {
            String n = file.getName().toLowerCase(Locale.ROOT);
            if (!(n.endsWith(".3ds") || n.endsWith(".cci")
                    || n.endsWith(".cxi") || n.endsWith(".cia"))) continue;
            long id = dump.program(file);
            String kind = Dump.kind(id);
            if ("game".equals(kind) && f.game == null) {
                f.game = file;
                f.gameId = id;
            } else if ("update".equals(kind) && f.update == null) {
                f.update = file;
                f.updateId = id;
            }
        }
        // The update's version text is read only when an update was found; otherwise null is
        // passed.
        f.version = Game.versionOf(f.gameId, f.updateId,
                f.update != null ? dump.updateVersion(f.update) : null);
        f.library = libraryIn(files, f.version);
        return f;
    }

    /**
     * Picks the code library among all files, preferring the name the version asks for, then
     * TOOL_LIBRARY, then the first generic candidate. A generic candidate is any *_native.so, or,
     * only when the version is unknown, any libmhxx_*.so. TOOL_LIBRARY also ends in _native.so,
     * but the else-if keeps it out of the generic slot. Returns null when nothing qualifies.
     */
    static File libraryIn(File[] files, Game.Version version) {
        File generic = null;
        File tool = null;
        File exact = null;
        for (File file : files) {
            String n = file.getName().toLowerCase(Locale.ROOT);
            if (version != null && n.equals(version.library())) {
                exact = file;
            } else if (n.equals(TOOL_LIBRARY)) {
                tool = file;
            } else if (generic == null && (n.endsWith("_native.so")
                    || version == null && n.startsWith("libmhxx_") && n.endsWith(".so"))) {
                generic = file;
            }
        }
        // Example: a folder holding both TOOL_LIBRARY and the file named by version.library() gets
        // the latter; with only TOOL_LIBRARY and another *_native.so, TOOL_LIBRARY wins whatever
        // the sort order.
        return exact != null ? exact : tool != null ? tool : generic;
    }

    /**
     * Builds the list of every Game.VERSIONS entry as "<Generations or XX> <label>: <key>", joined
     * by ", ", for the rules text on the page. Any game other than Game.GEN is labelled XX.
     */
    static String versionNames() {
        StringBuilder names = new StringBuilder();
        for (Game.Version v : Game.VERSIONS) {
            names.append(names.length() > 0 ? ", " : "")
                    .append(v.game == Game.GEN ? "Generations" : "XX")
                    .append(' ').append(v.label).append(": ").append(v.key);
        }
        return names.toString();
    }

    /**
     * Gives the build id the asset table expects for the version's key. It returns an empty string
     * for a null version, a missing table or an absent key, and libraryVersionProblem reads that
     * empty string as "nothing to check".
     */
    static String wantedId(Context context, Game.Version version) {
        if (version == null) return "";
        for (String[] row : wantedIds(context)) {
            if (row[0].equals(version.key)) return row[1];
        }
        return "";
    }

    /**
     * Reads the asset with a single read of at most 1024 bytes. Each trimmed line is split on runs
     * of spaces, tabs and '=', and is kept only when exactly two columns remain: key, then id.
     * Example: "k = abc" becomes {"k","abc"}, while a line with three words is dropped.
     */
    static List<String[]> wantedIds(Context context) {
        List<String[]> ids = new ArrayList<>();
        try (InputStream in = context.getAssets().open("code_library_ids.txt")) {
            byte[] b = new byte[1024];
            int n = in.read(b);
            String text = n > 0 ? new String(b, 0, n, StandardCharsets.UTF_8) : "";
            for (String line : text.split("\n")) {
                String[] cols = line.trim().split("[ \t=]+");
                if (cols.length == 2) ids.add(cols);
            }
        } catch (Exception fail) {
            // Without the table the check stays silent instead of guessing.
        }
        return ids;
    }

    /**
     * Reads the .id file next to the library, named by replacing the last extension (libx.so
     * becomes libx.id; a name with no dot, or a leading dot only, just gets .id appended). Only
     * the first 64 bytes count, trimmed. A missing file gives "".
     */
    private static String idBeside(File library) {
        String name = library.getName();
        int dot = name.lastIndexOf('.');
        File id = new File(library.getParentFile(),
                (dot > 0 ? name.substring(0, dot) : name) + ".id");
        try (FileInputStream in = new FileInputStream(id)) {
            byte[] b = new byte[64];
            int n = in.read(b);
            return n > 0 ? new String(b, 0, n, StandardCharsets.UTF_8).trim() : "";
        } catch (Exception e) {
            return "";
        }
    }

    /**
     * Parses the library as a 64-bit little-endian ELF file to read the string stored at the
     * symbol rc_library_id. It finds the section header table (offset at byte 40, entry size at
     * 58, count at 60), takes the first section of type 11 (SHT_DYNSYM in the ELF format) and its
     * linked string table, matches symbol names exactly, then maps the symbol's address to a file
     * offset. Any bad header, broken limit or I/O error gives "", and errors are logged.
     */
    static String idInside(File library) {
        try (RandomAccessFile file = new RandomAccessFile(library, "r")) {
            byte[] h = new byte[64];
            file.readFully(h);
            // Requires the ELF magic, class 2 (64-bit) and data encoding 1 (little-endian); any
            // other file has no readable id.
            if (h[0] != 0x7F || h[1] != 'E' || h[2] != 'L'
                    || h[3] != 'F' || h[4] != 2 || h[5] != 1) return "";
            long sections = readLittleEndian(h, 40, 8);
            int size = (int) readLittleEndian(h, 58, 2);
            int count = (int) readLittleEndian(h, 60, 2);
            // A section header in ELF64 is at least 64 bytes. Capping the count at 4096 keeps the
            // table buffer bounded.
            if (sections <= 0 || size < 64 || count <= 0 || count > 4096) return "";
            byte[] table = new byte[size * count];
            file.seek(sections);
            file.readFully(table);
            for (int i = 0; i < count; i++) {
                int at = i * size;
                // The section type sits at offset 4 of each header; sections of other types are
                // skipped.
                if (readLittleEndian(table, at + 4, 4) != 11) continue;
                long off = readLittleEndian(table, at + 24, 8);
                long len = readLittleEndian(table, at + 32, 8);
                int link = (int) readLittleEndian(table, at + 40, 4);
                // Tables larger than 8 MiB are refused so that the byte arrays below stay bounded.
                if (link >= count || len > (8 << 20)) return "";
                at = link * size;
                long nameOff = readLittleEndian(table, at + 24, 8);
                long nameLen = readLittleEndian(table, at + 32, 8);
                if (nameLen > (8 << 20)) return "";
                byte[] symtab = new byte[(int) len];
                byte[] names = new byte[(int) nameLen];
                file.seek(off);
                file.readFully(symtab);
                file.seek(nameOff);
                file.readFully(names);
                byte[] wanted = "rc_library_id".getBytes(StandardCharsets.US_ASCII);
                // Each ELF64 symbol entry is 24 bytes, and the name's string-table index is its
                // first 4 bytes.
                for (int s = 0; s + 24 <= symtab.length; s += 24) {
                    int name = (int) readLittleEndian(symtab, s, 4);
                    // The byte right after the name must be NUL, so a longer name that only starts
                    // with rc_library_id doesn't match. Index 0, the empty name, is skipped.
                    if (name <= 0 || name + wanted.length >= names.length
                            || names[name + wanted.length] != 0) continue;
                    boolean match = true;
                    for (int c = 0; match && c < wanted.length; c++) match = names[name + c] == wanted[c];
                    if (!match) continue;
                    // The symbol's section index is at entry offset 6. Index 0 (undefined) and
                    // indexes past the table are skipped.
                    int section = (int) readLittleEndian(symtab, s + 6, 2);
                    if (section <= 0 || section >= count) continue;
                    at = section * size;
                    long value = readLittleEndian(symtab, s + 8, 8);
                    long base = readLittleEndian(table, at + 16, 8);
                    long fileOff = readLittleEndian(table, at + 24, 8);
                    byte[] idbuf = new byte[64];
                    // File offset = section file offset + (symbol value − section address).
                    // Example: a section at address 0x2000 stored at file offset 0x1000, with the
                    // symbol at 0x2010, is read at 0x1010.
                    file.seek(fileOff + (value - base));
                    // read may return fewer than 64 bytes, or -1 at end of file; in that case the
                    // loop below ends at once and the id is "".
                    int got = file.read(idbuf);
                    int end = 0;
                    while (end < got && idbuf[end] != 0) end++;
                    return new String(idbuf, 0, end, StandardCharsets.US_ASCII).trim();
                }
                // Only the first symbol table is searched.
                return "";
            }
        } catch (Exception fail) {
            Log.w("MH3U", "code library id: " + fail);
        }
        return "";
    }

    /**
     * Assembles length bytes starting at at, least significant byte first, by walking from the
     * last byte down and shifting left. Example: bytes 34 12 with length 2 give 0x1234. An 8-byte
     * value with its top bit set comes out negative.
     */
    private static long readLittleEndian(byte[] source, int at, int length) {
        long value = 0;
        for (int i = length - 1; i >= 0; i--) {
            value = (value << 8) | (source[at + i] & 0xff);
        }
        return value;
    }

    /**
     * Returns null when the library fits the target version, or when there is nothing to check;
     * otherwise it returns the message to show. The id built into the library is preferred over
     * the one in the .id file beside it. The order of the checks decides which message wins:
     * mismatched pair, then the library of another known version, then no id at all, then an
     * unknown id.
     */
    private String libraryVersionProblem(File library, Game.Version target) {
        String expected = wantedId(this, target);
        // A non-empty expected id implies the target is non-null, because wantedId returns "" for
        // null. So target can be used from here on.
        if (expected.isEmpty() || library == null) return null;
        String n = library.getName();
        String idName = idName(library);
        String libraryName = target.library();
        String idFile = target.idFile();
        Game.Version other = null;
        String beside = idBeside(library);
        String internal = idInside(library);
        // Both ids are present but differ. This is reported before comparing with the expected id,
        // so the pair is refused even if one of the two ids is right.
        if (!internal.isEmpty() && !beside.isEmpty() && !internal.equals(beside)) {
            Log.w("MH3U", "code library " + library + ": id '" + internal
                    + "' inside, '" + beside + "' in its .id file");
            return es
                    ? "La " + n + " y el " + idName + " que tiene al lado son de armados distintos"
                    + " (copiados de dos lugares). Copia juntos los dos archivos de un mismo armado,"
                    + " hechos con la herramienta de esta versión, y no uses una librería que hizo otra persona."
                    : "The " + n + " and the " + idName + " beside it come from different builds"
                    + " (copied from two places). Copy both files of the same build together,"
                    + " made with this version's tool, and don't use a library someone else made.";
        }
        // Example: an empty id inside and "abc" in the .id file give "abc"; both empty give "",
        // which is handled below.
        String id = internal.isEmpty() ? beside : internal;
        if (expected.equals(id)) return null;
        Log.w("MH3U", "code library " + library + ": id '" + id
                + "', " + target.key + " wants '" + expected + "'");
        // Finds which version the library's id belongs to. If several rows carry the same id, the
        // last one wins; an empty id never matches.
        for (String[] row : wantedIds(this)) {
            if (!id.isEmpty() && row[1].equals(id)) {
                other = Game.byKey(row[0]);
            }
        }
        // If the id maps to no known version, or maps back to the target itself, the check falls
        // through to the messages about a missing or unknown id.
        if (other != null && other != target) {
            return es
                    ? "La " + n + " es el código de " + other.title()
                    + ", pero la carpeta tiene " + target.title() + "."
                    + " Cada versión tiene su propia librería: crea la de "
                    + target.title() + " (" + libraryName + " y " + idFile
                    + ") en este teléfono o con la herramienta de la guía."
                    : "The " + n + " is " + other.title() + "'s code, but the folder holds "
                    + target.title() + "."
                    + " Each version has its own library: make " + target.title()
                    + "'s (" + libraryName + " and " + idFile
                    + ") on this phone or with the guide's tool.";
        }
        // Neither the symbol nor the .id file gave an id.
        if (id.isEmpty()) {
            return es
                    ? "Esta " + n + " no trae al lado su " + idName + ": se hizo con una versión"
                    + " anterior de la herramienta. Créala de nuevo para " + target.title()
                    + " con la herramienta de esta versión y copia las dos ("
                    + libraryName + " y " + idFile + ") a la carpeta."
                    : "This " + n + " has no " + idName + " beside it: it was made with an older"
                    + " version of the tool. Make it again for " + target.title()
                    + " with this version's tool and copy both files ("
                    + libraryName + " and " + idFile + ") to the folder.";
        }
        // The id is present but belongs to no known version.
        return es
                ? "Esta " + n + " es de otra versión de la app. Créala de nuevo para "
                + target.title() + " con la herramienta de esta versión y copia las dos ("
                + libraryName + " y " + idFile + ") a la carpeta."
                : "This " + n + " is from another version of the app. Make it again for "
                + target.title() + " with this version's tool and copy both files ("
                + libraryName + " and " + idFile + ") to the folder.";
    }

    /**
     * Same naming rule as idBeside, used only to name the .id file in messages.
     */
    private static String idName(File library) {
        String name = library.getName();
        int dot = name.lastIndexOf('.');
        return (dot > 0 ? name.substring(0, dot) : name) + ".id";
    }

    /**
     * True only when the folder is a directory, the prepared game (source.txt and code.bin)
     * exists, every "key=path" line of source.txt names a readable file, and the folder's scan
     * yields a library and a version equal to the one Game.prepared reports for gameDir. Lines
     * without '=', or starting with it, are ignored, and a read error gives false. So moved or
     * changed source files force the folder to be checked again.
     */
    private boolean ready(File folder) {
        if (folder == null || !folder.isDirectory()) return false;
        File source = new File(gameDir(), "source.txt");
        if (!source.exists() || !new File(gameDir(), "code.bin").exists()) return false;
        try {
            for (String line : new String(Files.readAllBytes(source.toPath()),
                    StandardCharsets.UTF_8).split("\n")) {
                int eq = line.indexOf('=');
                if (eq > 0 && !new File(line.substring(eq + 1).trim()).canRead()) return false;
            }
        } catch (Exception e) {
            return false;
        }
        Found f = contents(folder);
        return f.library != null && f.version != null && f.version == Game.prepared(gameDir());
    }

    @Override
    protected void onCreate(Bundle s) {
        // Game.select and declareGame run before anything else. es and dump are set before either
        // path below can use them.
        super.onCreate(s);
        Diag.install(this);
        // The installed game decides the title id, names and texts everywhere after a restart.
        Game.select(this);
        declareGame();
        es = "es".equals(Locale.getDefault().getLanguage());
        dump = new Dump(es);
        change = getIntent().getBooleanExtra(EXTRA_CHANGE, false);
        if (change) {
            look();
            return;
        }
        // Deciding what opens the app reads the game folder from storage:
        // it waits away from the main thread.
        View hold = new View(this);
        // A plain page-coloured view fills the screen while the worker thread decides, so nothing
        // flashes before the game or the page appears.
        hold.setBackgroundColor(Look.PAGE);
        setContentView(hold);
        new Thread(() -> {
            // AppHome.ensure runs on this thread before startReady, which reads and writes files
            // under the home folder.
            AppHome.ensure(this);
            boolean ok = startReady();
            runOnUiThread(() -> {
                // The activity may have been closed while the thread ran; nothing is shown then.
                if (isFinishing() || isDestroyed()) return;
                Notices.checkInBackground(this);
                if (ok) proceed();
                else look();
            });
        }, "app-home").start();
    }

    // Decides whether the app opens straight to the game. It reads the game
    // folder and copies changed mods, so it runs off the UI thread.
    private boolean startReady() {
        File folder = saved();
        // Cheap checks come first. A rejected marker, missing storage access or a folder whose
        // prepared game no longer matches all send the user to the page instead.
        if (change || rejectedFile().exists() || !hasAccess() || !ready(folder)) {
            return false;
        }
        Found f = contents(folder);
        // The library is checked again on each automatic start, so a library replaced since the
        // last run is not launched.
        if (libraryVersionProblem(f.library, f.version) != null) return false;
        // Mods are synced and launch.txt is rewritten on every automatic start, so the game sees
        // the current mods and library path.
        syncMods(folder);
        writeLaunch(folder, f.library);
        return true;
    }

    /**
     * Builds the page, then decides what to show on it. A folder that was previously rejected is
     * verified again so its reason shows. With no folder, or when changing on purpose, the page
     * stays empty. When access is there and the folder still holds a game, it is verified again;
     * otherwise an alert says whether the files or the permission are gone.
     */
    private void look() {
        boolean noGame = rejectedFile().exists();
        File folder = saved();
        build();
        // Example: the rejected marker exists and a folder is saved, so the condition is false and
        // the folder is verified. With no folder saved, the first branch is always taken. A folder
        // that is ready but whose library failed startReady's check also lands in verify, which
        // shows that problem.
        if (!noGame && (change || !hasAccess() || !ready(folder)) || folder == null) {
            if (folder == null || change) {
                // The first time, or the folder is being changed on purpose.
            } else if (hasAccess() && holdsGame(folder)) {
                verify(folder);
            } else {
                status.setTextColor(Look.ALERT);
                status.setText(hasAccess()
                        ? (es ? "Ya no se encuentran los archivos en " + folder + "."
                                + " Elige dónde están ahora."
                                : "The files are no longer in " + folder + "."
                                + " Choose where they are now.")
                        : (es ? "El juego perdió el permiso para leer la carpeta."
                                + " Vuelve a darlo."
                                : "The game lost its permission to read the folder."
                                + " Please give it again."));
            }
        } else {
            verify(folder);
        }
    }

    /**
     * Marks the app as a game through the category hint. Some devices throw here, and that is only
     * logged.
     */
    private void declareGame() {
        try {
            getPackageManager().setApplicationCategoryHint(getPackageName(),
                    android.content.pm.ApplicationInfo.CATEGORY_GAME);
        } catch (RuntimeException oddDevice) {
            Log.i("MH3U", "category hint: " + oddDevice.getMessage());
        }
    }

    private void startGame() {
        // GameActivity.entered is set before the activity starts. finish() keeps Back from
        // returning to this page, and overridePendingTransition(0, 0) drops the switch animation.
        GameActivity.entered = true;
        startActivity(new Intent(this, GameActivity.class));
        overridePendingTransition(0, 0);
        finish();
    }

    private void proceed() {
        // Only the startup path arrives here without a page, so it gets a plain background to show
        // behind the gate and the notices.
        if (status == null) {
            View hold = new View(this);
            hold.setBackgroundColor(Look.PAGE);
            setContentView(hold);
        }
        // When AppHome reports that the home folder moved, a notice is shown first. Its Continue
        // runs proceed again, which asks AppHome once more before going on.
        String moved = AppHome.movedNotice(this);
        if (moved != null) {
            boolean es = this.es;
            Look.notice(this,
                    es ? "EL JUEGO USA SU CARPETA PRIVADA" : "THE GAME USES ITS PRIVATE FOLDER",
                    es ? "Otra app (un administrador de archivos, por ejemplo con Shizuku) creó la"
                            + " carpeta del juego, " + moved + ", y Android no deja que el"
                            + " juego escriba en ella. Así que el juego guarda sus ajustes, su registro"
                            + " y tu partida en su carpeta privada, y copió ahí sus propios archivos;"
                            + " lo demás que haya en esa carpeta queda donde está. Para llevar tu"
                            + " partida a otro lado usa Ajustes, Sistema, Tu partida:"
                            + " Exportar partida o Carpeta de partidas."
                            : "Another app (a file manager, for example through Shizuku)"
                            + " made the game's folder, " + moved + ", and Android won't let the"
                            + " game write in it. So the game keeps its settings, its log and your save"
                            + " in its private folder, and copied its own files there; anything else in"
                            + " that folder stays where it is. To take your save elsewhere, use"
                            + " Settings, System, Your game: Export save or Save folder.",
                    new Look.Choice(es ? "Continuar" : "Continue", true, this::proceed));
            return;
        }
        // The save folder gate and the notices come before the game.
        SaveFolderActivity.gate(this, () -> Notices.beforeGame(this, this::startGame));
    }

    /**
     * Converts density-independent pixels to pixels and truncates. Example: 14 at a density of 2.0
     * gives 28.
     */
    private int dp(int v) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                v, getResources().getDisplayMetrics());
    }

    private TextView text(String t, int sp, int color, boolean bold) {
        TextView tv = new TextView(this);
        tv.setText(t);
        tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, sp);
        tv.setTextColor(color);
        if (bold) tv.setTypeface(Typeface.DEFAULT_BOLD);
        return tv;
    }

    /**
     * Rounded panel background with a 2 dp edge in Look.EDGE.
     */
    private GradientDrawable plate(int fill, int radius) {
        GradientDrawable d = new GradientDrawable();
        d.setColor(fill);
        d.setStroke(dp(2), Look.EDGE);
        d.setCornerRadius(dp(radius));
        return d;
    }

    /**
     * Primary buttons get gold bold text; others use the normal text colour. Both get the shared
     * dressing with a 6 dp radius.
     */
    private Button button(String label, boolean primary) {
        Button b = new Button(this);
        b.setText(label);
        b.setAllCaps(false);
        b.setTextColor(primary ? Look.GOLD : Look.TEXT);
        b.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
        if (primary) b.setTypeface(Typeface.DEFAULT_BOLD);
        Look.dress(b, 6);
        b.setPadding(dp(18), 0, dp(18), 0);
        return b;
    }

    /**
     * Picture of the expected folder layout, drawn in a monospaced font. The first and last rows
     * are gold and the rest use the text colour. Each span covers its row and its newline, and the
     * last row has no newline.
     */
    private CharSequence tree() {
        String[] rows = {
                es ? "Tu carpeta" : "Your folder",
                es ? "├─ el juego (.3ds o .cci)"
                        : "├─ the game (.3ds or .cci)",
                es ? "├─ XX 1.4: su actualización (.cia)"
                        : "├─ XX 1.4: its update (.cia)",
                "├─ libmhxx_<version>.so  (+ .id)",
                es ? "└─ mods (si quieres)" : "└─ mods (if you like)",
                "     " + Game.TITLE
        };
        SpannableStringBuilder text = new SpannableStringBuilder();
        for (int i = 0; i < rows.length; i++) {
            int start = text.length();
            text.append(rows[i]).append(i + 1 < rows.length ? "\n" : "");
            boolean gold = i == 0 || i == rows.length - 1;
            text.setSpan(new ForegroundColorSpan(gold ? Look.GOLD : Look.TEXT),
                    start, text.length(), SpannableStringBuilder.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        return text;
    }

    /**
     * Builds the whole page and creates the status, pick and buildHere views that verify, accept,
     * choose and onResume rely on. The screen stays on while the page is shown. The Build button
     * starts hidden until verify offers a folder, and the Cancel label depends on whether the
     * folder is being changed. refreshButton runs last so the pick label matches the current
     * access.
     */
    private void build() {
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        int pad = dp(14);
        LinearLayout page = new LinearLayout(this);
        page.setOrientation(LinearLayout.VERTICAL);
        page.setPadding(pad * 2, pad, pad * 2, pad);

        TextView title = text(es ? "ARCHIVOS DEL JUEGO" : "GAME FILES", 20, Look.GOLD, true);
        title.setGravity(Gravity.CENTER);
        page.addView(title);
        TextView hint = text(es
                ? "Elige la carpeta donde tienes tu copia del juego. Se lee desde ahí: no se copia nada."
                : "Choose the folder that holds your copy of the game."
                + " It is read from there: nothing is copied.", 14, Look.TEXT, false);
        hint.setGravity(Gravity.CENTER);
        hint.setPadding(0, dp(4), 0, dp(10));
        page.addView(hint);

        LinearLayout columns = new LinearLayout(this);
        columns.setOrientation(LinearLayout.HORIZONTAL);
        LinearLayout structure = new LinearLayout(this);
        structure.setOrientation(LinearLayout.VERTICAL);
        structure.setBackground(plate(Look.PANEL, 6));
        structure.setPadding(pad, dp(10), pad, dp(10));
        structure.addView(text(es ? "LA CARPETA DEBE TENER ESTO"
                : "THE FOLDER MUST LOOK LIKE THIS", 13, Look.GOLD, true));
        TextView picture = new TextView(this);
        picture.setText(tree());
        picture.setTypeface(Typeface.MONOSPACE);
        picture.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);
        picture.setPadding(0, dp(6), 0, 0);
        structure.addView(picture);
        // A width of 0 with weight 1 on both columns splits the width evenly.
        columns.addView(structure, new LinearLayout.LayoutParams(0,
                ViewGroup.LayoutParams.WRAP_CONTENT, 1));

        LinearLayout details = new LinearLayout(this);
        details.setOrientation(LinearLayout.VERTICAL);
        details.setPadding(dp(18), 0, 0, 0);
        details.addView(text(es ? "QUÉ TIENE QUE SER CADA UNO"
                : "WHAT EACH ONE MUST BE", 13, Look.GOLD, true));
        TextView rules = text(es
                        ? "• El juego (" + Game.XX.name + " de Japón o " + Game.GEN.name
                                + " de América), descifrado, de tu propia copia. Cualquier nombre.\n"
                                + "• XX corre como 1.4 con su actualización 1.4 (.cia, descifrada)"
                                + " al lado, y como 1.0 sin ella. La 1.4 puede traer la traducción"
                                + " de la comunidad al inglés o al español: la app ve cuál es."
                                + " Generations corre como 1.0.\n"
                                + "• libmhxx_<version>.so: el código de esa versión ("
                                + versionNames() + ")."
                                + " Se crea una sola vez, en este teléfono (Crear en este teléfono)"
                                + " o en una PC con la herramienta de la guía.\n"
                                + "• mods: opcional.\n"
                                + "• Todo junto en la misma carpeta. Elige esa carpeta."
                        : "• The game (" + Game.XX.name + " from Japan or " + Game.GEN.name
                                + " from the USA), decrypted, from your own copy. Any name.\n"
                                + "• XX runs as 1.4 with its 1.4 update (.cia, decrypted)"
                                + " beside it, and as 1.0 without it. The 1.4 update may bring"
                                + " the community's English or Spanish translation: the app sees"
                                + " which. Generations runs as 1.0.\n"
                                + "• libmhxx_<version>.so: that version's code ("
                                + versionNames() + ")."
                                + " Made once, on this phone (Build on this phone)"
                                + " or on a PC with the guide's tool.\n"
                                + "• mods: optional.\n"
                                + "• All in the same folder. Choose that folder.",
                14, Look.TEXT, false);
        rules.setPadding(0, dp(6), 0, 0);
        rules.setLineSpacing(dp(2), 1.0f);
        details.addView(rules);
        columns.addView(details, new LinearLayout.LayoutParams(0,
                ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        page.addView(columns);

        ScrollView scroll = new ScrollView(this);
        scroll.addView(page);
        LinearLayout sheet = new LinearLayout(this);
        sheet.setOrientation(LinearLayout.VERTICAL);
        sheet.setBackgroundColor(Look.PAGE);
        // The scroll area takes all the height left over (height 0, weight 1), so the status line
        // and the buttons stay at the bottom.
        sheet.addView(scroll, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));

        status = text("", 14, Look.GOLD, false);
        status.setGravity(Gravity.CENTER);
        status.setPadding(pad * 2, dp(6), pad * 2, dp(6));
        sheet.addView(status);

        LinearLayout buttons = new LinearLayout(this);
        buttons.setGravity(Gravity.CENTER);
        pick = button("", true);
        pick.setOnClickListener(v -> choose());
        LinearLayout.LayoutParams ph = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, dp(46));
        ph.setMargins(dp(8), 0, dp(8), 0);
        buttons.addView(pick, ph);
        buildHere = button(es ? "Crear en este teléfono" : "Build on this phone", true);
        // A click does nothing without an offered folder. The folder goes as an absolute path, and
        // the result comes back under BUILD.
        buildHere.setOnClickListener(v -> {
            if (buildFolder != null) {
                startActivityForResult(new Intent(this, BuilderActivity.class)
                        .putExtra(BuilderActivity.EXTRA_FOLDER, buildFolder.getAbsolutePath()),
                        BUILD);
            }
        });
        buildHere.setVisibility(View.GONE);
        buttons.addView(buildHere, new LinearLayout.LayoutParams(ph));
        Button cancel = button(change ? (es ? "Cancelar" : "Cancel") : (es ? "Salir" : "Exit"), false);
        cancel.setOnClickListener(v -> finish());
        LinearLayout.LayoutParams ch = new LinearLayout.LayoutParams(dp(120), dp(46));
        ch.setMargins(dp(8), 0, dp(8), 0);
        buttons.addView(cancel, ch);
        buttons.setPadding(0, 0, 0, dp(10));
        sheet.addView(buttons);

        // The sheet is padded by the system window insets so the buttons stay clear of the system
        // bars. The insets are returned unconsumed.
        sheet.setOnApplyWindowInsetsListener((v, insets) -> {
            v.setPadding(insets.getSystemWindowInsetLeft(), insets.getSystemWindowInsetTop(),
                    insets.getSystemWindowInsetRight(), insets.getSystemWindowInsetBottom());
            return insets;
        });
        setContentView(sheet);
        pick.requestFocus();
        refreshButton();
    }

    private void refreshButton() {
        // Pick can be null here because onResume may run before the page has been built on the
        // automatic start path.
        if (pick != null) pick.setText(hasAccess() ? (es ? "Elegir carpeta" : "Choose folder")
                : (es ? "Dar permiso y elegir carpeta" : "Give permission and choose folder"));
    }

    private boolean hasAccess() {
        // On Android 11 (R) and later, access means all-files access; before that, it means the
        // granted read-external-storage permission.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.R ? Environment.isExternalStorageManager()
                : checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE)
                  == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * With access, the browser opens at once. Below R it asks for the runtime permission, and
     * onRequestPermissionsResult continues. On R and later it sends the user to settings with
     * waitingAccess set, and onResume continues when they return.
     */
    private void choose() {
        if (hasAccess()) {
            openBrowser(null);
            return;
        }
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) {
            requestPermissions(new String[] { Manifest.permission.READ_EXTERNAL_STORAGE }, READ);
            return;
        }
        waitingAccess = true;
        status.setTextColor(Look.GOLD);
        status.setText(es
                ? "Activa el acceso a todos los archivos y vuelve. El juego solo lee esa carpeta:"
                + " no cambia nada."
                : "Turn on access to all files and come back. The game only reads that folder:"
                + " it changes nothing.");
        accessScreen(this);
    }

    /** Android's all-files access screen for this app. */
    static void accessScreen(Activity a) {
        // The app-specific settings screen is tried first. If no activity handles it, the general
        // all-files access list is opened instead.
        try {
            a.startActivity(new Intent(
                    Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION,
                    Uri.parse("package:" + a.getPackageName())));
        } catch (ActivityNotFoundException fail) {
            a.startActivity(new Intent(Settings.ACTION_MANAGE_ALL_FILES_ACCESS_PERMISSION));
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        refreshButton();
        // A builder job that has finished for the offered folder, and whose start stamp has not
        // been seen yet, gets that folder verified once. Recording the stamp first stops later
        // resumes from verifying it again.
        BuilderService.Job job = BuilderService.job;
        if (buildFolder != null && job.status.equals("done")
                && job.started != builtSeen
                && buildFolder.getAbsolutePath().equals(job.folder)) {
            builtSeen = job.started;
            verify(buildFolder);
        }
        // Returning from the access settings with access now granted opens the browser without a
        // second tap.
        if (waitingAccess && hasAccess()) {
            waitingAccess = false;
            status.setText("");
            openBrowser(null);
        }
    }

    @Override
    public void onRequestPermissionsResult(int code, String[] permissions, int[] results) {
        // Only the READ request is acted on. The label is refreshed in any case, since the grant
        // may have changed it.
        if (code == READ && hasAccess()) openBrowser(null);
        refreshButton();
    }

    // Falls back to the system's folder picker.
    private void systemPicker() {
        // The picked tree's URI comes back under PICK, where onActivityResult turns it into a File
        // path.
        try {
            startActivityForResult(
                    new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE), PICK);
        } catch (ActivityNotFoundException none) {
            status.setTextColor(Look.ALERT);
            status.setText(es ? "Este dispositivo no tiene selector de carpetas."
                    : "This device has no folder picker.");
        }
    }

    private void openBrowser(File start) {
        // The browser marks folders with holdsGame and shows a line from the lambda below.
        // Choosing a folder calls verify, and systemPicker is its fallback. A null start is
        // passed.
        FolderBrowser.open(this,
                start,
                es ? "ELIGE LA CARPETA DEL JUEGO" : "CHOOSE THE GAME'S FOLDER",
                GameFolderActivity::holdsGame,
                (folder, has) -> has ? (es ? "✓ Aquí está el juego." : "✓ The game is here.")
                        : (es ? "Entra a la carpeta que tiene el juego."
                                : "Go into the folder that holds the game."),
                this::verify,
                this::systemPicker,
                false);
    }

    /**
     * Quicker than contents: it looks only at .3ds, .cci and .cxi (not .cia) and stops at the
     * first game dump. Dump is created only when a candidate file exists, and is always created
     * with false because this method is static. An unreadable folder gives false.
     */
    private static boolean holdsGame(File folder) {
        File[] files = folder.listFiles(file -> file.isFile());
        if (files == null) return false;
        Dump dump = null;
        for (File file : files) {
            String n = file.getName().toLowerCase(Locale.ROOT);
            if (!(n.endsWith(".3ds") || n.endsWith(".cci") || n.endsWith(".cxi"))) continue;
            if (dump == null) dump = new Dump(false);
            if ("game".equals(Dump.kind(dump.program(file)))) return true;
        }
        return false;
    }

    @Override
    protected void onActivityResult(int request, int result, Intent data) {
        super.onActivityResult(request, result, data);
        // BUILD is handled before the result code is checked, so the offered folder is verified
        // again even when the builder was cancelled.
        if (request == BUILD) {
            // Recording an ended run here keeps onResume from verifying it a second time; a run
            // left going in the service is verified by onResume once it is done.
            if (!BuilderService.job.active()) builtSeen = BuilderService.job.started;
            if (buildFolder != null) verify(buildFolder);
            return;
        }
        // A cancelled pick, or one without a URI, changes nothing.
        if (request != PICK || result != RESULT_OK || data == null || data.getData() == null) return;
        File folder = FolderBrowser.pathOf(data.getData());
        // pathOf gives null for locations it can't map to a file path, so the user is asked to
        // pick from the phone's storage or the SD card.
        if (folder == null) {
            status.setTextColor(Look.ALERT);
            status.setText(es
                    ? "No se puede usar esa ubicación."
                    + " Busca la carpeta en la memoria del teléfono o en la tarjeta SD."
                    : "That location can't be used."
                    + " Find the folder in the phone's storage or on the SD card.");
            return;
        }
        verify(folder);
    }

    /**
     * Disables pick while a worker thread checks the folder. The first problem found, in this
     * order, is shown: no game and no update, an update without a game, no library, not an arm64
     * ELF file, a wrong library id. With no problem it prepares the game, syncs mods and writes
     * launch.txt; a Dump.Problem shows its own message and other failures show as text. Back on
     * the UI thread it re-enables pick, offers Build where useful, and either shows the problem or
     * calls accept.
     */
    private void verify(File folder) {
        pick.setEnabled(false);
        status.setTextColor(Look.GOLD);
        status.setText(es ? "Comprobando los archivos..." : "Checking the files...");
        new Thread(() -> {
            Found f = contents(folder);
            Game.Version version = f.version;
            String library = f.libraryName();
            String suffix = version != null ? " (" + version.title() + ")" : "";
            String problem;
            if (f.game == null && f.update == null) {
                problem = es
                        ? "En " + folder.getName() + " no está el juego (" + Game.XX.name
                                + " de Japón o " + Game.GEN.name + " de América)."
                                + " Elige la carpeta que lo tiene."
                        : "The game (" + Game.XX.name + " from Japan or " + Game.GEN.name
                                + " from the USA) is not in " + folder.getName() + "."
                                + " Choose the folder that holds it.";
            } else if (f.game == null) {
                problem = es
                        ? "Falta el juego (.3ds o .cci, descifrado), al lado de la actualización."
                        : "The game (.3ds or .cci, decrypted) is missing, beside the update.";
            } else if (f.library == null) {
                problem = es
                        ? "Falta " + library + suffix
                        + " en esa carpeta: el código de esta versión."
                        + " Créalo en este teléfono (Crear en este teléfono) o en una PC"
                        + " con la herramienta de la guía."
                        : library + suffix
                        + " is missing from that folder: this version's code."
                        + " Make it on this phone (Build on this phone)"
                        + " or on a PC with the guide's tool.";
            } else if (!looksLikeLibrary(f.library)) {
                problem = es
                        ? f.library.getName()
                        + " no es una librería para Android (arm64)."
                        + " Créala de nuevo en este teléfono o con la herramienta de la guía."
                        : f.library.getName()
                        + " is not an Android (arm64) library."
                        + " Make it again on this phone or with the guide's tool.";
            } else {
                problem = libraryVersionProblem(f.library, version);
            }
            // Build is offered only when a problem exists and the game and its version are known.
            // Example: game found, version known, library missing gives an offer; no game at all
            // gives none, and the button is hidden.
            File offer = problem != null && f.game != null && version != null ? folder : null;

            if (problem == null) {
                try {
                    // The update is passed only when the version runs with it, so a 1.0 run
                    // ignores any update in the folder.
                    Game.Version prepared = dump.prepare(f.game, f.runUpdate(), gameDir());
                    // Game.use is called only when prepare reports a version.
                    if (prepared != null) Game.use(prepared.game);
                    syncMods(folder);
                    writeLaunch(folder, f.library);
                } catch (Dump.Problem wrong) {
                    problem = wrong.getMessage();
                } catch (Exception fail) {
                    problem = String.valueOf(fail);
                }
            }
            // An effectively final copy, so the UI lambda can read the problem.
            String shown = problem;
            runOnUiThread(() -> {
                pick.setEnabled(true);
                buildFolder = offer;
                buildHere.setVisibility(offer != null ? View.VISIBLE : View.GONE);
                if (offer != null) buildHere.requestFocus();
                if (shown != null) {
                    status.setTextColor(Look.ALERT);
                    status.setText(shown);
                } else {
                    accept(folder);
                }
            });
        }).start();
    }

    /**
     * Checks the first 20 bytes of the ELF header: the magic, class 2 (64-bit), and byte 18, the
     * low byte of the machine field, equal to 0xB7, which is AArch64 in the ELF format. A file
     * shorter than 20 bytes fails the read and gives false.
     */
    private static boolean looksLikeLibrary(File library) {
        byte[] head = new byte[20];
        try (RandomAccessFile f = new RandomAccessFile(library, "r")) {
            f.readFully(head);
        } catch (Exception e) {
            return false;
        }
        return head[0] == 0x7F && head[1] == 'E' && head[2] == 'L' && head[3] == 'F'
                && head[4] == 2 && (head[18] & 0xFF) == 0xB7;
    }

    /**
     * Mirrors the folder's mods into the user's load/mods. It reads the record of earlier copies,
     * finds mods by several layouts, deletes copies whose source is gone, then copies each new or
     * changed mod through a staging folder and writes a new record. Folders in the target that the
     * record doesn't list are never deleted or replaced. Without a record file, nothing there
     * counts as a copy.
     */
    private void syncMods(File folder) {
        File source = new File(folder, "mods");
        File target = new File(userDir(), "load/mods");
        File record = new File(target, ".from_game_folder");

        // What the app copied last time: name -> signature of the game
        // folder's mod when it was copied.
        Map<String, String> ours = new LinkedHashMap<>();
        boolean listed = false;
        if (record.isFile()) {
            for (String line : readLines(record)) {
                if (line.trim().isEmpty()) continue;
                int tab = line.indexOf('\t');
                String name = tab >= 0 ? line.substring(0, tab) : line.trim();
                // A line without a tab gives a trimmed name with a blank signature, so that mod is
                // copied again on this run.
                ours.put(name, tab >= 0 ? line.substring(tab + 1) : "");
                listed = true;
            }
            if (!listed) {
                // An empty record: the folders already in the target count as copies.
                File[] present = target.listFiles(file -> file.isDirectory());
                // Only directories count, and names starting with a dot are skipped, which keeps
                // .sync and similar helper folders out.
                if (present != null) for (File mod : present) {
                    if (!mod.getName().startsWith(".")) ours.put(mod.getName(), "");
                }
            }
        }

        Map<String, File> found = new LinkedHashMap<>();
        // Mods found only by their game folders (data, eng...): copied under romfs.
        Set<String> deep = new HashSet<>();
        // Mods not laid out as <mod>/<title id> or <mod>/romfs: added off when new.
        Set<String> doubt = new HashSet<>();
        File[] folders = source.isDirectory() ? source.listFiles(file -> file.isDirectory()) : null;
        if (folders != null) {
            Arrays.sort(folders);
            // A folder named after the title id right in mods/ is a mod of its own.
            File titled = titleIn(source);
            if (titled != null) {
                // A title-id folder directly in mods/ is registered under the current title. It is
                // doubtful unless the prepared game's title is the default title.
                found.put(modTitle(), titled);
                if (!modTitle().equals(DEFAULT_TITLE) || !titled.equals(titleIn(source, DEFAULT_TITLE))) {
                    doubt.add(modTitle());
                }
            }
            for (File mod : folders) {
                // Folders named like a title id are skipped.
                if (mod.getName().matches("(?i)[0-9a-f]{16}")) continue;
                File root = titleIn(mod);
                // Example: mods/A/romfs makes A itself the root; mods/A/sub/romfs makes A/sub the
                // root.
                if (root == null) root = modRootIn(mod, 0, modTitle());
                if (root == null) {
                    // Only when neither a title folder nor a romfs/exefs layout is found is the
                    // game-folder search tried, and a hit marks the mod as deep.
                    root = gameFoldersIn(mod, 0);
                    if (root != null) deep.add(mod.getName());
                }
                if (root != null) {
                    found.put(mod.getName(), root);
                    // The expected layout is <mod>/<default title>, or the mod folder being a root
                    // itself. Example: mods/A/sub/romfs gives root A/sub but an expected value of
                    // null, so A is doubtful.
                    File expected = titleIn(mod, DEFAULT_TITLE);
                    if (expected == null && isModRoot(mod)) expected = mod;
                    if (!root.equals(expected) || deep.contains(mod.getName())) {
                        doubt.add(mod.getName());
                    }
                }
            }
        }

        // Mods gone from the game folder take their copy with them; folders
        // the app did not copy are not touched.
        for (String name : ours.keySet()) {
            if (!found.containsKey(name) && !name.isEmpty()
                    && !name.startsWith(".") && !name.contains("/")) {
                deleteTree(new File(target, name));
            }
        }

        StringBuilder next = new StringBuilder();
        for (Map.Entry<String, File> entry : found.entrySet()) {
            String name = entry.getKey();
            String state = signature(entry.getValue());
            File ourCopy = new File(target, name);
            // The same name already exists in the target but isn't in the record, so it is the
            // user's own. It is skipped and left out of the new record, and later runs skip it
            // again.
            if (!ours.containsKey(name) && ourCopy.exists()) {
                // Two sources claim the same name: the app's is kept.
                Log.w("MH3U", "mods: " + name
                        + " is in the game folder and in the app: the app's is kept");
                continue;
            }
            // A new mod in doubt starts off; if that fails it is left out.
            if (!ours.containsKey(name) && doubt.contains(name)) {
                try {
                    target.mkdirs();
                    ImportActivity.keepOff(target, name);
                    addLine(new File(target, FOUND_OFF), name);
                    Log.i("MH3U", "mods: " + name
                            + " found in the game folder's mods by the deeper search: added off");
                } catch (Exception err) {
                    Log.e("MH3U", "mods: " + name + " not kept off (" + err + "): left out");
                    // A mod that couldn't be switched off is left out of the record, so the next
                    // run treats it as new and tries again.
                    continue;
                }
            }
            // Example: recorded "3:1200:T" and the source still signs "3:1200:T" with the copy
            // present, so nothing is copied. A missing copy is copied again even when the
            // signature matches.
            if (state.equals(ours.get(name)) && ourCopy.isDirectory()) {
                // Unchanged since the last copy.
            } else {
                // Copy to a staging folder, then swap it in.
                File staging = new File(target, ".sync");
                // A staging folder left behind by an interrupted run is cleared first.
                deleteTree(staging);
                // Deep mods hold game folders directly, so they are placed under romfs in the
                // copy.
                // A copy cut short (a full storage) is recorded blank, so the next run copies it
                // again.
                if (!copyTree(entry.getValue(), deep.contains(name) ? new File(staging, "romfs") : staging)) {
                    Log.e("MH3U", "mods: " + name + " copied only in part");
                    state = "";
                }
                // The old copy is removed before the rename. If the rename fails, the mod stays
                // recorded without a copy, and the next run copies it again because its copy is
                // not a directory.
                deleteTree(ourCopy);
                if (!staging.renameTo(ourCopy)) {
                    Log.e("MH3U", "mods: " + name + " not copied");
                }
            }
            // Every mod not skipped above is recorded with its current signature, or blank after a
            // partial copy.
            next.append(name).append('\t').append(state).append('\n');
        }
        if (next.length() == 0) {
            // With nothing found, the record is removed, so the next run counts no folder in the
            // target as a copy.
            record.delete();
        } else {
            // The record lists the copies this function made. It is written beside and renamed in,
            // so a write cut short (a full storage) leaves the old record, not an empty one that
            // would count every folder there as a copy.
            target.mkdirs();
            File fresh = new File(target, record.getName() + ".tmp");
            try {
                try (FileOutputStream out = new FileOutputStream(fresh)) {
                    out.write(next.toString().getBytes(StandardCharsets.UTF_8));
                }
                if (!fresh.renameTo(record)) throw new IOException("couldn't replace " + record);
            } catch (Exception e) {
                Log.e("MH3U", "mods: " + e);
            }
        }
    }

    /**
     * Appends the line only when no existing line equals it after trimming. A missing or
     * unreadable file reads as empty, and opening in append mode creates it.
     */
    private static void addLine(File file, String line) throws IOException {
        for (String old : readLines(file)) {
            if (old.trim().equals(line)) return;
        }
        try (java.io.FileOutputStream out = new java.io.FileOutputStream(file, true)) {
            out.write((line + "\n").getBytes(StandardCharsets.UTF_8));
        }
    }

    // The title id from the prepared game's exheader, or the default title.
    private String modTitle() {
        // Needs all 520 bytes in a single read; a short read falls back to the default. The id is
        // the 8 little-endian bytes at offset 512 with some bits cleared, accepted only when its
        // upper 32 bits equal the fixed value, and formatted as 16 uppercase hex digits.
        try (FileInputStream in = new FileInputStream(new File(gameDir(), "exheader.bin"))) {
            byte[] h = new byte[520];
            if (in.read(h) == h.length) {
                long id = readLittleEndian(h, 512, 8) & ~0xE00000000L;
                if (id >>> 32 == 0x40000) return String.format("%016X", id);
            }
        } catch (Exception e) {
            // Falls back to the default title.
        }
        return DEFAULT_TITLE;
    }

    private File titleIn(File folder) {
        return titleIn(folder, modTitle());
    }

    static File titleIn(File folder, String title) {
        // Also accepts the title id with an E as its eighth digit.
        String alternate = title.substring(0, 7) + "E" + title.substring(8);
        File[] folders = folder.listFiles(file -> file.isDirectory());
        File exact = null;
        File update = null;
        if (folders != null) for (File mod : folders) {
            // Matching ignores case, and an exact match wins over the alternate one whatever the
            // listing order.
            if (mod.getName().equalsIgnoreCase(title)) exact = mod;
            else if (mod.getName().equalsIgnoreCase(alternate)) update = mod;
        }
        return exact != null ? exact : update;
    }

    private static boolean isModRoot(File folder) {
        // Any one of romfs, romfs_ext or exefs as a subfolder is enough.
        for (String part : new String[] { "romfs", "romfs_ext", "exefs" }) {
            if (new File(folder, part).isDirectory()) return true;
        }
        return false;
    }

    /**
     * Depth-first search, in sorted order, for the first folder that is a mod root or holds a
     * title-id folder. Mod roots are checked down to depth 3, where the search stops before
     * looking for title folders. Subfolders named like any title id are never entered.
     */
    static File modRootIn(File folder, int depth, String title) {
        if (isModRoot(folder)) return folder;
        if (depth >= 3) return null;
        File byTitle = titleIn(folder, title);
        if (byTitle != null) return byTitle;
        File[] folders = folder.listFiles(file -> file.isDirectory());
        if (folders == null) return null;
        Arrays.sort(folders);
        for (File child : folders) {
            if (child.getName().matches("(?i)[0-9a-f]{16}")) continue;
            File found = modRootIn(child, depth + 1, title);
            if (found != null) return found;
        }
        return null;
    }

    // Finds the folder that holds game folders (data, eng...), up to two
    // levels down.
    static File gameFoldersIn(File folder, int depth) {
        File[] folders = folder.listFiles(file -> file.isDirectory());
        if (folders == null) return null;
        for (File child : folders) {
            for (String part : new String[] { "data", "eng", "fre", "ger",
                    "ita", "spa", "jpn" }) {
                if (child.getName().equalsIgnoreCase(part)) return folder;
            }
        }
        if (depth >= 2) return null;
        Arrays.sort(folders);
        for (File child : folders) {
            File found = gameFoldersIn(child, depth + 1);
            if (found != null) return found;
        }
        return null;
    }

    /**
     * Signature of a tree as "file count:total size:newest change time". Adding, removing or
     * resizing a file, or a newer change time, alters it. Example: files of 100 and 200 bytes give
     * "2:300:" followed by the newer of the two times.
     */
    private static String signature(File tree) {
        long[] s = new long[3];
        sign(tree, s);
        return s[0] + ":" + s[1] + ":" + s[2];
    }

    // Counts the files under a folder, sums their sizes and keeps the newest
    // change time.
    private static void sign(File file, long[] s) {
        // listFiles returns null for plain files and on I/O errors, so such entries count as
        // single files. Empty directories add nothing.
        File[] children = file.listFiles();
        if (children == null) {
            s[0] += 1;
            s[1] += file.length();
            s[2] = Math.max(s[2], file.lastModified());
            return;
        }
        for (File child : children) sign(child, s);
    }

    /**
     * Splits on \n only, so a \r at the end of a line stays in it. An empty or unreadable file
     * gives a list of one empty string or no lines, which callers skip as blank.
     */
    private static List<String> readLines(File file) {
        List<String> lines = new ArrayList<>();
        try {
            for (String line : new String(Files.readAllBytes(file.toPath()),
                    StandardCharsets.UTF_8).split("\n")) lines.add(line);
        } catch (Exception e) {
            // An unreadable file reads as empty.
        }
        return lines;
    }

    /**
     * Copies recursively and keeps going after a failed file, returning false if any file failed.
     * Directories are created with mkdirs, whose result is not checked.
     */
    private static boolean copyTree(File from, File to) {
        if (from.isDirectory()) {
            to.mkdirs();
            boolean whole = true;
            File[] children = from.listFiles();
            if (children != null) for (File child : children) {
                whole &= copyTree(child, new File(to, child.getName()));
            }
            return whole;
        }
        try (FileInputStream in = new FileInputStream(from);
                FileOutputStream out = new FileOutputStream(to)) {
            byte[] b = new byte[65536];
            // The loop stops when read returns 0 or -1.
            for (int n; (n = in.read(b)) > 0; ) out.write(b, 0, n);
            return true;
        } catch (Exception e) {
            // A file that can't be copied is skipped, and the copy isn't whole.
            return false;
        }
    }

    /**
     * Children are deleted first, because File.delete does not remove a non-empty directory. A
     * missing file is a no-op.
     */
    private static void deleteTree(File file) {
        File[] children = file.listFiles();
        if (children != null) for (File child : children) deleteTree(child);
        file.delete();
    }

    private void writeLaunch(File folder, File library) {
        userDir().mkdirs();
        // Three key=value lines: the prepared game folder, the library read in place from the
        // chosen folder, and the user folder. A failed write is only logged.
        String launch = "game=" + gameDir().getAbsolutePath() + "\n"
                + "code=" + library.getAbsolutePath() + "\n"
                + "user=" + userDir().getAbsolutePath() + "\n";
        try (FileOutputStream out = new FileOutputStream(new File(home(), "launch.txt"))) {
            out.write(launch.getBytes(StandardCharsets.UTF_8));
        } catch (Exception e) {
            Log.e("MH3U", "launch.txt: " + e);
        }
    }

    /**
     * Saves the path. If that fails, it calls AppHome.ensure and tries once more, and a second
     * failure shows an alert and returns with the rejected marker kept. After a save, the marker
     * is removed; when changing on purpose it reports success and disables pick, otherwise it goes
     * on to the game.
     */
    private void accept(File folder) {
        try {
            AppHome.write(savedFile(), folder.getAbsolutePath());
        } catch (Exception e) {
            Log.e("MH3U", "game_folder.txt: " + e);
            AppHome.ensure(this);
            try {
                AppHome.write(savedFile(), folder.getAbsolutePath());
            } catch (Exception again) {
                status.setTextColor(Look.ALERT);
                status.setText(es
                        ? "No se pudo guardar la carpeta elegida: Android no deja que el juego"
                        + " escriba en " + home() + ". Comparte el registro desde Ajustes."
                        : "The folder chosen couldn't be kept:"
                        + " Android won't let the game write in " + home() + "."
                        + " Share the log from Settings.");
                return;
            }
        }
        rejectedFile().delete();
        if (change) {
            status.setTextColor(Look.GOLD);
            status.setText(es ? "Listo: se usará la próxima vez que abras el juego."
                    : "Done: it will be used the next time you open the game.");
            pick.setEnabled(false);
        } else {
            proceed();
        }
    }
}
