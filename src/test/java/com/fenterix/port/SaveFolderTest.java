/*
 * Tests where the save lives: the page that picks a shared folder, the restart through
 * PhoenixActivity that applies the choice, and the gate the launcher runs before the game. Each
 * test fills folders with small system saves that can be told apart by a mark byte. choose sets up
 * a folder the same way a restart would apply it, so the tests can start mid-way. The gate tests
 * count how often the game is let through and check the marker file that records which device last
 * used the folder. The last test leaves changes pending so they fail at start, then reads the
 * notices the game shows.
 */
package com.fenterix.port;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/** Where the save lives: the page opened from the game, the restart, and the gate before the game. */
@RunWith(RobolectricTestRunner.class)
public class SaveFolderTest {
    /**
     * The application context, taken once the host is set up and used by every SaveFolder call.
     */
    private Context app;

    /**
     * Storage access is granted for every test; the gate test takes it away for one step only.
     */
    @Before public void host() {
        Host.install();
        Host.storageAccess(true);
        app = Host.app();
    }

    /** A later test's game starts without the entry again. */
    @After public void leave() {
        GameActivity.entered = false;
    }

    /** A system save of the game's size with `hunters` slots flagged and `mark` to tell it apart. */
    private static File save(File folder, int hunters, int mark, long time) throws Exception {
        // hunters flags that many slots starting at byte 4, and byte 100 holds the mark: (2, 7)
        // sets bytes 4 and 5 to 1 and byte 100 to 7.
        byte[] b = new byte[Game.SYSTEM_SIZE];
        for (int i = 0; i < hunters; i++) b[4 + i] = 1;
        b[100] = (byte) mark;
        File system = new File(SaveFolder.dataDir(folder, Game.TITLE_LOW), "system");
        system.getParentFile().mkdirs();
        Files.write(system.toPath(), b);
        // The time is in milliseconds; the tests compare saves by these times, and
        // 1_700_000_100_000 is 100 seconds after 1_700_000_000_000.
        system.setLastModified(time);
        return system;
    }

    /** Which save a folder holds, by its mark; -1 with none. */
    private static int mark(File folder) throws Exception {
        return markOf(new File(SaveFolder.dataDir(folder, Game.TITLE_LOW), "system"));
    }

    private static int markOf(File system) throws Exception {
        // Byte 100 is read back as a signed byte, so the marks used here, all under 128, come back
        // unchanged.
        return system.isFile() ? Files.readAllBytes(system.toPath())[100] : -1;
    }

    /** The game, entered as GameFolderActivity.startGame enters it. */
    private static GameActivity game() {
        GameActivity.entered = true;
        GameActivity g = Robolectric.buildActivity(GameActivity.class).setup().get();
        // The main looper is run until it is idle so that whatever the game posts at start, such
        // as pending-change notices, is showing.
        shadowOf(Looper.getMainLooper()).idle();
        return g;
    }

    /** The page, opened as the game's settings open it. */
    private static SaveFolderActivity page(GameActivity g) {
        // The page opens from the running game, so it is started from g and its intent is checked.
        GameActivity.showSaveFolder();
        Intent i = shadowOf(g).getNextStartedActivity();
        assertEquals(SaveFolderActivity.class.getName(), i.getComponent().getClassName());
        return Robolectric.buildActivity(SaveFolderActivity.class, i).setup().get();
    }

    /** Through PhoenixActivity to the launcher, then the game starts again. */
    private static GameActivity restart(Activity from) {
        // phoenix asserts that the relaunch ends the process and opens the launcher; the game is
        // then entered again by hand.
        Host.phoenix(shadowOf(from).getNextStartedActivity());
        return game();
    }

    /** The texts of every notice on screen. */
    private static String notices() {
        List<String> out = new ArrayList<>();
        // Every dialog still showing is gathered, because a start can show several notices at
        // once.
        for (Dialog d : ShadowDialog.getShownDialogs())
            if (d.isShowing()) out.addAll(Host.texts(d.getWindow().getDecorView()));
        return String.join("\n", out);
    }

    /** Chooses a folder the way the page leaves it for the next start. */
    private void choose(File folder, boolean keepFolderSave) {
        // The pending choice is applied at once rather than through a restart; a null from
        // applyPending is what the test takes as success.
        assertTrue(SaveFolder.setPending(app, folder, keepFolderSave));
        assertNull(SaveFolder.applyPending(app));
        // What it kept in save_backups is not the test's to check.
        SaveFolder.deleteTree(SaveFolder.backups(app));
    }

    private File folder(String name) {
        // The folder sits in shared storage, where the folder browser lists it by name.
        File f = new File(Environment.getExternalStorageDirectory(), name);
        f.mkdirs();
        return f;
    }

    /**
     * The phone's save has 2 hunters and mark 7.
     */
    @Test public void chosenFolderWithNoSaveGetsThePhonesSave() throws Exception {
        save(SaveFolder.local(app), 2, 7, 1_700_000_000_000L);
        File picked = folder("Saves");
        SaveFolderActivity page = page(game());
        assertTrue(Host.screen(page), Host.screen(page).contains("In the game's own folder."));
        // Another app's folder is refused, with the reason, and nothing changes.
        Host.click(page.getWindow().getDecorView(), "Choose a folder");
        // This path goes into another app's area under Android/data, which must be refused.
        Host.clickDialog("SD card");
        Host.clickDialog("Android");
        Host.clickDialog("data");
        Host.clickDialog("Use this folder");
        assertTrue(Host.dialog(), Host.dialog().contains("That folder belongs to an app"));
        Host.clickDialog("OK");
        // No pending file is left, so the refused folder would not apply at the next start.
        assertFalse(new File(SaveFolder.home(app), "save_folder_pending.txt").exists());
        Host.click(page.getWindow().getDecorView(), "Choose a folder");
        Host.clickDialog("Saves");
        // The preview tells what happens to a folder that holds no save before the choice is made.
        assertTrue(Host.dialog().contains("If it holds none, your save is copied there."));
        Host.clickDialog("Use this folder");

        GameActivity g = restart(page);
        assertEquals("", notices());
        File there = new File(picked, SaveFolder.SUB);
        // An empty chosen folder is used through its SUB subfolder; the next test, whose folder
        // held a save, expects the folder itself.
        assertEquals(there, SaveFolder.active(app));
        // Mark 7 shows the phone's save was copied to the new place.
        assertEquals(7, mark(there));
        // The app's save pages read and write it there.
        assertEquals(SaveFolder.dataDir(there, Game.TITLE_LOW), SaveActivity.saveDir(app, Game.TITLE_LOW));
        String shown = Host.screen(page(g));
        assertTrue(shown, shown.contains(there.getAbsolutePath()) && shown.contains("2 hunters"));

        boolean[] went = {false};
        // With nothing wrong, the gate runs the Runnable straight away and marks the folder with
        // this device's id.
        SaveFolderActivity.gate(launcher(), () -> went[0] = true);
        assertTrue(went[0]);
        String inUse = AppHome.read(new File(there, SaveFolder.MARKER));
        assertTrue(inUse, inUse.contains("id=" + SaveFolder.deviceId(app)));
    }

    private static GameFolderActivity launcher() {
        // EXTRA_CHANGE opens the launcher without starting the game, giving the gate an activity
        // to show its dialogs on.
        Intent change = new Intent(Host.app(), GameFolderActivity.class).putExtra(GameFolderActivity.EXTRA_CHANGE, true);
        return Robolectric.buildActivity(GameFolderActivity.class, change).setup().get();
    }

    /** The backups of one kind in save_backups. */
    private List<File> backups(String tag) {
        List<File> out = new ArrayList<>();
        File[] all = SaveFolder.backups(app).listFiles();
        // Backup names end in a dash and the kind, such as -device or -conflict; with no backups
        // folder, the list is empty.
        if (all != null) for (File f : all) if (f.getName().endsWith("-" + tag)) out.add(f);
        return out;
    }

    @Test public void folderWithASaveKeptThePhonesGoesToBackups() throws Exception {
        save(SaveFolder.local(app), 2, 7, 1_700_000_000_000L);
        File picked = folder("Other");
        // The chosen folder already holds a 1-hunter save with mark 9.
        save(picked, 1, 9, 1_700_000_100_000L);
        SaveFolderActivity page = page(game());
        Host.click(page.getWindow().getDecorView(), "Choose a folder");
        Host.clickDialog("Other");
        assertTrue(Host.dialog().contains("A save is here: 1 hunter"));
        Host.clickDialog("Use this folder");
        String asked = Host.dialog();
        assertTrue(asked, asked.contains("WHICH SAVE IS KEPT?") && asked.contains("2 hunters"));
        // Keeping the folder's save makes it active unchanged and moves the phone's mark 7 save to
        // a device backup.
        Host.clickDialog("The folder's");

        restart(page);
        assertEquals(picked, SaveFolder.active(app));
        assertEquals(9, mark(picked));
        List<File> kept = backups("device");
        assertEquals(1, kept.size());
        assertEquals(7, mark(kept.get(0)));
    }

    @Test public void backToTheGamesOwnFolderWithAndWithoutTheFoldersSave() throws Exception {
        File own = SaveFolder.local(app);
        save(own, 3, 7, 1_700_000_000_000L);
        File picked = folder("Synced");
        save(picked, 1, 9, 1_700_000_100_000L);
        // true keeps the folder's own save.
        choose(picked, true);

        SaveFolderActivity page = page(game());
        Host.click(page.getWindow().getDecorView(), "Use the game's own folder");
        assertTrue(Host.dialog().contains("BRING THE FOLDER'S SAVE ALONG?"));
        // Leaving the folder's save gives back the phone's own save as it was, and makes no
        // backup.
        Host.clickDialog("Leave it");
        GameActivity g = restart(page);
        assertNull(SaveFolder.chosen(app));
        assertEquals(7, mark(own));
        assertEquals(9, mark(picked));
        assertTrue(backups("device").isEmpty());

        choose(picked, true);
        page = page(g);
        Host.click(page.getWindow().getDecorView(), "Use the game's own folder");
        // Bringing the folder's save replaces the own folder's one, so that one, mark 7, moves to
        // a device backup.
        Host.clickDialog("Bring it");
        restart(page);
        assertNull(SaveFolder.chosen(app));
        assertEquals(9, mark(own));
        assertEquals(7, mark(backups("device").get(0)));
    }

    @Test public void theGateShowsEachProblemAndItsWaysOut() throws Exception {
        File picked = folder("Cloud");
        File away = new File(picked.getParentFile(), "Cloud moved");
        save(picked, 1, 7, 1_700_000_000_000L);
        choose(picked, true);
        // went counts each time the gate lets the game go on, so every step checks it rises by
        // exactly one.
        int[] went = {0};
        Runnable go = () -> went[0]++;
        GameFolderActivity a = launcher();

        // Not found: the folder comes back, and trying again plays it.
        assertTrue(picked.renameTo(away));
        // The folder has been moved away before the gate runs, so the gate finds it missing.
        SaveFolderActivity.gate(a, go);
        assertTrue(Host.dialog(), Host.dialog().contains("THE SAVE'S FOLDER ISN'T THERE"));
        assertTrue(away.renameTo(picked));
        // The folder is back in place before Try again, so the retry passes, and the gate marks
        // the folder for this device.
        Host.clickDialog("Try again");
        assertEquals(1, went[0]);
        String mark = AppHome.read(new File(picked, SaveFolder.MARKER));
        assertTrue(mark, mark.contains("id=" + SaveFolder.deviceId(app)));

        // No permission: the game's own folder forgets the choice.
        Host.storageAccess(false);
        assertTrue(picked.renameTo(away));
        SaveFolderActivity.gate(a, go);
        assertTrue(Host.dialog(), Host.dialog().contains("THE GAME CAN'T REACH THE SAVE"));
        Host.clickDialog("Use the game's own folder");
        assertEquals(2, went[0]);
        assertNull(SaveFolder.chosen(app));
        Host.storageAccess(true);
        assertTrue(away.renameTo(picked));

        // Emptied since the last start: going on keeps the folder, the game's own forgets it and
        // takes this device's mark away.
        choose(picked, true);
        // This first run passes and marks the folder, so the save's later deletion counts as the
        // folder being emptied since the last start.
        SaveFolderActivity.gate(a, go);
        assertEquals(3, went[0]);
        File system = new File(SaveFolder.dataDir(picked, Game.TITLE_LOW), "system");
        assertTrue(system.delete());
        SaveFolderActivity.gate(a, go);
        assertTrue(Host.dialog(), Host.dialog().contains("THE SAVE'S FOLDER IS EMPTY"));
        // Go on lets the game start and keeps the chosen folder.
        Host.clickDialog("Go on");
        assertEquals(4, went[0]);
        assertEquals(picked, SaveFolder.chosen(app));
        SaveFolderActivity.gate(a, go);
        Host.clickDialog("Use the game's own folder");
        assertEquals(5, went[0]);
        assertNull(SaveFolder.chosen(app));
        // Going back to the game's own folder also removes this device's marker.
        assertFalse(new File(picked, SaveFolder.MARKER).exists());

        // Copies beside the save: keep it, or take the newest copies; both kept in save_backups.
        save(picked, 1, 7, 1_700_000_000_000L);
        choose(picked, true);
        File copy = new File(system.getParentFile(), "system (1)");
        // A 2-hunter save with mark 8 is copied in as system (1) and given a time 600 seconds
        // after the save's.
        Files.copy(save(folder("Elsewhere"), 2, 8, 0).toPath(), copy.toPath());
        copy.setLastModified(1_700_000_600_000L);
        SaveFolderActivity.gate(a, go);
        String conflict = Host.dialog();
        assertTrue(conflict, conflict.contains("COPIES OF THE SAVE IN THE FOLDER")
                && conflict.contains("system (1)") && conflict.contains("the copies are newer"));
        Host.clickDialog("Keep the save");
        assertEquals(6, went[0]);
        assertEquals(7, mark(picked));
        assertFalse(copy.exists());
        // Keeping the save moves the copy, mark 8, into a conflict backup under the title's
        // folder, with its name unchanged.
        assertEquals(8, markOf(new File(backups("conflict").get(0), Game.TITLE_LOW + "/system (1)")));
        SaveFolder.deleteTree(SaveFolder.backups(app));
        // The backups are cleared first so that the get(0) below finds this round's backup.
        Files.copy(new File(SaveFolder.dataDir(folder("Elsewhere"), Game.TITLE_LOW), "system").toPath(), copy.toPath());
        SaveFolderActivity.gate(a, go);
        Host.clickDialog("Take the newest copies");
        assertEquals(7, went[0]);
        assertEquals(8, mark(picked));
        assertFalse(copy.exists());
        // Taking the newest copy puts mark 8 in place, and the replaced save, mark 7, goes to a
        // conflict backup.
        assertEquals(7, markOf(new File(backups("conflict").get(0), Game.TITLE_LOW + "/system")));

        // In use on another device: play here anyway takes the folder; leave closes the app.
        String other = "id=0123456789abcdef\nname=Pixel Tablet\ntime=" + System.currentTimeMillis() / 1000 + "\n";
        AppHome.write(new File(picked, SaveFolder.MARKER), other);
        SaveFolderActivity.gate(a, go);
        assertTrue(Host.dialog(), Host.dialog().contains("IN USE ON ANOTHER DEVICE") && Host.dialog().contains("Pixel Tablet"));
        Host.clickDialog("Play here anyway");
        assertEquals(8, went[0]);
        // Playing anyway lets the game start and writes this device's id over the other.
        assertTrue(AppHome.read(new File(picked, SaveFolder.MARKER)).contains("id=" + SaveFolder.deviceId(app)));
        AppHome.write(new File(picked, SaveFolder.MARKER), other);
        SaveFolderActivity.gate(a, go);
        Host.clickDialog("Leave");
        // Leave does not let the game start, so went stays at 8, and the launcher is finishing.
        assertEquals(8, went[0]);
        assertTrue(a.isFinishing());
    }

    @Test public void thePageTellsWhatIsWrongWithTheChosenFolder() throws Exception {
        File picked = folder("Card");
        save(picked, 1, 7, 1_700_000_000_000L);
        choose(picked, true);
        // Played there once, then marked by another device since.
        SaveFolderActivity.gate(launcher(), () -> {});
        AppHome.write(new File(picked, SaveFolder.MARKER),
                "id=0123456789abcdef\nname=Pixel Tablet\ntime=" + System.currentTimeMillis() / 1000 + "\n");
        GameActivity g = game();
        // A move from the folder is only planned there, so the mark is no problem.
        String shown = Host.screen(page(g));
        for (String told : new String[] { "ISN'T THERE", "IS EMPTY", "COPIES OF THE SAVE", "IN USE" })
            assertFalse(shown, shown.contains(told));

        File system = new File(SaveFolder.dataDir(picked, Game.TITLE_LOW), "system");
        File copy = new File(system.getParentFile(), "system (1)");
        Files.copy(system.toPath(), copy.toPath());
        // Each page(g) opens a fresh page, so each screen shows the folder as it is right now.
        assertTrue(Host.screen(page(g)).contains("COPIES OF THE SAVE IN THE FOLDER"));
        assertTrue(copy.delete() && system.delete());
        // Both files are removed, leaving the data folder with no save.
        assertTrue(Host.screen(page(g)).contains("THE SAVE'S FOLDER IS EMPTY"));
        assertTrue(picked.renameTo(new File(picked.getParentFile(), "Card out")));
        // Renaming the folder away makes the last problem, the folder not being found.
        assertTrue(Host.screen(page(g)).contains("THE SAVE'S FOLDER ISN'T THERE"));
    }

    @Test public void whatPendingChangesDidIsShownWhenTheGameStarts() throws Exception {
        File own = SaveFolder.local(app);
        // The own save has 3 hunters and mark 7; the Backup folder's has 1 hunter and mark 9.
        save(own, 3, 7, 1_700_000_000_000L);
        save(folder("Backup"), 1, 9, 1_700_000_100_000L);
        GameActivity g = game();
        GameActivity.showSaveImport();
        Intent i = shadowOf(g).getNextStartedActivity();
        SaveActivity imports = Robolectric.buildActivity(SaveActivity.class, i).setup().get();
        android.view.View rows = imports.getWindow().getDecorView();
        // The import rows are filled in by a background load, so the test waits up to 10 seconds
        // for the ▸ button.
        assertTrue(Host.until(() -> Host.find(rows, "▸") != null, 10000));
        Host.click(rows, "▸");
        g = restart(imports);
        assertTrue(notices(), notices().contains("SAVE IMPORTED"));
        // Mark 9 shows the import brought in the Backup folder's save.
        assertEquals(9, mark(own));
        Host.clickDialog("OK");

        // A folder change that fails at the start, beside a save import and an event quest import
        // whose staging isn't whole.
        File gone = folder("Gone");
        SaveFolderActivity page = page(g);
        Host.click(page.getWindow().getDecorView(), "Choose a folder");
        Host.clickDialog("Gone");
        Host.clickDialog("Use this folder");
        // After it is chosen, the folder is replaced by a plain file with the same path, so the
        // change can't be applied at the next start.
        SaveFolder.deleteTree(gone);
        assertTrue(gone.createNewFile());
        File staged = new File(SaveFolder.home(app), "save_import/" + Game.TITLE_LOW + "/extdata/user/system");
        staged.getParentFile().mkdirs();
        // The staged save is 100 bytes, while save() writes Game.SYSTEM_SIZE bytes.
        Files.write(staged.toPath(), new byte[100]);
        assertTrue(new File(SaveFolder.home(app), "save_import/ready").createNewFile());
        new File(SaveFolder.home(app), "save_import_extra").mkdirs();
        // The extra staging holds only its ready flag and no files.
        assertTrue(new File(SaveFolder.home(app), "save_import_extra/ready").createNewFile());
        restart(page);
        String shown = notices();
        assertTrue(shown, shown.contains("WHERE THE SAVE LIVES WASN'T CHANGED") && shown.contains(gone.getPath())
                && shown.contains("THE SAVE WASN'T IMPORTED") && shown.contains("THE EVENT QUESTS WEREN'T IMPORTED"));
        assertNull(SaveFolder.chosen(app));
        // No choice is left pending, and the own save keeps mark 9: neither the folder change nor
        // the staged save was applied.
        assertEquals(9, mark(own));
    }
}
