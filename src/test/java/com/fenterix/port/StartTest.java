package com.fenterix.port;

import static org.junit.Assert.*;

import android.content.Intent;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** The first start and the later ones, through the launcher's intent. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {
    @Before public void host() {
        Host.install();
    }

    private ActivityController<GameFolderActivity> launch() {
        Intent launch = Host.app().getPackageManager().getLaunchIntentForPackage(Host.app().getPackageName());
        return Robolectric.buildActivity(GameFolderActivity.class, launch).setup();
    }

    @Test public void firstStartAsksForStorageAccessUntilGiven() {
        Host.storageAccess(false);
        ActivityController<GameFolderActivity> c = launch();
        GameFolderActivity a = c.get();
        assertTrue(Host.until(() -> Host.screen(a).contains("GAME FILES"), 10000));
        assertTrue(Host.screen(a).contains("Give permission and choose folder"));
        Host.storageAccess(true);
        c.pause().resume();
        assertTrue(Host.screen(a), Host.screen(a).contains("Choose folder"));
        assertFalse(Host.screen(a).contains("Give permission"));
    }
}
