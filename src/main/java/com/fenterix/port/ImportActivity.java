/*
 * Imports cheats or a mod into the game's user folder; the launching intent's EXTRA_KIND chooses
 * which. onCreate builds the page, and pick opens the system picker for cheats or a .zip, or
 * FolderBrowser for a mod folder. A picked file returns through onActivityResult. A mod import
 * passes through ask, which confirms before replacing an existing mod. work then runs a Job on a
 * thread and shows the Job's returned text, or the failure message, in the status line. Mod.in
 * locates a mod's root, and addMod stages it in load/mods/.import before renaming it to its name.
 * cheats checks a file's size and encoding, copies the old cheat file aside, and writes the new
 * one.
 */
package com.fenterix.port;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.OpenableColumns;
import android.util.Log;
import android.view.Gravity;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * Brings cheats, a mod's .zip or a mod folder into the user folder the game reads: the cheats
 * become cheats/<title id>.txt, a mod becomes a folder of load/mods. The game's settings open it
 * with the kind: 0 for cheats, 1 for a mod's .zip, 2 for a mod folder.
 */
public class ImportActivity extends Activity {
    /**
     * Intent extra holding the kind; when it is missing, getIntExtra gives 0, the cheats import.
     */
    static final String EXTRA_KIND = "kind";

    private static final int PICK = 1;
    // A list of thousands of codes stays far below 1 MiB.
    private static final int MAX_CHEATS = 1 << 20;

    private boolean es;
    /**
     * 0, 1 or 2 as in the class comment; it picks the title, the button label, the intro text and
     * the picker.
     */
    private int kind;
    private TextView status;
    private Button main;

    /**
     * Marks name off in target/load_order.txt: a line that names it on becomes its off line, and
     * that line is there once. A failure throws.
     */
    static void keepOff(File target, String name) throws IOException {
        File order = new File(target, "load_order.txt");
        String off = "# off: " + name;
        // A missing load_order.txt counts as empty, so the file is created holding just the off
        // line.
        List<String> lines = order.isFile()
                ? Files.readAllLines(order.toPath(), StandardCharsets.UTF_8) : new ArrayList<>();
        StringBuilder body = new StringBuilder();
        boolean had = false;
        // Lines are compared trimmed, as LogShareActivity's codeModsOff compares them; the other
        // lines are written back as they were.
        for (String line : lines) {
            // Example for name b: lines "a", " b ", "# off: b" become "a" and "# off: b". The
            // second line turns into the off line, and the third, a repeat, is dropped.
            boolean names = line.trim().equals(name) || line.trim().equals(off);
            if (names && had) continue;
            had |= names;
            body.append(names ? off : line).append('\n');
        }
        // No line named the mod, so its off line is appended at the end.
        if (!had) body.append(off).append('\n');
        AppHome.write(order, body.toString());
    }

    /** Where a mod's root is in a folder, found the way syncMods finds the game folder's mods. */
    private static final class Mod {
        /**
         * The folder whose contents become the mod; Mod.in fills it from the first of three
         * searches that finds something.
         */
        File root;
        // Laid out otherwise than <mod>/<title id> or <mod> holding romfs, romfs_ext or exefs.
        boolean doubt;
        // Found only by the game's own folders (data, eng...), which go under romfs.
        boolean deep;

        /** Null when the folder holds no mod. */
        static Mod in(File folder) {
            Mod mod = new Mod();
            // First try: a folder named for the game's title id, the expected layout.
            mod.root = GameFolderActivity.titleIn(folder, Game.TITLE);
            if (mod.root == null) {
                mod.root = GameFolderActivity.modRootIn(folder, 0, Game.TITLE);
                // Found by modRootIn but not at the chosen folder itself, for example one level
                // deeper, so the layout is in doubt.
                mod.doubt = mod.root != null && !mod.root.equals(folder);
            }
            if (mod.root == null) {
                // Last try: only the game's own folders were found, so addMod nests the contents
                // under romfs and the mod comes in off.
                mod.root = GameFolderActivity.gameFoldersIn(folder, 0);
                mod.doubt = mod.deep = mod.root != null;
            }
            return mod.root != null ? mod : null;
        }
    }

    @Override
    protected void onCreate(Bundle saved) {
        super.onCreate(saved);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        es = Look.es();
        // Defaults to 0, the cheats import, when the extra is absent.
        kind = getIntent().getIntExtra(EXTRA_KIND, 0);
        int pad = Look.dp(this, 14);
        LinearLayout page = new LinearLayout(this);
        page.setOrientation(LinearLayout.VERTICAL);
        page.setBackgroundColor(Look.PAGE);

        LinearLayout content = new LinearLayout(this);
        content.setOrientation(LinearLayout.VERTICAL);
        content.setPadding(2 * pad, Look.dp(this, 8), 2 * pad, Look.dp(this, 6));
        String[] titles = es ? new String[] { "IMPORTAR TRUCOS", "IMPORTAR UN MOD", "IMPORTAR UNA CARPETA DE MOD" }
                : new String[] { "IMPORT CHEATS", "IMPORT A MOD", "IMPORT A MOD FOLDER" };
        TextView title = Look.text(this, titles[kind], 20, Look.GOLD, true);
        title.setGravity(Gravity.CENTER);
        content.addView(title);

        LinearLayout panel = new LinearLayout(this);
        panel.setOrientation(LinearLayout.VERTICAL);
        panel.setBackground(Look.plate(this, Look.PANEL, 6));
        panel.setPadding(pad, Look.dp(this, 10), pad, Look.dp(this, 10));
        panel.addView(Look.text(this, es ? "QUÉ ELEGIR" : "WHAT TO CHOOSE", 13, Look.GOLD, true));
        TextView body = Look.text(this, intro(), 13, Look.TEXT, false);
        body.setPadding(0, Look.dp(this, 4), 0, 0);
        body.setLineSpacing(Look.dp(this, 1), 1f);
        panel.addView(body);
        LinearLayout.LayoutParams pp = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        pp.setMargins(0, Look.dp(this, 8), 0, 0);
        content.addView(panel, pp);
        ScrollView scroll = new ScrollView(this);
        scroll.addView(content);
        // Height 0 with weight 1 gives the scroll view whatever height is left, keeping the status
        // line and buttons at the bottom.
        page.addView(scroll, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));

        status = Look.text(this, "", 14, Look.GOLD, false);
        status.setGravity(Gravity.CENTER);
        status.setPadding(2 * pad, Look.dp(this, 4), 2 * pad, Look.dp(this, 4));
        page.addView(status);

        LinearLayout buttons = new LinearLayout(this);
        buttons.setGravity(Gravity.CENTER);
        buttons.setPadding(0, 0, 0, Look.dp(this, 10));
        main = Look.button(this, kind == 2 ? (es ? "Elegir carpeta" : "Choose the folder")
                : (es ? "Elegir archivo" : "Choose the file"), true);
        main.setOnClickListener(v -> pick());
        LinearLayout.LayoutParams mp = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, Look.dp(this, 46));
        mp.setMargins(Look.dp(this, 8), 0, Look.dp(this, 8), 0);
        buttons.addView(main, mp);
        Button back = Look.button(this, es ? "Volver" : "Back", false);
        back.setOnClickListener(v -> finish());
        LinearLayout.LayoutParams bp = new LinearLayout.LayoutParams(Look.dp(this, 120), Look.dp(this, 46));
        bp.setMargins(Look.dp(this, 8), 0, Look.dp(this, 8), 0);
        buttons.addView(back, bp);
        page.addView(buttons);

        // Padding from the insets keeps the buttons clear of the system bars.
        page.setOnApplyWindowInsetsListener((v, insets) -> {
            v.setPadding(insets.getSystemWindowInsetLeft(), insets.getSystemWindowInsetTop(),
                    insets.getSystemWindowInsetRight(), insets.getSystemWindowInsetBottom());
            return insets;
        });
        setContentView(page);
        // Focus starts on the main button, so a gamepad can act without moving first.
        main.requestFocus();
    }

    private String intro() {
        String next = es ? "\n• Se usa desde el próximo inicio del juego."
                : "\n• It is used from the game's next start.";
        String layout = es
                ? "\n• Dentro, el mod tiene romfs, romfs_ext o exefs, o una carpeta " + Game.TITLE
                + " que los tiene. Un mod armado de otra forma entra apagado: enciéndelo en Ajustes si funciona."
                + "\n• Si ya hay un mod con ese nombre, se pregunta antes de reemplazarlo."
                : "\n• Inside, the mod holds romfs, romfs_ext or exefs, or a " + Game.TITLE
                + " folder that holds them. A mod laid out otherwise comes in off: turn it on in Settings if it works."
                + "\n• If a mod of that name is already there, you are asked before it is replaced.";
        // Each kind gets its own first paragraph; next ends all three, and layout is added only to
        // the two mod kinds.
        if (kind == 0) return (es
                ? "Un archivo de trucos: un archivo de texto con los códigos de " + Game.NAME + "."
                + "\n• Pasa a ser el archivo de trucos del juego, cheats/" + Game.TITLE + ".txt."
                + " El que había queda al lado, con la fecha en el nombre."
                : "A cheat file: a text file with the codes for " + Game.NAME + "."
                + "\n• It becomes the game's cheat file, cheats/" + Game.TITLE + ".txt."
                + " The one there before stays beside it, with the date in its name.") + next;
        if (kind == 1) return (es
                ? "El .zip del mod. Se descomprime en un mod nuevo con el nombre del archivo, en load/mods."
                : "The mod's .zip. It is unpacked into a new mod named after the file, in load/mods.")
                + layout + next;
        return (es
                ? "La carpeta del mod. Se copia como un mod nuevo con el nombre de la carpeta, en load/mods."
                : "The mod's folder. It is copied in as a new mod named after the folder, in load/mods.")
                + layout + next;
    }

    private void say(String text, boolean alert) {
        status.setTextColor(alert ? Look.ALERT : Look.GOLD);
        status.setText(text);
    }

    private void pick() {
        // A folder import browses instead of using the picker. Mod.in marks the folders that hold
        // a mod, and the chosen folder is copied (move false), so the original stays as it was.
        if (kind == 2) {
            FolderBrowser.open(this, null, es ? "ELIGE LA CARPETA DEL MOD" : "CHOOSE THE MOD'S FOLDER",
                    folder -> Mod.in(folder) != null,
                    (folder, has) -> has ? (es ? "✓ Aquí hay un mod." : "✓ A mod is here.")
                            : (es ? "Entra a la carpeta del mod (la que tiene romfs, exefs o " + Game.TITLE + ")."
                                    : "Go into the mod's folder (the one with romfs, exefs or " + Game.TITLE + ")."),
                    folder -> ask(folder.getName(), () -> addMod(folder, folder.getName(), false)),
                    null, false);
            return;
        }
        Intent i = new Intent(Intent.ACTION_OPEN_DOCUMENT);
        i.addCategory(Intent.CATEGORY_OPENABLE);
        // A cheat file may have any extension, so any file can be chosen and its bytes decide.
        i.setType(kind == 1 ? "application/zip" : "*/*");
        Look.pick(this, i, PICK, status);
    }

    @Override
    protected void onActivityResult(int request, int result, Intent data) {
        super.onActivityResult(request, result, data);
        // A cancelled picker changes nothing.
        if (request != PICK || result != RESULT_OK || data == null || data.getData() == null) return;
        Uri uri = data.getData();
        if (kind == 0) {
            work(() -> cheats(uri));
            return;
        }
        // The provider's display name, with a trailing .zip removed in any case: "Cool Mod.ZIP"
        // becomes the mod "Cool Mod".
        String name = nameOf(uri).replaceFirst("(?i)\\.zip$", "");
        ask(name, () -> {
            // Staging folder inside load/mods, emptied first so leftovers from an earlier run
            // cannot merge into this mod.
            File unpacked = new File(LogShareActivity.modsDir(this), ".unpack");
            try {
                SaveFolder.deleteTree(unpacked);
                unpack(uri, unpacked);
                // move is true here, because .unpack is deleted afterwards anyway.
                return addMod(unpacked, name, true);
            } finally {
                // A refused zip leaves nothing behind.
                SaveFolder.deleteTree(unpacked);
            }
        });
    }

    /** One step of the import, run away from the main thread; it returns what is shown. */
    private interface Job { String run() throws IOException; }

    /** Runs the job now, or asks first when a mod of that name is already there. */
    private void ask(String name, Job job) {
        // Checked on the main thread before any work starts; only an existing name brings up the
        // notice.
        if (!new File(LogShareActivity.modsDir(this), name).exists()) {
            work(job);
            return;
        }
        // The notice cannot be dismissed by a stray touch, so either Replace runs the job or
        // Cancel reports that nothing changed.
        Look.notice(this, es ? "¿REEMPLAZAR EL MOD?" : "REPLACE THE MOD?",
                es ? "Ya hay un mod llamado " + name + ". ¿Lo reemplazas con este?"
                        : "There is already a mod named " + name + ". Replace it with this one?",
                new Look.Choice(es ? "Reemplazar" : "Replace", true, () -> work(job)),
                new Look.Choice(es ? "Cancelar" : "Cancel", false,
                        () -> say(es ? "No se cambió nada." : "Nothing was changed.", false)));
    }

    private void work(Job job) {
        // Disabled until the result is posted, so no second import runs over the same staging
        // folders.
        main.setEnabled(false);
        say(es ? "Copiando..." : "Copying...", false);
        new Thread(() -> {
            String done = null;
            String refused = null;
            try {
                done = job.run();
            } catch (IOException | RuntimeException e) {
                // The exception message is shown after the prefix; the full exception goes to the
                // log.
                refused = (es ? "No se importó: " : "Not imported: ") + e.getMessage();
                Log.w("MH3U", "import: " + e);
            }
            String shown = done != null ? done : refused;
            // A null done means the job threw, so the text shows as an alert.
            boolean alert = done == null;
            runOnUiThread(() -> {
                main.setEnabled(true);
                say(shown, alert);
            });
        }, "import").start();
    }

    /** The picked file's name, from its provider when it tells. */
    private String nameOf(Uri uri) {
        // Fallback when the provider gives no display name or the query fails.
        String name = uri.getLastPathSegment();
        try (Cursor c = getContentResolver().query(uri, new String[] { OpenableColumns.DISPLAY_NAME },
                null, null, null)) {
            if (c != null && c.moveToFirst() && !c.isNull(0)) name = c.getString(0);
        } catch (RuntimeException unknown) {
            // The name in the address is kept.
        }
        return name;
    }

    private void unpack(Uri zip, File into) throws IOException {
        // The separator keeps a sibling that shares the prefix, such as .unpack2, from counting
        // as inside.
        String inside = into.getCanonicalPath() + File.separator;
        try (InputStream in = getContentResolver().openInputStream(zip);
                ZipInputStream entries = new ZipInputStream(in)) {
            byte[] b = new byte[65536];
            for (ZipEntry entry; (entry = entries.getNextEntry()) != null; ) {
                File out = new File(into, entry.getName());
                // Canonical paths resolve "..", so an entry such as ../x lands outside and stops
                // the unpack; what was already written stays in .unpack for the caller to delete.
                if (!out.getCanonicalPath().startsWith(inside)) {
                    throw new IOException(es ? "el .zip tiene un archivo que quedaría fuera de su carpeta ("
                            + entry.getName() + ")"
                            : "the .zip has a file that would land outside its folder (" + entry.getName() + ")");
                }
                if (entry.isDirectory()) {
                    out.mkdirs();
                    continue;
                }
                // Parents are made for every file, since a zip need not list its folders as
                // separate entries.
                out.getParentFile().mkdirs();
                try (FileOutputStream o = new FileOutputStream(out)) {
                    // read returns -1 at the end of each entry, which ends this copy loop and
                    // moves on to the next entry.
                    for (int n; (n = entries.read(b)) > 0; ) o.write(b, 0, n);
                }
            }
        }
    }

    /**
     * Puts the mod found in source in load/mods under name, off when its layout is in doubt. An
     * unpacked zip is moved; a chosen folder is copied and stays as it was.
     */
    private String addMod(File source, String name, boolean move) throws IOException {
        // Runs before anything in load/mods is touched, so a source holding no mod changes
        // nothing.
        Mod mod = Mod.in(source);
        if (mod == null) {
            throw new IOException(es ? "ahí no hay un mod (romfs, romfs_ext, exefs, " + Game.TITLE
                    + " o las carpetas del juego como data)"
                    : "there is no mod in it (romfs, romfs_ext, exefs, " + Game.TITLE
                    + " or the game's folders such as data)");
        }
        File mods = LogShareActivity.modsDir(this);
        // Staging folder: the mod is built here whole and appears under its name only through the
        // single rename below.
        File placing = new File(mods, ".import");
        SaveFolder.deleteTree(placing);
        try {
            // A deep mod holds only the game's folders, so its contents go under placing/romfs.
            File into = mod.deep ? new File(placing, "romfs") : placing;
            into.getParentFile().mkdirs();
            // A move tries a rename first and copies only when the rename fails; a folder import
            // always copies.
            if (!(move && mod.root.renameTo(into))) SaveFolder.copyTree(mod.root, into);
            // Marked off before it takes its name, so a failure leaves the mods as they were.
            if (mod.doubt) keepOff(mods, name);
            File target = new File(mods, name);
            // The old mod of that name is removed only now, after the user agreed in ask and the
            // new copy is complete.
            SaveFolder.deleteTree(target);
            if (!placing.renameTo(target)) throw new IOException("couldn't make " + target);
        } finally {
            // After a successful rename placing no longer exists; after a failure this removes the
            // partial copy.
            SaveFolder.deleteTree(placing);
        }
        Log.i("MH3U", "mods: " + name + " imported" + (mod.doubt ? ", off: not the expected layout" : ""));
        return mod.doubt
                ? (es ? "Listo: " + name + " entró apagado, porque no está armado como se espera."
                + " Enciéndelo en Ajustes si funciona."
                : "Done: " + name + " came in off, as it isn't laid out as expected."
                + " Turn it on in Settings if it works.")
                : (es ? "Listo: " + name + " está en los mods. Se usa desde el próximo inicio."
                : "Done: " + name + " is among the mods. It is used from the next start.");
    }

    private String cheats(Uri uri) throws IOException {
        // One byte more than the largest cheat file, so a larger one shows by its length.
        byte[] text = GuSaveActivity.readAll(this, uri, MAX_CHEATS + 1);
        if (text.length > MAX_CHEATS) {
            throw new IOException(es ? "ese archivo es más grande de lo que puede ser un archivo de trucos (1 MB)"
                    : "that file is larger than a cheat file can be (1 MB)");
        }
        // An empty file passes both checks and replaces the cheat file with an empty one.
        if (!isText(text)) {
            throw new IOException(es ? "ese archivo no es de texto: un archivo de trucos es texto con los códigos"
                    : "that file isn't text: a cheat file is text with the codes");
        }
        // modsDir is load/mods in the user folder, so two parents up is the user folder itself.
        File cheats = new File(LogShareActivity.modsDir(this).getParentFile().getParentFile(), "cheats");
        File file = new File(cheats, Game.TITLE + ".txt");
        String kept = null;
        if (file.isFile()) {
            // The name carries the old file's modification time, for example
            // <title>_yyyy-MM-dd_HH-mm-ss.txt; Locale.US keeps the digits ASCII.
            kept = Game.TITLE + "_" + new SimpleDateFormat("yyyy-MM-dd_HH-mm-ss", Locale.US)
                    .format(new Date(file.lastModified())) + ".txt";
            // The old file is copied aside before the new text is written over it, so a failed
            // write still leaves the old codes.
            SaveFolder.copyChecked(file, new File(cheats, kept));
        }
        // Made on the first import, when no cheats folder exists yet.
        cheats.mkdirs();
        // The bytes were already checked as valid UTF-8, so decoding them loses nothing.
        AppHome.write(file, new String(text, StandardCharsets.UTF_8));
        Log.i("MH3U", "cheats: imported into " + file + (kept != null ? ", the old one kept as " + kept : ""));
        return (es ? "Listo: los trucos están en su lugar." : "Done: the cheats are in place.")
                + (kept == null ? "" : es ? " El archivo anterior quedó como " + kept + "."
                        : " The earlier file stays as " + kept + ".");
    }

    /** Text is valid UTF-8 with no NUL byte. */
    private static boolean isText(byte[] bytes) {
        // A NUL byte marks binary data even though NUL is valid UTF-8.
        for (byte b : bytes) if (b == 0) return false;
        try {
            // A fresh decoder reports malformed input by throwing rather than replacing it, so one
            // bad sequence rejects the file.
            StandardCharsets.UTF_8.newDecoder().decode(ByteBuffer.wrap(bytes));
            return true;
        } catch (CharacterCodingException e) {
            return false;
        }
    }
}
