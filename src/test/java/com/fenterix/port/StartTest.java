/*
 * Starts GameFolderActivity through the package's launch intent and follows what it does next,
 * reading started activities from the app's queue and the files it leaves in its home and files
 * folders. It covers asking for all-files access, a good game folder that starts the game and is
 * remembered, and one message per kind of bad folder. It also covers a GameActivity start without
 * the entry going through PhoenixActivity, and a refused home folder moving to the private folder
 * with a one-time notice. Each test begins from Host.install with GameActivity.entered cleared.
 */
package com.fenterix.port;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/** The first start, the later ones and the restart, through the launcher's intent. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {
    @Before public void host() {
        Host.install();
        GameActivity.entered = false;
    }

    static ActivityController<GameFolderActivity> launch() {
        Intent launch = Host.app().getPackageManager().getLaunchIntentForPackage(Host.app().getPackageName());
        return Robolectric.buildActivity(GameFolderActivity.class, launch).setup();
    }

    /** The intent of the next activity the app started, null if none. */
    static Intent next() {
        // Robolectric removes the intent from its queue as it returns it, so each call sees the
        // following start.
        return shadowOf(Host.app()).getNextStartedActivity();
    }

    /**
     * Compares class names only, and gives false for a null intent or one with no component.
     */
    static boolean started(Intent i, Class<?> activity) {
        return i != null && i.getComponent() != null
                && i.getComponent().getClassName().equals(activity.getName());
    }

    /** Choose folder, then the in-app browser down the given folders, then Use this folder. */
    static void choose(GameFolderActivity a, String... path) {
        Host.click(a.getWindow().getDecorView(), "Choose folder");
        // Folder entries are clicked by their name with two leading spaces.
        for (String name : path) Host.clickDialog("  " + name);
        Host.clickDialog("Use this folder");
    }

    private static String read(File f) throws Exception {
        // Trimming drops a trailing newline so the contents compare to bare strings.
        return new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8).trim();
    }

    @Test public void firstStartAsksForStorageAccessUntilGiven() {
        Host.storageAccess(false);
        ActivityController<GameFolderActivity> c = launch();
        GameFolderActivity a = c.get();
        assertTrue(Host.until(() -> Host.screen(a).contains("GAME FILES"), 10000));
        assertTrue(Host.screen(a).contains("Give permission and choose folder"));
        Host.click(a.getWindow().getDecorView(), "Give permission");
        assertEquals(android.provider.Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION,
                next().getAction());
        Host.storageAccess(true);
        // Pausing and resuming stands for coming back from Settings with access now given.
        c.pause().resume();
        // Back with access, the browser opens by itself.
        assertTrue(Host.dialog().contains("CHOOSE THE GAME'S FOLDER"));
        assertTrue(Host.screen(a).contains("Choose folder"));
    }

    @Test public void aVerifiedFolderStartsTheGameNowAndOnTheNextStart() throws Exception {
        Host.storageAccess(true);
        File folder = GameFiles.folder("mh");
        // An XX Japanese dump and a 1.0 library made for it, so the folder verifies.
        File rom = GameFiles.dump(folder, Dump.XX_JPN);
        File lib = GameFiles.library(folder, Game.XX10, GameFiles.wanted(Game.XX10));
        GameFolderActivity a = launch().get();
        assertTrue(Host.until(() -> Host.screen(a).contains("GAME FILES"), 10000));
        choose(a, "Games", "mh");
        assertTrue(Host.until(a::isFinishing, 10000));
        assertTrue(started(next(), GameActivity.class));
        assertTrue(GameActivity.entered);

        File game = new File(Host.app().getFilesDir(), "game");
        for (String f : new String[] { "exheader.bin", "code.bin", "source.txt" })
            assertTrue(f, new File(game, f).isFile());
        // The version comes from the dump. source.txt points back at the dump's path, and
        // launch.txt at the library's.
        assertEquals("xx_jpn_v100", read(new File(game, "version.txt")));
        assertEquals("base=" + rom.getAbsolutePath(), read(new File(game, "source.txt")));
        File home = Host.home(Host.app());
        assertEquals(folder.getAbsolutePath(), read(new File(home, "game_folder.txt")));
        assertTrue(read(new File(home, "launch.txt")).contains("code=" + lib.getAbsolutePath()));

        // The next start finds the saved folder still good and goes straight to the game.
        GameActivity.entered = false;
        GameFolderActivity again = launch().get();
        assertTrue(Host.until(again::isFinishing, 10000));
        assertTrue(started(next(), GameActivity.class));
        assertFalse(Host.screen(again).contains("GAME FILES"));
    }

    @Test public void eachFolderProblemShowsItsMessage() throws Exception {
        Host.storageAccess(true);
        GameFiles.folder("empty");
        File noLib = GameFiles.folder("nolib");
        GameFiles.dump(noLib, Dump.XX_JPN);
        File notArm = GameFiles.folder("notarm");
        GameFiles.dump(notArm, Dump.XX_JPN);
        // Built like the good library, then changed to another machine type.
        File wrongArch = GameFiles.library(notArm, Game.XX10, GameFiles.wanted(Game.XX10));
        byte[] elf = Files.readAllBytes(wrongArch.toPath());
        // Offset 18 of an ELF header is e_machine. 0x3E there marks x86-64, where arm64 is 0xB7.
        elf[18] = 0x3E;   // x86-64
        Files.write(wrongArch.toPath(), elf);
        File other = GameFiles.folder("other");
        GameFiles.dump(other, Dump.XX_JPN);
        // A library made from what GEN 1.0 wants, placed where XX 1.0's is looked for, so its code
        // does not match the dump.
        GameFiles.library(other, Game.XX10, GameFiles.wanted(Game.GEN10));

        GameFolderActivity a = launch().get();
        assertTrue(Host.until(() -> Host.screen(a).contains("GAME FILES"), 10000));
        String[][] cases = {
                { "empty", "is not in empty" },
                { "nolib", "libmhxx_xx_jpn_v100.so (Monster Hunter XX 1.0) is missing from that folder" },
                { "notarm", "is not an Android (arm64) library" },
                { "other", "is Monster Hunter Generations 1.0's code, but the folder holds Monster Hunter XX 1.0" },
        };
        // All four cases run on one page, choosing again after each message.
        for (String[] c : cases) {
            choose(a, "Games", c[0]);
            assertTrue(c[0], Host.until(() -> Host.screen(a).contains(c[1]), 10000));
            // Build on this phone only helps where the game was found.
            assertEquals(c[0], !c[0].equals("empty"),
                    Host.find(a.getWindow().getDecorView(), "Build on this phone") != null);
        }
        // No case starts the game or saves the folder.
        assertFalse(a.isFinishing());
        assertFalse(new File(Host.home(Host.app()), "game_folder.txt").exists());
    }

    @Test public void aStartThatSkipsTheEntryRestartsThroughPhoenix() {
        // GameActivity.entered is false here, so the game asks PhoenixActivity to restart, passing
        // the pid to end.
        Robolectric.buildActivity(GameActivity.class).setup();
        Intent phoenix = next();
        assertTrue(started(phoenix, PhoenixActivity.class));
        assertTrue(phoenix.hasExtra(PhoenixActivity.EXTRA_PID));
        Host.phoenix(phoenix);
    }

    @Test
    public void aHomeOwnedByAnotherAppMovesToThePrivateFolderOnce() throws Exception {
        Host.storageAccess(true);
        File external = Host.app().getExternalFilesDir(null);
        // With the external files folder refused, the app's home must become the private files
        // folder.
        Host.SystemCalls.refused = external.getAbsolutePath();
        Files.write(new File(external, "mh4u-app.ini").toPath(), "[Interface]\n".getBytes());
        new File(external, "user/save").mkdirs();
        Files.write(new File(external, "user/save/system").toPath(), new byte[] { 1, 2, 3 });
        // A folder the app does not know, which must stay behind.
        new File(external, "someone_elses").mkdirs();
        // A staged event-quest import goes along.
        new File(external, "save_import_extra").mkdirs();
        Files.write(new File(external, "save_import_extra/quest1").toPath(), new byte[] { 4 });
        File folder = GameFiles.folder("mh");
        GameFiles.dump(folder, Dump.XX_JPN);
        GameFiles.library(folder, Game.XX10, GameFiles.wanted(Game.XX10));
        try {
            GameFolderActivity a = launch().get();
            assertTrue(Host.until(() -> Host.screen(a).contains("GAME FILES"), 10000));
            File priv = Host.app().getFilesDir();
            // The move happens at launch, before any folder is chosen.
            assertEquals(priv, Host.home(Host.app()));
            assertTrue(new File(priv, "mh4u-app.ini").isFile());
            assertArrayEquals(new byte[] { 1, 2, 3 },
                    Files.readAllBytes(new File(priv, "user/save/system").toPath()));
            assertFalse(new File(priv, "someone_elses").exists());
            assertTrue(new File(priv, "save_import_extra/quest1").isFile());

            choose(a, "Games", "mh");
            // Starting the game first shows a notice naming the old external folder.
            assertTrue(Host.until(() -> Host.dialog().contains("THE GAME USES ITS PRIVATE FOLDER"), 10000));
            assertTrue(Host.dialog().contains(external.getAbsolutePath()));
            Host.clickDialog("Continue");
            assertTrue(Host.until(a::isFinishing, 5000));
            assertTrue(started(next(), GameActivity.class));

            // Once: the next start goes to the game with no notice.
            GameFolderActivity again = launch().get();
            assertTrue(Host.until(again::isFinishing, 10000));
            assertFalse(Host.dialog().contains("PRIVATE FOLDER"));
        } finally {
            // Cleared in finally so a failure here leaves no refusal for other tests.
            Host.SystemCalls.refused = null;
        }
    }
}
