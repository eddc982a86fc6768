package com.fenterix.port;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.widget.Button;
import android.widget.TextView;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

/**
 * The player's setup as one zip: the settings file and the user folder without its save data,
 * which has its own export. Export writes it into a file the player creates with the system's
 * picker; import puts a picked one in place, keeps the setup it replaces in profile_backups, and
 * restarts the game.
 */
public class ProfileZipActivity extends Activity {

    static final String EXTRA_IMPORT = "import";

    private static final int PICK_ZIP = 1;
    private static final int CREATE_ZIP = 2;
    /** The game's settings file, in the settings folder. */
    private static final String INI = "mh4u-app.ini";

    private boolean es;
    private boolean importing;
    private TextView status;
    private Button main;

    @Override
    protected void onCreate(Bundle b) {
        super.onCreate(b);
        es = Look.es();
        importing = getIntent().getBooleanExtra(EXTRA_IMPORT, false);
        main = Look.button(this, importing ? (es ? "Elegir el .zip del perfil" : "Choose the profile .zip")
                : (es ? "Guardar el perfil" : "Save the profile"), true);
        main.setOnClickListener(v -> pick());
        status = Look.page(this, importing ? (es ? "IMPORTAR PERFIL" : "IMPORT PROFILE")
                        : (es ? "EXPORTAR PERFIL" : "EXPORT PROFILE"),
                importing
                    ? (es ? "Trae un perfil exportado con la app: los ajustes, los mods, los trucos, los drivers y las imágenes. Tu partida no cambia. Lo que tienes ahora se guarda antes en profile_backups, y el juego se reinicia."
                          : "Brings in a profile exported with the app: the settings, mods, cheats, drivers and pictures. Your save doesn't change. What you have now is kept in profile_backups first, and the game restarts.")
                    : (es ? "Guarda en un .zip tus ajustes y tu carpeta user: los mods, los trucos, los drivers y las imágenes. La partida no va dentro: tiene su propia exportación."
                          : "Saves your settings and your user folder in a .zip: the mods, cheats, drivers and pictures. The save isn't in it: it has its own export."),
                main);
    }

    private void say(String s, boolean alert) {
        status.setTextColor(alert ? Look.ALERT : Look.GOLD);
        status.setText(s);
    }

    private void pick() {
        Intent i = new Intent(importing ? Intent.ACTION_OPEN_DOCUMENT : Intent.ACTION_CREATE_DOCUMENT);
        i.addCategory(Intent.CATEGORY_OPENABLE);
        i.setType("application/zip");
        if (!importing) i.putExtra(Intent.EXTRA_TITLE, "profile_" + stamp() + ".zip");
        Look.pick(this, i, importing ? PICK_ZIP : CREATE_ZIP, status);
    }

    @Override
    protected void onActivityResult(int req, int res, Intent data) {
        super.onActivityResult(req, res, data);
        // A cancelled picker changes nothing.
        if (res != RESULT_OK || data == null || data.getData() == null) return;
        Uri uri = data.getData();
        main.setEnabled(false);
        say(es ? "Un momento..." : "One moment...", false);
        new Thread(() -> {
            if (req == PICK_ZIP) bringIn(uri); else export(uri);
        }).start();
    }

    /** Whether a name at the top of the user folder is the save's, which the profile leaves out. */
    private static boolean saveData(String name) {
        return name.equals("sdmc") || name.equals(SaveFolder.MARKER);
    }

    private void export(Uri uri) {
        String refuse = null;
        try (OutputStream file = getContentResolver().openOutputStream(uri, "wt")) {
            if (file == null) throw new IOException(es ? "no se pudo abrir" : "it couldn't be opened");
            ZipOutputStream zip = new ZipOutputStream(file);
            File ini = new File(AppHome.data(this), INI);
            if (ini.isFile()) add(zip, ini, INI);
            for (File f : list(userDir(this))) if (!saveData(f.getName())) add(zip, f, "user/" + f.getName());
            zip.finish();
        } catch (IOException | RuntimeException e) {
            refuse = e.getMessage();
        }
        Log.i("MH3U", "profile export: " + (refuse != null ? "failed: " + refuse : "written"));
        String reason = refuse;
        runOnUiThread(() -> ended(reason == null
                ? (es ? "Listo: el perfil está guardado." : "Done: the profile is saved.")
                : (es ? "No se pudo guardar: " : "It couldn't be saved: ") + reason + ".", reason != null));
    }

    private static void add(ZipOutputStream zip, File f, String name) throws IOException {
        if (f.isDirectory()) {
            for (File child : list(f)) add(zip, child, name + "/" + child.getName());
            return;
        }
        zip.putNextEntry(new ZipEntry(name));
        try (FileInputStream in = new FileInputStream(f)) {
            pipe(in, zip);
        }
        zip.closeEntry();
    }

    private void bringIn(Uri uri) {
        File home = AppHome.home(this);
        File user = userDir(this);
        File staging = new File(home, "profile_import");
        SaveFolder.deleteTree(staging);
        String refuse = null;
        File aside = new File(home, "profile_backups/" + stamp());
        try {
            try (InputStream in = getContentResolver().openInputStream(uri)) {
                if (in == null) throw new IOException(es ? "no se pudo abrir" : "it couldn't be opened");
                unzip(in, staging, es);
            }
            // A profile holds the settings file and the user folder, and nothing else.
            String[] names = staging.list();
            boolean profile = names != null && names.length > 0;
            if (profile) for (String n : names) profile &= n.equals(INI) || n.equals("user");
            if (!profile) throw new IOException(es
                    ? "ese archivo no es un perfil exportado con la app (lleva mh4u-app.ini y la carpeta user, nada más)"
                    : "that file isn't a profile exported with the app (it holds mh4u-app.ini and the user folder, nothing else)");
            // The setup in place goes aside first, then the profile's takes its place. The save
            // stays where it is on both sides.
            File ini = new File(AppHome.data(this), INI);
            move(ini, new File(aside, INI));
            for (File f : list(user)) if (!saveData(f.getName())) move(f, new File(aside, "user/" + f.getName()));
            for (File f : list(new File(staging, "user"))) if (!saveData(f.getName())) move(f, new File(user, f.getName()));
            move(new File(staging, INI), ini);
        } catch (IOException | RuntimeException e) {
            refuse = e.getMessage();
        } finally {
            SaveFolder.deleteTree(staging);
        }
        Log.i("MH3U", "profile import: " + (refuse != null ? "refused: " + refuse : "in place, the old one in " + aside));
        String reason = refuse;
        runOnUiThread(() -> {
            if (reason != null) {
                ended((es ? "No se importó: " : "Not imported: ") + reason + ".", true);
                return;
            }
            say(es ? "Listo. Lo que tenías quedó en profile_backups/" + aside.getName() + ". El juego se reinicia."
                   : "Done. What you had is kept in profile_backups/" + aside.getName() + ". The game starts again.", false);
            // The game restarts through the entry, passing this process's id along.
            Intent launch = new Intent(this, PhoenixActivity.class);
            launch.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            launch.putExtra(PhoenixActivity.EXTRA_PID, android.os.Process.myPid());
            startActivity(launch);
        });
    }

    /** Shows how the work ended and gives the button back. */
    private void ended(String text, boolean alert) {
        main.setEnabled(true);
        say(text, alert);
    }

    /** Moves a file or folder, making the folders it goes into; a missing one is left be. */
    private static void move(File from, File to) throws IOException {
        if (!from.exists()) return;
        File parent = to.getParentFile();
        if (parent != null && !parent.isDirectory() && !parent.mkdirs()) throw new IOException("couldn't make " + parent);
        if (!from.renameTo(to)) throw new IOException("couldn't move " + from + " to " + to);
    }

    private static File[] list(File dir) {
        File[] files = dir.listFiles();
        return files != null ? files : new File[0];
    }

    private static String stamp() {
        // Locale.US keeps the digits ASCII whatever the device's language.
        return new SimpleDateFormat("yyyy-MM-dd_HH-mm-ss", Locale.US).format(new Date());
    }

    // ----- shared with the other pages the game opens -----

    /** The user folder the game runs with: the last user= of launch.txt, else home/user. */
    static File userDir(Context c) {
        return LogShareActivity.modsDir(c).getParentFile().getParentFile();
    }

    /** Whether f lies inside dir, once ".." and links are resolved. */
    static boolean inside(File dir, File f) throws IOException {
        return f.getCanonicalPath().startsWith(dir.getCanonicalPath() + File.separator);
    }

    /**
     * Unpacks a zip into dir. An entry that would land outside dir is refused before anything of
     * it is written, and the refusal throws; the caller removes what came before it.
     */
    static void unzip(InputStream in, File dir, boolean es) throws IOException {
        try (ZipInputStream zip = new ZipInputStream(in)) {
            for (ZipEntry e; (e = zip.getNextEntry()) != null; ) {
                File f = new File(dir, e.getName());
                if (!inside(dir, f)) throw new IOException(es
                        ? "su entrada " + e.getName() + " quedaría fuera de su carpeta"
                        : "its entry " + e.getName() + " would land outside its folder");
                if (e.isDirectory()) {
                    f.mkdirs();
                    continue;
                }
                File parent = f.getParentFile();
                if (!parent.isDirectory() && !parent.mkdirs()) throw new IOException("couldn't make " + parent);
                try (FileOutputStream out = new FileOutputStream(f)) {
                    pipe(zip, out);
                }
            }
        }
    }

    static void pipe(InputStream in, OutputStream out) throws IOException {
        byte[] block = new byte[65536];
        for (int n; (n = in.read(block)) > 0; ) out.write(block, 0, n);
    }
}
