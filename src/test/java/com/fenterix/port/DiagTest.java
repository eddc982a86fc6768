/*
 * Robolectric tests of the diagnostics around the running game: the share-log page opened from the
 * settings or after a crash, the crash page's advice and its repair buttons, the lines the running
 * game writes to log.txt as the phone's state changes, and the logging of an uncaught exception.
 * Each test writes files under the app's home folder and starts GameActivity with the entered flag
 * set. It then makes a static call as the native side would, and opens the page that call started
 * from the intent it left behind. The share helper follows the chooser to the content URI and
 * reads it back through the app's provider, unpacking a zip into named entries.
 */
package com.fenterix.port;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.ApplicationExitInfo;
import android.content.ComponentCallbacks2;
import android.content.Intent;
import android.content.res.Configuration;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.net.Uri;
import android.os.BatteryManager;
import android.os.PowerManager;
import android.provider.OpenableColumns;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivityManager;
import org.robolectric.shadows.ShadowNetwork;
import org.robolectric.shadows.ShadowNetworkCapabilities;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/** Share log, the crash report and the diagnostics while the game runs (Diag, LogProvider). */
@RunWith(RobolectricTestRunner.class)
public class DiagTest {
    /**
     * The app's home folder from Host.home, worked out again before each test; log.txt,
     * mh4u-app.ini and user/load/mods all sit under it.
     */
    private File home;
    private File mods;

    /**
     * Runs before each test: Host.install comes first, since the home folder and the mods path
     * below are taken from the app it prepares.
     */
    @Before public void host() {
        Host.install();
        home = Host.home(Host.app());
        mods = new File(home, "user/load/mods");
        // The game's process is gone by the time the crash report reads the system log.
        shadowOf(Host.app().getSystemService(ActivityManager.class)).setProcesses(List.of());
    }

    /**
     * GameActivity.entered is static, so a test that raised it would otherwise carry it into the
     * next test run in the same process.
     */
    @After public void leave() {
        GameActivity.entered = false;
    }

    /** The game as the entry starts it. */
    private ActivityController<GameActivity> game() {
        // The flag goes up before the build, so the activity is created in the state the entry
        // leaves it in; setup() then takes it through create, start and resume.
        GameActivity.entered = true;
        return Robolectric.buildActivity(GameActivity.class).setup();
    }

    /** The page an activity opened last, started as the system would. */
    private static <T extends Activity> T opened(Activity from, Class<T> page) {
        // getNextStartedActivity takes the intent off the shadow's queue, so a later call sees the
        // next one started, not this one again.
        Intent i = shadowOf(from).getNextStartedActivity();
        assertEquals(page.getName(), i.getComponent().getClassName());
        // The started intent itself builds the page, so its extras, such as crash, reach the page
        // as they would on a device.
        return Robolectric.buildActivity(page, i).setup().get();
    }

    private String log() throws Exception {
        return Files.readString(new File(home, "log.txt").toPath());
    }

    private static void write(File f, String text) throws Exception {
        f.getParentFile().mkdirs();
        Files.writeString(f.toPath(), text);
    }

    /** Shares, and reads what the chooser's share target gets through the app's provider. */
    private static Map<String, String> share(LogShareActivity page, String type) throws Exception {
        Host.click(page.getWindow().getDecorView(), "Share log");
        // The share need not start at once: Host.until waits up to 10000 ms, and peek leaves the
        // intent queued for getNextStartedActivity on the next line.
        assertTrue(Host.until(() -> shadowOf(page).peekNextStartedActivity() != null, 10000));
        Intent chooser = shadowOf(page).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent.class);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals(type, send.getType());
        // Without the read grant the target chosen in the chooser could not open the provider's
        // URI.
        assertTrue((send.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        Uri uri = send.getParcelableExtra(Intent.EXTRA_STREAM, Uri.class);
        byte[] bytes;
        // The bytes are read as the share target would read them, through the content resolver and
        // so through the app's provider.
        try (InputStream in = Host.app().getContentResolver().openInputStream(uri)) {
            bytes = in.readAllBytes();
        }
        try (Cursor c = Host.app().getContentResolver().query(uri, null, null, null, null)) {
            assertTrue(c.moveToFirst());
            // The SIZE the provider reports must equal the bytes it really serves, so a target is
            // not told the wrong length.
            assertEquals(bytes.length, c.getLong(c.getColumnIndexOrThrow(OpenableColumns.SIZE)));
            String name = c.getString(c.getColumnIndexOrThrow(OpenableColumns.DISPLAY_NAME));
            // A plain share comes back as a one-entry map keyed by the DISPLAY_NAME the provider
            // gives, so callers can look up log.txt whether or not the share was zipped.
            if (!type.equals("application/zip")) return Map.of(name, new String(bytes, StandardCharsets.UTF_8));
        }
        Map<String, String> entries = new LinkedHashMap<>();
        // Entries go into a LinkedHashMap in stream order, so a test can check the order the
        // bundle was written in.
        try (ZipInputStream zip = new ZipInputStream(new java.io.ByteArrayInputStream(bytes))) {
            for (ZipEntry e; (e = zip.getNextEntry()) != null; ) {
                ByteArrayOutputStream b = new ByteArrayOutputStream();
                // transferTo on a ZipInputStream stops at the end of the current entry, so each
                // buffer holds one entry's text.
                zip.transferTo(b);
                entries.put(e.getName(), b.toString(StandardCharsets.UTF_8));
            }
        }
        return entries;
    }

    /**
     * From the settings the bundle holds note.txt, then log.txt, then mh4u-app.ini, in that order;
     * the log keeps what the engine wrote and gains the app's display mode line after it.
     */
    @Test public void shareLogFromTheSettings() throws Exception {
        write(new File(home, "log.txt"), "engine: session started\n");
        write(new File(home, "mh4u-app.ini"), "[Interface]\nUpdates=0\n");
        GameActivity game = game().get();
        // A static call, as the native side makes it; it starts LogShareActivity from the running
        // game, which opened() then picks up.
        GameActivity.showShareLog();
        LogShareActivity page = opened(game, LogShareActivity.class);
        assertTrue(Host.screen(page).contains("The log says what happened and on which phone"));
        Map<String, String> zip = share(page, "application/zip");
        assertEquals(List.of("note.txt", "log.txt", "mh4u-app.ini"), List.copyOf(zip.keySet()));
        assertTrue(zip.get("note.txt"), zip.get("note.txt").contains("share log: from the settings"));
        assertTrue(zip.get("log.txt").startsWith("engine: session started\n"));
        assertTrue(zip.get("log.txt"), zip.get("log.txt").contains("[app] display mode "));
    }

    @Test public void crashReportGoesBackToTheModsOfTheLastStart() throws Exception {
        write(new File(home, "log.txt"), "Loader: the code library does not match the code mods\n");
        // Three mod folders: Kept is on in the kept order, Code holds an exefs folder and is off
        // there, and AddedSince has no line in load_order.ok at all.
        for (String m : new String[] {"Kept", "Code/exefs", "AddedSince"}) new File(mods, m).mkdirs();
        // load_order.ok holds the order of the last start; its "# off:" lines name mods that were
        // off.
        write(new File(mods, "load_order.ok"), "Kept\n# off: Code\n");
        ShadowActivityManager am = shadowOf(Host.app().getSystemService(ActivityManager.class));
        // The report turns this exit record into its "exit record:" line; process name, pid 4321,
        // the reason REASON_CRASH_NATIVE as "crash (native)" and status 6 all show in it.
        am.addApplicationExitInfo(ShadowActivityManager.ApplicationExitInfoBuilder.newBuilder()
                .setProcessName("com.fenterix.port").setPid(4321).setTimestamp(1_700_000_000_000L)
                .setReason(ApplicationExitInfo.REASON_CRASH_NATIVE).setStatus(6).build());
        GameActivity game = game().get();
        GameActivity.crashReport();
        LogShareActivity page = opened(game, LogShareActivity.class);
        String screen = Host.screen(page);
        assertTrue(screen.contains("The game stopped because of an error"));
        // The advice is chosen from the loader's line in log.txt.
        assertTrue(screen, screen.contains("The code library doesn't match the game's code"));

        String shared = share(page, "application/zip").get("log.txt");
        assertTrue(shared, shared.contains("===== the system log's errors of this app (logcat"));
        assertTrue(shared, shared.contains("exit record: ") && shared.contains(
                "com.fenterix.port (pid 4321): crash (native), status 6"));

        Host.click(page.getWindow().getDecorView(), "Back to the mods of the last start");
        // Going back copies the kept order to load_order.txt and appends AddedSince, which that
        // order never named, as turned off rather than dropping it.
        assertEquals("Kept\n# off: Code\n# off: AddedSince\n",
                Files.readString(new File(mods, "load_order.txt").toPath()));
        Intent again = shadowOf(page).getNextStartedActivity();
        assertEquals(GameFolderActivity.class.getName(), again.getComponent().getClassName());
        // CLEAR_TASK has the entry start over in a fresh task, and the crash page finishes itself.
        assertTrue((again.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0);
        assertTrue(page.isFinishing());
    }

    /**
     * Opens the crash page straight from an intent carrying the crash extra, with no game running,
     * after writing the log it reads its advice from.
     */
    private LogShareActivity crashPage(String log) throws Exception {
        write(new File(home, "log.txt"), log);
        Intent crash = new Intent(Host.app(), LogShareActivity.class).putExtra("crash", true);
        return Robolectric.buildActivity(LogShareActivity.class, crash).setup().get();
    }

    @Test public void crashReportTheOtherAdviceAndItsButtons() throws Exception {
        // a library from another build of the tool: build it again, the builder opened as from an error
        LogShareActivity page = crashPage("Loader: different recomp.h\n");
        assertTrue(Host.screen(page).contains("The code library was made with another version of the tool"));
        // For a library from another tool version only the rebuild is offered: the button that
        // turns code mods off is absent.
        assertNull(Host.find(page.getWindow().getDecorView(), "Turn the code mods off"));
        Host.click(page.getWindow().getDecorView(), "Build the game code");
        Intent builder = shadowOf(page).getNextStartedActivity();
        assertEquals(BuilderActivity.class.getName(), builder.getComponent().getClassName());
        // from_error tells the builder it was opened from an error.
        assertTrue(builder.getBooleanExtra("from_error", false));
        assertTrue(page.isFinishing());

        // a code mod that can't load, with no kept order: its code mods are turned off
        new File(mods, "Code/exefs").mkdirs();
        new File(mods, "Textures").mkdirs();
        // Only load_order.txt exists here, with no load_order.ok, so there is no kept order to go
        // back to.
        write(new File(mods, "load_order.txt"), "Textures\nCode\n");
        page = crashPage("Loader: code mod Code: cannot load its code.bin\n");
        assertTrue(Host.screen(page).contains("this port can't load: it is made for the emulators"));
        assertNull(Host.find(page.getWindow().getDecorView(), "Build the game code"));
        Host.click(page.getWindow().getDecorView(), "Turn the code mods off");
        // The Code line is rewritten in place as "# off: Code", so Textures keeps its place first.
        assertEquals("Textures\n# off: Code\n", Files.readString(new File(mods, "load_order.txt").toPath()));
        assertEquals(GameFolderActivity.class.getName(),
                shadowOf(page).getNextStartedActivity().getComponent().getClassName());
    }

    /**
     * Each watched change while the game runs writes its own line to log.txt; once the activity is
     * destroyed, a new battery broadcast writes nothing, and the network callbacks and thermal
     * listeners are gone.
     */
    @Test public void whileTheGameRunsItsChangesReachTheLog() throws Exception {
        ActivityController<GameActivity> c = game();
        GameActivity game = c.get();
        // A copy of the current configuration with only the orientation changed, so the logged
        // configuration reads portrait.
        Configuration turned = new Configuration(game.getResources().getConfiguration());
        turned.orientation = Configuration.ORIENTATION_PORTRAIT;
        c.configurationChange(turned);
        game.onTrimMemory(ComponentCallbacks2.TRIM_MEMORY_RUNNING_CRITICAL);
        GameActivity.lanSearch(true);
        GameActivity.lanSearch(false);
        // Sent sticky, so a receiver gets it whether it registered before or after; it carries
        // level 57 of 100, 385 tenths of a degree and charging.
        Host.app().sendStickyBroadcast(battery(57));
        shadowOf(game.getSystemService(PowerManager.class)).setCurrentThermalStatus(PowerManager.THERMAL_STATUS_SEVERE);
        NetworkCapabilities wifi = ShadowNetworkCapabilities.newInstance();
        shadowOf(wifi).addTransportType(NetworkCapabilities.TRANSPORT_WIFI);
        ConnectivityManager cm = game.getSystemService(ConnectivityManager.class);
        // Calls every callback the game registered, as the system would when the network's
        // capabilities turn out to be Wi-Fi.
        for (ConnectivityManager.NetworkCallback n : shadowOf(cm).getNetworkCallbacks())
            n.onCapabilitiesChanged(ShadowNetwork.newInstance(1), wifi);
        Host.until(() -> false, 0);
        String log = log();
        for (String line : new String[] {"[app] display mode ", "the configuration changed: ",
                ", portrait, ", "the system trims memory: TRIM_MEMORY_RUNNING_CRITICAL",
                "LAN: Wi-Fi broadcasts on", "LAN: Wi-Fi broadcasts off",
                "battery 57%, 38.5 \u00b0C, charging", "heat: severe", "network: Wi-Fi"})
            assertTrue(line + " in:\n" + log, log.contains(line));

        // the game gone, nothing more is watched
        c.pause().stop().destroy();
        // The same broadcast at 56: a receiver still registered would log "battery 56%".
        Host.app().sendStickyBroadcast(battery(56));
        Host.until(() -> false, 0);
        assertFalse(log().contains("battery 56%"));
        // Empty lists show that the network callback and the thermal listener were unregistered
        // when the activity was destroyed.
        assertTrue(shadowOf(cm).getNetworkCallbacks().isEmpty());
        assertTrue(shadowOf(game.getSystemService(PowerManager.class)).getThermalStatusListeners().isEmpty());
    }

    /**
     * EXTRA_TEMPERATURE is in tenths of a degree Celsius: 385 gives the 38.5 °C the log shows, and
     * level 57 on scale 100 gives 57%.
     */
    private static Intent battery(int level) {
        return new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_LEVEL, level)
                .putExtra(BatteryManager.EXTRA_SCALE, 100).putExtra(BatteryManager.EXTRA_TEMPERATURE, 385)
                .putExtra(BatteryManager.EXTRA_STATUS, BatteryManager.BATTERY_STATUS_CHARGING);
    }

    /**
     * An uncaught exception on any thread is logged with its thread's name; then, with a folder
     * standing where the zip is written, the share falls back to plain text that says why.
     */
    @Test public void aCrashIsLoggedAndAFailedZipFallsBackOnThePlainLog() throws Exception {
        GameActivity game = game().get();
        // The uncaught exception handler runs on the dying thread before it ends, so once join
        // returns the log line is already there.
        Thread worker = new Thread(() -> { throw new IllegalStateException("out of cheese"); }, "worker");
        worker.start();
        worker.join();
        assertTrue(log(), log().contains(
                "[app] uncaught exception in thread worker: java.lang.IllegalStateException: out of cheese"));

        // the zip can't be written where the provider serves it from: the plain text goes instead
        LogProvider.file(Host.app(), true).mkdirs();
        GameActivity.showShareLog();
        LogShareActivity page = opened(game, LogShareActivity.class);
        String text = share(page, "text/plain").get("log.txt");
        assertTrue(text, text.contains("share log: from the settings"));
        // The fallback text records why the bundle failed, ahead of the log itself.
        assertTrue(text, text.contains("the bundle failed: java.io.FileNotFoundException"));
        assertTrue(text, text.contains("out of cheese"));
    }
}
