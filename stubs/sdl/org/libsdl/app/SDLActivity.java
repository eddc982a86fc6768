/*
 * Stand-in for SDL's Android activity (org.libsdl.app.SDLActivity), which no package registry
 * serves. It keeps only what the app uses: the running activity, the message box handshake, the
 * library list and the lifecycle GameActivity builds on. It loads no native code: where the engine
 * would draw, it shows a plain surface.
 */
package org.libsdl.app;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.SurfaceView;

public class SDLActivity extends Activity {

    private static final String TAG = "SDL";

    /** The running activity, null while there is none. */
    protected static SDLActivity mSingleton;

    /** The button the message box returns; the waiting thread is woken through it. */
    protected final int[] messageboxSelection = new int[1];

    /** The native libraries SDL would load, in order. */
    protected String[] getLibraries() {
        return new String[] { "SDL3", "main" };
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // No engine here: the libraries are named, not loaded.
        Log.i(TAG, "stand-in: would load " + String.join(", ", getLibraries()));
        mSingleton = this;
        setContentView(new SurfaceView(this));
    }

    @Override
    protected void onDestroy() {
        if (mSingleton == this) mSingleton = null;
        super.onDestroy();
    }

    /**
     * What the native side calls to show a message box: it is shown on the UI thread and this
     * thread waits for a button. Returns the chosen button's id, -1 without one.
     */
    public int messageboxShowMessageBox(int flags, String title, String message,
            int[] buttonFlags, int[] buttonIds, String[] buttonTexts, int[] colors) {
        messageboxSelection[0] = -1;
        Bundle args = new Bundle();
        args.putInt("flags", flags);
        args.putString("title", title);
        args.putString("message", message);
        args.putIntArray("buttonFlags", buttonFlags);
        args.putIntArray("buttonIds", buttonIds);
        args.putStringArray("buttonTexts", buttonTexts);
        args.putIntArray("colors", colors);
        synchronized (messageboxSelection) {
            new Handler(Looper.getMainLooper()).post(() -> messageboxCreateAndShow(args));
            try {
                messageboxSelection.wait();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return -1;
            }
        }
        return messageboxSelection[0];
    }

    /** Shows the message box; the dismissal must notify messageboxSelection. */
    protected void messageboxCreateAndShow(Bundle args) {
    }
}
