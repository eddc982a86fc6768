package com.fenterix.port;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.system.ErrnoException;
import android.system.OsConstants;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLinux;

import java.io.File;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.file.NoSuchFileException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * Plays the parts of a phone that Robolectric leaves out: the installer (the native library
 * folder), the user who grants storage access, and the system that ends a process and does the
 * file calls.
 */
final class Host {
    private Host() {}

    static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /**
     * The system's file calls that Robolectric leaves undone: close closes the descriptor and
     * remove deletes the file. Opening in the folder set in refused, one another app made, is
     * refused. Every run has it, through robolectric.properties.
     */
    @Implements(className = "libcore.io.Linux", isInAndroidSdk = false)
    public static class SystemCalls extends ShadowLinux {
        static String refused;

        @Implementation
        @Override
        protected FileDescriptor open(String path, int flags, int mode) throws ErrnoException {
            if (refused != null && path.startsWith(refused + "/"))
                throw new ErrnoException("open", OsConstants.EACCES);
            return super.open(path, flags, mode);
        }

        @Implementation
        protected void close(FileDescriptor fd) throws ErrnoException {
            try {
                new FileInputStream(fd).close();
            } catch (IOException e) {
                throw new ErrnoException("close", OsConstants.EIO);
            }
        }

        @Implementation
        protected void remove(String path) throws ErrnoException {
            try {
                java.nio.file.Files.delete(new File(path).toPath());
            } catch (NoSuchFileException e) {
                throw new ErrnoException("remove", OsConstants.ENOENT);
            } catch (IOException e) {
                throw new ErrnoException("remove", OsConstants.EACCES);
            }
        }
    }

    /** The installer's part: the native library folder, where stubs/builder keeps the helpers. */
    static void install() {
        String lib = new File("stubs/builder/lib").getAbsolutePath();
        app().getApplicationInfo().nativeLibraryDir = lib;
        PackageInfo p = shadowOf(app().getPackageManager())
                .getInternalMutablePackageInfo(app().getPackageName());
        if (p != null && p.applicationInfo != null) p.applicationInfo.nativeLibraryDir = lib;
    }

    private static Application external;

    /** The user's answer on the all-files access screen. */
    static void storageAccess(boolean granted) {
        Application app = app();
        int uid = app.getApplicationInfo().uid;
        shadowOf(app.getPackageManager()).setPackagesForUid(uid, app.getPackageName());
        // The platform looks the access up for the phone's first shared storage.
        // Robolectric clears it after each test, with the application.
        if (external != app) {
            org.robolectric.shadows.ShadowEnvironment.addExternalDir("emulated");
            external = app;
        }
        AppOpsManager ops = app.getSystemService(AppOpsManager.class);
        shadowOf(ops).setMode(AppOpsManager.OPSTR_MANAGE_EXTERNAL_STORAGE, uid,
                app.getPackageName(), granted ? AppOpsManager.MODE_ALLOWED : AppOpsManager.MODE_ERRORED);
    }

    /** Runs the main looper until done holds, letting the app's threads work; false on time out. */
    static boolean until(BooleanSupplier done, long ms) {
        long end = System.currentTimeMillis() + ms;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (done.getAsBoolean()) return true;
            if (System.currentTimeMillis() > end) return false;
            try { Thread.sleep(20); } catch (InterruptedException e) { return false; }
        }
    }

    /** Every visible text under a view, in order. */
    static List<String> texts(View v) {
        List<String> out = new ArrayList<>();
        collect(v, out);
        return out;
    }

    static String screen(Activity a) {
        return String.join("\n", texts(a.getWindow().getDecorView()));
    }

    /** The texts of the dialog on top, "" with none. */
    static String dialog() {
        android.app.Dialog d = ShadowDialog.getLatestDialog();
        return d != null && d.isShowing() ? String.join("\n", texts(d.getWindow().getDecorView())) : "";
    }

    /** Clicks the visible button whose text holds label, on a page or the dialog on top. */
    static void click(View root, String label) {
        Button b = find(root, label);
        if (b == null) throw new AssertionError("no button " + label + " in:\n" + texts(root));
        b.performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    static void clickDialog(String label) {
        click(ShadowDialog.getLatestDialog().getWindow().getDecorView(), label);
    }

    static Button find(View v, String label) {
        if (v.getVisibility() != View.VISIBLE) return null;
        if (v instanceof Button b && b.getText().toString().contains(label)) return b;
        if (v instanceof ViewGroup g) {
            for (int i = 0; i < g.getChildCount(); i++) {
                Button b = find(g.getChildAt(i), label);
                if (b != null) return b;
            }
        }
        return null;
    }

    private static void collect(View v, List<String> out) {
        if (v.getVisibility() != View.VISIBLE) return;
        if (v instanceof TextView t && t.getText().length() > 0) out.add(t.getText().toString());
        if (v instanceof ViewGroup g) for (int i = 0; i < g.getChildCount(); i++) collect(g.getChildAt(i), out);
    }

    /** The system's part when a process ends itself: the call is stopped and reported. */
    static final class Exit extends SecurityException {
        Exit() { super("the process ended itself"); }
    }

    /**
     * The restart the app asked for: PhoenixActivity relaunches the app and ends its process.
     * Returns the relaunch's intent, the launcher's.
     */
    static Intent phoenix(Intent restart) {
        assertEquals(PhoenixActivity.class.getName(), restart.getComponent().getClassName());
        catchExit();
        Robolectric.buildActivity(PhoenixActivity.class, restart).setup();
        assertThrows(Exit.class, () -> shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400)));
        Intent launch = shadowOf(app()).getNextStartedActivity();
        assertEquals(GameFolderActivity.class.getName(), launch.getComponent().getClassName());
        return launch;
    }

    @SuppressWarnings("removal")
    static void catchExit() {
        if (System.getSecurityManager() != null) return;
        System.setSecurityManager(new SecurityManager() {
            @Override public void checkExit(int status) {
                // Only PhoenixActivity's call: the test run itself must still be able to end.
                for (StackTraceElement e : Thread.currentThread().getStackTrace())
                    if (e.getClassName().equals(PhoenixActivity.class.getName())) throw new Exit();
            }
            @Override public void checkPermission(java.security.Permission perm) {}
            @Override public void checkPermission(java.security.Permission perm, Object context) {}
        });
    }

    static File home(Context c) {
        return AppHome.home(c);
    }
}
