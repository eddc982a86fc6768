package com.fenterix.port;

import android.app.Dialog;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.hardware.display.DisplayManager;
import android.os.Build;
import android.util.Log;
import android.view.Display;
import android.view.DisplayCutout;
import android.view.View;
import android.view.Window;
import android.view.WindowInsets;
import android.widget.Button;

import org.libsdl.app.SDLActivity;
import org.libsdl.app.SDLControllerManager;

/**
 * The game: SDL's own activity, with the redirect of starts that skip the
 * entry, the display and memory hooks, and the calls the native side makes.
 */
public class GameActivity extends SDLActivity {

    private static final String TAG = "MH3U";

    /**
     * Whether the game was already entered through the entry; while it is
     * not, a start from anywhere but adb's shell goes through the entry.
     */
    static volatile boolean entered;

    /**
     * Multicast lock held while LAN search is wanted, so Wi-Fi broadcasts
     * arrive. Not reference counted: one release frees it.
     */
    private static android.net.wifi.WifiManager.MulticastLock lanLock;

    @Override
    protected String[] getLibraries() {
        // Loaded in this order, so SDL3 is in place before main.
        return new String[]{ "SDL3", "main" };
    }

    @Override
    protected void onCreate(android.os.Bundle savedInstanceState) {
        android.net.Uri by = getReferrer();
        String from = (by != null) ? by.getHost() : null;
        // The shell check lets `am start` from adb reach the game without the entry. getReferrer()
        // gives an android-app URI whose host is the calling package, so a start with no referrer
        // also goes through the entry.
        if (!entered && !"com.android.shell".equals(from)) {
            // A start that did not come through the entry (and not from adb's
            // shell) is sent there, and this process ends.
            super.onCreate(savedInstanceState);
            Log.i(TAG, "a start without the entry (" + getIntent().getAction()
                    + ", by " + from + "): through the entry");
            android.content.Intent gate = new android.content.Intent(this, PhoenixActivity.class);
            gate.addFlags(android.content.Intent.FLAG_ACTIVITY_NEW_TASK);
            // The entry gets this process's PID, the same extra that restartApp sends.
            gate.putExtra(PhoenixActivity.EXTRA_PID, android.os.Process.myPid());
            startActivity(gate);
            // No animation.
            overridePendingTransition(0, 0);
            finish();
            // The kill waits 200 ms so the start of the entry and the finish are handed to the
            // system before this process ends. Everything after the return is skipped, so watching
            // stays false, and rateListener and second stay null.
            new android.os.Handler(android.os.Looper.getMainLooper())
                    .postDelayed(() -> android.os.Process.killProcess(android.os.Process.myPid()), 200);
            return;
        }
        Diag.install(this);
        // The result is not used. The call creates the app's external files directory when it is
        // missing.
        getExternalFilesDir(null);
        // Runs only while the game was not yet entered, which here means a start from adb's shell.
        if (!entered) AppHome.ensure(this);
        // Pending imports and folder moves are applied before the engine starts. Each deletes its
        // staging, so what it did is shown below, once the game's window is up.
        boolean es = Look.es();
        String moved = SaveFolder.applyPending(this);
        String[][] results = { moved == null ? null : new String[] {
                es ? "NO SE CAMBIÓ DÓNDE VIVE LA PARTIDA" : "WHERE THE SAVE LIVES WASN'T CHANGED",
                (es ? "No se pudo cambiar: " : "It couldn't be changed: ") + moved + (es ? ".\n\nTu partida sigue donde estaba."
                        : ".\n\nYour save stays where it was.") },
                SaveActivity.applyPending(this), ExtraImportActivity.applyPending(this) };

        // SDL loads its libraries here, after the pending changes above are applied.
        super.onCreate(savedInstanceState);
        getWindow().getDecorView().post(() -> {
            for (String[] shown : results) if (shown != null)
                Look.notice(this, shown[0], shown[1], new Look.Choice(es ? "Entendido" : "OK", true, null));
        });

        getWindow().addFlags(android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        drawUnderCutout();
        pickRefreshRate();
        Diag.logToGame(this);
        Diag.watch(this);
        // Set only after Diag.watch, so onDestroy unwatches only what was watched. The Diag
        // logging in the callbacks stays off for a start that was redirected.
        watching = true;
        watchRefreshRate();
        (second = new SecondScreen(this)).watch();
    }

    @Override
    protected void onDestroy() {
        if (watching) Diag.unwatch(this);
        if (rateListener != null) {
            ((android.hardware.display.DisplayManager) getSystemService(DISPLAY_SERVICE))
                    .unregisterDisplayListener(rateListener);
        }
        rateListener = null;
        if (second != null) second.stop();   // the second screen lives and dies with the game
        second = null;
        super.onDestroy();
    }

    @Override
    protected void onStart() {
        super.onStart();
        if (second != null) second.setStarted(true);
        stopped(false);
    }

    @Override
    protected void onStop() {
        if (second != null) second.setStarted(false);
        // The native side is told before SDL's own onStop runs; in onStart it is told after.
        stopped(true);
        super.onStop();
    }

    /**
     * Tells the native side whether the activity is stopped; ignored while
     * the library is not loaded.
     */
    private static void stopped(boolean away) {
        try {
            nativeStopped(away);
        } catch (UnsatisfiedLinkError ignored) {
            // The library is not loaded.
        }
    }

    private static native void nativeStopped(boolean away);

    /** The second screen, from onCreate until onDestroy. */
    private SecondScreen second;

    /** Turns the second screen on or off, on the UI thread. */
    public static void setSecondScreen(boolean wanted) {
        // mSingleton is read once, so the check and the use see the same activity.
        android.app.Activity game = mSingleton;
        if (game instanceof GameActivity gameActivity) {
            game.runOnUiThread(() -> {
                // second is null after onDestroy, so a late call does nothing.
                if (gameActivity.second != null) gameActivity.second.setWanted(wanted);
            });
        }
    }

    private static native void nativeMemoryLow(int level);

    @Override
    public void onTrimMemory(int level) {
        if (watching) Diag.event("the system trims memory: " + Diag.trimLevel(level));

        // With the platform's constants this passes RUNNING_LOW (10), RUNNING_CRITICAL (15),
        // MODERATE (60) and COMPLETE (80). It skips RUNNING_MODERATE (5), UI_HIDDEN (20) and
        // BACKGROUND (40).
        if (level == android.content.ComponentCallbacks2.TRIM_MEMORY_RUNNING_LOW
                || level == android.content.ComponentCallbacks2.TRIM_MEMORY_RUNNING_CRITICAL
                || level >= android.content.ComponentCallbacks2.TRIM_MEMORY_MODERATE) {
            try {
                nativeMemoryLow(level);
            } catch (UnsatisfiedLinkError ignored) {
                // The library is not loaded.
            }
        }
        super.onTrimMemory(level);
    }

    @Override
    public void onLowMemory() {
        if (watching) Diag.event("the system is out of memory (onLowMemory)");
        super.onLowMemory();
    }

    private boolean watching;

    @Override
    public void onMultiWindowModeChanged(boolean inMultiWindowMode, android.content.res.Configuration newConfig) {
        if (watching) Diag.event(inMultiWindowMode ? "split screen / a window of its own" : "full screen again");
        super.onMultiWindowModeChanged(inMultiWindowMode, newConfig);
    }

    @Override
    public void onConfigurationChanged(android.content.res.Configuration newConfig) {
        if (watching) {
            String orientation = (newConfig.orientation
                    == android.content.res.Configuration.ORIENTATION_LANDSCAPE)
                    ? "landscape" : "portrait";
            Diag.event("the configuration changed: " + newConfig.screenWidthDp + "x"
                    + newConfig.screenHeightDp + " dp, " + orientation
                    + ", " + newConfig.densityDpi + " dpi");
        }
        super.onConfigurationChanged(newConfig);
    }

    /** Lets the window draw under the display cutout (the notch). */
    private void drawUnderCutout() {
        try {
            android.view.WindowManager.LayoutParams lp = getWindow().getAttributes();
            // ALWAYS exists from API 30 and lets the window reach the cutout on every edge. Before
            // that, SHORT_EDGES is the widest mode.
            int mode = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R)
                    ? android.view.WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_ALWAYS
                    : android.view.WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
            // Returns when the mode is already set, sparing a setAttributes call.
            if (lp.layoutInDisplayCutoutMode == mode) return;
            lp.layoutInDisplayCutoutMode = mode;
            getWindow().setAttributes(lp);
        } catch (Exception e) {
            Log.w(TAG, "cutout: " + e);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Picked again on every resume as well as in onCreate.
        pickRefreshRate();
    }

    /** Starts the entry again with this process's PID, which restarts the game. */
    public static void restartApp() {
        SDLActivity game = mSingleton;
        // Throws with no activity, unlike the page openers below, which do nothing then.
        if (game == null) throw new IllegalStateException("restartApp: no activity");
        android.content.Intent i = new android.content.Intent(game, PhoenixActivity.class);
        i.addFlags(android.content.Intent.FLAG_ACTIVITY_NEW_TASK);
        i.putExtra(PhoenixActivity.EXTRA_PID, android.os.Process.myPid());
        game.startActivity(i);
        Log.i(TAG, "restart: PhoenixActivity, pid " + android.os.Process.myPid());
    }

    /**
     * Logs every change of the screen's refresh rate, up to 40 a session,
     * with the rate that was asked for.
     */
    private void watchRefreshRate() {
        try {
            android.hardware.display.DisplayManager dm =
                    (android.hardware.display.DisplayManager) getSystemService(DISPLAY_SERVICE);
            Display display = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) ? getDisplay() : getWindowManager().getDefaultDisplay();
            if (dm == null || display == null) return;
            int id = display.getDisplayId();
            // The first logged change is measured against the rate at registration.
            rateSeen = display.getRefreshRate();
            rateListener = new android.hardware.display.DisplayManager.DisplayListener() {
                @Override public void onDisplayChanged(int which) {
                    // Other displays are ignored. Once 40 changes are logged, the listener stays
                    // registered but does nothing.
                    if (which != id || rateEvents >= 40) return;
                    Display now = dm.getDisplay(id);
                    if (now == null) return;
                    float rate = now.getRefreshRate();
                    // Changes under 0.5 Hz are not logged, so a 59.94 to 60 Hz flutter stays
                    // quiet. rateSeen moves only on a logged change.
                    if (Math.abs(rate - rateSeen) < 0.5f) return;
                    rateEvents++;
                    Diag.event("the screen's refresh rate is now " + rate + " Hz, "
                            + rateSeen + " Hz before (asked for " + rateAsked + " Hz)"
                            + (rateEvents == 40 ? " (no more of these this session)" : ""));
                    rateSeen = rate;
                }
                @Override public void onDisplayAdded(int which) {}
                @Override public void onDisplayRemoved(int which) {}
            };
            // With a null handler the callbacks arrive on the looper of this thread, the main
            // thread, so rateSeen and rateEvents are touched only there.
            dm.registerDisplayListener(rateListener, null);
        } catch (Exception e) {
            Log.w(TAG, "refresh rate listener: " + e);
        }
    }

    /** The FPS limit the game asked for; 0 or less for none. */
    private static volatile float frameCap;

    /** Whether frame generation is on, which wants twice the FPS limit. */
    private static volatile boolean frameGen;

    /** Sets the FPS limit and picks the display mode again. */
    public static void setFrameCap(float fps) {
        frameCap = fps;
        android.app.Activity game = mSingleton;
        if (game instanceof GameActivity gameActivity) {
            game.runOnUiThread(gameActivity::pickRefreshRate);
        }
    }

    /** Turns frame generation on or off and picks the display mode again. */
    public static void setFrameGen(boolean on) {
        // An unchanged value returns without picking the display mode again; setFrameCap always
        // picks again.
        if (frameGen == on) return;
        frameGen = on;
        android.app.Activity game = mSingleton;
        if (game instanceof GameActivity gameActivity) {
            game.runOnUiThread(gameActivity::pickRefreshRate);
        }
    }

    /**
     * Asks for a display mode of the current resolution: the lowest rate at
     * or above the FPS limit (at least 60), with frame generation the lowest
     * at twice the limit, else the highest rate there is.
     */
    private void pickRefreshRate() {
        try {
            Display display = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) ? getDisplay() : getWindowManager().getDefaultDisplay();
            if (display == null) return;
            Display.Mode current = display.getMode();
            // The limit is raised to at least 60 and given 0.5 Hz of slack. A limit of 30 gives
            // 59.5, so a 59.94 or 60 Hz mode qualifies; a limit of 90 gives 89.5. With no limit
            // nothing qualifies and the highest rate is taken.
            float cap = (frameCap > 0f) ? Math.max(frameCap, 60f) - 0.5f : Float.MAX_VALUE;
            // Twice the limit, less 0.5 Hz, with no floor of 60. A limit of 60 gives 119.5, so 120
            // Hz qualifies; a limit of 30 gives 59.5.
            float genNeed = (frameGen && frameCap > 0f) ? frameCap * 2f - 0.5f : Float.MAX_VALUE;
            // Starting at the current mode keeps it when no mode of the same resolution is faster.
            Display.Mode top = current;
            Display.Mode hope = null;
            Display.Mode gen = null;
            for (Display.Mode mode : display.getSupportedModes()) {
                // Only modes of the current physical resolution are considered, so picking a rate
                // never changes the resolution.
                if (mode.getPhysicalWidth() != current.getPhysicalWidth()
                        || mode.getPhysicalHeight() != current.getPhysicalHeight()) continue;
                if (mode.getRefreshRate() > top.getRefreshRate()) top = mode;
                if (mode.getRefreshRate() >= cap
                        && (hope == null || mode.getRefreshRate() < hope.getRefreshRate())) hope = mode;
                if (mode.getRefreshRate() >= genNeed
                        && (gen == null || mode.getRefreshRate() < gen.getRefreshRate())) gen = mode;
            }
            Display.Mode chosen = (hope != null) ? hope : top;
            // A frame generation match overrides the plain pick. When none reaches twice the
            // limit, the plain pick stands.
            if (gen != null) chosen = gen;   // frame generation wants twice the limit
            android.view.WindowManager.LayoutParams lp = getWindow().getAttributes();
            lp.preferredDisplayModeId = chosen.getModeId();
            lp.preferredRefreshRate = chosen.getRefreshRate();
            getWindow().setAttributes(lp);
            // Kept for the refresh-rate log, which runs on another callback.
            rateAsked = chosen.getRefreshRate();
            String cause = (frameGen && frameCap > 0f)
                    ? (gen != null ? ", frame generation: twice the limit or more"
                                   : ", frame generation: no rate twice the limit") : "";
            Diag.event("display mode " + chosen.getPhysicalWidth() + "x" + chosen.getPhysicalHeight()
                    + " @ " + chosen.getRefreshRate() + " Hz"
                    + (!cause.isEmpty() ? " (the FPS limit " + frameCap + cause + ")" : ""));
        } catch (Exception e) {
            Log.w(TAG, "refresh rate: " + e);
        }
    }

    private DisplayManager.DisplayListener rateListener;
    private int rateEvents;
    private float rateSeen;
    private volatile float rateAsked;

    /** SDL's message box, drawn in the game's own look. */
    @Override
    protected void messageboxCreateAndShow(android.os.Bundle data) {
        final int bg = Look.PAGE;
        final int fg = Look.TEXT;
        final int accent = Look.GOLD;
        final int line = Look.EDGE;

        final Dialog dialog = new Dialog(this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        // Not cancelable, so Back or a touch outside cannot close the box without a selection.
        dialog.setCancelable(false);
        // SDL's thread waits on messageboxSelection, and dismissing wakes it. A button stores its
        // id before dismissing, so the waiter reads the chosen id.
        dialog.setOnDismissListener(d -> {
            synchronized (messageboxSelection) {
                messageboxSelection.notify();
            }
        });

        final android.widget.LinearLayout root = new android.widget.LinearLayout(this);
        root.setOrientation(android.widget.LinearLayout.VERTICAL);
        root.setPadding(toPixels(24), toPixels(16), toPixels(24), toPixels(18));
        final android.graphics.drawable.GradientDrawable panel =
                new android.graphics.drawable.GradientDrawable();
        panel.setColor(bg);
        panel.setStroke(toPixels(2), line);
        panel.setCornerRadius(toPixels(6));
        root.setBackground(panel);

        final android.widget.TextView title = new android.widget.TextView(this);
        title.setText(data.getString("title"));
        title.setTextColor(accent);
        title.setTextSize(android.util.TypedValue.COMPLEX_UNIT_SP, 19f);
        title.setTypeface(android.graphics.Typeface.DEFAULT_BOLD);
        title.setGravity(android.view.Gravity.CENTER);
        root.addView(title);

        final View rule = new View(this);
        rule.setBackgroundColor(line);
        android.widget.LinearLayout.LayoutParams r = new android.widget.LinearLayout.LayoutParams(
                android.widget.LinearLayout.LayoutParams.MATCH_PARENT, toPixels(1));
        r.setMargins(0, toPixels(10), 0, toPixels(14));
        root.addView(rule, r);

        final android.widget.TextView message = new android.widget.TextView(this);
        message.setText(data.getString("message"));
        message.setTextColor(fg);
        message.setTextSize(android.util.TypedValue.COMPLEX_UNIT_SP, 15f);
        message.setGravity(android.view.Gravity.CENTER);
        root.addView(message);

        // I bottoni di SDL arrivano come due array paralleli: id e testo.
        final android.widget.LinearLayout row = new android.widget.LinearLayout(this);
        row.setGravity(android.view.Gravity.CENTER);
        row.setPadding(0, toPixels(16), 0, 0);
        final int[] ids = data.getIntArray("buttonIds");
        final String[] texts = data.getStringArray("buttonTexts");
        Button firstButton = null;
        // The loop follows texts, so ids must have at least as many entries as texts.
        for (int i = 0; i < texts.length; i++) {
            final int id = ids[i];
            final Button button = new Button(this);
            button.setText(texts[i]);
            button.setAllCaps(false);
            button.setTextColor(fg);
            Look.dress(button, 6);
            button.setOnClickListener(v -> {
                messageboxSelection[0] = id;
                dialog.dismiss();
            });
            android.widget.LinearLayout.LayoutParams p = new android.widget.LinearLayout.LayoutParams(
                    toPixels(120), toPixels(44));
            p.setMargins(toPixels(6), 0, toPixels(6), 0);
            row.addView(button, p);
            if (firstButton == null) firstButton = button;
        }
        root.addView(row);

        final Button focusFirst = firstButton;
        // Gamepad A/B, Enter and Escape press the first button when released.
        dialog.setOnKeyListener((d, keyCode, event) -> {
            // With no buttons, keys are not consumed.
            if (focusFirst == null) return false;
            switch (keyCode) {
                case android.view.KeyEvent.KEYCODE_BUTTON_A:
                case android.view.KeyEvent.KEYCODE_BUTTON_B:
                case android.view.KeyEvent.KEYCODE_ENTER:
                case android.view.KeyEvent.KEYCODE_ESCAPE:
                    // Both the press and the release are consumed, but only the release clicks, so
                    // the box closes once per key.
                    if (event.getAction() == android.view.KeyEvent.ACTION_UP) {
                        focusFirst.performClick();
                    }
                    return true;
            }
            return false;
        });
        dialog.setContentView(root);

        final Window window = dialog.getWindow();
        if (window != null) {
            // A transparent window background lets the panel's rounded corners and edge show.
            window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            // The box is 52% of the screen's width; 2400 px gives 1248 px.
            int width = (int) (getResources().getDisplayMetrics().widthPixels * 0.52f);
            window.setLayout(width, android.widget.LinearLayout.LayoutParams.WRAP_CONTENT);
        }
        dialog.show();
    }

    private int toPixels(int dp) {
        // The result is truncated. For example, 24 dp at a density of 2.75 gives 66 px.
        return (int) android.util.TypedValue.applyDimension(
                android.util.TypedValue.COMPLEX_UNIT_DIP, dp, getResources().getDisplayMetrics());
    }

    /** The input report of SDL's controller manager, for the diagnostics. */
    public static String inputReport(boolean fresh) {
        return SDLControllerManager.inputReport(fresh);
    }

    /** Which keyboards and mice SDL's controller manager sees. */
    public static int keyboardMouse() {
        return SDLControllerManager.keyboardMouse();
    }

    /** Opens the licence page. */
    public static void showLicenses() {
        SDLActivity game = mSingleton;
        if (game != null) {
            game.startActivity(new android.content.Intent(game, LicensesActivity.class));
        }
    }

    /**
     * The display cutout's sides: {safe-left, safe-right, view-width}, or
     * null if there is no cutout.
     */
    public static int[] cutoutSides() {
        SDLActivity game = mSingleton;
        if (game == null) return null;
        try {
            View decor = game.getWindow().getDecorView();
            WindowInsets insets = decor.getRootWindowInsets();
            // The root insets are null until the decor is attached, which gives null as for no
            // cutout.
            DisplayCutout cut = (insets != null) ? insets.getDisplayCutout() : null;
            if (cut == null) return null;
            // The width is the decor view's, read at the same moment as the insets.
            return new int[] { cut.getSafeInsetLeft(), cut.getSafeInsetRight(), decor.getWidth() };
        } catch (Exception e) {
            Log.w(TAG, "cutout sides: " + e);
            return null;
        }
    }

    /**
     * What the on-screen keyboard covers: {bottom-inset, width, height} of
     * the view, or null.
     * <p>
     * IME insets from API 30, the visible display frame before.
     */
    public static int[] imeInsets() {
        SDLActivity game = mSingleton;
        if (game == null) return null;
        try {
            View decor = game.getWindow().getDecorView();
            int bottom = 0;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                WindowInsets in = decor.getRootWindowInsets();
                bottom = in != null ? in.getInsets(WindowInsets.Type.ime()).bottom : 0;
            } else {
                Rect r = new Rect();
                decor.getWindowVisibleDisplayFrame(r);
                // Before API 30, the keyboard's height is what the visible frame leaves below it.
                // A decor 2400 px high whose visible frame ends at 1500 gives 900; a negative
                // result becomes 0.
                bottom = Math.max(0, decor.getHeight() - r.bottom);
            }
            return new int[] { bottom, decor.getWidth(), decor.getHeight() };
        } catch (Exception ignored) {
            return null;
        }
    }

    /** Opens the save importer. */
    public static void showSaveImport() {
        SDLActivity game = mSingleton;
        if (game != null) {
            game.startActivity(new android.content.Intent(game, SaveActivity.class));
        }
    }

    /** Opens the GU save importer. */
    public static void showGuImport() {
        SDLActivity game = mSingleton;
        if (game != null) {
            game.startActivity(new android.content.Intent(game, GuSaveActivity.class));
        }
    }

    /** Opens the GU save exporter. */
    public static void showGuExport() {
        SDLActivity game = mSingleton;
        if (game != null) {
            game.startActivity(new android.content.Intent(game, GuSaveActivity.class)
                    .putExtra(GuSaveActivity.EXTRA_EXPORT, true));
        }
    }

    /** Opens the extra importer. */
    public static void showExtraImport() {
        SDLActivity game = mSingleton;
        if (game != null) {
            game.startActivity(new android.content.Intent(game, ExtraImportActivity.class));
        }
    }

    /** Opens the shortcut page. */
    public static void showShortcut() {
        SDLActivity game = mSingleton;
        if (game != null) {
            game.startActivity(new android.content.Intent(game, ShortcutActivity.class));
        }
    }

    /** Opens the choice of the save folder. */
    public static void showSaveFolder() {
        SDLActivity game = mSingleton;
        if (game != null) {
            game.startActivity(new android.content.Intent(game, SaveFolderActivity.class));
        }
    }

    /** Opens the save exporter. */
    public static void showSaveExport() {
        SDLActivity game = mSingleton;
        if (game != null) {
            game.startActivity(new android.content.Intent(game, SaveActivity.class)
                    .putExtra(SaveActivity.EXTRA_EXPORT, true));
        }
    }

    /** Opens the driver importer. */
    public static void showDriverImport() {
        SDLActivity game = mSingleton;
        if (game != null) {
            game.startActivity(new android.content.Intent(game, DriverActivity.class));
        }
    }

    /** Opens the cheat importer. */
    public static void showCheatImport() {
        showImport(0);
    }

    /** Opens the picture importer. */
    public static void importPictures() {
        SDLActivity game = mSingleton;
        if (game != null) {
            game.startActivity(new android.content.Intent(game, PicturesActivity.class));
        }
    }

    /** Exports the profile as a zip. */
    public static void exportProfile() {
        startProfileZip(false);
    }

    /** Imports a profile zip. */
    public static void importProfile() {
        startProfileZip(true);
    }

    private static void startProfileZip(boolean importing) {
        SDLActivity game = mSingleton;
        if (game != null) {
            game.startActivity(new android.content.Intent(game, ProfileZipActivity.class)
                    .putExtra(ProfileZipActivity.EXTRA_IMPORT, importing));
        }
    }

    /** Opens the mod importer. */
    public static void showModImport() {
        showImport(1);
    }

    /** Opens the mod folder importer. */
    public static void showModFolderImport() {
        showImport(2);
    }

    /**
     * The kind is 0 for cheats, 1 for mods and 2 for a mod folder.
     */
    private static void showImport(int kind) {
        SDLActivity game = mSingleton;
        if (game != null) {
            game.startActivity(new android.content.Intent(game, ImportActivity.class)
                    .putExtra(ImportActivity.EXTRA_KIND, kind));
        }
    }

    /** Opens the log sharing page. */
    public static void showShareLog() {
        SDLActivity game = mSingleton;
        if (game != null) {
            game.startActivity(new android.content.Intent(game, LogShareActivity.class));
        }
    }

    /** Opens the log sharing page as a crash report. */
    public static void crashReport() {
        SDLActivity game = mSingleton;
        // Throws with no activity, like restartApp.
        if (game == null) throw new IllegalStateException("crashReport: no activity");
        android.content.Intent i = new android.content.Intent(game, LogShareActivity.class);
        i.addFlags(android.content.Intent.FLAG_ACTIVITY_NEW_TASK);
        i.putExtra(LogShareActivity.EXTRA_CRASH, true);
        game.startActivity(i);
    }

    /**
     * Holds or releases the multicast lock, so Wi-Fi broadcasts reach the
     * game while it searches the LAN.
     */
    public static void lanSearch(boolean on) {
        SDLActivity game = mSingleton;
        // A release needs no activity once the lock exists.
        if (game == null && (on || lanLock == null)) return;
        try {
            // The class lock keeps the lazy creation, acquire and release from interleaving across
            // threads.
            synchronized (GameActivity.class) {
                if (lanLock == null) {
                    // The service is taken from the application context, so the lock does not hold
                    // the activity.
                    android.net.wifi.WifiManager wm = (android.net.wifi.WifiManager)
                            game.getApplicationContext()
                                    .getSystemService(android.content.Context.WIFI_SERVICE);
                    // No lock is made without the service, and the next call tries again.
                    if (wm == null) return;
                    lanLock = wm.createMulticastLock("mh4u-lan");
                    lanLock.setReferenceCounted(false);
                }
                // Repeated "on" calls leave one hold, since the lock is not reference counted.
                // Release happens only while it is held.
                if (on) lanLock.acquire(); else if (lanLock.isHeld()) lanLock.release();
                Diag.event("LAN: Wi-Fi broadcasts " + (on ? "on" : "off"));
            }
        } catch (RuntimeException ex) {
            Log.w(TAG, "LAN: " + ex);
        }
    }

    /** Opens the builder, marked as opened from the game. */
    public static void showBuilder() {
        SDLActivity game = mSingleton;
        if (game != null) {
            game.startActivity(new android.content.Intent(game, BuilderActivity.class)
                    .putExtra(BuilderActivity.EXTRA_FROM_GAME, true));
        }
    }

    /** Opens the game folder page, to change the folder. */
    public static void showGameFolder() {
        SDLActivity game = mSingleton;
        if (game != null) {
            android.content.Intent i = new android.content.Intent(game, GameFolderActivity.class);
            i.putExtra(GameFolderActivity.EXTRA_CHANGE, true);
            game.startActivity(i);
        }
    }

    /** The display's presentation deadline in nanoseconds, or 0. */
    public static long presentationDeadlineNs() {
        SDLActivity game = mSingleton;
        if (game == null) return 0;
        try {
            Display display = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R)
                    ? game.getDisplay() : game.getWindowManager().getDefaultDisplay();
            // 0 when there is no display or the query fails.
            return (display != null) ? display.getPresentationDeadlineNanos() : 0;
        } catch (Exception e) {
            return 0;
        }
    }
}
