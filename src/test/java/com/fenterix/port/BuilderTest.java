/*
 * Robolectric tests that build fake game files in byte buffers (a dump, optionally a 1.4 update
 * .cia), open the launcher and builder pages, and play the system's part by handing each service
 * start to BuilderService through deliver(). Downloads go through Hosts, whose holdNext, cutNext
 * and release calls the tests use to pause or break a download at a chosen byte count. The service
 * controller, the start counter, the opened pages and the record listener are shared by a test's
 * helpers and torn down in close(). Tests wait on page text or the job's fields, because the build
 * goes on while the test polls.
 */
package com.fenterix.port;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.content.pm.SigningInfo;
import android.os.Environment;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.shadows.ShadowStatFs;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.stream.Stream;

import web.Hosts;

/** Building the game's code on the phone, and the notices before the game. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = BuilderTest.Signals.class)
public class BuilderTest {
    /** The kernel's part: a signal the app sends reaches the process. */
    @Implements(android.os.Process.class)
    public static class Signals extends ShadowProcess {
        /**
         * Runs kill in a shell with the same signal and pid and waits for it, so the signal really
         * reaches that process; a shell that fails to start, or an interrupted wait, fails the
         * test.
         */
        @Implementation
        protected static void sendSignal(int pid, int signal) {
            try {
                new ProcessBuilder("sh", "-c", "kill -" + signal + " " + pid).start().waitFor();
            } catch (IOException | InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /**
     * The controller of the service that the last non-cancel start created; deliver() keeps it for
     * a cancel, so the cancel reaches the running job.
     */
    private ServiceController<BuilderService> service;
    private int starts;
    /**
     * Every page a test opened, paused in close() afterwards.
     */
    private final List<ActivityController<?>> opened = new ArrayList<>();
    /** The screens the build's page showed while it compiled, as the job's changes repainted it. */
    private final List<String> seen = new ArrayList<>();
    /**
     * A no-op by default, so close() can always unlisten it, even in tests that register nothing.
     */
    private Runnable record = () -> {};

    @Before public void host() throws Exception {
        Host.install();
        Host.storageAccess(true);
        Hosts.start();
        // The job outlives a test: each starts from none.
        BuilderService.forget(Host.app());
        // The phone's free space, 4 GB.
        ShadowStatFs.registerStats(Host.app().getFilesDir(), 1 << 20, 1 << 20, 1 << 20);
    }

    @After public void close() {
        BuilderService.unlisten(record);
        for (ActivityController<?> c : opened) c.pause();
    }

    /**
     * CODE is 64 << 10 = 65536 bytes; NCCH is 0xC00 + 0x200 + 65536 = 69120 bytes, a whole
     * partition with the ExeFS at 0xC00 and its 0x200 header before the code.
     */
    private static final int CODE = 64 << 10, NCCH = 0xC00 + 0x200 + CODE;

    /** A decrypted NCCH partition as Dump reads it, at the buffer's offset: the program id, the
     * no-crypto flag (unless encrypted), an exheader and an ExeFS holding a .code of random
     * bytes, which it returns. */
    private static byte[] ncch(ByteBuffer b, int at, long program, boolean encrypted, long seed) {
        // The flag byte at 0x18F is 0 when encrypted and 4 otherwise, the only change folder(true)
        // makes. The count at 0x1A4 is 1 + 65536 / 0x200 = 129, the ExeFS header plus the code in
        // 0x200-byte units.
        b.put(at + 0x100, "NCCH".getBytes()).putLong(at + 0x118, program)
                .putInt(at + 0x180, 0x400).put(at + 0x18F, (byte) (encrypted ? 0 : 4))
                .putInt(at + 0x1A0, 6).putInt(at + 0x1A4, 1 + CODE / 0x200);
        b.putLong(at + 0x200 + 0x200, program);   // the exheader's program id
        int exefs = at + 0xC00;
        b.put(exefs, ".code".getBytes()).putInt(exefs + 12, CODE);
        // Random but fixed by the seed (7 for the dump, 11 for the update), so a test can look for
        // these bytes in what was built.
        byte[] code = new byte[CODE];
        new Random(seed).nextBytes(code);
        b.put(exefs + 0x200, code);
        return code;
    }

    /** A dump of XX: an NCSD whose partition has XX's program id. */
    static void dump(File file, boolean encrypted) throws IOException {
        // A 0x200 NCSD header, then one partition: 512 + 69120 = 69632 bytes; the count at 0x124
        // is 69632 / 0x200 - 1 = 135.
        ByteBuffer b = ByteBuffer.allocate(0x200 + NCCH).order(ByteOrder.LITTLE_ENDIAN);
        b.put(0x100, "NCSD".getBytes()).putInt(0x120, 1).putInt(0x124, b.capacity() / 0x200 - 1);
        ncch(b, 0x200, Dump.XX_JPN, encrypted, 7);
        write(file, b.array());
    }

    /** XX's 1.4 update as a decrypted .cia: its header, no certificates or ticket, a TMD
     * (RSA-2048) naming 1.4 and one content, then that content. Returns the update's code. */
    private static byte[] update(File file, long seed) throws IOException {
        // The TMD starts at 0x2040, its info 0x13C further on, and the content 0xB40 past the TMD,
        // so the buffer ends exactly where the NCCH content does.
        int tmd = 0x2040, info = tmd + 0x13C, content = tmd + 0xB40;
        ByteBuffer b = ByteBuffer.allocate(content + NCCH).order(ByteOrder.LITTLE_ENDIAN);
        b.putInt(0, 0x2020).putInt(16, 0xB34);
        // The TMD fields are big-endian, so the order flips for them and back to little-endian for
        // the NCCH; the content size written at info + 0x9C8 + 8 is NCCH, 69120.
        b.order(ByteOrder.BIG_ENDIAN).putInt(tmd, 0x10004).putLong(info + 0x50, Dump.XX_UPDATE)
                .putShort(info + 0xA0, (short) Game.XX14.titleVersion).putShort(info + 0xA2, (short) 1)
                .putLong(info + 0x9C8 + 8, NCCH);
        byte[] code = ncch(b.order(ByteOrder.LITTLE_ENDIAN), content, Dump.XX_UPDATE, false, seed);
        write(file, b.array());
        return code;
    }

    /** A game folder on the phone's storage holding a dump. */
    static File folder(boolean encrypted) throws IOException {
        // Always Games/XX under external storage, so an update written afterwards lands beside
        // this dump.
        File folder = new File(Environment.getExternalStorageDirectory(), "Games/XX");
        dump(new File(folder, "game.3ds"), encrypted);
        return folder;
    }

    private static String screen(ActivityController<?> c) {
        return Host.screen((Activity) c.get());
    }

    /** The system's part: a start the app asked for reaches the service, a new one unless it is a
     * cancel for the running one. */
    private void deliver() {
        Intent next = shadowOf(Host.app()).getNextStartedService();
        assertNotNull("no service start", next);
        // A cancel reuses the running controller, so it reaches the service instance doing the
        // job; a first start or any other start creates a fresh service.
        if (service == null || !BuilderService.ACTION_CANCEL.equals(next.getAction()))
            service = Robolectric.buildService(BuilderService.class, next).create();
        // Each delivery gets the next start id, counted from 1 within a test.
        service.withIntent(next).startCommand(0, ++starts);
    }

    private <T extends Activity> ActivityController<T> open(Class<T> page, Intent intent) {
        ActivityController<T> c = Robolectric.buildActivity(page, intent).setup();
        opened.add(c);
        return c;
    }

    private ActivityController<BuilderActivity> builder(File folder) {
        return open(BuilderActivity.class, new Intent(Host.app(), BuilderActivity.class)
                .putExtra(BuilderActivity.EXTRA_FOLDER, folder.getAbsolutePath()));
    }

    /** The launcher on this game folder, with the update check off. */
    private ActivityController<GameFolderActivity> launch(File folder) throws IOException {
        // Saves the launcher's game folder and an ini that turns update checks off before the page
        // opens, so it reads both at start.
        write(new File(AppHome.home(Host.app()), "game_folder.txt"), folder.getAbsolutePath().getBytes());
        write(new File(AppHome.home(Host.app()), "mh4u-app.ini"), "[Interface]\nUpdates=off\n".getBytes());
        return launch();
    }

    private ActivityController<GameFolderActivity> launch() {
        // Opened the way the home screen would open it, with the package's launch intent.
        return open(GameFolderActivity.class,
                Host.app().getPackageManager().getLaunchIntentForPackage(Host.app().getPackageName()));
    }

    private static void press(ActivityController<?> c, String label) {
        Host.click(((Activity) c.get()).getWindow().getDecorView(), label);
    }

    /** Waits for the build to end with this status on the page. */
    private static void ended(ActivityController<?> c, String status) {
        // Waits up to 60 s for an idle service and the status text; on failure the message carries
        // both the page and the build log.
        boolean ok = Host.until(() -> !BuilderService.busy() && screen(c).contains(status), 60000);
        assertTrue(screen(c) + "\n" + log(), ok);
    }

    private static String log() {
        return BuilderTools.readText(BuilderService.logFile(Host.app()));
    }

    private static void write(File f, byte[] data) throws IOException {
        // Missing parent folders are made first, so tests can write deep paths such as
        // trash-builder-1/zig/lib/libc.a.
        f.getParentFile().mkdirs();
        Files.write(f.toPath(), data);
    }

    private static boolean gameStarted(ActivityController<GameFolderActivity> c) {
        return Host.until(() -> {
            // Drains the activity starts so far, dropping those for other pages, and succeeds on
            // the first one aimed at GameActivity; it keeps trying for up to 20 s.
            for (Intent next; (next = shadowOf(c.get()).getNextStartedActivity()) != null; )
                if (next.getComponent() != null
                        && next.getComponent().getClassName().equals(GameActivity.class.getName())) return true;
            return false;
        }, 20000);
    }

    @Test public void buildsTheLibraryAndTheGameThenStarts() throws Exception {
        File folder = folder(false);
        byte[] code = update(new File(folder, "update.cia"), 11);
        ActivityController<GameFolderActivity> start = launch(folder);
        // With the update in the folder, the launcher names the v140 library as the one it needs.
        assertTrue(Host.until(() -> screen(start).contains("libmhxx_xx_jpn_v140.so"), 10000));
        press(start, "Build on this phone");
        // The launcher opened the builder for a result; the test opens that intent itself and
        // later feeds the result back.
        ShadowActivity.IntentForResult asked = shadowOf(start.get()).getNextStartedActivityForResult();
        ActivityController<BuilderActivity> b = open(BuilderActivity.class, asked.intent);
        assertTrue(screen(b), screen(b).contains("Tap Build to start."));

        // Saves the page each time the job changes during the compile stage, so the progress text
        // can be checked after the build.
        record = () -> {
            if (BuilderService.job.stage.equals("compile")) seen.add(screen(b));
        };
        BuilderService.listen(record);
        // Holds the next download after 1 << 20 bytes, so the page can be caught at 1 / 2 MB and
        // the ongoing notification checked mid-build; release() lets it finish.
        Hosts.holdNext(1 << 20);
        press(b, "Build");
        deliver();
        assertTrue(Host.until(() -> screen(b).contains("Downloading Python 3.14.0: 1 / 2 MB"), 20000));
        Notification note = shadowOf(Host.app().getSystemService(NotificationManager.class)).getNotification(46);
        assertEquals("Building the game code", note.extras.getString(Notification.EXTRA_TITLE));
        assertTrue((note.flags & Notification.FLAG_ONGOING_EVENT) != 0);
        Hosts.release();
        ended(b, "The game code is ready.");
        // At least one repaint during compile showed Compile marked current, with a count out of
        // 128 files and a percentage.
        assertTrue(String.join("\n", seen), seen.stream().anyMatch(
                s -> s.matches("(?s).*▶  Compile.*Compile: \\d+ / 128 files  \\(\\d+ %\\).*")));
        assertTrue(log().contains("unpack python-3.14.0-aarch64-linux-android.tar.gz"));
        assertEquals("rc1-xx_jpn_v140", BuilderTools.readText(new File(folder, "libmhxx_xx_jpn_v140.id")));
        // The library is made of the update's code, not the game's.
        StringBuilder first = new StringBuilder();
        // Writes the update's first 64 code bytes as the unsigned decimal list the library text
        // holds. Seed 11 makes them differ from the dump's seed-7 code, so a match proves the
        // update was used.
        for (int i = 0; i < 64; i++) first.append(i > 0 ? "," : "").append(code[i] & 0xFF);
        assertTrue(new String(Files.readAllBytes(new File(folder, "libmhxx_xx_jpn_v140.so").toPath()))
                .contains("f_00100000[64] = {" + first + "}"));

        press(b, "Play");
        // Play returns RESULT_OK; the test hands it to the launcher, which then has to start the
        // game.
        assertEquals(Activity.RESULT_OK, shadowOf(b.get()).getResultCode());
        shadowOf(start.get()).receiveResult(asked.intent, Activity.RESULT_OK, null);
        assertTrue(gameStarted(start));
    }

    @Test public void aBuildLeftRunningIsCheckedWhenTheLauncherComesBack() throws Exception {
        File folder = folder(false);
        ActivityController<GameFolderActivity> start = launch(folder);
        assertTrue(Host.until(() -> screen(start).contains("Build on this phone"), 10000));
        press(start, "Build on this phone");
        ShadowActivity.IntentForResult asked = shadowOf(start.get()).getNextStartedActivityForResult();
        ActivityController<BuilderActivity> b = open(BuilderActivity.class, asked.intent);
        Hosts.holdNext(1 << 20);
        press(b, "Build");
        deliver();
        assertTrue(Host.until(() -> screen(b).contains("Downloading Python"), 20000));
        // Back leaves the build running in the service, and the launcher hears of no result.
        b.get().onBackPressed();
        shadowOf(start.get()).receiveResult(asked.intent, Activity.RESULT_CANCELED, null);
        Hosts.release();
        // The job ends with no page watching; pausing and resuming the launcher has to find the
        // finished build and start the game.
        assertTrue(Host.until(() -> BuilderService.job.status.equals("done"), 60000));
        start.pause().resume();
        assertTrue(gameStarted(start));
    }

    @Test public void aDownloadCutOffGoesOnFromWhereItStopped() throws Exception {
        ActivityController<BuilderActivity> b = builder(folder(false));
        // Cuts the next download after 1 MB, so the build stops at the download step.
        Hosts.cutNext(1 << 20);
        press(b, "Build");
        deliver();
        ended(b, "Stopped at: Download the tools");
        assertTrue(screen(b).contains("The tools couldn't be downloaded."));
        // The size of Hosts' request log before Go on, so the entry at this index is the resumed
        // download.
        int asked = Hosts.log().size();
        press(b, "Go on");
        deliver();
        ended(b, "The game code is ready.");
        // The resumed request asks for bytes from 1048576, the 1 MB already saved, onward.
        assertEquals("www.python.org /ftp/python/3.14.0/python-3.14.0-aarch64-linux-android.tar.gz bytes=1048576-",
                Hosts.log().get(asked));
    }

    /**
     * Taps Cancel, confirms in the dialog, then delivers the cancel start, which deliver() sends
     * to the running service.
     */
    private void cancel(ActivityController<BuilderActivity> b) {
        Host.find(b.get().getWindow().getDecorView(), "Cancel").performClick();
        Host.find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "Cancel the build").performClick();
        deliver();
    }

    @Test public void aCancelledBuildGoesOnFromWhereItStopped() throws Exception {
        ActivityController<BuilderActivity> b = builder(folder(false));
        // Cancelled as the first download's last bytes come.
        Hosts.holdNext(-1000);
        press(b, "Build");
        deliver();
        // Waits until the download is exactly 1000 bytes short of its total, the point the
        // negative hold stops it at.
        assertTrue(Host.until(() -> BuilderService.job.total > 0
                && BuilderService.job.done == BuilderService.job.total - 1000, 20000));
        cancel(b);
        Hosts.release();
        ended(b, "Cancelled. You can go on whenever you like.");
        int asked = Hosts.log().size();
        press(b, "Go on");
        deliver();
        // Cancelled while it compiles, the page left to repaint later.
        long end = System.currentTimeMillis() + 60000;
        // Spins until the compile stage has counted at least one file, or 60 s pass, then cancels
        // straight away.
        while (!(BuilderService.job.stage.equals("compile") && BuilderService.job.done > 0)
                && System.currentTimeMillis() < end) Thread.sleep(2);
        cancel(b);
        ended(b, "Cancelled. You can go on whenever you like.");
        // A cancelled compile leaves no library; with no update in the folder, the build's library
        // is v100.
        assertFalse(new File(b.get().getIntent().getStringExtra(BuilderActivity.EXTRA_FOLDER),
                "libmhxx_xx_jpn_v100.so").exists());
        press(b, "Go on");
        deliver();
        ended(b, "The game code is ready.");
        // The whole download was kept: Go on asked only for the other tool.
        assertTrue(Hosts.log().subList(asked, Hosts.log().size()).stream()
                .noneMatch(line -> line.startsWith("www.python.org ")));
        // The log shows that the read and the partly done compile were reused by the resumed run.
        assertTrue(log(), log().contains("the game's code was read before: kept"));
        assertTrue(log(), log().matches("(?s).*compile: \\d+ of 128 files were compiled before: kept.*"));
    }

    @Test public void aGameFileThatIsNoDumpFailsWhereItIsRead() throws Exception {
        // An encrypted flag in the partition makes the read step fail with the decrypted-dump
        // detail.
        ActivityController<BuilderActivity> b = builder(folder(true));
        press(b, "Build");
        deliver();
        ended(b, "Stopped at: Read your game files");
        assertTrue(screen(b), screen(b).contains("Your game files aren't the ones needed")
                && screen(b).contains("Details: the game is encrypted: it has to be a decrypted dump"));
        assertTrue(screen(b).contains("✗  Read your game files"));
    }

    /** The bytes of the files under a folder, as the disk holds them. */
    private static long disk(File folder) throws IOException {
        // A missing folder counts as 0; sizes are summed file lengths, not disk blocks.
        if (!folder.exists()) return 0;
        try (Stream<Path> files = Files.walk(folder.toPath())) {
            return files.filter(Files::isRegularFile).mapToLong(f -> f.toFile().length()).sum();
        }
    }

    @Test public void startOverAndDeleteTheToolsDeleteWhatTheySay() throws Exception {
        // An encrypted dump stops the build early, leaving a state file and the tools downloaded
        // so far.
        ActivityController<BuilderActivity> b = builder(folder(true));
        press(b, "Build");
        deliver();
        ended(b, "Stopped at: Read your game files");
        File root = new File(Host.app().getFilesDir(), "builder");
        // What an interrupted "delete the tools" leaves: the tools' root renamed aside.
        File aside = new File(Host.app().getFilesDir(), "trash-builder-1");
        // 3 << 20 bytes, so the trash counts as 3 MB in the dialogs.
        write(new File(aside, "zig/lib/libc.a"), new byte[3 << 20]);
        // Pausing and resuming repaints the page, so its sizes include the new trash.
        b.pause().resume();
        long tools = disk(root);
        // Start over deletes only the state file from the tools' root, so afterwards the root
        // should hold tools minus that file's length.
        long kept = tools - BuilderService.stateFile(Host.app()).length();
        // The delete button's size adds the trash to the tools, shifted down to whole MB.
        assertTrue(screen(b), screen(b).contains("Delete the tools (" + ((tools + disk(aside)) >> 20) + " MB)"));
        press(b, "Start over");
        assertTrue(Host.dialog(), Host.dialog().contains("What the unfinished build left (3 MB)")
                && Host.dialog().contains("The downloaded tools (" + (tools >> 20) + " MB) stay"));
        Host.clickDialog("Start over");
        // Start over removes the trash; the test waits for an idle service and for the folder to
        // be gone.
        assertTrue(Host.until(() -> !BuilderService.busy() && !aside.exists(), 10000));
        assertFalse(BuilderService.stateFile(Host.app()).exists());
        assertEquals(kept, disk(root));
        // With nothing left to start over, the button is no longer on the page.
        assertFalse(screen(b), Host.find(b.get().getWindow().getDecorView(), "Start over") != null);

        press(b, "Delete the tools (" + (tools >> 20) + " MB)");
        assertTrue(Host.dialog(), Host.dialog().contains("anything left from a build are deleted (" + (tools >> 20) + " MB)"));
        Host.clickDialog("Delete");
        // Delete removes the whole root; the page falls back to its first-time text, and the files
        // folder ends up empty.
        assertTrue(Host.until(() -> !BuilderService.busy() && !root.exists(), 10000));
        assertTrue(Host.until(() -> screen(b).contains("The first time it downloads the tools, about 75 MB"), 5000));
        assertNull(Host.find(b.get().getWindow().getDecorView(), "Delete the tools"));
        assertEquals(0, disk(Host.app().getFilesDir()));

        // A "delete the tools" cut short leaves only the root renamed aside: Start over clears it.
        write(new File(Host.app().getFilesDir(), "trash-builder-2/python/lib/os.py"), new byte[1 << 20]);
        // The resume repaints, so the new 1 << 20 bytes of trash show as 1 MB in the Start over
        // dialog.
        b.pause().resume();
        press(b, "Start over");
        assertTrue(Host.dialog(), Host.dialog().contains("What the unfinished build left (1 MB)"));
    }

    private static long releaseChecks() {
        // Counts requests to api.github.com in Hosts' log, the release checks made so far.
        return Hosts.log().stream().filter(line -> line.startsWith("api.github.com ")).count();
    }

    @Test public void noticesBeforeTheGame() throws Exception {
        File folder = folder(false);
        // A ready library for XX10 in the folder lets the launcher go straight on to the game once
        // the notices are dismissed.
        GameFiles.library(folder, Game.XX10, GameFiles.wanted(Game.XX10));
        File home = AppHome.home(Host.app());
        write(new File(home, "game_folder.txt"), folder.getAbsolutePath().getBytes());
        // Installed as 1.0, and signed with a key that isn't the official one.
        PackageInfo installed = shadowOf(Host.app().getPackageManager())
                .getInternalMutablePackageInfo(Host.app().getPackageName());
        installed.versionName = "1.0";
        installed.signingInfo = new SigningInfo();
        shadowOf(installed.signingInfo).setSignatures(new Signature[]{new Signature(new byte[]{1, 2, 3})});
        SharedPreferences notices = Host.app().getSharedPreferences("notices", 0);
        // Release checks made before the first launch, so the later counts are relative to it.
        long checks = releaseChecks();

        ActivityController<GameFolderActivity> first = launch();
        assertTrue(Host.until(() -> Host.dialog().contains("THIS IS NOT THE OFFICIAL VERSION"), 20000));
        // Waits until the release check has stored the latest version before dismissing the
        // warning, so the new-version notice can follow it.
        assertTrue(Host.until(() -> notices.getString("latest", null) != null, 20000));
        Host.clickDialog("Continue");
        assertTrue(Host.dialog(), Host.dialog().contains("A NEW VERSION IS OUT")
                && Host.dialog().contains("Version 1.1.0 is out (you have 1.0)."));
        Host.clickDialog("Later");
        assertTrue(gameStarted(first));
        // The first launch made exactly one release check.
        assertEquals(checks + 1, releaseChecks());

        // Later the same day: nothing is asked or shown.
        assertTrue(gameStarted(launch()));
        assertEquals("", Host.dialog());
        assertEquals(checks + 1, releaseChecks());

        // A day later, with Updates=off: still nothing.
        long day = 24L * 60 * 60 * 1000;
        // Moves both stored times back one day, as if a day had passed, without touching the
        // clock.
        notices.edit().putLong("checked_at", notices.getLong("checked_at", 0) - day)
                .putLong("shown_at", notices.getLong("shown_at", 0) - day).commit();
        // The ini is written again with Updates=off, so a check that is now due is still skipped.
        write(new File(home, "mh4u-app.ini"), "[Interface]\nUpdates=off\n".getBytes());
        assertTrue(gameStarted(launch()));
        assertEquals("", Host.dialog());
        assertEquals(checks + 1, releaseChecks());

        // A new version of the copy warns once more.
        installed.versionName = "1.1.0";
        // With versionName now 1.1.0, this launch shows the unofficial warning again before the
        // game starts.
        ActivityController<GameFolderActivity> updated = launch();
        assertTrue(Host.until(() -> Host.dialog().contains("THIS IS NOT THE OFFICIAL VERSION"), 20000));
        Host.clickDialog("Continue");
        assertTrue(gameStarted(updated));
    }
}
