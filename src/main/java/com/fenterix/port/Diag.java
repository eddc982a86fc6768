package com.fenterix.port;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.ApplicationExitInfo;
import android.content.BroadcastReceiver;
import android.content.ComponentCallbacks2;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.os.BatteryManager;
import android.os.Build;
import android.os.PowerManager;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.RandomAccessFile;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * The app's own diagnostics: its lines in the game's log, what the phone does while the game
 * runs, the crash that ends the process, and the bundle that "Share log" hands on.
 */
final class Diag {
    private Diag() {}

    private static final String TAG = "MH3U";

    /** How much of the log's end the plain text file carries, as LogShareActivity reads it. */
    private static final int TAIL = 262144;

    /** The game's log once logToGame was called in this process; null before. */
    private static File log;
    /** Lines written before the log was known, in order. */
    private static final List<String> held = new ArrayList<>();
    private static boolean installed;

    /** What watch registered, for unwatch. */
    private static BroadcastReceiver battery;
    private static PowerManager.OnThermalStatusChangedListener heat;
    private static ConnectivityManager.NetworkCallback network;

    /**
     * Once per process: an uncaught exception is written into the log, then the platform's own
     * handler runs as it would have.
     */
    static synchronized void install(Activity a) {
        if (installed) return;
        installed = true;
        Context app = a.getApplicationContext();
        Thread.UncaughtExceptionHandler platform = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> {
            try {
                // Outside the game (the launcher) the log is still the home's log.txt.
                synchronized (Diag.class) {
                    if (log == null) logTo(new File(AppHome.home(app), "log.txt"));
                }
                StringWriter trace = new StringWriter();
                e.printStackTrace(new PrintWriter(trace));
                event("uncaught exception in thread " + thread.getName() + ": " + trace);
            } catch (Throwable ignored) {
                // The platform's handler must run whatever happened here.
            }
            if (platform != null) platform.uncaughtException(thread, e);
        });
    }

    /** A time-stamped line of the app's own diagnostics, in the log or held for it. */
    static void event(String text) {
        Log.i(TAG, text);
        String stamp = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.ROOT).format(new Date());
        synchronized (Diag.class) {
            if (log == null) held.add(stamp + " [app] " + text);
            else append(log, stamp + " [app] " + text + "\n");
        }
    }

    /** From now on lines go to the game's log.txt; those held until now are written first. */
    static synchronized void logToGame(Activity a) {
        logTo(new File(AppHome.home(a), "log.txt"));
    }

    private static void logTo(File file) {
        log = file;
        StringBuilder lines = new StringBuilder();
        for (String l : held) lines.append(l).append('\n');
        held.clear();
        if (lines.length() > 0) append(log, lines.toString());
    }

    private static void append(File file, String text) {
        try (OutputStream out = new FileOutputStream(file, true)) {
            out.write(text.getBytes(StandardCharsets.UTF_8));
        } catch (IOException e) {
            Log.e(TAG, "log: " + e);
        }
    }

    /**
     * While the game runs: the battery's level, temperature and charging, the phone's heat and
     * the network's kind (never its name), each line written when it changes.
     */
    static void watch(Activity a) {
        battery = new BroadcastReceiver() {
            private String last;
            @Override public void onReceive(Context c, Intent i) {
                // The battery's broadcast comes for any change, the voltage's too: only the
                // level, the temperature and the charging are logged.
                int level = i.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
                int scale = i.getIntExtra(BatteryManager.EXTRA_SCALE, 100);
                int status = i.getIntExtra(BatteryManager.EXTRA_STATUS, 0);
                String now = "battery " + (scale > 0 ? level * 100 / scale : level) + "%, "
                        + String.format(Locale.ROOT, "%.1f",
                                i.getIntExtra(BatteryManager.EXTRA_TEMPERATURE, 0) / 10f) + " \u00b0C, "
                        + (status == BatteryManager.BATTERY_STATUS_CHARGING ? "charging"
                        : status == BatteryManager.BATTERY_STATUS_FULL ? "full" : "not charging");
                if (!now.equals(last)) event(last = now);
            }
        };
        a.registerReceiver(battery, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            heat = status -> event("heat: " + thermal(status));
            a.getSystemService(PowerManager.class).addThermalStatusListener(heat);
        }
        network = new ConnectivityManager.NetworkCallback() {
            private String last;
            @Override public void onCapabilitiesChanged(Network n, NetworkCapabilities caps) {
                kind(caps.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) ? "Wi-Fi"
                        : caps.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) ? "mobile data"
                        : caps.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET) ? "Ethernet"
                        : "another kind");
            }
            @Override public void onLost(Network n) {
                kind("none");
            }
            // Capabilities change often (signal, bandwidth); only a new kind is a line.
            private synchronized void kind(String now) {
                if (!now.equals(last)) event("network: " + (last = now));
            }
        };
        a.getSystemService(ConnectivityManager.class).registerDefaultNetworkCallback(network);
    }

    /** Stops all that watch started. */
    static void unwatch(Activity a) {
        if (battery != null) a.unregisterReceiver(battery);
        if (heat != null) a.getSystemService(PowerManager.class).removeThermalStatusListener(heat);
        if (network != null) a.getSystemService(ConnectivityManager.class).unregisterNetworkCallback(network);
        battery = null;
        heat = null;
        network = null;
    }

    private static String thermal(int status) {
        switch (status) {
            case PowerManager.THERMAL_STATUS_NONE: return "none";
            case PowerManager.THERMAL_STATUS_LIGHT: return "light";
            case PowerManager.THERMAL_STATUS_MODERATE: return "moderate";
            case PowerManager.THERMAL_STATUS_SEVERE: return "severe";
            case PowerManager.THERMAL_STATUS_CRITICAL: return "critical";
            case PowerManager.THERMAL_STATUS_EMERGENCY: return "emergency";
            case PowerManager.THERMAL_STATUS_SHUTDOWN: return "shutdown";
            default: return "status " + status;
        }
    }

    /** The platform's name of a memory trim level; the number for one it doesn't name. */
    static String trimLevel(int level) {
        switch (level) {
            case ComponentCallbacks2.TRIM_MEMORY_RUNNING_MODERATE: return "TRIM_MEMORY_RUNNING_MODERATE";
            case ComponentCallbacks2.TRIM_MEMORY_RUNNING_LOW: return "TRIM_MEMORY_RUNNING_LOW";
            case ComponentCallbacks2.TRIM_MEMORY_RUNNING_CRITICAL: return "TRIM_MEMORY_RUNNING_CRITICAL";
            case ComponentCallbacks2.TRIM_MEMORY_UI_HIDDEN: return "TRIM_MEMORY_UI_HIDDEN";
            case ComponentCallbacks2.TRIM_MEMORY_BACKGROUND: return "TRIM_MEMORY_BACKGROUND";
            case ComponentCallbacks2.TRIM_MEMORY_MODERATE: return "TRIM_MEMORY_MODERATE";
            case ComponentCallbacks2.TRIM_MEMORY_COMPLETE: return "TRIM_MEMORY_COMPLETE";
            default: return String.valueOf(level);
        }
    }

    /** The last n exit records Android keeps for the app (Android 11 on), newest first, a line each. */
    static List<String> exits(Context c, int n) {
        List<String> lines = new ArrayList<>();
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) return lines;
        ActivityManager am = (ActivityManager) c.getSystemService(Context.ACTIVITY_SERVICE);
        SimpleDateFormat date = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ROOT);
        for (ApplicationExitInfo x : am.getHistoricalProcessExitReasons(c.getPackageName(), 0, n))
            lines.add("exit record: " + date.format(new Date(x.getTimestamp())) + ", "
                    + x.getProcessName() + " (pid " + x.getPid() + "): " + reason(x.getReason())
                    + ", status " + x.getStatus() + ", importance " + x.getImportance()
                    + (x.getDescription() != null ? ", " + x.getDescription() : ""));
        return lines;
    }

    private static String reason(int reason) {
        switch (reason) {
            case ApplicationExitInfo.REASON_EXIT_SELF: return "exited by itself";
            case ApplicationExitInfo.REASON_SIGNALED: return "killed by a signal";
            case ApplicationExitInfo.REASON_LOW_MEMORY: return "low memory";
            case ApplicationExitInfo.REASON_CRASH: return "crash (Java)";
            case ApplicationExitInfo.REASON_CRASH_NATIVE: return "crash (native)";
            case ApplicationExitInfo.REASON_ANR: return "not responding (ANR)";
            case ApplicationExitInfo.REASON_INITIALIZATION_FAILURE: return "failed to start";
            case ApplicationExitInfo.REASON_PERMISSION_CHANGE: return "a permission changed";
            case ApplicationExitInfo.REASON_EXCESSIVE_RESOURCE_USAGE: return "too many resources";
            case ApplicationExitInfo.REASON_USER_REQUESTED: return "the user asked";
            case ApplicationExitInfo.REASON_USER_STOPPED: return "the user stopped it";
            case ApplicationExitInfo.REASON_DEPENDENCY_DIED: return "a dependency died";
            case ApplicationExitInfo.REASON_OTHER: return "other";
            default: return "reason " + reason;
        }
    }

    /**
     * The zip to share: the note, then each of the log, the builder's log, the save import's
     * record, the settings and the mods' load order that exists.
     */
    static File bundle(Context c, String note) throws IOException {
        File home = AppHome.home(c);
        File[] parts = { new File(home, "log.txt"), new File(home, "builder_log.txt"),
                new File(home, "save_import.txt"), new File(home, "mh4u-app.ini"),
                new File(LogShareActivity.modsDir(c), "load_order.txt") };
        File zip = LogProvider.file(c, true);
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
            out.putNextEntry(new ZipEntry("note.txt"));
            out.write(note.getBytes(StandardCharsets.UTF_8));
            out.closeEntry();
            for (File f : parts) {
                if (!f.isFile()) continue;
                out.putNextEntry(new ZipEntry(f.getName()));
                Files.copy(f.toPath(), out);
                out.closeEntry();
            }
        }
        return zip;
    }

    /** The text file shared when the bundle failed: the note, why it failed and the log's tail. */
    static File plain(Context c, String note, Throwable e) {
        File log = new File(AppHome.home(c), "log.txt");
        String tail;
        try (RandomAccessFile in = new RandomAccessFile(log, "r")) {
            in.seek(Math.max(0, in.length() - TAIL));
            byte[] b = new byte[(int) (in.length() - in.getFilePointer())];
            in.readFully(b);
            tail = new String(b, StandardCharsets.UTF_8);
        } catch (IOException failed) {
            tail = "(no log: " + failed + ")";
        }
        File text = LogProvider.file(c, false);
        AppHome.writeText(text, note + "the bundle failed: " + e + "\n\n===== the log's end =====\n" + tail);
        return text;
    }
}
