/*
 * Tests the page that moves saves between this app and the GU port, driving it through the system
 * document picker as a user would. In the import test, a 1000-byte file is picked first and must
 * be refused with its size named. A real GU save is picked next; the test then checks that the
 * live system file and its backup both hold the incoming hunters combined with the old save's
 * downloads. The export test writes a timestamped folder and converts every file back to confirm
 * the round trip gives the original bytes.
 */
package com.fenterix.port;

import static org.junit.Assert.*;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

/** Save from the GU port and Save for the GU port (GuSaveActivity), through the system's picker. */
@RunWith(RobolectricTestRunner.class)
public class GuSaveTest {
    /**
     * Runs before each test to set up the document storage that the picker reads from and writes
     * to.
     */
    @Before public void host() {
        Saves.documents();
    }

    /**
     * GameActivity.entered is static, so it is reset here to keep one test's entry from carrying
     * into the next.
     */
    @After public void out() {
        GameActivity.entered = false;
    }

    private static GuSaveActivity open(boolean export) {
        return Saves.open(GuSaveActivity.class, GuSaveActivity.EXTRA_EXPORT, export);
    }

    @Test public void bringsAGuSaveInKeepingTheDownloadedEventQuests() throws Exception {
        byte[] old = Saves.xx(1, true, 1);
        Saves.save(Saves.live(), old);
        byte[] hunters = Saves.xx(3, false, 2);
        Saves.write(Saves.storage("MHGU_save/system"), GuSave.xxToGu(hunters).data);
        Saves.sized(Saves.storage("MHGU_save/other"), 1000);
        GuSaveActivity a = open(false);

        Host.click(Saves.root(a), "Choose the file");
        Saves.picked(a, Saves.document("MHGU_save/other"));
        // The exact byte count appears in the refusal, so the size check is what rejects a file
        // this small.
        assertTrue(Host.until(() -> Host.dialog().contains("that file isn't a save of the GU port (it has 1000 bytes"), 10000));
        Host.clickDialog("OK");

        Host.click(Saves.root(a), "Choose the file");
        Saves.picked(a, Saves.document("MHGU_save/system"));
        assertTrue(Host.until(() -> Host.dialog().contains("BRING THIS SAVE IN?"), 10000));
        assertTrue(Host.dialog(), Host.dialog().contains("Hunters coming in: Hunter0, Hunter1, Hunter2"));
        assertTrue(Host.dialog().contains("The event quests you downloaded in XX stay."));
        Host.clickDialog("Bring it in");
        Saves.restart();
        // This is the expected result: the hunters come from the GU save, and the downloads come
        // from the save that was there before.
        byte[] placed = Saves.withDownloads(hunters, old);
        assertArrayEquals(placed, Saves.read(new File(Saves.live(), "system")));
        assertArrayEquals(placed, Saves.read(new File(Saves.live(), "system_backup")));
        assertTrue(Saves.kept(old));
    }

    @Test public void makesASaveForTheGuThatComesBackTheSame() throws Exception {
        byte[] live = Saves.xx(2, false, 3);
        Saves.save(Saves.live(), live);
        GuSaveActivity a = open(true);
        Host.click(Saves.root(a), "Choose a folder");
        Saves.picked(a, Saves.tree("ForGu"));
        assertTrue(Host.until(() -> Host.dialog().contains("MAKE THE SAVE FOR THE GU?"), 10000));
        Host.clickDialog("Make it");
        assertTrue(Host.until(() -> Host.screen(a).contains("Done: folder MHGU_save_"), 10000));
        File[] made = Saves.storage("ForGu").listFiles();
        assertEquals(1, made.length);
        // The folder name carries the export time: four-digit year, then two digits each for
        // month, day, hour, minute and second.
        assertTrue(made[0].getName().matches("MHGU_save_\\d{4}-\\d\\d-\\d\\d_\\d\\d-\\d\\d-\\d\\d"));
        // Every file in Game.SAVE_FILES must come out at the GU size and convert back with guToXx
        // to exactly the live bytes.
        for (String name : Game.SAVE_FILES) {
            byte[] gu = Saves.read(new File(made[0], name));
            assertEquals(GuSave.GU_SIZE, gu.length);
            assertArrayEquals(name, live, GuSave.guToXx(gu).data);
        }
    }
}
