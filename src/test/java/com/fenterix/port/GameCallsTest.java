/*
 * Robolectric tests of the static calls the native side makes into a running GameActivity that
 * start no page of their own, or only hand one an intent: the display mode chosen from the frame
 * cap and frame generation, the LAN multicast lock, the restart and crash-report intents, the
 * cutout and keyboard insets, the presentation deadline, and SDL's message box. Each test builds
 * the game with the entered flag raised; the flag is static and is cleared after every test.
 */
package com.fenterix.port;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.wifi.WifiManager;
import android.view.Display;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowDisplayManager;

/** The calls the native side makes into the running game that open no page. */
@RunWith(RobolectricTestRunner.class)
public class GameCallsTest {
    private GameActivity game;

    @Before public void play() {
        Host.install();
        GameActivity.entered = true;
        game = Robolectric.buildActivity(GameActivity.class).setup().get();
    }

    @After public void leave() {
        GameActivity.entered = false;
    }

    private int askedMode() {
        Host.until(() -> true, 0);
        // preferredDisplayModeId is the mode the window asks the display for.
        return game.getWindow().getAttributes().preferredDisplayModeId;
    }

    @Test public void theDisplayModeFollowsTheFpsLimitAndFrameGeneration() {
        Display.Mode current = game.getDisplay().getMode();
        int w = current.getPhysicalWidth(), h = current.getPhysicalHeight();
        // Four modes: the current one at 60 Hz, 91 at 90 Hz, 92 at 120 Hz, and 93 at 144 Hz but
        // half the resolution, so 93 is never picked.
        ShadowDisplayManager.setSupportedModes(Display.DEFAULT_DISPLAY,
                new Display.Mode(current.getModeId(), w, h, 60f), new Display.Mode(91, w, h, 90f),
                new Display.Mode(92, w, h, 120f), new Display.Mode(93, w / 2, h / 2, 144f));
        GameActivity.setFrameCap(30);
        assertEquals("a limit under 60 takes 60 Hz", current.getModeId(), askedMode());
        GameActivity.setFrameCap(90);
        assertEquals(91, askedMode());
        GameActivity.setFrameGen(true);
        // With frame generation a cap of 90 wants 180 Hz; no mode offers it, so 91 stays.
        assertEquals("no rate twice 90: the plain pick stands", 91, askedMode());
        GameActivity.setFrameCap(60);
        assertEquals("frame generation wants twice the limit", 92, askedMode());
        GameActivity.setFrameGen(false);
        GameActivity.setFrameCap(0);
        // A cap of 0 means no limit: 92 at 120 Hz wins over 93, whose 144 Hz is at another
        // resolution.
        assertEquals("no limit: the highest rate of this resolution", 92, askedMode());
    }

    @Test public void theNativeSidesCallsAnswer() throws Exception {
        GameActivity.lanSearch(true);
        GameActivity.lanSearch(true);
        // lanLock is a private static field, read by reflection so the test can check the lock
        // itself.
        java.lang.reflect.Field held = GameActivity.class.getDeclaredField("lanLock");
        held.setAccessible(true);
        WifiManager.MulticastLock lock = (WifiManager.MulticastLock) held.get(null);
        assertTrue(lock.isHeld());
        // Not reference counted: one release frees it.
        GameActivity.lanSearch(false);
        assertFalse(lock.isHeld());

        GameActivity.restartApp();
        Intent restart = shadowOf(game).getNextStartedActivity();
        assertEquals(PhoenixActivity.class.getName(), restart.getComponent().getClassName());
        // EXTRA_PID is the process PhoenixActivity is told to end.
        assertTrue(restart.hasExtra(PhoenixActivity.EXTRA_PID));
        GameActivity.crashReport();
        Intent crash = shadowOf(game).getNextStartedActivity();
        assertEquals(LogShareActivity.class.getName(), crash.getComponent().getClassName());
        assertTrue(crash.getBooleanExtra("crash", false));

        assertNull("no cutout on this screen", GameActivity.cutoutSides());
        int[] ime = GameActivity.imeInsets();
        assertEquals(0, ime[0]);
        assertEquals(game.getWindow().getDecorView().getWidth(), ime[1]);
        assertTrue(GameActivity.presentationDeadlineNs() >= 0);
    }

    @Test public void sdlsMessageBoxShowsInTheGamesLookAndReturnsTheChosenButton() throws Exception {
        int[] chosen = { Integer.MIN_VALUE };
        // The message box blocks its caller until a button is chosen, so it runs on its own thread
        // while the test drives the dialog.
        Thread sdl = new Thread(() -> chosen[0] = game.messageboxShowMessageBox(0, "SAVE FAILED",
                "The save could not be written.", new int[] { 0, 0 }, new int[] { 7, 9 },
                new String[] { "Retry", "Quit" }, null));
        sdl.start();
        assertTrue(Host.until(() -> Host.dialog().contains("The save could not be written."), 5000));
        // The game's look: its title in gold on the game's panel.
        android.view.ViewGroup panel = (android.view.ViewGroup) ShadowDialog.getLatestDialog()
                .findViewById(android.R.id.content);
        android.view.ViewGroup root = (android.view.ViewGroup) panel.getChildAt(0);
        assertEquals(Look.GOLD, ((TextView) root.getChildAt(0)).getCurrentTextColor());
        assertTrue(root.getBackground() instanceof android.graphics.drawable.GradientDrawable);
        Host.clickDialog("Quit");
        sdl.join(5000);
        // The button ids {7, 9} pair with the texts {Retry, Quit}: Quit is second, so 9 comes
        // back, not its index.
        assertEquals(9, chosen[0]);
    }
}
