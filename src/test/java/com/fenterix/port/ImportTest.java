/*
 * Tests the import page opened from the game's settings: cheat files, mod zips and mod folders,
 * each picked and then checked on disk. Each test runs the import to its end and then reads the
 * status text, so the test finishes only after the work has settled. They also cover refusals
 * (non-text, oversized, modless and path-escaping input), mods that come in turned off, replacing
 * a mod that is already there, and an unwritable load order that must leave nothing behind. The
 * last two tests go through the launcher instead: it syncs the game folder's mods, turns a
 * doubtful one off, and on the next start copies again a mod that was copied only in part.
 */
package com.fenterix.port;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/** Cheats, mods and mod folders brought in through the import page, and the mods the launcher adds off. */
@RunWith(RobolectricTestRunner.class)
public class ImportTest {
    /**
     * Each test writes its picked files here, away from the app's own folders.
     */
    @Rule public TemporaryFolder temp = new TemporaryFolder();

    /**
     * The app's user folder; cheats go under it, and so do mods, in load/mods.
     */
    private File user;
    private File mods;

    /**
     * Installs the native library folder first, because the activities these tests open expect it
     * to be set.
     */
    @Before public void host() {
        Host.install();
        user = new File(Host.home(Host.app()), "user");
        mods = new File(user, "load/mods");
    }

    /** The page as the game's settings open it. */
    private ImportActivity open(Runnable show) {
        // The game must count as already entered, or it would not open as it does from the game's
        // settings.
        GameActivity.entered = true;
        GameActivity game = Robolectric.buildActivity(GameActivity.class).setup().get();
        show.run();
        // The show call asks the running game to start the page; that start intent is taken and
        // the page is built from it.
        Intent page = shadowOf(game).getNextStartedActivity();
        return Robolectric.buildActivity(ImportActivity.class, page).setup().get();
    }

    /** The system's file picker answers with this file; then the import runs to its end. */
    private String pick(ImportActivity page, File file) {
        Host.click(page.getWindow().getDecorView(), "Choose the file");
        Intent asked = shadowOf(page).getNextStartedActivity();
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, asked.getAction());
        // The test plays the picker's answer: RESULT_OK with a file URI, which is what the page
        // reads the chosen document from.
        shadowOf(page).receiveResult(asked, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
        return settled(page);
    }

    private static String settled(ImportActivity page) {
        // The Choose button is disabled while an import runs, so its coming back enabled marks the
        // end; the wait gives up after 10 seconds.
        assertTrue(Host.until(() -> Host.find(page.getWindow().getDecorView(), "Choose").isEnabled(), 10000));
        return Host.screen(page);
    }

    private File write(String name, byte[] bytes) throws IOException {
        File f = new File(temp.getRoot(), name);
        // Names may hold folders, so the parent is created first.
        f.getParentFile().mkdirs();
        Files.write(f.toPath(), bytes);
        return f;
    }

    /** A zip of the given entries, each a path and its text. */
    private File zip(String name, String... entries) throws IOException {
        File f = new File(temp.getRoot(), name);
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(f))) {
            for (int i = 0; i < entries.length; i += 2) {
                out.putNextEntry(new ZipEntry(entries[i]));
                out.write(entries[i + 1].getBytes(StandardCharsets.UTF_8));
            }
        }
        return f;
    }

    private static String read(File f) throws IOException {
        return new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8);
    }

    @Test public void cheatFileBecomesTheGamesAndNonTextOrHugeFilesAreRefused() throws IOException {
        File cheats = new File(user, "cheats/" + Game.TITLE + ".txt");
        cheats.getParentFile().mkdirs();
        Files.write(cheats.toPath(), "[old]\n".getBytes(StandardCharsets.UTF_8));
        ImportActivity page = open(GameActivity::showCheatImport);
        assertTrue(Host.screen(page).contains("IMPORT CHEATS"));

        // A cheat file is written under the game's title, and the file it replaces is kept beside
        // it, not thrown away.
        String shown = pick(page, write("codes.txt", "[Infinite HP]\nD3000000 10000000\n".getBytes(StandardCharsets.UTF_8)));
        assertTrue(shown, shown.contains("Done: the cheats are in place"));
        assertEquals("[Infinite HP]\nD3000000 10000000\n", read(cheats));
        // Only one other file may remain beside the cheat file, and it must hold the old text.
        File[] kept = cheats.getParentFile().listFiles((d, n) -> !n.equals(cheats.getName()));
        assertEquals(1, kept.length);
        assertEquals("[old]\n", read(kept[0]));

        // A zero byte among the first few bytes is enough for the page to refuse the file as not
        // text.
        shown = pick(page, write("save.bin", new byte[] { 'A', 0, 1, 2 }));
        assertTrue(shown, shown.contains("Not imported: that file isn't text"));
        // The file is 1 048 577 zero bytes, one past 1 << 20, and the test expects it refused for
        // its size.
        shown = pick(page, write("huge.txt", new byte[(1 << 20) + 1]));
        assertTrue(shown, shown.contains("Not imported: that file is larger than a cheat file can be"));
        // Both refusals leave the cheat file written by the first import untouched.
        assertEquals("[Infinite HP]\nD3000000 10000000\n", read(cheats));
    }

    @Test public void modZipIsUnpackedAndZipsWithoutAModOrEscapingAreRefused() throws IOException {
        ImportActivity page = open(GameActivity::showModImport);
        // A zip whose top entry is romfs becomes a mod named after the zip, Pretty, with its
        // contents unpacked as they are.
        String shown = pick(page, zip("Pretty.zip", "romfs/data/a.arc", "a"));
        assertTrue(shown, shown.contains("Done: Pretty is among the mods"));
        assertEquals("a", read(new File(mods, "Pretty/romfs/data/a.arc")));
        // A plainly shaped mod comes in on, so no load order entry is written for it.
        assertFalse(new File(mods, "load_order.txt").exists());

        shown = pick(page, zip("Notes.zip", "readme.txt", "hi"));
        assertTrue(shown, shown.contains("Not imported: there is no mod in it"));
        // One bad entry refuses the whole zip, including its good romfs entry, and nothing lands
        // outside the mods folder.
        shown = pick(page, zip("Evil.zip", "romfs/a.arc", "a", "../../escaped.txt", "x"));
        assertTrue(shown, shown.contains("would land outside its folder (../../escaped.txt)"));
        assertFalse(new File(mods.getParentFile(), "escaped.txt").exists());
        // After both refusals the mods folder still holds Pretty and nothing else.
        assertArrayEquals(new String[] { "Pretty" }, mods.list());
    }

    @Test public void modFolderIsCopiedFromTheFolderBrowser() throws IOException {
        // The shelf holds Armor, whose mod sits under the game's title, and Photos, which holds no
        // mod.
        File shelf = new File(Environment.getExternalStorageDirectory(), "ModShelf");
        File title = new File(shelf, "Armor/" + Game.TITLE + "/romfs");
        title.mkdirs();
        Files.write(new File(title, "b.arc").toPath(), new byte[] { 7 });
        new File(shelf, "Photos").mkdirs();
        ImportActivity page = open(GameActivity::showModFolderImport);

        Host.click(page.getWindow().getDecorView(), "Choose the folder");
        Host.clickDialog("ModShelf");
        // The folder browser marks Armor with a tick before it is opened, showing it holds a mod.
        assertTrue(Host.dialog(), Host.dialog().contains("✓  Armor"));
        Host.clickDialog("Armor");
        Host.clickDialog("Use this folder");
        String shown = settled(page);
        assertTrue(shown, shown.contains("Done: Armor is among the mods"));
        assertArrayEquals(new byte[] { 7 }, Files.readAllBytes(new File(mods, "Armor/romfs/b.arc").toPath()));
        // The folder is copied, not moved; the source file is still there.
        assertTrue(new File(title, "b.arc").isFile());

        Host.click(page.getWindow().getDecorView(), "Choose the folder");
        Host.clickDialog("ModShelf");
        Host.clickDialog("Photos");
        Host.clickDialog("Use this folder");
        shown = settled(page);
        assertTrue(shown, shown.contains("Not imported: there is no mod in it"));
        assertArrayEquals(new String[] { "Armor" }, mods.list());
    }

    @Test public void doubtfulModComesInOffOnceAndReplacesOnlyWhenThePlayerSaysSo() throws IOException {
        mods.mkdirs();
        File order = new File(mods, "load_order.txt");
        // The load order names Wrapped twice, once padded with spaces, around a comment line.
        Files.write(order.toPath(), "Pretty\n  Wrapped \n# keep this\nWrapped\n".getBytes(StandardCharsets.UTF_8));
        ImportActivity page = open(GameActivity::showModImport);
        File wrapped = zip("Wrapped.zip", "Wrapped/romfs/a.arc", "1");
        String shown = pick(page, wrapped);
        assertTrue(shown, shown.contains("Done: Wrapped came in off"));
        assertEquals("1", read(new File(mods, "Wrapped/romfs/a.arc")));
        // The first Wrapped line, padded one included, becomes an off entry, the second is
        // dropped, and the comment line stays.
        assertEquals("Pretty\n# off: Wrapped\n# keep this\n", read(order));

        // A name already there is asked about; Cancel keeps the mod as it was.
        Files.write(wrapped.toPath(), Files.readAllBytes(zip("Wrapped.zip", "Wrapped/romfs/a.arc", "2").toPath()));
        // The picker's answer is given by hand here, since pick would wait for an end that the
        // replace question holds back.
        Host.click(page.getWindow().getDecorView(), "Choose the file");
        shadowOf(page).receiveResult(shadowOf(page).getNextStartedActivity(), Activity.RESULT_OK,
                new Intent().setData(Uri.fromFile(wrapped)));
        assertTrue(Host.dialog(), Host.dialog().contains("There is already a mod named Wrapped"));
        Host.clickDialog("Cancel");
        assertEquals("1", read(new File(mods, "Wrapped/romfs/a.arc")));
        // Cancel leaves the first copy's byte in place and says so on the page.
        assertTrue(Host.screen(page).contains("Nothing was changed."));

        Host.click(page.getWindow().getDecorView(), "Choose the file");
        shadowOf(page).receiveResult(shadowOf(page).getNextStartedActivity(), Activity.RESULT_OK,
                new Intent().setData(Uri.fromFile(wrapped)));
        Host.clickDialog("Replace");
        settled(page);
        assertEquals("2", read(new File(mods, "Wrapped/romfs/a.arc")));
        // Replacing brings in the new contents but leaves the load order as it was, with Wrapped
        // still off.
        assertEquals("Pretty\n# off: Wrapped\n# keep this\n", read(order));

        // An order that can't be written refuses the mod, and nothing of it is left.
        order.delete();
        // A folder now sits where load_order.txt was, so the order can't be written as a file.
        new File(order, "held").mkdirs();
        shown = pick(page, zip("Other.zip", "pack/romfs/a.arc", "3"));
        assertTrue(shown, shown.contains("Not imported"));
        assertFalse(new File(mods, "Other").exists());
        // Neither the mod nor the .import staging folder may be left after the refusal.
        assertFalse(new File(mods, ".import").exists());
    }

    @Test public void codeModImportedIsOfferedByTheBuilder() throws IOException {
        ImportActivity page = open(GameActivity::showModImport);
        // The zip holds only an IPS file under the title's exefs folder, and its mod name comes
        // from the zip, Faster.
        pick(page, zip("Faster.zip", Game.TITLE + "/exefs/code.ips", "PATCH"));
        File folder = temp.newFolder("game");
        BuilderActivity builder = Robolectric.buildActivity(BuilderActivity.class,
                new Intent(Host.app(), BuilderActivity.class).putExtra("folder", folder.getAbsolutePath())).setup().get();
        // The builder is opened on a temporary game folder, and its screen must list the imported
        // code mod among those on.
        assertTrue(Host.screen(builder), Host.screen(builder).contains("Code mods: the ones on in Settings: Faster"));
    }

    /** XX's game and library put in the folder, which the launcher is then given: waits until it
     * has synced the folder's mods. */
    private void chosenInTheLauncher(File folder) throws IOException {
        // The game dump and library are written first so that the launcher accepts the folder.
        GameFiles.dump(folder, Dump.XX_JPN);
        GameFiles.library(folder, Game.XX10, GameFiles.wanted(Game.XX10));
        GameFolderActivity start = StartTest.launch().get();
        assertTrue(Host.until(() -> Host.find(start.getWindow().getDecorView(), "Choose folder") != null, 10000));
        StartTest.choose(start, "XX");
        // The launcher writes .from_game_folder in mods when the sync is done; that file is what
        // the test waits on, for up to 10 seconds.
        assertTrue(Host.screen(start), Host.until(new File(mods, ".from_game_folder")::isFile, 10000));
    }

    /**
     * Good has romfs directly under its folder; Deep has it one level down, under pack.
     */
    @Test public void launcherAddsTheGameFoldersDoubtfulModOff() throws IOException {
        Host.storageAccess(true);
        File folder = new File(Environment.getExternalStorageDirectory(), "XX");
        new File(folder, "mods/Good/romfs").mkdirs();
        new File(folder, "mods/Deep/pack/romfs").mkdirs();
        Files.write(new File(folder, "mods/Deep/pack/romfs/a.arc").toPath(), new byte[] { 1 });
        chosenInTheLauncher(folder);
        // Only Deep is written to the order, as off; its pack level is dropped in the copy, so its
        // file lands at Deep/romfs.
        assertEquals("# off: Deep\n", read(new File(mods, "load_order.txt")));
        assertArrayEquals(new byte[] { 1 }, Files.readAllBytes(new File(mods, "Deep/romfs/a.arc").toPath()));
    }

    @Test public void aModCopiedOnlyInPartIsCopiedAgainAtTheNextStart() throws IOException {
        Host.storageAccess(true);
        File folder = new File(Environment.getExternalStorageDirectory(), "XX");
        File arc = new File(folder, "mods/Good/romfs/a.arc");
        arc.getParentFile().mkdirs();
        // The mod's file is a link to one that comes only after the first copy, so that copy fails
        // while the mod reads the same at both starts.
        File later = new File(folder, "later.arc");
        // The link points at later.arc, which does not exist yet, so the first copy of Good finds
        // nothing to read.
        Files.createSymbolicLink(arc.toPath(), later.toPath());
        chosenInTheLauncher(folder);
        // After the first start the failed file is missing from the copied mod.
        assertFalse(new File(mods, "Good/romfs/a.arc").exists());

        // The link's target now exists, empty, with its time set to 0.
        Files.write(later.toPath(), new byte[0]);
        later.setLastModified(0);
        StartTest.launch();
        // The second start must have copied Good again, so the file is now there.
        assertTrue(new File(mods, "Good/romfs/a.arc").isFile());
    }
}
