/*
 * Drives the save page as the game's settings open it, with storage access granted and the
 * system's document provider registered before each test. The import test puts saves in shared
 * storage and lets the page's search or its folder browser pick one. It then runs Saves.restart,
 * which waits for a staged import and enters the game to apply it. After that the live save must
 * match the pick, and the save it replaced must sit in save_backups. The refusal test checks that
 * bad picks stage nothing, and the export test reads back what the page wrote into a picked tree.
 */
package com.fenterix.port;

import static org.junit.Assert.*;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

/** Import save and Export save (SaveActivity), as the game's settings open them. */
@RunWith(RobolectricTestRunner.class)
public class SaveTest {
    @Before public void host() {
        Host.storageAccess(true);
        Saves.documents();
    }

    @After public void out() {
        // restart() sets this static flag, so it is cleared to keep the next test from starting as
        // if the game had been entered.
        GameActivity.entered = false;
    }

    private static SaveActivity open(boolean export) {
        return Saves.open(SaveActivity.class, SaveActivity.EXTRA_EXPORT, export);
    }

    @Test public void importsWhatTheSearchOrAChosenFolderFindsAndKeepsTheOldSave() throws Exception {
        // One hunter, mark 1. The found save has two hunters and mark 2, so the search lists it as
        // 2 hunters and the two saves differ byte by byte.
        byte[] old = Saves.xx(1, false, 1);
        Saves.save(Saves.live(), old);
        byte[] found = Saves.xx(2, false, 2);
        // Only system is written here, inside Citra's sdmc tree, for the page's search to find.
        Saves.write(Saves.storage("Citra/sdmc/" + Saves.SDMC + "/system"), found);
        SaveActivity a = open(false);
        assertTrue(Host.until(() -> Host.find(Saves.root(a), "Citra · MHXX · 2 hunters") != null, 10000));
        Host.click(Saves.root(a), "Citra · MHXX");
        Saves.restart();
        assertArrayEquals(found, Saves.read(new File(Saves.live(), "system")));
        assertTrue(Saves.kept(old));

        // Choose a folder: an emulator's sdmc tree, a backup tool's extdata folder, a bare folder.
        String[][] places = {
            { "Lime", "Lime/sdmc/" + Saves.SDMC },
            { "Checkpoint", "Checkpoint/extdata/0x01971 Monster Hunter XX/2024-05-01 backup" },
            { "Bare", "Bare" } };
        // Each round's replaced save is the one imported the round before, starting with the
        // search's pick.
        byte[] before = found;
        for (int i = 0; i < places.length; i++) {
            // Marks 10, 11 and 12 make every round's save differ from the others.
            byte[] next = Saves.xx(3, false, 10 + i);
            Saves.save(Saves.storage(places[i][1]), next);
            SaveActivity b = open(false);
            Host.click(Saves.root(b), "Choose a folder");
            Saves.browse(places[i][0]);
            Saves.restart();
            assertArrayEquals(places[i][0], next, Saves.read(new File(Saves.live(), "system")));
            // The import fills system_backup with the same bytes as system.
            assertArrayEquals(next, Saves.read(new File(Saves.live(), "system_backup")));
            assertTrue(Saves.kept(before));
            before = next;
        }
    }

    @Test public void eachRefusalSaysWhyAndChangesNothing() throws Exception {
        byte[] live = Saves.xx(1, false, 1);
        Saves.save(Saves.live(), live);
        // 5,159,100 bytes stands for an MHGU save and 1000 bytes for no known save. The GEN-sized
        // file sits in a folder named for XX.
        Saves.sized(Saves.storage("Gu/system"), 5_159_100);
        Saves.sized(Saves.storage("Odd/system"), 1000);
        Saves.sized(Saves.storage("0x01971 Monster Hunter XX/system"), Game.GEN.systemSize);
        String[][] cases = {
            { "That is the save the game uses now.", "SD card", "Android", "data", "com.fenterix.port", "user" },
            { "That is a save of the MHGU port.", "Gu" },
            { "The system file in that folder is 1000 bytes", "Odd" },
            { "is a Monster Hunter Generations save (by its size), but the folder says Monster Hunter XX", "0x01971" } };
        for (String[] c : cases) {
            SaveActivity a = open(false);
            Host.click(Saves.root(a), "Choose a folder");
            Saves.browse(java.util.Arrays.copyOfRange(c, 1, c.length));
            assertTrue(c[0], Host.until(() -> Host.dialog().contains(c[0]), 10000));
            assertTrue(Host.screen(a).contains(c[0]));
            Host.clickDialog("OK");
            assertFalse(Saves.staged());
            assertArrayEquals(live, Saves.read(new File(Saves.live(), "system")));
        }
        // listFiles gives null when save_backups does not exist, so no refusal made a backup.
        assertNull(SaveFolder.backups(Host.app()).listFiles());
    }

    @Test public void exportsTheSaveWholeInAnEmulatorsLayout() throws Exception {
        SaveActivity none = open(true);
        // With nothing in the live folder, the page offers no folder choice.
        assertFalse(Host.find(Saves.root(none), "Choose a folder").isEnabled());
        assertTrue(Host.screen(none).contains("There is no save to export yet."));

        // With downloads, mark 4 sets one event-quest byte, so the export must carry that part
        // too.
        byte[] live = Saves.xx(2, true, 4);
        Saves.save(Saves.live(), live);
        SaveActivity a = open(true);
        Host.click(Saves.root(a), "Choose a folder");
        Saves.picked(a, Saves.tree("Exports"));
        assertTrue(Host.until(() -> Host.screen(a).contains("Done: folder \"MHXX save "), 10000));
        File[] made = Saves.storage("Exports").listFiles();
        assertEquals(1, made.length);
        // The new folder's name is MHXX save plus a date and a time down to seconds.
        assertTrue(made[0].getName().matches("MHXX save \\d{4}-\\d\\d-\\d\\d_\\d\\d-\\d\\d-\\d\\d"));
        File user = new File(made[0], "sdmc/" + Saves.SDMC);
        assertArrayEquals(live, Saves.read(new File(user, "system")));
        assertArrayEquals(live, Saves.read(new File(user, "system_backup")));
    }
}
