package com.fenterix.port;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ProviderInfo;
import android.net.Uri;
import android.os.Environment;
import android.provider.DocumentsContract;
import android.view.View;

import com.android.externalstorage.SharedStorageProvider;

import org.robolectric.Robolectric;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.file.Files;
import java.util.Arrays;

/**
 * What the save pages' tests share: saves made in code at the games' sizes, the phone's parts
 * around the pages (the storage provider, the picker's answer, the restart), and a look at the
 * result.
 */
final class Saves {
    private Saves() {}

    static final String XX = Game.XX.titleLow;
    static final String SDMC = "Nintendo 3DS/" + SaveFolder.ZEROS + "/" + SaveFolder.ZEROS
            + "/extdata/00000000/" + Game.XX.extId + "/user";
    // Where XX's event quests and its slots lie.
    private static final int DOWNLOADS = 45_696, SLOT0 = 1_205_364, SLOT = 1_173_440;

    /**
     * An XX save with the first slots flagged and named, and bytes in every part: the shared
     * part (the mark, telling saves apart), each filled slot's first chat phrase and last byte,
     * the bytes after the third slot, and with downloads the event quests.
     */
    static byte[] xx(int hunters, boolean downloads, int mark) {
        byte[] b = new byte[Game.XX.systemSize];
        put32(b, 0, 198);
        put32(b, 8, 28);
        put32(b, 12, DOWNLOADS);
        for (int s = 0; s < 3; s++) put32(b, 16 + s * 4, SLOT0 + s * SLOT);
        b[100] = (byte) mark;
        for (int s = 0; s < hunters; s++) {
            int slot = SLOT0 + s * SLOT;
            b[4 + s] = 1;
            System.arraycopy(("Hunter" + s).getBytes(), 0, b, slot, 7);
            b[slot + 1_167_497] = 'H';
            b[slot + 1_167_498] = 'i';
            b[slot + SLOT - 1] = (byte) (s + 1);
        }
        b[b.length - 1] = 9;
        if (downloads) b[DOWNLOADS + mark] = 1;
        return b;
    }

    /** The save with another save's event quests in their place. */
    static byte[] withDownloads(byte[] save, byte[] from) {
        byte[] out = save.clone();
        System.arraycopy(from, DOWNLOADS, out, DOWNLOADS, SLOT0 - DOWNLOADS);
        return out;
    }

    private static void put32(byte[] b, int at, int v) {
        for (int i = 0; i < 4; i++) b[at + i] = (byte) (v >> (8 * i));
    }

    /** The game's save folder for XX, where the game reads it. */
    static File live() {
        return SaveFolder.dataDir(SaveFolder.active(Host.app()), XX);
    }

    /** A save's system and system_backup, both with the same bytes. */
    static void save(File folder, byte[] bytes) throws IOException {
        write(new File(folder, "system"), bytes);
        write(new File(folder, "system_backup"), bytes);
    }

    static File storage(String path) {
        return new File(Environment.getExternalStorageDirectory(), path);
    }

    static void write(File file, byte[] bytes) throws IOException {
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), bytes);
    }

    /** A file of that size and nothing in it. */
    static void sized(File file, long size) throws IOException {
        file.getParentFile().mkdirs();
        try (RandomAccessFile f = new RandomAccessFile(file, "rw")) { f.setLength(size); }
    }

    static byte[] read(File file) throws IOException {
        return Files.readAllBytes(file.toPath());
    }

    /** Whether a backup in save_backups holds this XX save. */
    static boolean kept(byte[] save) throws IOException {
        File[] backups = SaveFolder.backups(Host.app()).listFiles();
        if (backups != null) for (File b : backups) {
            File system = new File(SaveFolder.dataDir(b, XX), "system");
            if (system.isFile() && Arrays.equals(save, read(system))) return true;
        }
        return false;
    }

    /** Whether anything waits for the next start. */
    static boolean staged() {
        File home = Host.home(Host.app());
        return new File(home, "save_import/ready").exists() || new File(home, "save_import_extra/ready").exists();
    }

    /** The system's storage provider, registered where a phone holds it. */
    static void documents() {
        ProviderInfo info = new ProviderInfo();
        info.authority = SharedStorageProvider.AUTHORITY;
        info.exported = true;
        info.grantUriPermissions = true;
        info.readPermission = info.writePermission = android.Manifest.permission.MANAGE_DOCUMENTS;
        Robolectric.buildContentProvider(SharedStorageProvider.Transport.class).create(info);
    }

    /** A folder of shared storage as the picker hands it back. */
    static Uri tree(String path) {
        new File(Environment.getExternalStorageDirectory(), path).mkdirs();
        return DocumentsContract.buildTreeDocumentUri(SharedStorageProvider.AUTHORITY, "primary:" + path);
    }

    static Uri document(String path) {
        return DocumentsContract.buildDocumentUri(SharedStorageProvider.AUTHORITY, "primary:" + path);
    }

    /** A page as the game's settings open it, for export or import. */
    static <T extends Activity> T open(Class<T> page, String exportExtra, boolean export) {
        return Robolectric.buildActivity(page, new Intent(Host.app(), page).putExtra(exportExtra, export)).setup().get();
    }

    static View root(Activity page) {
        return page.getWindow().getDecorView();
    }

    /** The picker's part: the page's request answered with what the player picked. */
    static void picked(Activity page, Uri uri) {
        Intent asked = shadowOf(page).getNextStartedActivity();
        shadowOf(page).receiveResult(asked, Activity.RESULT_OK, new Intent().setData(uri));
    }

    /** Through the app's folder browser: into each folder by name, then Use this folder. */
    static void browse(String... names) {
        for (String name : names) Host.clickDialog(name);
        Host.clickDialog("Use this folder");
    }

    /**
     * The restart the page asked for: PhoenixActivity ends its process and starts the launcher;
     * the restarted app then enters the game, which applies what was staged before it starts.
     */
    static void restart() {
        assertTrue(Host.until(Saves::staged, 10000));
        Host.phoenix(shadowOf(Host.app()).getNextStartedActivity());
        GameActivity.entered = true;
        Robolectric.buildActivity(GameActivity.class).setup();
        assertFalse(staged());
    }
}
