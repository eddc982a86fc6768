package com.fenterix.port;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;

/**
 * Starts the app as a phone's launcher does (the package's launch intent), with this machine
 * playing the phone's part: the installer's native library folder, storage access given, the
 * system's document provider and the stand-in hosts up. Leaves a picture of the screen in
 * target/start/screen.png and prints the texts on it. Not a test: run it with
 * `mvn test -Dtest=Start`.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w800dp-h380dp-land")
public class Start {
    @Test public void start() throws Exception {
        Host.install();
        Host.storageAccess(true);
        web.Hosts.start();
        Saves.documents();
        Intent launch = Host.app().getPackageManager()
                .getLaunchIntentForPackage(Host.app().getPackageName());
        Activity a = Robolectric.buildActivity(GameFolderActivity.class, launch).setup().get();
        // The launcher decides off the main thread; what it shows settles in a few seconds.
        Host.until(() -> a.isFinishing() || Host.screen(a).length() > 0, 10000);
        Host.until(() -> false, 1500);
        File out = new File("target/start");
        out.mkdirs();
        View screen = a.getWindow().getDecorView();
        Dialog top = ShadowDialog.getLatestDialog();
        if (top != null && top.isShowing()) screen = top.getWindow().getDecorView();
        Bitmap picture = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(),
                Bitmap.Config.ARGB_8888);
        picture.eraseColor(Look.PAGE);
        screen.draw(new Canvas(picture));
        try (FileOutputStream png = new FileOutputStream(new File(out, "screen.png"))) {
            picture.compress(Bitmap.CompressFormat.PNG, 100, png);
        }
        System.out.println("===== " + a.getClass().getSimpleName() + (a.isFinishing() ? " (finished)" : ""));
        System.out.println(Host.screen(a));
        if (!Host.dialog().isEmpty()) System.out.println("===== dialog\n" + Host.dialog());
        System.out.println("===== the picture: " + new File(out, "screen.png").getAbsolutePath());
    }
}
