/*
 * Lets the player pick one or more images with the system document picker and copies each into the
 * pictures folder under the user folder, on a background thread. onActivityResult gathers the
 * picked Uris, turns the button off and hands them to copy. copy sorts each file into copied,
 * refused or failed and reports all three lists on the UI thread. A file is judged only by its
 * first bytes, and it is stored under the provider's display name cut to its last part.
 */
package com.fenterix.port;

import android.app.Activity;
import android.content.ClipData;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.OpenableColumns;
import android.util.Log;
import android.widget.Button;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

/** Copies pictures the player picks, JPEG or PNG, several at once, into user/pictures. */
public class PicturesActivity extends Activity {

    /**
     * Request code that onActivityResult matches; it is the only request this page starts.
     */
    private static final int PICK_PICTURES = 1;

    /**
     * Picks Spanish or English for every text on the page; it is read once in onCreate.
     */
    private boolean es;
    private TextView status;
    private Button main;

    @Override
    protected void onCreate(Bundle b) {
        super.onCreate(b);
        es = Look.es();
        main = Look.button(this, es ? "Elegir imágenes" : "Choose pictures", true);
        main.setOnClickListener(v -> pick());
        status = Look.page(this, es ? "IMÁGENES" : "PICTURES",
                es ? "Copia imágenes JPEG o PNG a la carpeta pictures del juego. Puedes elegir varias a la vez; una con el mismo nombre se reemplaza."
                   : "Copies JPEG or PNG pictures into the game's pictures folder. You can choose several at once; one of the same name is replaced.",
                main);
    }

    private void pick() {
        Intent i = new Intent(Intent.ACTION_OPEN_DOCUMENT);
        i.addCategory(Intent.CATEGORY_OPENABLE);
        i.setType("image/*");
        i.putExtra(Intent.EXTRA_MIME_TYPES, new String[] { "image/jpeg", "image/png" });
        i.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
        Look.pick(this, i, PICK_PICTURES, status);
    }

    @Override
    protected void onActivityResult(int req, int res, Intent data) {
        super.onActivityResult(req, res, data);
        // A different request code, a cancelled picker or an empty result leaves the page as it
        // was.
        if (req != PICK_PICTURES || res != RESULT_OK || data == null) return;
        // Several pictures come as clip data, a single one may come as the data alone.
        List<Uri> picked = new ArrayList<>();
        ClipData clip = data.getClipData();
        if (clip != null) for (int n = 0; n < clip.getItemCount(); n++) picked.add(clip.getItemAt(n).getUri());
        else if (data.getData() != null) picked.add(data.getData());
        // With nothing picked, the button stays on and the status keeps its text.
        if (picked.isEmpty()) return;
        // The button stays off until copy posts its result, so a second pick can't start a second
        // thread on the same folder.
        main.setEnabled(false);
        status.setTextColor(Look.GOLD);
        status.setText(es ? "Copiando..." : "Copying...");
        // Content is read and written off the UI thread; copy sends its report back through
        // runOnUiThread.
        new Thread(() -> copy(picked)).start();
    }

    private void copy(List<Uri> picked) {
        File dir = new File(ProfileZipActivity.userDir(this), "pictures");
        // If the folder can't be made, each FileOutputStream below throws, and every file lands in
        // failed.
        dir.mkdirs();
        List<String> copied = new ArrayList<>();
        List<String> refused = new ArrayList<>();
        List<String> failed = new ArrayList<>();
        for (Uri uri : picked) {
            String name = nameOf(uri);
            File to = new File(dir, name);
            try (InputStream in = getContentResolver().openInputStream(uri)) {
                // openInputStream may return null; it is turned into an IOException so the file is
                // listed as failed with this message.
                if (in == null) throw new IOException(es ? "no se pudo abrir" : "it couldn't be opened");
                // The first bytes tell a JPEG or a PNG, whatever the name says.
                byte[] head = new byte[8];
                int n = 0;
                // read may return fewer bytes than asked, so it loops until eight bytes or the end
                // of the stream; a 5-byte file ends with n = 5.
                for (int r; n < head.length && (r = in.read(head, n, head.length - n)) > 0; ) n += r;
                if (!picture(head, n)) {
                    refused.add(name);
                    // continue still closes the input through try-with-resources; nothing is
                    // written, so a file already at that name stays.
                    continue;
                }
                try (FileOutputStream out = new FileOutputStream(to)) {
                    // The header bytes already taken from the stream go first, then pipe copies
                    // the rest of the same stream.
                    out.write(head, 0, n);
                    ProfileZipActivity.pipe(in, out);
                }
                copied.add(name);
            } catch (IOException | RuntimeException e) {
                // Deletes whatever is at the target name, so a partly written copy doesn't stay
                // behind.
                to.delete();
                failed.add(name + " (" + e.getMessage() + ")");
            }
        }
        Log.i("MH3U", "pictures: copied " + copied + ", refused " + refused + ", failed " + failed);
        StringBuilder said = new StringBuilder();
        if (!copied.isEmpty()) said.append(es ? "Copiadas a pictures: " : "Copied into pictures: ").append(String.join(", ", copied)).append('.');
        if (!refused.isEmpty()) said.append(said.length() > 0 ? "\n" : "").append(es ? "No son imágenes JPEG ni PNG: " : "Not a JPEG or PNG picture: ").append(String.join(", ", refused)).append('.');
        if (!failed.isEmpty()) said.append(said.length() > 0 ? "\n" : "").append(es ? "No se pudieron copiar: " : "Couldn't be copied: ").append(String.join(", ", failed)).append('.');
        // The status turns to the alert color when any file was refused or failed, even if others
        // were copied.
        boolean alert = !refused.isEmpty() || !failed.isEmpty();
        runOnUiThread(() -> {
            main.setEnabled(true);
            status.setTextColor(alert ? Look.ALERT : Look.GOLD);
            status.setText(said);
        });
    }

    /**
     * A JPEG needs only its first three bytes to match. A PNG needs all eight to equal the
     * signature, so any file shorter than eight bytes is never a PNG; Arrays.equals compares whole
     * arrays, which works because head is always eight long.
     */
    private static boolean picture(byte[] head, int n) {
        boolean jpeg = n >= 3 && (head[0] & 0xff) == 0xFF && (head[1] & 0xff) == 0xD8 && (head[2] & 0xff) == 0xFF;
        byte[] png = { (byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1A, '\n' };
        return jpeg || (n == 8 && java.util.Arrays.equals(head, png));
    }

    /** The picked file's own name, as the picker shows it. */
    private String nameOf(Uri uri) {
        String name = null;
        try (Cursor c = getContentResolver().query(uri, new String[] { OpenableColumns.DISPLAY_NAME }, null, null, null)) {
            if (c != null && c.moveToFirst()) name = c.getString(0);
        } catch (RuntimeException ignored) {
            // No name from the provider: the Uri's own is used.
        }
        // When the provider gives no name, or its query throws, the Uri's last path segment is
        // used instead.
        if (name == null) name = uri.getLastPathSegment();
        // Only the last part, so the copy stays in the pictures folder.
        return new File(name).getName();
    }
}
