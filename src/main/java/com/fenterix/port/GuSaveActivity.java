/*
 * An activity that moves a save between the GU port and XX in one of two modes, chosen by the
 * EXTRA_EXPORT intent extra. On import, the user picks a file with the document picker. readGu
 * checks its size and converts it with GuSave.guToXx on a worker thread, the user confirms, and
 * stage writes it under save_import before restarting the game through PhoenixActivity. On export,
 * the user picks a folder. convertXx converts the live XX save with GuSave.xxToGu, the user
 * confirms, and writeExport creates a timestamped folder there holding one copy per name in
 * Game.SAVE_FILES. Work off the UI thread reports back through runOnUiThread, and the main button
 * stays disabled while a job is running.
 */
package com.fenterix.port;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.ContentResolver;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.DocumentsContract;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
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
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * Brings a save of the Monster Hunter Generations Ultimate port into MHXX and makes one for it
 * from the MHXX save. Files and folders are chosen with the platform's document picker.
 */
public class GuSaveActivity extends Activity {

    /**
     * Boolean intent extra that selects export mode; when it is absent the activity imports.
     */
    static final String EXTRA_EXPORT = "export";

    /**
     * Request codes that onActivityResult uses to tell the file picker's result from the folder
     * picker's.
     */
    private static final int PICK_FILE = 1;
    private static final int PICK_FOLDER = 2;

    /**
     * Both flags are set once in onCreate; every user-facing text picks Spanish or English from
     * es.
     */
    private boolean es;
    private boolean export;
    private TextView status;
    /**
     * The single action button; it is disabled while a job runs so a second pick can't start
     * alongside it.
     */
    private Button main;

    private GuSave.Result ready;

    /**
     * Converts dp to pixels for this activity through Look.dp.
     */
    private int dp(int v) { return Look.dp(this, v); }

    @Override
    protected void onCreate(Bundle b) {
        super.onCreate(b);
        // Keeps the screen on for as long as this window is shown.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        // es is read once here, so texts built later all use the language in effect when the
        // activity was created.
        es = Look.es();
        export = getIntent().getBooleanExtra(EXTRA_EXPORT, false);

        LinearLayout card = new LinearLayout(this);
        card.setOrientation(LinearLayout.VERTICAL);
        card.setBackground(Look.plate(this, Look.PANEL, 8));
        card.setPadding(dp(18), dp(12), dp(18), dp(14));

        TextView title = Look.text(this, export ? (es ? "PARTIDA PARA EL PORT DEL GU" : "SAVE FOR THE GU PORT")
                : (es ? "PARTIDA DEL PORT DEL GU" : "SAVE FROM THE GU PORT"), 19, Look.GOLD, true);
        title.setGravity(Gravity.CENTER);
        card.addView(title);

        View line = new View(this);
        line.setBackgroundColor(Look.EDGE);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, dp(1));
        lp.setMargins(dp(40), dp(8), dp(40), dp(6));
        card.addView(line, lp);

        TextView intro = Look.text(this, export ? exportIntro() : importIntro(), 14, Look.TEXT, false);
        intro.setLineSpacing(dp(2), 1f);
        intro.setPadding(0, dp(4), 0, dp(6));
        card.addView(intro);

        TextView warn = Look.text(this, leftOutNote(), 13, Look.ALERT, false);
        warn.setLineSpacing(dp(2), 1f);
        warn.setPadding(dp(10), dp(8), dp(10), dp(8));
        warn.setBackground(Look.plate(this, Look.PAGE, 6, Look.ALERT, 1));
        card.addView(warn);

        status = Look.text(this, "", 14, Look.GOLD, true);
        status.setGravity(Gravity.CENTER);
        status.setPadding(0, dp(8), 0, dp(2));
        card.addView(status);

        LinearLayout row = new LinearLayout(this);
        row.setGravity(Gravity.CENTER);
        row.setPadding(0, dp(8), 0, 0);
        main = Look.button(this, export ? (es ? "Elegir carpeta" : "Choose a folder")
                : (es ? "Elegir archivo" : "Choose the file"), true);
        main.setOnClickListener(v -> pick());
        LinearLayout.LayoutParams mp = new LinearLayout.LayoutParams(0, dp(46), 1f);
        mp.setMargins(dp(6), 0, dp(6), 0);
        row.addView(main, mp);
        Button back = Look.button(this, es ? "Volver" : "Back", false);
        back.setOnClickListener(v -> finish());
        row.addView(back, new LinearLayout.LayoutParams(mp));
        card.addView(row);

        ScrollView sv = new ScrollView(this);
        sv.setBackgroundColor(Look.PAGE);
        sv.setFillViewport(true);
        LinearLayout pad = new LinearLayout(this);
        pad.setGravity(Gravity.CENTER);
        pad.setPadding(dp(28), dp(12), dp(28), dp(12));
        // The card's width is the screen width minus the 28dp padding on each side, capped at
        // 640dp; on a 360dp-wide screen the card gets 304dp.
        int avail = getResources().getDisplayMetrics().widthPixels - dp(56);
        pad.addView(card, new LinearLayout.LayoutParams(Math.min(dp(640), avail), LinearLayout.LayoutParams.WRAP_CONTENT));
        sv.addView(pad);
        setContentView(sv);

        // In export mode with no usable XX save, the button is disabled from the start, so the
        // folder picker can never open.
        if (export && xxSave() == null) {
            main.setEnabled(false);
            showStatus(es ? "Todavía no hay una partida de Monster Hunter XX para exportar."
                          : "There is no Monster Hunter XX save to export yet.", true);
        }
    }

    private String importIntro() {
        return es
            ? "Trae a los cazadores de tu partida del port de Monster Hunter Generations Ultimate (el GU) a Monster Hunter XX: son el mismo juego, así que vienen con su equipo, objetos, Felynes, progreso y tarjetas de gremio.\n\n"
            + "En el GU para teléfonos usa Ajustes, Exportar partida, y elige aquí el archivo system de la carpeta MHGU_save que hizo. En su versión de PC, el archivo system de su carpeta save/save_0.\n\n"
            + "Los tres cazadores de XX que tengas ahora se reemplazan por los del GU. Antes, tu partida actual se guarda entera en save_backups, y puedes volver a ella con Importar partida."
            : "Brings the hunters of your Monster Hunter Generations Ultimate port save (the GU) to Monster Hunter XX: it is the same game, so they come with their equipment, items, Palicoes, progress and guild cards.\n\n"
            + "In the GU for phones use Settings, Export save, and choose here the system file of the MHGU_save folder it made. In its PC version, the system file of its save/save_0 folder.\n\n"
            + "The three XX hunters you have now are replaced by the GU's. Your current save is kept whole in save_backups first, and Import save brings it back.";
    }

    private String exportIntro() {
        return es
            ? "Pasa tu partida de Monster Hunter XX al port de Monster Hunter Generations Ultimate (el GU), con los tres cazadores, su equipo, objetos, Felynes y progreso. Tu partida de XX no cambia.\n\n"
            + "Elige una carpeta y ahí se crea otra, MHGU_save con la fecha, con los archivos system y system_backup del GU. En el GU usa Ajustes, Importar partida, y elige ese archivo system: el GU guarda una copia de su partida antes de reemplazarla."
            : "Takes your Monster Hunter XX save to the Monster Hunter Generations Ultimate port (the GU), with the three hunters, their equipment, items, Palicoes and progress. Your XX save doesn't change.\n\n"
            + "Choose a folder and a new one is made there, MHGU_save with the date, with the GU's files system and system_backup. In the GU use Settings, Import save, and choose that system file: the GU keeps a copy of its save before replacing it.";
    }

    private String leftOutNote() {
        return es
            ? "Qué no pasa: las misiones de evento descargadas (cada juego tiene las suyas) y un ajuste del GU que el GU vuelve a poner solo. Las frases del chat de más de 59 letras se cortan al llegar a XX.\n"
            + "El equipo de un DLC que solo salió en una región puede no verse o no andar en el otro juego: quítatelo antes de pasar la partida."
            : "What doesn't come along: downloaded event quests (each game has its own) and a GU setting the GU sets again by itself. Chat phrases longer than 59 letters are cut when they reach XX.\n"
            + "Equipment from DLC that came out in only one region may not show or work in the other game: take it off before moving the save.";
    }

    /**
     * Status text is drawn in the alert color for errors and in gold otherwise.
     */
    private void showStatus(String s, boolean alert) {
        status.setTextColor(alert ? Look.ALERT : Look.GOLD);
        status.setText(s);
    }

    /**
     * Export asks for a folder tree; import accepts any openable file of any type, because whether
     * it is a GU save is decided afterwards by size and content.
     */
    private void pick() {
        try {
            if (export) {
                startActivityForResult(new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE), PICK_FOLDER);
            } else {
                Intent i = new Intent(Intent.ACTION_OPEN_DOCUMENT);
                i.addCategory(Intent.CATEGORY_OPENABLE);
                i.setType("*/*");
                startActivityForResult(i, PICK_FILE);
            }
        } catch (ActivityNotFoundException e) {
            // A device without a picker activity only gets a status message; the button stays
            // enabled.
            showStatus(es ? "Este teléfono no tiene selector de archivos." : "This phone has no file picker.", true);
        }
    }

    @Override
    protected void onActivityResult(int req, int res, Intent data) {
        super.onActivityResult(req, res, data);
        // A cancelled picker or an empty result returns without touching the UI, so the button
        // keeps its current state.
        if (res != RESULT_OK || data == null || data.getData() == null) return;
        final Uri uri = data.getData();
        // The button is disabled before the worker starts and is enabled again only inside each
        // job's runOnUiThread block.
        main.setEnabled(false);
        showStatus(es ? "Leyendo la partida..." : "Reading the save...", false);
        // Reading and converting do file I/O, so they run on a new thread and post their outcome
        // back to the UI thread.
        if (req == PICK_FILE) {
            new Thread(() -> readGu(uri)).start();
        } else if (req == PICK_FOLDER) {
            new Thread(() -> convertXx(uri)).start();
        }
    }

    // ----- import: GU -> XX -----

    private void readGu(Uri file) {
        // Runs on a worker thread. Every failure is turned into the refuse text, so exactly one of
        // result and refuse ends up non-null for the UI step below.
        String name = file.getLastPathSegment();
        GuSave.Result result = null;
        String refuse = null;
        try {
            // sizeOf returns -1 when the provider can't report a size; that case skips this early
            // check and leaves it to the length test after reading.
            long size = sizeOf(file);
            if (size >= 0 && size != GuSave.GU_SIZE) {
                throw new GuSave.Refused(notGu(size, false), notGu(size, true));
            }
            // One byte more than a GU save, so a longer file shows up by its length
            byte[] gu = readAll(this, file, GuSave.GU_SIZE + 1);
            // A file longer than GU_SIZE is read as GU_SIZE + 1 bytes and fails here. A shorter
            // one fails with its real length, and isGuSave then checks the content of a correctly
            // sized file.
            if (gu.length != GuSave.GU_SIZE || !GuSave.isGuSave(gu)) {
                throw new GuSave.Refused(notGu(gu.length, false), notGu(gu.length, true));
            }
            result = GuSave.guToXx(gu);
            File xx = xxSave();
            // keepDownloads receives the converted data and the current XX save bytes; when it
            // returns true, a note that XX's event quests stay is added to the confirmation
            // message.
            if (xx != null && GuSave.keepDownloads(result.data, readFile(xx))) {
                result.kept = es ? "Las misiones de evento que bajaste en XX se quedan."
                                 : "The event quests you downloaded in XX stay.";
            }
        } catch (GuSave.Refused r) {
            // Refused carries both languages: getMessage holds the English text and the es field
            // the Spanish.
            refuse = es ? r.es : r.getMessage();
        } catch (IOException | RuntimeException e) {
            // Conversion errors thrown as runtime exceptions are reported the same way as read
            // errors, with the exception message appended.
            refuse = (es ? "no se pudo leer ese archivo: " : "that file couldn't be read: ") + e.getMessage();
        }

        // The attempt is recorded whether it was refused or converted; on success result is
        // non-null, so names lists the hunters.
        SaveActivity.record(this, true, "from the GU port: " + name
                + (refuse != null ? " refused: " + refuse : ", converted, hunters " + names(result)));

        // Copied into effectively final locals so the UI lambda can capture them.
        GuSave.Result done = result;
        String reason = refuse;
        runOnUiThread(() -> {
            main.setEnabled(true);
            // A null result means refusal: a dialog is shown instead of the confirmation.
            if (done == null) { refuse(reason); return; }
            showStatus("", false);
            confirmImport(done);
        });
    }

    /**
     * The parameter es shadows the field, so a single method builds either language, and Refused
     * receives the English and the Spanish text from two calls.
     */
    private String notGu(long size, boolean es) {
        return es
            ? "ese archivo no es una partida del port del GU (tiene " + size
                + " bytes; la del GU tiene 5159100). Elige el archivo llamado system de la carpeta que hizo Exportar partida en el GU"
            : "that file isn't a save of the GU port (it has " + size
                + " bytes; the GU's has 5159100). Choose the file named system in the folder the GU's Export save made";
    }

    private void confirmImport(final GuSave.Result result) {
        // current.valid false means there is no current save to keep, and the message says so.
        SaveFolder.Info current = SaveFolder.describe(SaveFolder.active(this));
        // The backup sentence names the current save through SaveFolder.line when one exists;
        // otherwise it says there was none.
        String keeps = current.valid
                ? (es ? "Tu partida de ahora (" + SaveFolder.line(current, true) + ") se guarda antes en save_backups."
                      : "Your save now (" + SaveFolder.line(current, false) + ") is kept in save_backups first.")
                : (es ? "Todavía no tenías una partida." : "You had no save yet.");
        // The confirmation lists the hunters, the backup note, what is left out, the optional
        // downloads note and the restart notice, in that order.
        String msg = (es ? "Cazadores que llegan: " : "Hunters coming in: ") + names(result)
                + "\n\n" + keeps + "\n\n" + leftOutLine(result)
                + (result.kept != null ? " " + result.kept : "")
                + (es ? "\n\nEl juego se reinicia y carga la partida." : "\n\nThe game starts again and loads the save.");
        // Only the affirmative choice stages the save; cancelling changes nothing but the status
        // line.
        Look.notice(this, es ? "¿TRAER ESTA PARTIDA?" : "BRING THIS SAVE IN?", msg,
                new Look.Choice(es ? "Traerla" : "Bring it in", true, () -> stage(result)),
                new Look.Choice(es ? "Cancelar" : "Cancel", false,
                        () -> showStatus(es ? "No se cambió nada." : "Nothing was changed.", false)));
    }

    private void stage(GuSave.Result result) {
        // The converted save is written to save_import, from where it is loaded after the restart
        File staging = new File(AppHome.home(this), "save_import");
        // Any earlier staging tree is removed first, so files from a previous attempt can't mix
        // with this one.
        SaveActivity.deleteTree(staging);
        File dest = new File(staging, Game.XX.titleLow + "/extdata/user");
        try {
            // The same converted bytes are written under each name in Game.SAVE_FILES. If any
            // write fails, the whole staging tree is deleted, so no partial stage is left behind.
            for (String file : Game.SAVE_FILES) writeChecked(new File(dest, file), result.data);
        } catch (IOException e) {
            SaveActivity.deleteTree(staging);
            SaveActivity.record(this, false, "not staged: " + e.getMessage());
            refuse(es ? "No se pudo preparar la partida (" + e.getMessage() + "). No se cambió nada."
                      : "The save couldn't be made ready (" + e.getMessage() + "). Nothing was changed.");
            return;
        }
        // Where the save came from, and the marker that the staged save is complete
        AppHome.writeText(new File(staging, "from.txt"), es ? "el port del GU" : "the GU port");
        // The empty ready file is written after the save files and from.txt, so it appears only
        // once everything before it has been written.
        SaveActivity.writeBytes(new File(staging, "ready"), new byte[0]);
        SaveActivity.record(this, false, "staged for MHXX from the GU port, left out: " + result.leftOut);
        showStatus(es ? "Listo. El juego se reinicia y carga la partida." : "Done. The game starts again and loads the save.", false);
        // The button stays disabled because the game is about to restart.
        main.setEnabled(false);
        // Restart the game, passing this process's id along
        Intent launch = new Intent(this, PhoenixActivity.class);
        launch.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // The current process id is passed to PhoenixActivity as EXTRA_PID.
        launch.putExtra(PhoenixActivity.EXTRA_PID, android.os.Process.myPid());
        startActivity(launch);
    }

    // ----- export: XX -> GU -----

    private File xxSave() {
        // The live XX save in the active save folder; a file of any other size is not taken as one.
        File save = new File(SaveFolder.dataDir(SaveFolder.active(this), Game.XX.titleLow), "system");
        // A missing file has length 0, so it also yields null here.
        return save.length() == GuSave.XX_SIZE ? save : null;
    }

    /**
     * Runs on a worker thread and looks up the XX save again at conversion time; a missing save
     * becomes an IOException and so a refusal.
     */
    private void convertXx(final Uri tree) {
        GuSave.Result result = null;
        String refuse = null;
        try {
            File save = xxSave();
            if (save == null) throw new IOException(es ? "todavía no hay una partida de XX"
                                                       : "there is no XX save yet");
            result = GuSave.xxToGu(readFile(save));
        } catch (GuSave.Refused r) {
            refuse = es ? r.es : r.getMessage();
        } catch (IOException | RuntimeException e) {
            // Only the bare message is kept here; the UI step adds the "couldn't be converted"
            // prefix and the closing period.
            refuse = e.getMessage();
        }
        GuSave.Result done = result;
        String reason = refuse;
        runOnUiThread(() -> {
            main.setEnabled(true);
            if (done == null) {
                refuse((es ? "No se pudo convertir: " : "It couldn't be converted: ") + reason + ".");
                return;
            }
            showStatus("", false);
            String msg = (es ? "Cazadores que pasan: " : "Hunters going: ") + names(done) + "\n\n"
                    + leftOutLine(done)
                    + (es ? "\n\nTu partida de XX no cambia." : "\n\nYour XX save doesn't change.");
            // Confirming starts another worker thread for the copy and carries the picked tree Uri
            // along; the button is disabled again first.
            Look.notice(this, es ? "¿CREAR LA PARTIDA PARA EL GU?" : "MAKE THE SAVE FOR THE GU?", msg,
                    new Look.Choice(es ? "Crearla" : "Make it", true, () -> {
                        main.setEnabled(false);
                        showStatus(es ? "Copiando..." : "Copying...", false);
                        new Thread(() -> writeExport(tree, done)).start();
                    }),
                    new Look.Choice(es ? "Cancelar" : "Cancel", false,
                            () -> showStatus(es ? "No se creó nada." : "Nothing was made.", false)));
        });
    }

    private void writeExport(Uri tree, GuSave.Result result) {
        String made = null;
        String refuse = null;
        try {
            ContentResolver cr = getContentResolver();
            // Turns the tree Uri the picker returned into the document Uri of that folder, so
            // children can be created under it.
            Uri parent = DocumentsContract.buildDocumentUriUsingTree(tree, DocumentsContract.getTreeDocumentId(tree));
            // The folder name carries a timestamp formatted with Locale.US, so its digits and
            // separators don't depend on the device language.
            String name = "MHGU_save_" + new SimpleDateFormat("yyyy-MM-dd_HH-mm-ss", Locale.US).format(new Date());
            Uri folder = DocumentsContract.createDocument(cr, parent, DocumentsContract.Document.MIME_TYPE_DIR, name);
            if (folder == null) throw new IOException(es ? "esa carpeta no admite archivos nuevos"
                                                         : "that folder takes no new files");
            // For each save name, a document is created, opened in "wt" mode so it is truncated,
            // written in full, and then checked against the provider's reported size.
            for (String file : Game.SAVE_FILES) {
                Uri doc = DocumentsContract.createDocument(cr, folder, "application/octet-stream", file);
                // A null document or stream throws with the file name as its message.
                if (doc == null) throw new IOException(file);
                try (OutputStream out = cr.openOutputStream(doc, "wt")) {
                    if (out == null) throw new IOException(file);
                    out.write(result.data);
                }
                long size = sizeOf(doc);
                // An unknown size (-1) skips this check, just as it does on import.
                if (size >= 0 && size != result.data.length) {
                    throw new IOException(file + (es ? " no quedó entero" : " wasn't written whole"));
                }
            }
            // made is set only after every file has passed, and the UI step shows success only
            // when it is non-null.
            made = name;
            Log.i("MH3U", "save for the GU port: " + name + ", hunters " + names(result));
        } catch (IOException | RuntimeException e) {
            refuse = e.getMessage();
        }
        String done = made;
        String reason = refuse;
        runOnUiThread(() -> {
            main.setEnabled(true);
            if (done != null) {
                showStatus(es ? "Listo: carpeta " + done + ". En el GU: Ajustes, Importar partida, y elige su archivo system."
                              : "Done: folder " + done + ". In the GU: Settings, Import save, and choose its system file.", false);
            } else {
                refuse((es ? "No se pudo crear: " : "It couldn't be made: ") + reason + ".");
            }
        });
    }

    /**
     * Null hunter slots are skipped and the rest are joined with commas: ["A", null, "B"] gives
     * "A, B". An empty result, or a null one, gives the "none" text.
     */
    private String names(GuSave.Result result) {
        StringBuilder out = new StringBuilder();
        if (result != null) {
            for (String h : result.hunters) {
                if (h != null) out.append(out.length() > 0 ? ", " : "").append(h);
            }
        }
        return out.length() > 0 ? out.toString()
                                : (es ? "ninguno (la partida no tiene cazadores)" : "none (the save has no hunters)");
    }

    private String leftOutLine(GuSave.Result result) {
        // The Spanish or English list is chosen by es. Entries are joined with "; " and end with a
        // period: ["x", "y"] gives "Left out: x; y."
        List<String> left = es ? result.leftOutEs : result.leftOut;
        if (left.isEmpty()) return es ? "No queda nada afuera de esta partida." : "Nothing of this save is left out.";
        StringBuilder out = new StringBuilder(es ? "Queda afuera: " : "Left out: ");
        for (int i = 0; i < left.size(); i++) out.append(i > 0 ? "; " : "").append(left.get(i));
        return out.append('.').toString();
    }

    /**
     * The status line always shows the message; the dialog is skipped when the activity is
     * finishing, since a background job may report back after the user has left.
     */
    private void refuse(String msg) {
        showStatus(msg, true);
        if (!isFinishing()) Look.notice(this, es ? "NO SE PUDO" : "IT COULDN'T BE DONE", msg,
                new Look.Choice(es ? "Entendido" : "OK", true, null));
    }

    // ----- streams -----

    private long sizeOf(Uri uri) {
        // Asks the provider for OpenableColumns.SIZE; no cursor, no row, a null column or a
        // provider exception all give -1.
        try (Cursor c = getContentResolver().query(uri, new String[] { android.provider.OpenableColumns.SIZE }, null, null, null)) {
            if (c != null && c.moveToFirst() && !c.isNull(0)) return c.getLong(0);
        } catch (RuntimeException ignored) { /* size unknown */ }
        return -1;
    }

    /**
     * Reads at most max bytes and stops at end of stream. A full buffer is returned as is, and a
     * shorter read returns a copy trimmed to the bytes read.
     */
    static byte[] readAll(android.content.Context context, Uri uri, int max) throws IOException {
        try (InputStream in = context.getContentResolver().openInputStream(uri)) {
            if (in == null) throw new IOException(Look.es() ? "no se pudo abrir" : "it couldn't be opened");
            byte[] buf = new byte[max];
            int n = 0;
            while (n < max) {
                int r = in.read(buf, n, max - n);
                if (r <= 0) break;
                n += r;
            }
            return n == max ? buf : Arrays.copyOf(buf, n);
        }
    }

    private byte[] readFile(File f) throws IOException {
        // The buffer is sized from the file's length at call time; a read that ends before filling
        // it throws rather than returning a short array.
        byte[] data = new byte[(int) f.length()];
        try (FileInputStream in = new FileInputStream(f)) {
            int n = 0;
            while (n < data.length) {
                int r = in.read(data, n, data.length - n);
                if (r <= 0) break;
                n += r;
            }
            if (n != data.length) throw new IOException(es ? "la partida no se leyó entera" : "the save wasn't read whole");
        }
        return data;
    }

    /**
     * Writes to a sibling .tmp file and renames it over dst only after its length matches the
     * data, so dst never holds a partial write from this method. On failure the .tmp file is
     * deleted.
     */
    private static void writeChecked(File dst, byte[] data) throws IOException {
        File dir = dst.getParentFile();
        if (dir != null && !dir.isDirectory() && !dir.mkdirs()) throw new IOException("couldn't make " + dir);
        File tmp = new File(dir, dst.getName() + ".tmp");
        try (FileOutputStream out = new FileOutputStream(tmp)) {
            out.write(data);
            // sync forces the bytes to storage before the rename.
            out.getFD().sync();
        }
        if (tmp.length() != data.length || !tmp.renameTo(dst)) {
            tmp.delete();
            throw new IOException("couldn't write " + dst.getName());
        }
    }
}
