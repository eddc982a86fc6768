/*
 * Robolectric test of bringing another save's event quest downloads into the live save through
 * ExtraImportActivity. Each case opens the page, chooses a folder in storage with the app's
 * browser and waits for the page's message. Refused folders leave nothing staged; an accepted one,
 * after Import and restart, patches both system and system_backup, and the save as it was is kept.
 * A second import, into a save that now has downloads, is refused.
 */
package com.fenterix.port;

import static org.junit.Assert.*;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

/** Event quests from another save (ExtraImportActivity). */
@RunWith(RobolectricTestRunner.class)
public class EventQuestTest {
    @Before public void host() {
        // Storage access is granted before each test, so the app's browser can reach the folders
        // under storage.
        Host.storageAccess(true);
    }

    @After public void out() {
        // GameActivity.entered is static, so it is cleared before the next test runs in the same
        // process.
        GameActivity.entered = false;
    }

    /** Opens the page, chooses the folder in the app's browser, and waits for the page's answer. */
    private static ExtraImportActivity choose(String folder, String answer) {
        ExtraImportActivity a = Robolectric.buildActivity(ExtraImportActivity.class).setup().get();
        Host.click(Saves.root(a), "Choose a folder");
        Saves.browse(folder);
        // The answer arrives later than the click: the wait is up to 10000 ms, and the message is
        // shown if it fails.
        assertTrue(answer, Host.until(() -> Host.screen(a).contains(answer), 10000));
        return a;
    }

    @Test public void bringsInTheDownloadsOfAnotherSaveOnlyWhereTheyFit() throws Exception {
        byte[] mine = Saves.xx(2, false, 1);
        Saves.save(Saves.live(), mine);
        byte[] donor = Saves.xx(1, true, 2);
        Saves.save(Saves.storage("Console/donor"), donor);
        Saves.save(Saves.storage("Bare/backup"), Saves.xx(1, false, 3));
        // A file the size of another game's system file, so the page takes it for a save and
        // refuses it for being another game's.
        Saves.sized(Saves.storage("Gen/system"), Game.GEN.systemSize);

        String[][] refused = {
            { "Bare", "That MHXX save has no downloads" },
            { "Gen", "That save is another game's: only a MHXX one works." } };
        for (String[] r : refused) {
            choose(r[0], r[1]);
            assertFalse(Saves.staged());
        }

        ExtraImportActivity a = choose("Console", "has downloads from the DLC menu");
        Host.click(Saves.root(a), "Import and restart");
        Saves.restart();
        byte[] patched = Saves.withDownloads(mine, donor);
        // Both copies of the live save must hold the same patched bytes, so neither can restore
        // the save without the downloads.
        assertArrayEquals(patched, Saves.read(new File(Saves.live(), "system")));
        assertArrayEquals(patched, Saves.read(new File(Saves.live(), "system_backup")));
        assertTrue(Saves.kept(mine));

        choose("Console", "Your save already has downloads of its own");
        assertFalse(Saves.staged());
        assertArrayEquals(patched, Saves.read(new File(Saves.live(), "system")));
    }
}
