/*
 * Lets the player pick a GPU driver .zip and installs it without blocking the screen. onCreate
 * builds the page through Look.page and keeps the status line and main button. pick opens the
 * system picker, and onActivityResult hands the chosen file to install on a worker thread. install
 * unpacks the zip into a hidden .incoming folder and checks its meta.json. It then renames that
 * folder to the driver's name and posts the outcome back to the UI thread.
 */
package com.fenterix.port;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.widget.Button;
import android.widget.TextView;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

/**
 * Installs a GPU driver of the player's own: a .zip whose meta.json names the library it holds,
 * unpacked into user/gpu_drivers/<its name>, where the game's GPU driver setting finds it.
 */
public class DriverActivity extends Activity {

    /**
     * Request code matched in onActivityResult, so a result from any other request is ignored.
     */
    private static final int PICK_ZIP = 1;

    /**
     * Read once in onCreate; the worker thread reads it too, so every message of one install is in
     * the same language.
     */
    private boolean es;
    private TextView status;
    /**
     * Disabled from the start of an install until its result is posted, so a second install cannot
     * start on the same .incoming folder.
     */
    private Button main;

    @Override
    protected void onCreate(Bundle b) {
        super.onCreate(b);
        es = Look.es();
        main = Look.button(this, es ? "Elegir el .zip del driver" : "Choose the driver .zip", true);
        main.setOnClickListener(v -> pick());
        // Look.page places main beside Back, gives it focus and returns the status line that every
        // later message goes to.
        status = Look.page(this, es ? "DRIVER DE GPU" : "GPU DRIVER",
                es ? "Instala un driver de GPU propio: un .zip con su meta.json, como los de Turnip para Adreno. Después elígelo en Ajustes \u203a Gráficos y audio \u203a Driver de GPU. Si el juego se cierra con él, vuelve a elegir Sistema ahí."
                   : "Installs a GPU driver of your own: a .zip with its meta.json, such as the Turnip builds for Adreno. Then choose it in Settings \u203a Graphics & Audio \u203a GPU driver. If the game closes with it, choose System there again.",
                main);
    }

    private void pick() {
        Intent i = new Intent(Intent.ACTION_OPEN_DOCUMENT);
        i.addCategory(Intent.CATEGORY_OPENABLE);
        i.setType("application/zip");
        // When the phone has no picker, Look.pick writes an alert into status instead of throwing.
        Look.pick(this, i, PICK_ZIP, status);
    }

    @Override
    protected void onActivityResult(int req, int res, Intent data) {
        super.onActivityResult(req, res, data);
        // A cancelled picker changes nothing.
        if (req != PICK_ZIP || res != RESULT_OK || data == null || data.getData() == null) return;
        Uri uri = data.getData();
        main.setEnabled(false);
        status.setTextColor(Look.GOLD);
        status.setText(es ? "Instalando..." : "Installing...");
        // Unpacking reads the whole zip, so it runs off the main thread; install touches views
        // only through runOnUiThread.
        new Thread(() -> install(uri)).start();
    }

    private void install(Uri uri) {
        File drivers = new File(ProfileZipActivity.userDir(this), "gpu_drivers");
        // Unpacked beside the drivers first, so a zip that is no driver leaves nothing behind and
        // a good one moves in with one rename.
        File incoming = new File(drivers, ".incoming");
        // Clears anything a stopped earlier run left, so its files cannot mix into this driver.
        SaveFolder.deleteTree(incoming);
        // A non-null refuse marks failure; name may already be set when a later step refuses, and
        // the message checks refuse first.
        String name = null;
        String refuse = null;
        try {
            try (InputStream in = getContentResolver().openInputStream(uri)) {
                // openInputStream can return null, and the null case is turned into the same
                // refusal path as a read error.
                if (in == null) throw new IOException(es ? "no se pudo abrir" : "it couldn't be opened");
                ProfileZipActivity.unzip(in, incoming, es);
            }
            String library = "";
            String named = "";
            try {
                JSONObject meta = new JSONObject(AppHome.read(new File(incoming, "meta.json")));
                // optString gives "" for a missing key, so a meta.json without libraryName falls
                // to the refusal below.
                library = meta.optString("libraryName").trim();
                named = meta.optString("name").trim();
            } catch (JSONException e) {
                // No meta.json, or not JSON: not a driver.
            }
            // The named library must be a regular file inside the unpacked folder; a libraryName
            // pointing at a folder or at nothing is refused.
            if (library.isEmpty() || !new File(incoming, library).isFile()) throw new IOException(es
                    ? "ese .zip no es un driver: su meta.json tiene que nombrar la biblioteca que trae"
                    : "that .zip isn't a driver: its meta.json has to name the library it holds");
            // For example, {"name":"Turnip","libraryName":"libvk.so"} installs into
            // gpu_drivers/Turnip; with a blank name it goes to gpu_drivers/libvk.so.
            name = named.isEmpty() ? library : named;
            File target = new File(drivers, name);
            // The check runs before the delete below, so a name that ProfileZipActivity.inside
            // refuses removes nothing.
            if (!ProfileZipActivity.inside(drivers, target)) throw new IOException(es
                    ? "su nombre no sirve de carpeta: " + name : "its name can't be a folder's: " + name);
            // A driver of the same name is replaced.
            SaveFolder.deleteTree(target);
            // renameTo reports failure by returning false, not by throwing, so the false is turned
            // into a refusal here.
            if (!incoming.renameTo(target)) throw new IOException("couldn't put " + name + " in place");
        } catch (IOException | RuntimeException e) {
            // RuntimeException is caught as well, so a malformed zip or meta.json ends as a shown
            // refusal instead of killing the thread.
            refuse = e.getMessage();
        } finally {
            // After a successful rename .incoming no longer exists; after a refusal this removes
            // whatever was unpacked.
            SaveFolder.deleteTree(incoming);
            // An empty drivers folder goes too (delete refuses a folder with drivers in it), so a
            // refusal leaves nothing behind.
            drivers.delete();
        }
        Log.i("MH3U", "driver import: " + (refuse != null ? "refused: " + refuse : "installed " + name));
        // Effectively final copies, so the lambda below can capture them.
        String done = name;
        String reason = refuse;
        runOnUiThread(() -> {
            main.setEnabled(true);
            // A refusal shows in ALERT; a success stays GOLD and tells where to choose the driver.
            status.setTextColor(reason != null ? Look.ALERT : Look.GOLD);
            status.setText(reason != null ? (es ? "No se instaló: " : "Not installed: ") + reason + "."
                    : es ? "Instalado: " + done + ". Elígelo en Ajustes \u203a Gráficos y audio \u203a Driver de GPU."
                         : "Installed: " + done + ". Choose it in Settings \u203a Graphics & Audio \u203a GPU driver.");
        });
    }
}
