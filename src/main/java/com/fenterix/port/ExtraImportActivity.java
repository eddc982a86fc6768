/*
 * Copies the downloads byte range of a game's system file, taken from another save of the same
 * game, into the active save. The user picks a folder with browse, and a background scan in
 * checkDownloads finds save system files and keeps the newest one whose downloads range has a
 * nonzero byte. That choice is stored in the donor field, and the field switches the main button
 * from browsing to staging. stageDownloads writes the range, the source label and finally a ready
 * marker into a staging folder, then restarts the process. After the restart, applyPending sees
 * the marker; applyDownloads then backs up the save, writes the bytes into system (and into a
 * valid, empty system_backup) through a replaced copy, and deletes the stage.
 */
package com.fenterix.port;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.regex.Pattern;

/**
 * Imports the event quests a save got through the game's DLC menu, taken
 * from another save of the same game, into the active save.
 */
public class ExtraImportActivity extends Activity {

    /**
     * Log tag used by every message this screen writes.
     */
    private static final String TAG = "MH3U";

    /** Largest size accepted for a quest file. */
    private static final long MAX_SIZE = 1L << 20;

    private static final boolean QUEST_FILES = false;

    private static final boolean MH3U_DLC_TITLES = false;

    private static final Pattern QUEST = Pattern.compile("quest[0-9]{1,2}");

    /** Format value at the top of the system file, per game. */
    private static final long XX_FORMAT = 198L;
    /**
     * downloadsRange compares this with the little-endian word at offset 0 of a GEN system file.
     */
    private static final long GEN_FORMAT = 91L;

    /** Start and end of the downloads part in the system file, per game. */
    private static final long[] XX_DOWNLOADS = {45696L, 1205364L};
    /**
     * A GEN downloads part is 1104412 - 42055 = 1062357 bytes; an XX one is 1205364 - 45696 =
     * 1159668 bytes. downloadsRange compares these arrays by identity, so they must stay single
     * shared instances.
     */
    private static final long[] GEN_DOWNLOADS = {42055L, 1104412L};

    /**
     * The downloads range of a save, or null when the file isn't a save of
     * that game or its header doesn't match the expected layout.
     */
    static long[] downloadsRange(File save, Game.Profile game) {
        // The file length must equal the profile's systemSize exactly; a missing file, a file of
        // another game or a truncated file fails here before anything is read.
        if (game == null || save.length() != game.systemSize) return null;
        // Only the XX and GEN profiles are compared, and by identity; any other profile gets no
        // range and the method returns null.
        long[] range = game == Game.XX ? XX_DOWNLOADS
                : game == Game.GEN ? GEN_DOWNLOADS : null;
        if (range == null) return null;
        // The header is five 32-bit words; the words at offsets 0, 8, 12 and 16 are checked, and
        // the word at 4 is not.
        byte[] head = new byte[20];
        try (RandomAccessFile f = new RandomAccessFile(save, "r")) {
            f.readFully(head);
        } catch (IOException e) {
            // An unreadable header counts the same as a wrong layout: null, not an exception.
            return null;
        }
        // Reference equality is enough here because range is always one of the two constant arrays
        // chosen above.
        long format = XX_DOWNLOADS == range ? XX_FORMAT : GEN_FORMAT;
        // The file must record, at offsets 12 and 16, the same start and end as the constants, so
        // a save whose own header places the downloads part elsewhere is refused rather than
        // patched at the wrong offset.
        if (readLe32(head, 0) != format || readLe32(head, 8) != 28
                || readLe32(head, 12) != range[0]
                || readLe32(head, 16) != range[1]) return null;
        // The shared constant array is returned, so callers read it and must never write into it.
        return range;
    }

    /**
     * Reads an unsigned little-endian 32-bit value. Each byte is masked with 0xffL so a byte such
     * as 0x80 adds 128 and not a sign-extended -128; the bytes 1C 00 00 00 give 28.
     */
    private static long readLe32(byte[] b, int at) {
        return (b[at] & 0xffL) | (b[at + 1] & 0xffL) << 8
                | (b[at + 2] & 0xffL) << 16 | (b[at + 3] & 0xffL) << 24;
    }

    /**
     * Reads range[1] - range[0] bytes starting at range[0]. The int cast is safe for the two known
     * ranges (about 1.1 MB each), and readFully throws an EOFException, an IOException, when the
     * file ends before the range does.
     */
    static byte[] part(File f, long[] range) throws IOException {
        byte[] out = new byte[(int) (range[1] - range[0])];
        try (RandomAccessFile file = new RandomAccessFile(f, "r")) {
            file.seek(range[0]);
            file.readFully(out);
        }
        return out;
    }

    /**
     * True only when every byte is zero; a zero-length array also counts as empty. A downloads
     * part counts as used when any byte in it is nonzero.
     */
    static boolean empty(byte[] bytes) {
        for (byte b : bytes) {
            if (b != 0) return false;
        }
        return true;
    }

    /** Rewrite bytes of a file through a copy that then replaces it. */
    private static void patch(File target, long offset, byte[] bytes)
            throws IOException {
        // The work copy sits in the same folder as the target, so the renames below stay in one
        // directory.
        File work = new File(target.getParentFile(),
                target.getName() + ".mh4u-copy");
        // A copy left by an earlier failed run is removed first so AppHome.copy starts from
        // nothing.
        work.delete();
        AppHome.copy(target, work);
        try (RandomAccessFile file = new RandomAccessFile(work, "rw")) {
            // A copy shorter or longer than the target would put the patch over the wrong data, so
            // the size is compared before writing.
            if (file.length() != target.length()) {
                throw new IOException("couldn't copy " + target.getName());
            }
            // Only the bytes at offset through offset + bytes.length - 1 change; the sync puts
            // them on disk before the copy replaces the target.
            file.seek(offset);
            file.write(bytes);
            file.getFD().sync();
        }
        // If the first rename fails, the target is deleted and the rename is tried again. The work
        // copy is removed only while the target still stands: once it is gone, the copy is the
        // only version of the file.
        if (!work.renameTo(target) && (!target.delete()
                || !work.renameTo(target))) {
            if (target.exists()) work.delete();
            throw new IOException("couldn't replace " + target);
        }
    }

    /** Put the staged downloads in place, save kept. Returns how to say it. */
    private static String[] applyDownloads(Context ctx) {
        // Each staged title is applied in turn: a title with no staged downloads.bin is skipped,
        // and game and backup end up holding those of the last title applied.
        File stage = stagedDir(ctx);
        boolean es = Look.es();
        // from.txt holds the donor's place label written by stageDownloads; it only shapes the
        // success message.
        String from = AppHome.read(new File(stage, "from.txt")).trim();
        Game.Profile game = null;
        File backup = null;
        String failure = null;
        try {
            File save = SaveFolder.active(ctx);
            for (String title : SaveFolder.TITLES) {
                File file = new File(stage, title + "/downloads.bin");
                if (!file.isFile()) continue;
                game = SaveFolder.profile(title);
                // Any profile other than XX gets the GEN range here; downloadsRange below still
                // rejects a save whose header doesn't match.
                long[] range = game == Game.XX ? XX_DOWNLOADS : GEN_DOWNLOADS;
                // The staged bytes must be exactly one downloads part and not all zero; for XX
                // that means 1159668 bytes, and a shorter file from an interrupted write is
                // refused before the save is touched.
                byte[] want = new byte[(int) file.length()];
                try (RandomAccessFile f = new RandomAccessFile(file, "r")) {
                    f.readFully(want);
                }
                if (want.length != range[1] - range[0] || empty(want)) {
                    throw new IOException(es ? "la copia preparada no está entera"
                            : "the staged copy isn't whole");
                }
                // The target is the active save's system file for this title; it must pass the
                // same size and header checks as a donor.
                File dir = SaveFolder.dataDir(save, title);
                File system = new File(dir, "system");
                // Only a save whose header matches the expected layout.
                if (downloadsRange(system, game) == null) {
                    throw new IOException(es
                            ? "tu partida de " + game.shortName + " no está, o no está entera"
                            : "your " + game.shortName + " save isn't there, or isn't whole");
                }
                // Existing downloads in the active save are never overwritten: any nonzero byte in
                // its range stops the import.
                if (!empty(part(system, range))) {
                    throw new IOException(es
                            ? "tu partida ya tiene descargas propias"
                            : "your save already has downloads of its own");
                }
                // From here the save changes, so its own copy goes first.
                backup = SaveFolder.backup(ctx, save, "dlc");
                patch(system, range[0], want);
                // system_backup is patched too, but only when it has a valid header and an empty
                // downloads part; otherwise it is left as it is and this is not an error.
                File spare = new File(dir, "system_backup");
                if (downloadsRange(spare, game) != null
                        && empty(part(spare, range))) {
                    patch(spare, range[0], want);
                }
                Log.i(TAG, "dlc import: the downloads part (" + want.length
                        + " bytes) from " + from + " into " + system
                        + ", the save kept in " + backup);
            }
            // No title had a staged downloads.bin, so nothing was applied.
            if (game == null) {
                throw new IOException(es ? "no había nada preparado"
                        : "nothing was staged");
            }
        } catch (IOException e) {
            Log.e(TAG, "dlc import: NOT applied, the save stays as it was: "
                    + e.getMessage());
            failure = e.getMessage();
        }
        // The stage is removed on success and on failure alike, so a failed import is not retried
        // at the next start; the user has to stage it again.
        SaveFolder.deleteTree(stage);
        // Both results are a two-element array: a heading, then the body text, in Spanish or
        // English by Look.es().
        if (failure != null) {
            return new String[]{es ? "NO SE IMPORTARON LAS MISIONES DE EVENTO"
                    : "THE EVENT QUESTS WEREN'T IMPORTED",
                    (es ? "No se pudieron traer: " : "They couldn't be brought in: ")
                    + failure + ".\n\n"
                    + (es ? "Tu partida quedó como estaba." : "Your save is as it was.")};
        }
        // game is non-null here, since a null game threw above. An empty from drops the "from ..."
        // phrase, and a null backup drops the save_backups line.
        return new String[]{es ? "MISIONES DE EVENTO IMPORTADAS" : "EVENT QUESTS IMPORTED",
                (es ? "Lo que bajó el menú DLC del juego en la partida"
                    + (from.isEmpty() ? "" : " de " + from)
                    + " (las misiones de evento, y los Felyne y packs de objetos para descargar)"
                    + " ya está en tu partida de " + game.shortName
                    + ". Tus cazadores y todo lo demás quedaron como estaban."
                    : "What the game's DLC menu downloaded in the save"
                    + (from.isEmpty() ? "" : " from " + from)
                    + " (the event quests, and the Palicoes and item packs for download)"
                    + " is in your " + game.shortName
                    + " save now. Your hunters and everything else are as they were.")
                + (backup == null ? "" : es
                    ? "\n\nLa partida que tenías quedó guardada en save_backups/" + backup.getName() + "."
                    : "\n\nThe save you had is kept in save_backups/" + backup.getName() + ".")};
    }

    /** Install the staged quest files into the active save's extdata. */
    private static void applyQuestFiles(Context ctx) {
        File stage = stagedDir(ctx);
        try {
            int installed = 0;
            for (String title : SaveFolder.TITLES) {
                File[] quests = new File(stage, title).listFiles(
                        f -> f.isFile() && QUEST.matcher(f.getName()).matches());
                if (quests == null || quests.length == 0) continue;
                File dir = new File(SaveFolder.extDir(SaveFolder.active(ctx),
                        title), "user");
                if (!dir.isDirectory()) {
                    throw new IOException("no extra data at " + dir);
                }
                File backup = null;
                for (File quest : quests) {
                    File old = new File(dir, quest.getName());
                    if (!old.isFile()) continue;
                    if (backup == null) {
                        String stamp = new SimpleDateFormat("yyyy-MM-dd_HH-mm-ss", Locale.US).format(new Date());
                        backup = new File(SaveFolder.backups(ctx), stamp + "-dlc/" + title + "/extdata/user");
                    }
                    SaveFolder.copyChecked(old, new File(backup, quest.getName()));
                }
                for (File quest : quests) {
                    SaveFolder.copyChecked(quest, new File(dir, quest.getName()));
                    installed++;
                }
                Log.i(TAG, "dlc import: " + quests.length + " quest files into "
                        + dir + (backup == null ? "" : ", the old ones in " + backup));
            }
            if (installed == 0) throw new IOException("nothing staged");
            SaveActivity.deleteTree(stage);
        } catch (IOException e) {
            Log.e(TAG, "dlc import: " + e.getMessage());
        }
    }

    /** Staging area for what this screen finds, kept until the game restarts. */
    private static File stagedDir(Context ctx) {
        // Lives under the app's home folder; stageDownloads fills it, and applyDownloads reads and
        // then deletes it.
        return new File(home(ctx), "save_import_extra");
    }

    static File home(Context ctx) {
        // Delegates to AppHome.home, the folder this screen also treats as in use when it judges a
        // picked save.
        return AppHome.home(ctx);
    }

    /** Apply what was staged before the last restart, if anything. */
    static String[] applyPending(Context ctx) {
        // The ready marker is written last by stageDownloads, so a stage cut off before it is
        // ignored here. null means there was nothing to apply, and any other value is the heading
        // and body that applyDownloads returned.
        return new File(stagedDir(ctx), "ready").exists() ? applyDownloads(ctx) : null;
    }

    // ---- UI ----

    private TextView status;
    /**
     * The main button either opens the folder browser or, once a donor is chosen, stages the
     * import; leave closes the screen.
     */
    private Button main;
    private Button leave;
    /**
     * Language choice read once in onCreate and used for every message this screen shows.
     */
    private boolean es;
    private Found found;

    @Override
    protected void onCreate(Bundle saved) {
        super.onCreate(saved);
        // The screen stays on while the activity is shown, including during the folder scan and
        // the staging.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        es = Look.es();
        int pad = Look.dp(this, 14);
        LinearLayout page = new LinearLayout(this);
        page.setOrientation(LinearLayout.VERTICAL);

        // The explainer scrolls inside a weight-1 area, so the status line and the buttons below
        // it stay on screen however long the text is.
        ScrollView scroll = new ScrollView(this);
        LinearLayout content = new LinearLayout(this);
        content.setOrientation(LinearLayout.VERTICAL);
        content.setPadding(2 * pad, Look.dp(this, 8), 2 * pad, Look.dp(this, 6));

        TextView title = Look.text(this, es
                        ? "IMPORTAR MISIONES DE EVENTO (DLC)" : "IMPORT EVENT QUESTS (DLC)",
                20, Look.GOLD, true);
        title.setGravity(Gravity.CENTER);
        content.addView(title);

        TextView sub = Look.text(this, es
                        ? "Trae a tu partida las misiones de evento que ya bajaste con el menú DLC del juego, desde otra partida tuya de " + Game.SHORT + ": la de una copia de tu consola o de un emulador."
                        : "Bring into your save the event quests you already downloaded with the game's DLC menu, from another "
                                + Game.SHORT + " save of yours: a backup of your console's or an emulator's.",
                14, Look.TEXT, false);
        sub.setGravity(Gravity.CENTER);
        sub.setPadding(0, Look.dp(this, 2), 0, Look.dp(this, 8));
        content.addView(sub);

        // Two columns: which folder to choose, and what the import does.
        LinearLayout columns = new LinearLayout(this);
        columns.setOrientation(LinearLayout.HORIZONTAL);
        columns.addView(column(es ? "QUÉ CARPETA ELEGIR" : "WHICH FOLDER TO CHOOSE",
                es ? "Las misiones de evento están dentro de una partida (su archivo system), con lo demás que bajó el menú DLC."
                            + "\n• Checkpoint o JKSM: la copia de los datos extra (extdata) de tu consola."
                            + "\n• Azahar o Citra: la carpeta del emulador, la que tiene sdmc."
                            + "\n• Una partida exportada con esta app en otro aparato."
                            + "\n• Si viene en un .zip, descomprímelo antes."

                        : "The event quests are inside a save (its system file), with the rest the DLC menu downloaded."
                            + "\n• Checkpoint or JKSM: your console's backup of the extra data (extdata)."
                            + "\n• Azahar or Citra: the emulator's folder, the one with sdmc."
                            + "\n• A save exported with this app on another device."
                            + "\n• If it comes in a .zip, unzip it first.",
                true), new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        columns.addView(column(es ? "QUÉ VA A PASAR" : "WHAT WILL HAPPEN",
                es ? "• Solo entran las descargas: tus cazadores y todo lo demás de tu partida quedan como están."
                        + "\n• Solo en una partida sin descargas propias: una que ya las tiene se queda con las suyas."
                        + "\n• Antes, una copia de tu partida queda en save_backups."
                        + "\n• El juego se reinicia: guarda antes lo que no quieras perder."

                        : "• Only the downloads come in: your hunters and everything else in your save stay as they are."
                        + "\n• Only into a save without downloads of its own: one that has them keeps its own."
                        + "\n• A copy of your save goes to save_backups first."
                        + "\n• The game restarts: save first if you have progress to keep.",
                false), new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        content.addView(columns);

        TextView legal = Look.text(this, es
                        ? "La app no incluye ni descarga misiones de evento: las traes tú, bajo tu responsabilidad."
                        : "The app includes no event quests and downloads none: you bring your own, at your own risk.",
                12, Look.TEXT, false);
        legal.setGravity(Gravity.CENTER);
        legal.setAlpha(0.75f);
        legal.setPadding(0, Look.dp(this, 10), 0, 0);
        content.addView(legal);

        scroll.addView(content);
        page.addView(scroll, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));

        status = Look.text(this, "", 14, Look.GOLD, false);
        status.setGravity(Gravity.CENTER);
        status.setPadding(2 * pad, Look.dp(this, 4), 2 * pad, Look.dp(this, 4));
        // The status line stays hidden until say first writes to it.
        status.setVisibility(View.GONE);
        page.addView(status);

        LinearLayout buttons = new LinearLayout(this);
        buttons.setGravity(Gravity.CENTER);
        buttons.setPadding(0, 0, 0, Look.dp(this, 10));
        main = Look.button(this, es ? "Elegir carpeta" : "Choose a folder", true);
        // Routing depends on donor: checkDownloads sets it only after a successful scan, and
        // stageDownloads clears it on failure, so the same button moves between browsing and
        // importing.
        main.setOnClickListener(v -> {
            if (donor != null) stageDownloads();
            else browse();
        });
        LinearLayout.LayoutParams mp = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, Look.dp(this, 46));
        mp.setMargins(Look.dp(this, 8), 0, Look.dp(this, 8), 0);
        buttons.addView(main, mp);

        leave = Look.button(this, es ? "Cancelar" : "Cancel", false);
        leave.setOnClickListener(v -> finish());
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                Look.dp(this, 120), Look.dp(this, 46));
        lp.setMargins(Look.dp(this, 8), 0, Look.dp(this, 8), 0);
        buttons.addView(leave, lp);
        page.addView(buttons);

        page.setBackgroundColor(Look.PAGE);
        // The page pads itself by the system window insets so its content clears the system bars.
        page.setOnApplyWindowInsetsListener((v, insets) -> {
            v.setPadding(insets.getSystemWindowInsetLeft(), insets.getSystemWindowInsetTop(),
                    insets.getSystemWindowInsetRight(), insets.getSystemWindowInsetBottom());
            return insets;
        });
        setContentView(page);
        main.requestFocus();
    }

    /** One column of the explainer: a gold heading over plain, compact text. */
    private LinearLayout column(String heading, String body, boolean card) {
        LinearLayout box = new LinearLayout(this);
        box.setOrientation(LinearLayout.VERTICAL);
        // The card column gets a panel background and padding all round; the other gets only a
        // left gap that separates it from the card.
        if (card) {
            box.setBackground(Look.plate(this, Look.PANEL, 6));
            box.setPadding(Look.dp(this, 14), Look.dp(this, 10),
                    Look.dp(this, 14), Look.dp(this, 10));
        } else {
            box.setPadding(Look.dp(this, 18), 0, 0, 0);
        }
        box.addView(Look.text(this, heading, 13, Look.GOLD, true));
        TextView text = Look.text(this, body, 13, Look.TEXT, false);
        text.setPadding(0, Look.dp(this, 4), 0, 0);
        text.setLineSpacing(Look.dp(this, 1), 1f);
        box.addView(text);
        return box;
    }


    // ---- Downloads from another save of the same game ----

    /** A save found in the picked folder, and whether it has downloads. */
    private static final class Donor {
        /**
         * The donor's system file, its profile, its modification time (used both to pick the
         * newest and to show when it was saved), a place label from where(), and whether its
         * downloads part has a nonzero byte.
         */
        File system;
        Game.Profile game;
        long time;
        String where;
        boolean downloads;
    }

    /** What the folder holds, once it has been looked at. */
    private static final class Found {
        File from;
        String title;
        List<File> quests = new ArrayList<>();
        List<DlcImport.Title> dlc = new ArrayList<>();
    }

    /**
     * null until checkDownloads finds a save with downloads; cleared again on each new scan and on
     * a staging failure.
     */
    private Donor donor;

    /** Collect the system files of saves under a folder, within a budget. */
    private static void saves(File dir, int depth, List<File> out, int[] budget) {
        // The walk stops beyond depth 9, after the shared budget of directory visits runs out, or
        // once more than 40 files have been collected; the check runs before adding, so up to 41
        // can be collected.
        if (depth > 9 || --budget[0] < 0 || out.size() > 40) return;
        File system = new File(dir, "system");
        // A folder whose system file has a size that Game.bySystemSize knows is taken as a save,
        // and nothing below it is searched.
        if (system.isFile() && Game.bySystemSize(system.length()) != null) {
            out.add(system);
            return;
        }
        // Hidden folders are skipped, and so are folders named content, cache, shaders and title.
        File[] kids = dir.listFiles(f -> f.isDirectory() && !f.getName().startsWith("."));
        if (kids == null) return;
        for (File kid : kids) {
            String n = kid.getName();
            if (n.equals("content") || n.equals("cache") || n.equals("shaders") || n.equals("title")) continue;
            saves(kid, depth + 1, out, budget);
        }
    }

    /** The save sitting where this screen writes and the game reads. */
    private boolean inUse(File system) {
        // The "/" added to each prefix keeps a sibling such as home2 from counting as inside home.
        String here = system.getAbsolutePath();
        return here.startsWith(home(this).getAbsolutePath() + "/")
                || here.startsWith(SaveFolder.active(this).getAbsolutePath() + "/");
    }

    private static String where(File system) {
        String path = system.getAbsolutePath();
        String low = path.toLowerCase(java.util.Locale.ROOT);
        // Emulator names are matched anywhere in the lowercased path, and Checkpoint and JKSM only
        // as whole folder names.
        if (low.contains("citra")) return "Citra";
        if (low.contains("azahar")) return "Azahar";
        if (low.contains("/checkpoint/")) return "Checkpoint";
        if (low.contains("/jksm/")) return "JKSM";
        // Otherwise the label is the folder before "/sdmc/", or the save's own folder, shown
        // relative to primary storage; /storage/emulated/0/Backups/mh/system gives "Backups/mh",
        // and a folder outside primary storage gives only its last name.
        String primary = Environment.getExternalStorageDirectory().getAbsolutePath();
        int sdmc = path.indexOf("/sdmc/");
        String place = sdmc > 0 ? path.substring(0, sdmc) : system.getParent();
        return place.startsWith(primary + "/") ? place.substring(primary.length() + 1)
                : new File(place).getName();
    }

    private void checkDownloads(File pick) {
        // The previous choice is dropped and both buttons are disabled while the scan runs on its
        // own thread.
        donor = null;
        main.setEnabled(false);
        leave.setEnabled(false);
        say(es ? "Buscando partidas en esa carpeta..." : "Looking for saves in that folder...", false);
        new Thread(() -> {
            Game.Profile mine = SaveFolder.profile(SaveFolder.gameTitle(this));
            List<File> found = new ArrayList<>();
            // One budget of 4000 directory visits is shared across the whole recursive walk
            // through the int array.
            saves(pick, 0, found, new int[]{4000});
            Donor best = null;
            boolean bare = false;
            boolean wrongGame = false;
            boolean ours = false;
            // Each found system file is sorted out in turn: another game's file, the save in use,
            // a bad header, an unreadable file and a file with empty downloads are skipped, and
            // the flags record which of these cases came up for the message.
            for (File system : found) {
                Game.Profile game = Game.bySystemSize(system.length());
                if (game != mine) {
                    wrongGame = true;
                    continue;
                }
                if (inUse(system)) {
                    ours = true;
                    continue;
                }
                long[] range = downloadsRange(system, game);
                if (range == null) continue;
                Donor candidate = new Donor();
                candidate.system = system;
                candidate.game = game;
                candidate.time = system.lastModified();
                candidate.where = where(system);
                try {
                    candidate.downloads = !empty(part(system, range));
                } catch (IOException ignored) {
                    continue;
                }
                if (!candidate.downloads) {
                    bare = true;
                    continue;
                }
                // Among saves with downloads, the most recently modified one wins; with equal
                // times the first found stays.
                if (best == null || candidate.time > best.time) best = candidate;
            }
            String message = null;
            // When no donor is found, the message follows a fixed priority: a save without
            // downloads first, then the save in use, then another game's save, then no save at
            // all.
            if (best == null) message = bare
                        ? (es ? "Esa partida de " + mine.shortName
                            + " no tiene descargas: nunca bajó misiones de evento con el menú DLC del juego."
                            + " No se cambió nada."
                            : "That " + mine.shortName + " save has no downloads: it never got event"
                            + " quests through the game's DLC menu. Nothing was changed.")
                    : ours ? (es ? "Esa es la partida que el juego usa ahora." : "That is the save the game uses now.")
                    : wrongGame ? (es ? "Esa partida es de otro juego: solo sirve una de " + mine.shortName + ". No se cambió nada."
                        : "That save is another game's: only a " + mine.shortName + " one works. Nothing was changed.")
                    : (es ? "En esa carpeta no hay una partida de " + mine.shortName
                        + ". Elige la que tiene el archivo system (una copia de los datos extra de Checkpoint o JKSM),"
                        + " o la carpeta sdmc de tu emulador."
                        : "There is no " + mine.shortName + " save in that folder. Choose the one with"
                            + " the system file (a Checkpoint or JKSM extra data backup), or your emulator's sdmc folder.");
            else {
                // A donor alone isn't enough: the active save must exist with a valid header and
                // an empty downloads part, the same conditions applyDownloads checks again later.
                File mineSystem = new File(SaveFolder.dataDir(
                        SaveFolder.active(this), mine.titleLow), "system");
                long[] range = downloadsRange(mineSystem, mine);
                try {
                    if (range == null) message = es ? "Todavía no tienes una partida de " + mine.shortName
                                + ": empieza a jugar, crea tu cazador y guarda una vez, y vuelve a importarlas."
                            : "You have no " + mine.shortName
                                + " save yet: start playing, make your hunter and save once, then import them again.";
                    else if (!empty(part(mineSystem, range))) message = es ? "Tu partida ya tiene descargas propias, y se queda con ellas:"
                                + " las de otra partida solo entran en una que no tiene. No se cambió nada."
                            : "Your save already has downloads of its own, and keeps them: another"
                                + " save's only go into one that has none. Nothing was changed.";
                } catch (IOException e) {
                    message = es ? "No se pudo leer tu partida." : "Your save couldn't be read.";
                }
            }
            // Copies into effectively final locals so the UI-thread lambda can read them.
            Donor b = best;
            final String ban = message;
            // Views are only touched on the UI thread; a non-null message resets the main button
            // to browsing, and otherwise the donor is stored and the button offers the import.
            runOnUiThread(() -> {
                main.setEnabled(true);
                leave.setEnabled(true);
                if (ban != null) {
                    Log.i(TAG, "dlc import: " + pick + ": " + ban);
                    say(ban, true);
                    main.setText(es ? "Elegir carpeta" : "Choose a folder");
                    return;
                }
                donor = b;
                Log.i(TAG, "dlc import: downloads found in " + b.system + " (" + b.where + ")");
                say(es ? "La partida de " + b.where + " (guardada el " + SaveFolder.when(b.time)
                            + ") tiene descargas del menú DLC. Al continuar entran en tu partida y el juego se reinicia."
                        : "The save from " + b.where + " (saved " + SaveFolder.when(b.time)
                            + ") has downloads from the DLC menu. Going on brings them into your"
                            + " save and restarts the game.", false);
                main.setText(es ? "Importar y reiniciar" : "Import and restart");
                main.requestFocus();
            });
        }).start();
    }

    /** Stage this save's downloads part; it is applied after the restart. */
    private void stageDownloads() {
        // Any older stage is removed first, so a stage only ever holds this donor's data.
        File stage = stagedDir(this);
        SaveActivity.deleteTree(stage);
        File dir = new File(stage, donor.game.titleLow);
        try {
            // The donor is read again and checked again, since the file may have changed between
            // the scan and this tap.
            long[] range = downloadsRange(donor.system, donor.game);
            if (range == null) throw new IOException("the save changed");
            byte[] bytes = part(donor.system, range);
            if (empty(bytes)) throw new IOException("no downloads");
            if (!dir.isDirectory() && !dir.mkdirs()) throw new IOException("couldn't make " + dir);
            // The bytes are synced to disk before the process is killed by the restart below.
            try (FileOutputStream out = new FileOutputStream(new File(dir, "downloads.bin"))) {
                out.write(bytes);
                out.getFD().sync();
            }
            AppHome.writeText(new File(stage, "from.txt"), donor.where);
        } catch (IOException e) {
            SaveActivity.deleteTree(stage);
            Log.e(TAG, "dlc import: not staged: " + e.getMessage());
            say(es ? "No se pudo copiar. Copia esa partida a la memoria del teléfono y vuelve a intentarlo."
                            + " No se cambió nada."
                    : "It couldn't be copied. Copy that save to the phone's storage and try"
                            + " again. Nothing was changed.", true);
            donor = null;
            main.setText(es ? "Elegir carpeta" : "Choose a folder");
            return;
        }
        // The empty ready file is written only after downloads.bin and from.txt, which marks the
        // stage as complete.
        SaveActivity.writeBytes(new File(stage, "ready"), new byte[0]);
        Log.i(TAG, "dlc import: the downloads of " + donor.system + " staged for " + donor.game.shortName);
        restartNow();
    }

    private void say(String text, boolean error) {
        // Errors show in the alert color and progress in gold; every call also makes the status
        // line visible.
        status.setTextColor(error ? Look.ALERT : Look.GOLD);
        status.setText(text);
        status.setVisibility(View.VISIBLE);
    }

    private void browse() {
        // On Android 11 and later, reading arbitrary folders needs all-files access; on older
        // versions, the storage read permission is enough.
        boolean allowed = Build.VERSION.SDK_INT >= Build.VERSION_CODES.R ? Environment.isExternalStorageManager()
                : checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;
        if (!allowed) {
            say(es ? "El juego no tiene permiso para leer tus carpetas: elige otra vez la"
                    + " carpeta del juego en Ajustes para darlo."
                    : "The game has no permission to read your folders: choose the game folder"
                            + " again in Settings to give it.", true);
            return;
        }
        FolderBrowser.open(this, null, es
                        ? "ELIGE LA CARPETA DE LA PARTIDA CON TUS MISIONES DE EVENTO"
                        : "CHOOSE THE FOLDER OF THE SAVE WITH YOUR EVENT QUESTS",
                f -> {
                    // A folder counts as a match when it holds a system file of a size that
                    // Game.bySystemSize knows, the same test saves() uses; the chosen folder is
                    // handed to checkDownloads.
                    File system = new File(f, "system");
                    return system.isFile() && Game.bySystemSize(system.length()) != null;
                },
                (f, match) -> match
                        ? (es ? "✓ Aquí hay una partida: elígela para ver si tiene misiones de evento."
                            : "✓ There is a save here: choose it to see whether it has event quests.")
                        : (es ? "Entra a la carpeta de la partida (la que tiene el archivo system) o elige la de tu emulador (la que tiene sdmc)."
                            : "Go into the save's folder (the one with the system file) or choose your emulator's (the one with sdmc)."),
                this::checkDownloads, null, false);
    }

    private static boolean hasQuests(File folder) {
        return !questsIn(folder).isEmpty();
    }

    private String browseHint(File folder, boolean match) {

        if (match) return es ? "✓ Aquí hay misiones de evento." : "✓ There are event quests here.";
        return es ? "Entra a la carpeta con quest1, quest2... o elige la de tu emulador (la que tiene sdmc)."
                : "Go into the folder with quest1, quest2... or choose your emulator's (the one with sdmc).";
    }

    private static List<File> questsIn(File dir) {
        List<File> out = new ArrayList<>();
        for (File d : new File[]{dir, new File(dir, "user")}) {
            File[] hit = d.listFiles(f -> f.isFile()
                    && QUEST.matcher(f.getName().toLowerCase(java.util.Locale.ROOT)).matches());
            if (hit != null && hit.length > 0) {
                java.util.Arrays.sort(hit);
                out.addAll(java.util.Arrays.asList(hit));
                return out;
            }
        }
        return out;
    }

    /** The game title a folder belongs to, from its name or a parent's, or null. */
    private static String title(File start) {
        for (File d = start; d != null; d = d.getParentFile()) {
            String name = d.getName().toLowerCase(java.util.Locale.ROOT);
            if (name.equals(Game.EXT_ID.toLowerCase(java.util.Locale.ROOT))
                    || Game.backupFolder(name)) return Game.TITLE_LOW;
            if (name.equals("00001263") || name.contains("0x01263")) return "00126300";
            if (name.equals("00001261") || name.contains("0x01261")) return "00126100";
        }
        return null;
    }

    /** The title of the game being played. */
    private String playerTitle() {
        return SaveFolder.gameTitle(this);
    }

    /**
     * Look for quest files in a folder, in an emulator's Nintendo 3DS tree
     * under it, or in its most recent subfolders, a few levels down.
     */
    private static Found find(File dir, int depth) {
        if (dir == null || depth > 3) return null;
        List<File> direct = questsIn(dir);
        if (!direct.isEmpty()) {
            Found hit = new Found();
            hit.quests = direct;
            hit.from = direct.get(0).getParentFile();

            hit.title = title(hit.from);
            return hit;
        }
        File below = dir.getName().equals("Nintendo 3DS") ? dir
                : new File(dir, "Nintendo 3DS");
        if (!below.isDirectory() && new File(dir, "sdmc/Nintendo 3DS").isDirectory()) {
            below = new File(dir, "sdmc/Nintendo 3DS");
        }
        Found best = null;
        if (below.isDirectory()) {
            File[] consoles = below.listFiles(f -> f.isDirectory());
            if (consoles != null) for (File console : consoles) {
                File[] users = console.listFiles(f -> f.isDirectory());
                if (users == null) continue;
                for (File user : users) {
                    // The game's extdata folder inside the emulator's layout.
                    Found hit = find(new File(user, "extdata/00000000/"
                            + Game.EXT_ID), 3);
                    if (hit != null && (best == null
                            || hit.quests.size() > best.quests.size())) best = hit;
                }
            }
        }
        if (best != null) return best;
        if (depth >= 2) return null;
        File[] kids = dir.listFiles(f -> f.isDirectory() && !f.getName().startsWith("."));
        if (kids == null || kids.length > 40) return null;
        java.util.Arrays.sort(kids, (a, b) -> Long.compare(b.lastModified(), a.lastModified()));
        for (File kid : kids) {
            Found hit = find(kid, depth + 1);
            if (hit != null) return hit;
        }
        return null;
    }

    private void inspect(File pick) {
        found = null;
        main.setEnabled(false);
        leave.setEnabled(false);
        say(es ? "Revisando la carpeta..." : "Checking the folder...", false);
        new Thread(() -> {
            Found full = find(pick, 0);
            List<DlcImport.Title> dlc = new ArrayList<>();
            if (full == null && !dlc.isEmpty()) {
                full = new Found();
                full.from = pick;
            }
            if (full != null) full.dlc = dlc;
            String banned = problem(full);
            Found f = full;
            runOnUiThread(() -> {
                main.setEnabled(true);
                leave.setEnabled(true);
                if (banned != null) {
                    say(banned, true);
                    main.setText(es ? "Elegir carpeta" : "Choose a folder");
                    return;
                }
                found = f;
                String quests = f.quests.isEmpty() ? ""
                        : (es ? f.quests.size() + (f.quests.size() == 1
                            ? " archivo de misiones encontrado" : " archivos de misiones encontrados")
                            + " (" + names(f) + "). " : f.quests.size() + (f.quests.size() == 1
                            ? " quest file found" : " quest files found") + " (" + names(f) + "). ");
                say(quests + dlcLine(f) + (es ? "Al continuar se copian y el juego se reinicia."
                        : "Going on copies them and restarts the game."),
                        false);
                main.setText(es ? "Importar y reiniciar" : "Import and restart");
                main.requestFocus();
            });
        }).start();
    }

    /** One line describing the DLC titles found, or the empty string. */
    private String dlcLine(Found f) {
        StringBuilder out = new StringBuilder();
        for (DlcImport.Title t : f.dlc) {
            out.append(out.length() > 0 ? ", " : "DLC: ").append(t.id())
                    .append(" (").append(t.readable).append(es ? " contenidos, " : " contents, ")
                    .append(Math.max(1L, t.bytes >> 20)).append(" MB)");
        }
        return out.length() > 0 ? out.append(". ").toString() : "";
    }

    private static String names(Found f) {
        StringBuilder s = new StringBuilder();
        for (File q : f.quests) s.append(s.length() > 0 ? ", " : "").append(q.getName());
        return s.toString();
    }

    /** null when there is something worth importing, else why not. */
    private String problem(Found found) {
        if (found == null) return es
                    ? "En esa carpeta no hay misiones de evento de " + Game.SHORT
                    + ". Elige la que tiene quest1, quest2... o la de tu emulador (la que tiene sdmc)."
                    : "There are no " + Game.SHORT + " event quests in that folder. Choose the one"
                    + " with quest1, quest2... or your emulator's (the one with sdmc).";
        String mine = playerTitle();
        DlcImport checker = new DlcImport(es);
        for (DlcImport.Title t : found.dlc) {
            checker.check(t, mine);
            if (t.problem != null) return t.problem + (es ? " No se copió nada." : " Nothing was copied.");
            if (t.folder != null && t.folder.getAbsoluteFile().equals(
                    DlcImport.target(SaveFolder.local(this), t).getAbsoluteFile())) {
                return es ? "Ese es el DLC que el juego ya usa." : "That is the DLC the game already uses.";
            }
        }
        long dlcBytes = 0;
        for (DlcImport.Title t : found.dlc) dlcBytes += t.bytes;
        if (dlcBytes > 0 && SaveFolder.local(this).getUsableSpace()
                < (dlcBytes >> 4) + dlcBytes + (64L << 20)) {
            return es ? "No hay espacio para el DLC (" + (dlcBytes >> 20)
                    + " MB). Libera espacio y vuelve a intentarlo."
                    : "There is no room for the DLC (" + (dlcBytes >> 20)
                            + " MB). Free some space and try again.";
        }
        if (found.quests.isEmpty()) return null;
        if (found.title != null && !found.title.equals(mine)) return es
                    ? "Esas misiones son de otro juego ("
                    + (found.title.startsWith("0012") ? "MH4U" : found.title)
                    + "): solo sirven las de " + Game.SHORT + "."
                    : "Those quests are another game's ("
                    + (found.title.startsWith("0012") ? "MH4U" : found.title)
                    + "): only " + Game.SHORT + "'s work.";
        // Each file must have a quest file's size and not be one the game already uses.
        for (File q : found.quests) {
            long size = q.length();
            if (size <= 0 || size > MAX_SIZE) return es
                        ? q.getName() + " no parece un archivo de misiones (" + size + " bytes). No se copió nada."
                        : q.getName() + " doesn't look like a quest file (" + size + " bytes). Nothing was copied.";
            String absolute = q.getAbsolutePath();
            if (absolute.startsWith(home(this).getAbsolutePath() + "/")
                    || absolute.startsWith(SaveFolder.active(this).getAbsolutePath() + "/")) {
                return es ? "Esas son las misiones que el juego ya usa." : "Those are the quests the game already uses.";
            }
        }
        if (!new File(SaveFolder.extDir(SaveFolder.active(this), mine), "user").isDirectory()) {
            return es ? "Todavía no hay datos extra del juego: empieza a jugar y guarda una vez, y vuelve a importarlas."
                    : "The game has no extra data yet: start playing and save once, then import them again.";
        }
        return null;
    }

    private void confirm() {
        if (!found.dlc.isEmpty()) {
            main.setEnabled(false);
            leave.setEnabled(false);
            say(es ? "Copiando el DLC..." : "Copying the DLC...", false);
            Found f = found;
            new Thread(() -> {
                try {
                    for (DlcImport.Title t : f.dlc) {
                        DlcImport.install(t, SaveFolder.local(this), (done, total) -> {
                            int pct = total > 0 ? (int) (done * 100 / total) : 100;
                            if (pct % 5 == 0) runOnUiThread(() ->
                                    say((es ? "Copiando el DLC... " : "Copying the DLC... ") + pct + " %",
                                            false));
                        });
                    }
                    runOnUiThread(this::stageQuestsAndRestart);
                } catch (IOException e) {
                    Log.e(TAG, "dlc import: " + e.getMessage());
                    runOnUiThread(() -> {
                        main.setEnabled(true);
                        leave.setEnabled(true);
                        found = null;
                        main.setText(es ? "Elegir carpeta" : "Choose a folder");
                        say(es ? "No se pudo copiar el DLC (" + e.getMessage() + "). No se cambió nada."
                                : "The DLC could not be copied (" + e.getMessage() + "). Nothing was changed.", true);
                    });
                }
            }).start();
            return;
        }
        stageQuestsAndRestart();
    }

    /** Stage the quest files, then restart the game. */
    private void stageQuestsAndRestart() {
        File stage = stagedDir(this);
        SaveActivity.deleteTree(stage);
        File dir = new File(stage, playerTitle());
        try {
            for (File q : found.quests) SaveFolder.copyChecked(q, new File(dir, q.getName().toLowerCase(java.util.Locale.ROOT)));
        } catch (IOException e) {
            // A partly written stage is thrown away.
            SaveActivity.deleteTree(stage);
            Log.e(TAG, "dlc import: " + e.getMessage());
            boolean noDlc = found.dlc.isEmpty();
            say(es ? "No se pudieron copiar las misiones. Cópialas a la memoria del teléfono y vuelve a intentarlo. "
                            .concat(noDlc ? "No se cambió nada." : "El DLC sí se copió: se usa desde el próximo inicio del juego.")
                    : "The quests could not be copied. Copy them to the phone's storage and try again. "
                            .concat(noDlc ? "Nothing was changed." : "The DLC was copied: the game uses it from its next start."), true);
            found = null;
            main.setEnabled(true);
            leave.setEnabled(true);
            main.setText(es ? "Elegir carpeta" : "Choose a folder");
            return;
        }
        if (!found.quests.isEmpty()) {
            SaveActivity.writeBytes(new File(stage, "ready"), new byte[0]);
            Log.i(TAG, "dlc import: " + found.quests.size() + " quest files from " + found.from + " staged");
        }
        restartNow();
    }

    private void restartNow() {
        // The buttons are locked so nothing else starts while the process is ending.
        main.setEnabled(false);
        leave.setEnabled(false);
        say(es ? "Reiniciando..." : "Restarting...", false);
        // The relaunch activity runs in a new task and is given this process id.
        Intent launch = new Intent(this, PhoenixActivity.class)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                .putExtra(PhoenixActivity.EXTRA_PID, android.os.Process.myPid());
        startActivity(launch);
        // The process kills itself 200 ms after the start request, from the main looper; the
        // staged import is then applied only when applyPending runs.
        new android.os.Handler(android.os.Looper.getMainLooper()).postDelayed(
                () -> android.os.Process.killProcess(android.os.Process.myPid()), 200);
    }
}
