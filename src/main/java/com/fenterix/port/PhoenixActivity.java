package com.fenterix.port;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Process;
import android.os.SystemClock;
import android.util.Log;

import java.io.File;

/**
 * Espera a que muera el proceso que se reinicia (o lo mata si tarda demasiado) y lanza
 * la app desde cero.
 */
public class PhoenixActivity extends Activity {

    private static final String TAG = "MH3U";
    static final String EXTRA_PID = "com.mhxx.native.PID";
    private static final long MAX_WAIT_MS = 3000;
    private static final long MIN_WAIT_MS = 300;
    private static final long POLL_MS = 50;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private int pid;
    private long start;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        pid = getIntent().getIntExtra(EXTRA_PID, -1);
        start = SystemClock.uptimeMillis();
        // Un mínimo para superar la salida del proceso que se reinicia; después, espera
        // a que se vaya él solo, hasta el plazo máximo.
        handler.postDelayed(this::relaunch, MIN_WAIT_MS);
    }

    private void relaunch() {
        // With no pid extra (-1), the process counts as gone. Otherwise it counts as alive while
        // /proc/<pid> exists.
        boolean alive = pid > 0 && new File("/proc/" + pid).exists();
        // uptimeMillis does not jump when the wall clock changes, so the wait stays within
        // MAX_WAIT_MS.
        if (alive && SystemClock.uptimeMillis() - start < MAX_WAIT_MS) {
            handler.postDelayed(this::relaunch, POLL_MS);
            return;
        }
        // Se agotó el plazo o ya no vive: se acaba con él por si sigue arriba.
        if (pid > 0 && pid != Process.myPid()) {
            if (alive) Log.w(TAG, "phoenix: el proceso " + pid + " no terminó a tiempo: se lo mata");
            Process.killProcess(pid);
        }
        Intent launch = getPackageManager().getLaunchIntentForPackage(getPackageName());
        if (launch != null) {
            // CLEAR_TASK together with NEW_TASK drops the old task, so the launcher activity
            // starts fresh.
            launch.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            startActivity(launch);
            Log.i(TAG, "phoenix: app lanzada de nuevo");
        } else {
            Log.e(TAG, "phoenix: sin intent de lanzamiento");
        }
        finish();
        Runtime.getRuntime().exit(0);
    }

    /**
     * Back is ignored, so the wait cannot be cut short.
     */
    @Override
    public void onBackPressed() {}
}
