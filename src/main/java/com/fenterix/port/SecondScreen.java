package com.fenterix.port;

import android.app.Presentation;
import android.graphics.Color;
import android.hardware.display.DisplayManager;
import android.view.Display;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

/**
 * The game's second screen on an external display: a presentation holding
 * a surface the native side draws into, shown while the game wants it, the
 * activity is started and such a display is connected.
 * <p>
 * Everything runs on the UI thread: GameActivity calls it from its
 * lifecycle and setSecondScreen posts there, and the display callbacks
 * arrive on the main looper.
 */
final class SecondScreen implements DisplayManager.DisplayListener {

    private final GameActivity game;
    private final DisplayManager displays;

    private boolean watching;
    private boolean started;
    private boolean wanted;

    /** The presentation on screen, or null. */
    private Presentation shown;

    SecondScreen(GameActivity game) {
        this.game = game;
        this.displays = (DisplayManager) game.getSystemService(android.content.Context.DISPLAY_SERVICE);
    }

    /** Follows displays being connected and disconnected, until stop(). */
    void watch() {
        // With a null handler the callbacks arrive on the main looper.
        displays.registerDisplayListener(this, null);
        watching = true;
        update();
    }

    void setStarted(boolean started) {
        this.started = started;
        update();
    }

    void setWanted(boolean wanted) {
        this.wanted = wanted;
        update();
    }

    /** Lets go of the display listener and the presentation, for good. */
    void stop() {
        if (watching) displays.unregisterDisplayListener(this);
        watching = false;
        wanted = false;
        update();
    }

    @Override public void onDisplayAdded(int displayId) { update(); }
    @Override public void onDisplayRemoved(int displayId) { update(); }
    @Override public void onDisplayChanged(int displayId) { update(); }

    /** Shows, moves or dismisses the presentation to match the state. */
    private void update() {
        Display target = (watching && wanted && started) ? external() : null;
        if (shown != null && (target == null
                || shown.getDisplay().getDisplayId() != target.getDisplayId())) {
            Presentation gone = shown;
            shown = null;
            gone.dismiss();
            Diag.event("second screen: off");
        }
        if (target != null && shown == null) show(target);
    }

    /** The first display meant for presentations, or null with none connected. */
    private Display external() {
        Display[] found = displays.getDisplays(DisplayManager.DISPLAY_CATEGORY_PRESENTATION);
        return found.length > 0 ? found[0] : null;
    }

    private void show(Display display) {
        Presentation p = new Presentation(game, display);
        SurfaceView view = new SurfaceView(p.getContext());
        view.setBackgroundColor(Color.BLACK);
        view.getHolder().addCallback(new SurfaceHolder.Callback() {
            @Override public void surfaceCreated(SurfaceHolder holder) {}
            // A new size hands the same surface again, so the native side picks up the size.
            @Override public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
                hand(holder.getSurface());
            }
            @Override public void surfaceDestroyed(SurfaceHolder holder) {
                hand(null);
            }
        });
        p.setContentView(view);
        // The system dismisses a presentation whose display goes away; it is forgotten then too.
        p.setOnDismissListener(d -> {
            if (shown == p) shown = null;
        });
        p.show();
        shown = p;
        Diag.event("second screen: on display " + display.getDisplayId() + " (" + display.getName() + ")");
    }

    /**
     * Gives the native side the surface to draw the second screen into, or null when it is gone;
     * ignored while the library is not loaded.
     */
    private static void hand(Surface surface) {
        try {
            nativeSecondScreen(surface);
        } catch (UnsatisfiedLinkError ignored) {
            // The library is not loaded.
        }
    }

    private static native void nativeSecondScreen(Surface surface);
}
