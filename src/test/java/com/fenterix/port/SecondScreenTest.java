/*
 * Checks that the game's presentation is on an external display only while a display is attached,
 * the game is started and setSecondScreen has asked for it. It follows each change of the three.
 */
package com.fenterix.port;

import static org.junit.Assert.*;

import android.app.Dialog;
import android.app.Presentation;
import android.os.Looper;
import android.view.Display;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowDisplayManager;

import static org.robolectric.Shadows.shadowOf;

/** The second screen: shown on an external display while the game wants it and is started. */
@RunWith(RobolectricTestRunner.class)
public class SecondScreenTest {
    @After public void leave() {
        GameActivity.entered = false;
    }

    /** The presentation on screen, or null. */
    private static Presentation shown() {
        // Idling the main looper lets display events and dialog shows settle before the dialogs
        // are looked at.
        shadowOf(Looper.getMainLooper()).idle();
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            if (d instanceof Presentation p && p.isShowing()) return p;
        }
        return null;
    }

    @Test public void followsTheDisplayTheGameAndItsWish() {
        // As GameFolderActivity.startGame starts the game.
        GameActivity.entered = true;
        ActivityController<GameActivity> c = Robolectric.buildActivity(GameActivity.class).setup();
        assertNull(shown());
        // A display alone is not enough. Its id shows which screen the presentation lands on.
        int id = ShadowDisplayManager.addDisplay("w1920dp-h1080dp", Display.TYPE_EXTERNAL);
        shadowOf(Looper.getMainLooper()).idle();
        assertNull("not wanted yet", shown());

        GameActivity.setSecondScreen(true);
        assertNotNull(shown());
        assertEquals(id, shown().getDisplay().getDisplayId());

        ShadowDisplayManager.removeDisplay(id);
        assertNull("its display was removed", shown());
        id = ShadowDisplayManager.addDisplay("w1920dp-h1080dp", Display.TYPE_EXTERNAL);
        // The wish is remembered, so a display attached later gets the presentation at once.
        assertNotNull("a display connected while wanted", shown());

        c.stop();
        assertNull("the game is stopped", shown());
        c.start();
        assertNotNull("started again, still wanted", shown());
        assertEquals(id, shown().getDisplay().getDisplayId());

        GameActivity.setSecondScreen(false);
        assertNull("no longer wanted", shown());
        // Turning it off also holds across a stop and a start.
        c.stop().start();
        assertNull("started again, no longer wanted", shown());
    }
}
