/*
 * Robolectric tests of the pages the game's settings open: licences, the home-screen shortcut, the
 * GPU driver import, picture import, and the profile export and import. The open helper plays the
 * native side: it starts GameActivity, runs the static call and builds the page from the intent
 * that call started. The pick helper stands in for the system picker by clicking the page's button
 * and returning the chosen intent as an OK result. waitFor then waits up to 10 seconds for the
 * page's answer, since it comes later than the click.
 */
package com.fenterix.port;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ClipData;
import android.content.Intent;
import android.content.pm.ShortcutInfo;
import android.content.pm.ShortcutManager;
import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

/** The pages the game's settings open: each opened by its GameActivity call, as the native side does. */
@RunWith(RobolectricTestRunner.class)
public class GamePagesTest {

    /** Runs the game as the entry leaves it, makes the native side's call, and opens the page it starts. */
    private static <T extends Activity> T open(Runnable call, Class<T> page) {
        // The flag goes up before the build, so the game is created as the entry leaves it.
        GameActivity.entered = true;
        GameActivity game = Robolectric.buildActivity(GameActivity.class).setup().get();
        call.run();
        Intent started = shadowOf(game).getNextStartedActivity();
        assertEquals(page.getName(), started.getComponent().getClassName());
        // The started intent itself builds the page, so any extras it carries reach the page.
        return Robolectric.buildActivity(page, started).setup().get();
    }

    /** The system picker's part: the page's main button asks, and the player's choice comes back. */
    private static void pick(Activity page, String button, Intent chosen) {
        Host.click(page.getWindow().getDecorView(), button);
        // The request the page made is taken off the queue, so the result goes back under its own
        // request code.
        Intent asked = shadowOf(page).getNextStartedActivityForResult().intent;
        // receiveResult delivers the choice to the page as the picker's answer, with RESULT_OK.
        shadowOf(page).receiveResult(asked, Activity.RESULT_OK, chosen);
    }

    private static void waitFor(Activity page, String text) {
        boolean shown = Host.until(() -> Host.screen(page).contains(text), 10000);
        // The screen text is the failure message, so a failed wait shows what the page said.
        assertTrue(Host.screen(page), shown);
    }

    /**
     * Entries alternate name and text: zip("a.zip", "n1", "t1", "n2", "t2") holds two entries, and
     * an odd count throws on entries[i + 1].
     */
    private static File zip(String name, String... entries) throws IOException {
        File f = new File(Host.app().getCacheDir(), name);
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(f))) {
            for (int i = 0; i < entries.length; i += 2) {
                zip.putNextEntry(new ZipEntry(entries[i]));
                zip.write(entries[i + 1].getBytes(StandardCharsets.UTF_8));
            }
        }
        return f;
    }

    private static File file(File dir, String path, String text) throws IOException {
        File f = new File(dir, path);
        f.getParentFile().mkdirs();
        Files.write(f.toPath(), text.getBytes(StandardCharsets.UTF_8));
        return f;
    }

    private static String read(File f) throws IOException {
        return new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8);
    }

    @Test public void licencesShowTheBundledLicencesFromTheAsset() {
        LicensesActivity page = open(GameActivity::showLicenses, LicensesActivity.class);
        String screen = Host.screen(page);
        for (String part : new String[] { "LICENCES", "SDL", "PYTHON SOFTWARE FOUNDATION LICENSE", "ZIG", "Back" })
            assertTrue(part, screen.contains(part));
    }

    @Test public void shortcutIsPinnedOrTheLauncherSaysItCannot() {
        ShortcutActivity page = open(GameActivity::showShortcut, ShortcutActivity.class);
        ShortcutManager shortcuts = page.getSystemService(ShortcutManager.class);
        // With pinning unsupported the page says so, and nothing is pinned.
        shadowOf(shortcuts).setIsRequestPinShortcutSupported(false);
        Host.click(page.getWindow().getDecorView(), "Add to the home screen");
        assertTrue(Host.screen(page).contains("This launcher can't pin shortcuts"));
        assertTrue(shortcuts.getPinnedShortcuts().isEmpty());

        shadowOf(shortcuts).setIsRequestPinShortcutSupported(true);
        Host.click(page.getWindow().getDecorView(), "Add to the home screen");
        // The pin request is only a request, so the page asks the player to confirm the shortcut.
        assertTrue(Host.screen(page).contains("confirm the shortcut"));
        List<ShortcutInfo> pinned = shortcuts.getPinnedShortcuts();
        assertEquals(1, pinned.size());
        // It starts the app as its icon does, through the entry.
        assertEquals(GameFolderActivity.class.getName(), pinned.get(0).getIntent().getComponent().getClassName());
    }

    @Test public void driverZipIsInstalledUnderItsNameAndANonDriverLeavesNothing() throws IOException {
        DriverActivity page = open(GameActivity::showDriverImport, DriverActivity.class);
        File drivers = new File(Host.home(page), "user/gpu_drivers");

        // meta.json names a library that the zip does not hold, so it is not taken for a driver
        // and nothing is made, not even the drivers folder.
        File bad = zip("bad.zip", "meta.json", "{\"name\":\"Broken\",\"libraryName\":\"vulkan.missing.so\"}",
                "readme.txt", "no library here");
        pick(page, "Choose the driver .zip", new Intent().setData(Uri.fromFile(bad)));
        waitFor(page, "Not installed: that .zip isn't a driver");
        assertFalse(drivers.exists());

        // A driver installs into a folder named by meta.json's name, holding the library it names
        // under that library's name.
        File good = zip("turnip.zip", "meta.json", "{\"name\":\"Turnip test\",\"libraryName\":\"vulkan.ad07XX.so\"}",
                "vulkan.ad07XX.so", "ELF");
        pick(page, "Choose the driver .zip", new Intent().setData(Uri.fromFile(good)));
        waitFor(page, "Installed: Turnip test");
        assertEquals("ELF", read(new File(drivers, "Turnip test/vulkan.ad07XX.so")));
        // One folder only: the refused zip left none behind.
        assertArrayEquals(new String[] { "Turnip test" }, drivers.list());
    }

    @Test public void picturesAreCopiedAndAFileThatIsNotOneIsRefusedByName() throws IOException {
        PicturesActivity page = open(GameActivity::importPictures, PicturesActivity.class);
        File from = new File(Host.app().getCacheDir(), "picked");
        from.mkdirs();
        // The leading bytes are the signatures, FF D8 FF for JPEG and the eight-byte PNG one; the
        // bytes after them are filler.
        byte[] jpeg = { (byte) 0xFF, (byte) 0xD8, (byte) 0xFF, (byte) 0xE0, 1, 2, 3 };
        byte[] png = { (byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1A, '\n', 4, 5 };
        Files.write(new File(from, "hunter.jpg").toPath(), jpeg);
        Files.write(new File(from, "map.png").toPath(), png);
        // A picture's name with a text inside: the bytes decide.
        file(from, "notes.png", "not a picture");

        // Several picks come back as ClipData, the way a picker returns more than one file.
        Intent chosen = new Intent();
        ClipData clip = ClipData.newRawUri("pictures", Uri.fromFile(new File(from, "hunter.jpg")));
        clip.addItem(new ClipData.Item(Uri.fromFile(new File(from, "map.png"))));
        clip.addItem(new ClipData.Item(Uri.fromFile(new File(from, "notes.png"))));
        chosen.setClipData(clip);
        pick(page, "Choose pictures", chosen);
        waitFor(page, "Copied into pictures: hunter.jpg, map.png.");
        // The refused file is named in its own message and is not copied.
        assertTrue(Host.screen(page).contains("Not a JPEG or PNG picture: notes.png."));
        File pictures = new File(Host.home(page), "user/pictures");
        assertArrayEquals(jpeg, Files.readAllBytes(new File(pictures, "hunter.jpg").toPath()));
        assertArrayEquals(png, Files.readAllBytes(new File(pictures, "map.png").toPath()));
        assertFalse(new File(pictures, "notes.png").exists());
    }

    /**
     * The export holds the ini and the mods but nothing under user/sdmc, where the save lives.
     */
    @Test public void profileExportHoldsTheSetupWithoutTheSave() throws IOException {
        ProfileZipActivity page = open(GameActivity::exportProfile, ProfileZipActivity.class);
        File home = Host.home(page);
        file(home, "mh4u-app.ini", "[Interface]\nUpdates=off\n");
        file(home, "user/load/mods/mod.txt", "a mod");
        file(home, "user/sdmc/Nintendo 3DS/system", "the save");

        // The document the player creates with the system's picker, served here as its provider would.
        File out = new File(Host.app().getCacheDir(), "created.zip");
        // A content URI no real provider serves here; registerOutputStream makes the shadow
        // resolver write what the page saves into out.
        Uri created = Uri.parse("content://com.android.externalstorage.documents/document/primary%3Aprofile.zip");
        shadowOf(page.getContentResolver()).registerOutputStream(created, new FileOutputStream(out));
        pick(page, "Save the profile", new Intent().setData(created));
        waitFor(page, "Done: the profile is saved.");
        List<String> names = new ArrayList<>();
        try (ZipInputStream zip = new ZipInputStream(new FileInputStream(out))) {
            for (ZipEntry e; (e = zip.getNextEntry()) != null; ) names.add(e.getName());
        }
        // Sorted, because the test checks which entries are there, not their order.
        names.sort(null);
        assertEquals(List.of("mh4u-app.ini", "user/load/mods/mod.txt"), names);
    }

    @Test public void profileImportRefusesWhatIsNoProfileThenRestartsWithTheSetupInPlace() throws IOException {
        ProfileZipActivity page = open(GameActivity::importProfile, ProfileZipActivity.class);
        File home = Host.home(page);
        file(home, "mh4u-app.ini", "old settings");
        file(home, "user/load/mods/old.txt", "old mod");
        File save = file(home, "user/sdmc/Nintendo 3DS/system", "the save");

        File notProfile = zip("other.zip", "notes.txt", "hello");
        pick(page, "Choose the profile .zip", new Intent().setData(Uri.fromFile(notProfile)));
        waitFor(page, "Not imported: that file isn't a profile");
        // An entry whose path climbs out with ".." is refused by name before anything changes: the
        // old settings and mods stay, and no backup is made.
        File escape = zip("escape.zip", "mh4u-app.ini", "x", "user/../../escaped.txt", "outside");
        pick(page, "Choose the profile .zip", new Intent().setData(Uri.fromFile(escape)));
        waitFor(page, "Not imported: its entry user/../../escaped.txt would land outside its folder");
        assertFalse(new File(home, "escaped.txt").exists());
        assertEquals("old settings", read(new File(home, "mh4u-app.ini")));
        assertTrue(new File(home, "user/load/mods/old.txt").exists());
        assertFalse(new File(home, "profile_backups").exists());

        // A real profile replaces the ini and the whole mods folder, so old.txt is gone rather
        // than merged, and the save under user/sdmc is not touched.
        File profile = zip("profile.zip", "mh4u-app.ini", "new settings", "user/load/mods/new.txt", "new mod");
        pick(page, "Choose the profile .zip", new Intent().setData(Uri.fromFile(profile)));
        waitFor(page, "The game starts again.");
        assertEquals("new settings", read(new File(home, "mh4u-app.ini")));
        assertTrue(new File(home, "user/load/mods/new.txt").exists());
        assertFalse(new File(home, "user/load/mods/old.txt").exists());
        assertEquals("the save", read(save));
        // What was replaced is kept once under profile_backups, in a single subfolder holding the
        // old ini and mods.
        File[] kept = new File(home, "profile_backups").listFiles();
        assertEquals(1, kept.length);
        assertEquals("old settings", read(new File(kept[0], "mh4u-app.ini")));
        assertEquals("old mod", read(new File(kept[0], "user/load/mods/old.txt")));

        // The restart: PhoenixActivity relaunches the app and ends this process.
        Host.phoenix(shadowOf(page).getNextStartedActivity());
    }
}
