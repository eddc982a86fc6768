/*
 * Shows what an on-device build of the game's native library needs, starts or cancels that build
 * in BuilderService, and reports its progress, leftovers and result. onCreate picks the game
 * folder, look() scans it for the game, update, version and code mods, and build() lays out the
 * views once; show() then repaints every view from the shared BuilderService.job and the static
 * BuilderService.clearing flag. onResume registers a service listener and a one-second tick that
 * both call show(), and onPause removes them. The button handlers (press, clear and the change
 * button) only act when the service is not busy.
 */
package com.fenterix.port;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.ColorStateList;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.StatFs;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

/** Builds the game's code library on the phone. */
public class BuilderActivity extends Activity {
    /**
     * Path of the game folder; when absent, onCreate falls back to the folder of the job the
     * service already knows, then to the saved game_folder.txt.
     */
    static final String EXTRA_FOLDER = "folder";
    /** Opened after an error: once the code is built, the app starts again. */
    static final String EXTRA_FROM_ERROR = "from_error";

    /** The language choice, read once. */
    private boolean spanish;

    /** To bring the game back when it was closed for the code and the code is now ready. */
    static final String EXTRA_FROM_GAME = "from_game";
    /**
     * Decides what happens after a finished build: press restarts through PhoenixActivity, and
     * leave does not report RESULT_OK.
     */
    private boolean fromGame;
    /**
     * Read by press after a finished build, to relaunch the app from its launcher in a fresh task
     * instead of returning a result.
     */
    private boolean fromError;

    /**
     * Bound to the main looper, so tick runs on the UI thread where show() may touch views;
     * onPause removes its pending posts.
     */
    private final Handler ticker = new Handler(Looper.getMainLooper());

    /**
     * Filled by look(): folder is null when none was chosen, game and update are null when the
     * scan found none, and show() and press read them.
     */
    private File folder, game, update;
    /**
     * Views created once in build() and rewritten on each show().
     */
    private TextView summary, modRow, detail, status, rightTitle;
    private LinearLayout stagesBox;
    private ProgressBar bar;
    private Button go, close, again, free;

    /** The code mods this build can bake: the ones in the folder's mods/ and the ones on in
     * the app's Settings. The change button cycles through them. */
    private final List<ModChoice> mods = new ArrayList<>();
    /**
     * Index into mods of the current choice. look() resets it to 0 and the change button advances
     * it modulo the list size; with no folder the list stays empty, and the button stays hidden.
     */
    private int mod;
    /**
     * Version found in the folder; when null, show() prints "-" and a placeholder library name.
     */
    private Game.Version version;

    /**
     * Order matters: the folder is resolved before look() scans it, and look() runs before
     * build(), which hides the change button from the size of mods. On Android 13 and later,
     * notification permission is asked for with request code 1.
     */
    @Override protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        // Keeps the screen on while this panel is in front.
        getWindow().addFlags(android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        spanish = Look.es();
        fromGame = getIntent().getBooleanExtra(EXTRA_FROM_GAME, false);
        fromError = getIntent().getBooleanExtra(EXTRA_FROM_ERROR, false);
        String f = getIntent().getStringExtra(EXTRA_FOLDER);
        // A job the service already holds supplies its folder, so reopening the panel during a
        // build shows the same folder.
        if (f == null && !BuilderService.job.folder.isEmpty()) f = BuilderService.job.folder;
        if (f == null) f = BuilderTools.readText(new File(AppHome.home(this), "game_folder.txt"));
        // An empty path means no folder was chosen; look() then leaves game, update, version and
        // mods empty.
        folder = f.isEmpty() ? null : new File(f);
        look();
        build();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
                && checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS)
                        != PackageManager.PERMISSION_GRANTED)
                requestPermissions(new String[]{Manifest.permission.POST_NOTIFICATIONS}, 1);
    }

    /**
     * show() runs at once, so anything that changed while the panel was away appears without
     * waiting for the service or the tick.
     */
    @Override protected void onResume() {
        super.onResume();
        BuilderService.listen(refresh);
        show();
        // The first tick comes a second later; tick then reposts itself until onPause removes it.
        ticker.postDelayed(tick, 1000);
    }

    @Override protected void onPause() {
        super.onPause();
        // Uses the same refresh object that was passed to listen, so the listener that is removed
        // is the one that was added.
        BuilderService.unlisten(refresh);
        ticker.removeCallbacks(tick);
    }

    /**
     * Clears every scanned value first, so a rescan keeps nothing from before. The choices are
     * added in a fixed order: the folder's mods, the Settings mods, then "none". Example: mods/
     * holding folders a and b with code gives the label "the folder's mods/: a, b", the flag
     * --game-mods and the path of mods/.
     */
    private void look() {
        update = null;
        game = null;
        version = null;
        mods.clear();
        if (folder == null) return;
        Dump d = new Dump(spanish);
        GameFolderActivity.Found f = GameFolderActivity.contents(folder, d);
        game = f.game;
        // The update file the build should use, as chosen by the folder scan; null when there is
        // none.
        update = f.runUpdate();
        version = f.version;
        // The folder's own mods, plus code placed at the root of mods/ itself.
        File mods = new File(folder, "mods");
        List<String> own = codeMods(mods);
        // Code directly in mods/, or in its title id folders, counts as one more mod named by
        // Game.TITLE and is listed first.
        if (hasCode(mods)) own.add(0, Game.TITLE);
        if (!own.isEmpty())
            this.mods.add(new ModChoice((spanish ? "los de la carpeta mods/: " : "the folder's mods/: ")
                    + String.join(", ", own), "--game-mods", mods.getAbsolutePath()));
        // The ones switched on in the app's Settings.
        File user = new File(AppHome.home(this), "user");
        // Settings mods are found under user/load/mods, but the path handed to the build is the
        // user folder itself.
        List<String> userMods = codeMods(new File(user, "load/mods"));
        if (!userMods.isEmpty())
            this.mods.add(new ModChoice((spanish ? "los activados en Ajustes: " : "the ones on in Settings: ")
                    + String.join(", ", userMods), "--user-mods", user.getAbsolutePath()));
        // Always added last, with a null flag, so press adds no mod extras for it.
        this.mods.add(new ModChoice(spanish ? "ninguno" : "none", null, null));
        // Starts on the first choice, which is the folder's own mods whenever there are any.
        mod = 0;
    }

    /** The mod folders in a directory that carry native code of this game. */
    private static List<String> codeMods(File root) {
        // Names come back sorted; hidden folders and folders named by sixteen hex digits (in
        // either case) are left out.
        List<String> result = new ArrayList<>();
        File[] dirs = root.listFiles(File::isDirectory);
        // listFiles returns null when the folder is missing or unreadable; that counts as having
        // no mods.
        if (dirs == null) return result;
        // File compares by path, so the names in the row's label come in a steady order.
        Arrays.sort(dirs);
        for (File d : dirs)
            if (!d.getName().startsWith(".")
                    && !d.getName().matches("(?i)[0-9a-f]{16}") && hasCode(d))
                result.add(d.getName());
        return result;
    }

    /** A mod counts if it carries native code (exefs/code.ips, .bps or .bin, or the same at
     * its top level), at its root or under a title id folder. */
    private static boolean hasCode(File mod) {
        // Four roots are searched: the mod itself, and its folders named by the title id, the
        // update title id and the update title id in lower case.
        List<File> roots = new ArrayList<>();
        roots.add(mod);
        String updateTitle = Game.TITLE;  // the title id with its eighth character set to E
        updateTitle = updateTitle.substring(0, 7) + "E" + updateTitle.substring(8);
        for (String id : new String[]{Game.TITLE, updateTitle, updateTitle.toLowerCase(Locale.ROOT)})
            roots.add(new File(mod, id));
        // Six relative paths are tried under each root, and the first file that exists answers
        // true; a directory of the same name does not count.
        for (File r : roots)
            for (String code : new String[]{"exefs/code.ips", "exefs/code.bps", "exefs/code.bin",
                    "code.ips", "code.bps", "code.bin"})
                if (new File(r, code).isFile()) return true;
        return false;
    }

    /**
     * Lays out the views once; show() fills all the text that depends on the folder or the job.
     */
    private void build() {
        int pad = Look.dp(this, 14);

        // ── Top: heading, then two panels side by side ───────────────────────────
        LinearLayout top = new LinearLayout(this);
        top.setOrientation(LinearLayout.VERTICAL);
        top.setPadding(pad * 2, Look.dp(this, 8), pad * 2, Look.dp(this, 6));

        TextView heading = Look.text(this, spanish ? "CREAR EL CÓDIGO DEL JUEGO" : "BUILD THE GAME CODE", 20, Look.GOLD, true);
        heading.setGravity(Gravity.CENTER);
        top.addView(heading);
        TextView intro = Look.text(this, spanish
                ? "El código del juego se crea una vez, en este teléfono, desde tu propia copia. No se envía nada a ningún lado."
                : "The game's code is made once, on this phone, from your own copy. Nothing is sent anywhere.",
                14, Look.TEXT, false);
        intro.setGravity(Gravity.CENTER);
        intro.setPadding(0, Look.dp(this, 2), 0, Look.dp(this, 8));
        top.addView(intro);

        LinearLayout columns = new LinearLayout(this);
        columns.setOrientation(LinearLayout.HORIZONTAL);

        LinearLayout left = panel(spanish ? "QUÉ USA" : "WHAT IT USES");
        summary = Look.text(this, "", 13, Look.TEXT, false);
        summary.setLineSpacing(Look.dp(this, 2), 1);
        left.addView(summary);
        modRow = Look.text(this, "", 13, Look.TEXT, false);
        modRow.setPadding(0, Look.dp(this, 6), 0, 0);
        left.addView(modRow);
        Button change = Look.button(this, spanish ? "Cambiar los mods de código" : "Change the code mods", false);
        // Ignored while the service is busy. With three choices, taps go 0, 1, 2, then back to 0.
        change.setOnClickListener(v -> {
            if (BuilderService.busy()) return;
            mod = (mod + 1) % mods.size();
            show();
        });
        LinearLayout.LayoutParams cp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
                Look.dp(this, 38));
        cp.setMargins(0, Look.dp(this, 6), 0, 0);
        left.addView(change, cp);
        // Hidden when there are fewer than two choices, where "none" would be the only one, or the
        // list is empty.
        change.setVisibility(mods.size() < 2 ? View.GONE : View.VISIBLE);
        // Asks before throwing the unfinished work away.
        again = Look.button(this, spanish ? "Empezar de cero" : "Start over", false);
        again.setOnClickListener(v -> {
            if (BuilderService.busy()) return;
            // half is the size of the unfinished work; tools is everything in use minus that,
            // clamped at zero. Example: 900 MB in use and 700 MB half done shows the tools as 200
            // MB.
            long half = BuilderService.halfDoneSize(this);
            long tools = Math.max(0, BuilderTools.used(this) - half);
            Look.notice(this, spanish ? "¿EMPEZAR DE CERO?" : "START OVER?",
                    spanish
                            ? "Se borra lo que dejó la creación sin terminar (" + megabytes(half) + "): sus archivos de trabajo "
                                    + "y el registro desde donde seguía. La próxima vez que toques Crear, empieza desde el principio.\n\n"
                                    + "Las herramientas descargadas (" + megabytes(tools) + ") quedan, salvo que elijas borrarlas también. "
                                    + "La librería que ya está en tu carpeta no se toca."
                            : "What the unfinished build left (" + megabytes(half) + ") is deleted: its work files and the record it "
                                    + "went on from. The next time you tap Build, it starts from the beginning.\n\n"
                                    + "The downloaded tools (" + megabytes(tools) + ") stay, unless you choose to delete them too. "
                                    + "The library already in your folder is not touched.",
                    new Look.Choice(spanish ? "Empezar de cero" : "Start over", true,
                            () -> clear(false)),
                    new Look.Choice(spanish ? "Empezar de cero y borrar las herramientas"
                            : "Start over and delete the tools", false, () -> clear(true)),
                    new Look.Choice(spanish ? "Cancelar" : "Cancel", false, null));
        });
        LinearLayout.LayoutParams ap = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
                Look.dp(this, 38));
        ap.setMargins(0, Look.dp(this, 6), 0, 0);
        left.addView(again, ap);
        // Deletes the downloaded tools and any build leftovers.
        free = Look.button(this, "", false);
        free.setOnClickListener(v -> {
            if (BuilderService.busy()) return;
            // The whole footprint is counted here, tools plus leftovers, since clear(true) deletes
            // both.
            long t = BuilderTools.used(this);
            Look.notice(this, spanish ? "BORRAR LAS HERRAMIENTAS" : "DELETE THE TOOLS",
                    spanish
                            ? "Se borran las herramientas y lo que haya quedado de una creación (" + megabytes(t)
                                    + "). La librería que ya creaste queda en tu carpeta. Si vuelves a crearla, se descargan otra vez."
                            : "The tools and anything left from a build are deleted (" + megabytes(t)
                                    + "). The library you already made stays in your folder. "
                                    + "If you build it again, they are downloaded again.",
                    new Look.Choice(spanish ? "Borrar" : "Delete", true, () -> clear(true)),
                    new Look.Choice(spanish ? "Cancelar" : "Cancel", false, null));
        });
        LinearLayout.LayoutParams fp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
                Look.dp(this, 38));
        fp.setMargins(0, Look.dp(this, 6), 0, 0);
        left.addView(free, fp);
        // Width 0 with weight 1 on both panels gives them equal halves of the row.
        columns.addView(left, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));

        // The right panel holds either what the build needs, or, once it runs, how it goes:
        // the build's stages, marked as they go by.
        LinearLayout right = panel("");
        // panel() always puts its title at child 0, so this is the heading show() retitles.
        rightTitle = (TextView) right.getChildAt(0);
        stagesBox = new LinearLayout(this);
        stagesBox.setOrientation(LinearLayout.VERTICAL);
        right.addView(stagesBox);
        detail = Look.text(this, "", 13, Look.TEXT, false);
        detail.setPadding(0, Look.dp(this, 6), 0, 0);
        detail.setLineSpacing(Look.dp(this, 2), 1);
        right.addView(detail);
        LinearLayout.LayoutParams rp = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1);
        rp.setMargins(Look.dp(this, 10), 0, 0, 0);
        columns.addView(right, rp);
        top.addView(columns);
        // The panels scroll; the progress bar, status and buttons stay below them.
        ScrollView scroll = new ScrollView(this);
        scroll.addView(top);
        LinearLayout content = new LinearLayout(this);
        content.setOrientation(LinearLayout.VERTICAL);
        content.setBackgroundColor(Look.PAGE);
        // Height 0 with weight 1 gives the scroll view all the height left over by the bar, status
        // and buttons.
        content.addView(scroll, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));
        bar = new ProgressBar(this, null, android.R.attr.progressBarStyleHorizontal);
        // A maximum of 100 matches the percent show() passes in.
        bar.setMax(100);
        bar.setProgressTintList(ColorStateList.valueOf(Look.GOLD));
        bar.setProgressBackgroundTintList(ColorStateList.valueOf(Look.BUTTON));
        LinearLayout.LayoutParams barP = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, Look.dp(this, 10));
        barP.setMargins(pad * 2, Look.dp(this, 4), pad * 2, 0);
        content.addView(bar, barP);
        status = Look.text(this, "", 14, Look.GOLD, false);
        status.setGravity(Gravity.CENTER);
        status.setPadding(pad * 2, Look.dp(this, 4), pad * 2, Look.dp(this, 6));
        content.addView(status);
        LinearLayout bottom = new LinearLayout(this);
        bottom.setGravity(Gravity.CENTER);
        go = Look.button(this, "", true);
        // What the tap does depends on the job's state at that moment; press() decides.
        go.setOnClickListener(v -> press());
        LinearLayout.LayoutParams wide = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
                Look.dp(this, 46));
        wide.setMargins(Look.dp(this, 8), 0, Look.dp(this, 8), 0);
        bottom.addView(go, wide);
        close = Look.button(this, "", false);
        close.setOnClickListener(v -> leave());
        bottom.addView(close, new LinearLayout.LayoutParams(wide));
        bottom.setPadding(0, 0, 0, Look.dp(this, 10));
        content.addView(bottom);
        // Keeps the content clear of the system bars and cutouts.
        content.setOnApplyWindowInsetsListener((v, insets) -> {
            // The padding is the system bar and cutout insets themselves, applied again whenever
            // they change.
            v.setPadding(insets.getSystemWindowInsetLeft(), insets.getSystemWindowInsetTop(),
                    insets.getSystemWindowInsetRight(), insets.getSystemWindowInsetBottom());
            return insets;
        });
        setContentView(content);
        // Gives the main button focus, so a key press lands on it first.
        go.requestFocus();
    }

    /**
     * The title view is added even when the title is empty, so child 0 is always a TextView.
     */
    private LinearLayout panel(String title) {
        LinearLayout p = new LinearLayout(this);
        p.setOrientation(LinearLayout.VERTICAL);
        p.setBackground(Look.plate(this, Look.PANEL, 6));
        int pad = Look.dp(this, 12);
        p.setPadding(pad, Look.dp(this, 8), pad, Look.dp(this, 10));
        p.addView(Look.text(this, title, 13, Look.GOLD, true));
        return p;
    }

    /**
     * Shifting right by 20 divides by 1,048,576 and rounds down: 1,572,864 bytes shows as "1 MB",
     * and anything under 1,048,576 bytes shows as "0 MB".
     */
    private static String megabytes(long bytes) {
        return (bytes >> 20) + " MB";
    }

    /** Deletes the unfinished build's files on another thread; with tools, the downloaded
     * tools too. */
    private void clear(boolean tools) {
        if (BuilderService.busy()) return;
        // Shown at once, so the tap gets an answer while the files go.
        BuilderService.clearing = true;
        show();
        Context app = getApplicationContext();
        // With no folder chosen, the folder of the service's job is used.
        String folderPath = folder != null ? folder.getAbsolutePath() : BuilderService.job.folder;
        new Thread(() -> {
            try {
                // Deletion runs off the UI thread with the application context, so it does not
                // hold on to this activity.
                BuilderService.startOver(app, folderPath, tools);
            } finally {
                // Even if deleting a file threw, the panel must not stay locked out.
                BuilderService.clearing = false;
                BuilderService.forget(app);
            }
        }, "builder-clear").start();
    }

    /** Bytes free where the build runs: the app's own storage, not the game's folder. */
    private long free() {
        try {
            return new StatFs(getFilesDir().getAbsolutePath()).getAvailableBytes();
        } catch (Exception e) {  // unreadable storage: let the build find out on its own
            return Long.MAX_VALUE;
        }
    }

    /** Space a build needs: the tools still to install, plus what is left of the 1400 MB of
     * work files once those already written are counted. */
    private long needed() {
        long built = BuilderService.work(this).exists()
                ? BuilderTools.sizeOf(BuilderService.work(this)) : 0;
        return BuilderTools.toInstall(this)
                + Math.max(0, 1468006400L - built);
    }

    /**
     * Both are set in the instance initializer, because tick must repost itself and uses the
     * ticker.
     */
    private Runnable refresh, tick;

    {
        // One object made once, so the same reference goes to listen and to unlisten.
        refresh = this::show;
        tick = new Runnable() {
            // Repaints once a second while a job runs.
            @Override public void run() {
                if (BuilderService.job.active()) show();
                ticker.postDelayed(this, 1000);  // keeps ticking, so a job that starts later is shown
            }
        };
    }

    /**
     * Repaints everything from the job and the scan: summary and mod row, the right panel, the
     * detail text, bar and status, then the buttons. It is called from onResume, the service
     * listener, the tick, the change button and clear().
     */
    private void show() {
        BuilderService.Job j = BuilderService.job;
        boolean active = j.active();

        SpannableStringBuilder s = new SpannableStringBuilder();
        // A false last argument paints the value in the alert color, which flags what is missing.
        line(s, spanish ? "Carpeta: " : "Folder: ",
                folder == null ? (spanish ? "ninguna elegida" : "none chosen") : folder.getAbsolutePath(),
                folder != null);
        line(s, spanish ? "Juego: " : "Game: ",
                game == null ? (spanish ? "no está (.3ds o .cci)" : "missing (.3ds or .cci)") : game.getName(),
                game != null);
        if (update != null)
            line(s, spanish ? "Actualización: " : "Update: ", update.getName(), true);
        line(s, spanish ? "Versión: " : "Version: ",
                version == null ? "-" : version.title(), version != null);
        line(s, spanish ? "Crea: " : "Makes: ",
                (version == null ? "libmhxx_<version>.so" : version.library())
                        + pick(" (+ .id), en la carpeta", " (+ .id), in the folder"), true);
        summary.setText(s);
        modRow.setText(mods.size() < 2
                ? (spanish ? "Mods de código: ninguno en la carpeta (van en mods/)"
                        : "Code mods: none in the folder (they go in mods/)")
                : (spanish ? "Mods de código: " : "Code mods: ") + mods.get(mod).label);

        // Once it starts (or stopped where it was), the right panel tells the story instead:
        // what it needed goes away and the stages come in, marked as they go by.
        String resumable = BuilderService.interrupted(this);
        // The right panel lists what the build needs only while the job is idle and nothing is
        // waiting to resume; otherwise it lists the stages.
        boolean needed = j.status.equals("idle") && resumable == null;
        rightTitle.setText(needed ? (spanish ? "QUÉ HACE FALTA" : "WHAT IT NEEDS")
                : (spanish ? "CÓMO VA" : "HOW IT GOES"));
        stagesBox.setVisibility(needed ? View.GONE : View.VISIBLE);
        // The stage rows are rebuilt on every call, so marks and notes never go stale.
        stagesBox.removeAllViews();
        List<String> stages = Arrays.asList(BuilderService.STAGES);
        // indexOf gives -1 when the job's stage is not among STAGES; no row is then current, and
        // unless the job is done every row gets a dot.
        int current = stages.indexOf(j.stage);
        boolean fresh = j.status.equals("idle");  // nothing started: no mark is true yet
        // Example: running at stage index 2 marks rows 0 and 1 with ✓, row 2 with ▶ and the rest
        // with a dot; failed at 2 gives ✗ on row 2; done gives ✓ on every row.
        for (int i = 0; i < BuilderService.STAGES.length; i++) {
            String stage = BuilderService.STAGES[i];
            int color; String mark;
            if (fresh) { mark = "·"; color = Look.TEXT; }
            else if (j.status.equals("done") || i < current) { mark = "✓"; color = Look.GOLD; }
            else if (i == current && active) { mark = "▶"; color = Look.GOLD; }
            else if (i == current && j.status.equals("failed")) { mark = "✗"; color = Look.ALERT; }
            else { mark = "·"; color = Look.TEXT; }
            // Notes on the tools step when nothing is left to download, before it or once past it.
            String note = stage.equals("tools") && BuilderTools.toDownload(this) == 0
                    && (fresh || i < current)
                    ? (spanish ? " (ya están)" : " (already here)") : "";
            TextView row = Look.text(this, mark + "  " + BuilderText.stage(stage, spanish) + note, 13,
                    color, i == current && active);
            row.setPadding(0, Look.dp(this, 3), 0, 0);
            stagesBox.addView(row);
        }

        // Time since the job began, used both for the running time and for the "Done in" line.
        long elapsed = System.currentTimeMillis() - j.started;
        String interruption = BuilderService.interrupted(this);
        if (active) {
            detail.setTextColor(Look.TEXT);
            detail.setText((spanish ? "Tiempo: " : "Time: ") + BuilderText.minutes(elapsed, spanish) + eta(j)
                    + (spanish
                            ? "\nSigue aunque apagues la pantalla o uses otra app. Deja el teléfono cargando."
                            : "\nIt goes on with the screen off or in another app. Keep the phone charging."));
        } else if (j.status.equals("failed")) {
            detail.setTextColor(Look.ALERT);
            detail.setText(BuilderText.failure(j.errorStage, j.errorText, spanish)
                    + "\n\n" + (spanish ? "Detalle: " : "Details: ") + j.errorText);
        } else if (j.status.equals("done")) {
            detail.setTextColor(Look.TEXT);
            detail.setText((spanish ? "Listo en " : "Done in ") + BuilderText.minutes(elapsed, spanish)
                    + ". " + (spanish
                            ? "La librería quedó en tu carpeta, junto al juego. Si cambias el mod de código, créala de nuevo."
                            : "The library is in your folder, beside the game. If you change the code mod, build it again."));
        } else {
            // Any status other than active, failed or done lands here, cancelled included. The
            // text shows the download size, the space needed against the space free, and the
            // interruption note when there is one.
            long download = BuilderTools.toDownload(this);
            long need = needed();
            long avail = free();
            StringBuilder it = new StringBuilder();
            if (interruption != null) {
                it.append(spanish ? "La última creación se interrumpió: sigue desde donde quedó.\n\n"
                        : "The last build was interrupted: it goes on from where it stopped.\n\n");
            }
            it.append(download > 0
                        ? (spanish ? "• La primera vez descarga las herramientas, unos " + megabytes(download)
                                  + ": Python (python.org) y Zig (PyPI), software libre. Nunca descarga nada del juego.\n"
                                : "• The first time it downloads the tools, about " + megabytes(download)
                                  + ": Python (python.org) and Zig (PyPI), free software. It never downloads anything of the game.\n")
                        : (spanish ? "• Las herramientas ya están en el teléfono.\n"
                                  : "• The tools are already on the phone.\n"))
                  .append(spanish
                        ? "• Espacio: hacen falta " + megabytes(need) + " libres mientras se crea "
                                  + "(hay " + megabytes(avail) + "). Al terminar se borra lo temporal y quedan las herramientas "
                                  + "(" + megabytes(209715200L) + ").\n"
                        : "• Space: it needs " + megabytes(need) + " free while it builds "
                                  + "(there are " + megabytes(avail) + "). When it ends the temporary files go "
                                  + "and the tools stay (" + megabytes(209715200L) + ").\n")
                  .append(spanish
                        ? "• Tiempo: cerca de 1 hora en un teléfono de gama media (8 GB) y unas 2 horas y 10 minutos en uno "
                                  + "de gama baja (4 GB). Sigue con la pantalla apagada y, si se corta, sigue desde donde quedó.\n"
                        : "• Time: about 1 hour on a mid-range phone (8 GB) and about 2 hours 10 minutes on a low-end one "
                                  + "(4 GB). It goes on with the screen off and, if it is cut, it goes on from where it stopped.\n")
                  .append(spanish
                        ? "• El teléfono se calienta: déjalo cargando, sin funda si puedes. Caliente, va más despacio; muy caliente, se pausa solo hasta que se enfría."
                        : "• The phone gets warm: keep it charging, out of its case if you can. Warm, it goes slower; too hot, it pauses by itself until it cools down.");
            detail.setTextColor(Look.TEXT);
            detail.setText(it);
        }

        // While the files are being deleted, the status says so and the main button is off.
        boolean clearing = BuilderService.clearing;
        // 100 when done, 0 before anything started, otherwise from BuilderText.percent. A negative
        // value means unknown: the bar turns indeterminate while active, its progress is clamped
        // to 0, and the status leaves out "(n %)".
        int percent = j.status.equals("done") ? 100 : !fresh ? BuilderText.percent(j) : 0;
        bar.setIndeterminate(active && percent < 0);
        bar.setProgress(Math.max(0, percent));
        // INVISIBLE rather than GONE keeps the bar's space, so the status line does not move when
        // a job starts.
        bar.setVisibility(fresh ? View.INVISIBLE : View.VISIBLE);
        status.setTextColor(j.status.equals("failed") && !clearing ? Look.ALERT : Look.GOLD);
        // Precedence: deleting first, then running, failed, cancelled, done, and finally what is
        // still missing.
        status.setText(clearing
                ? (spanish ? "Borrando…" : "Deleting…")
                : active
                ? BuilderText.status(j, spanish) + (percent >= 0 ? "  (" + percent + " %)" : "")
                : j.status.equals("failed") ? (spanish ? "Se detuvo en: " : "Stopped at: ") + BuilderText.stage(j.stage, spanish)
                : j.status.equals("cancelled")
                ? (spanish ? "Cancelada. Puedes seguir cuando quieras." : "Cancelled. You can go on whenever you like.")
                : j.status.equals("done")
                ? (spanish ? "El código del juego está listo." : "The game code is ready.")
                : missing());

        // Only the folder and the game are required to build; version and update may be absent.
        boolean ready = folder != null && game != null;
        if (active) {
            go.setText(spanish ? "Cancelar" : "Cancel");
            go.setEnabled(true);
        } else if (j.status.equals("done")) {
            go.setText(fromGame ? (spanish ? "Reiniciar el juego" : "Restart the game") : (spanish ? "Jugar" : "Play"));
            go.setEnabled(true);
        } else {
            // "Go on" appears whenever there is something to resume: a failed or cancelled job, or
            // an interrupted one.
            go.setText(j.status.equals("failed") || j.status.equals("cancelled") || interruption != null
                    ? (spanish ? "Seguir" : "Go on") : (spanish ? "Crear" : "Build"));
            go.setEnabled(ready);
        }
        // Deleting overrides every case above, Cancel included.
        if (clearing)
            go.setEnabled(false);
        close.setText(active ? (spanish ? "Ocultar" : "Hide") : (spanish ? "Volver" : "Back"));
        boolean busy = BuilderService.busy();
        // While busy the size counts as 0 and is not measured, which hides the button; 1 << 20 is
        // one MiB, so the button shows only above that.
        long used = busy ? 0 : BuilderTools.used(this);
        free.setText((spanish ? "Borrar las herramientas (" : "Delete the tools (") + megabytes(used) + ")");
        free.setVisibility(used > 1 << 20 ? View.VISIBLE : View.GONE);
        // Shown only when the service is idle and half-done work exists to throw away.
        again.setVisibility(busy || !BuilderService.halfDone(this) ? View.GONE : View.VISIBLE);
    }

    private String pick(String es, String en) {
        return spanish ? es : en;
    }

    /**
     * Projects linearly: time spent in compile per finished file, times the files left. Example:
     * 10 minutes for 5 of 20 files gives 10 × 15 / 5 = 30 minutes. Requiring at least 3 files done
     * also keeps the division away from zero.
     */
    private String eta(BuilderService.Job j) {
        // Estimated only once the compile stage is under way and a few files are done.
        if (!j.stage.equals("compile") || j.done < 3 || j.total <= j.done) return "";
        long left = (System.currentTimeMillis() - j.stageStarted) * (j.total - j.done) / j.done;
        return (spanish ? " · quedan unos " : " · about ") + BuilderText.minutes(left, spanish)
                + (spanish ? "" : " left");
    }

    /**
     * Names the first thing missing, folder before game; with both present it prompts to start.
     */
    private String missing() {
        if (folder == null) return spanish ? "Primero elige la carpeta del juego." : "Choose the game's folder first.";
        if (game == null) return spanish ? "En la carpeta falta el juego (.3ds o .cci)."
                : "The game (.3ds or .cci) is missing from the folder.";
        return spanish ? "Toca Crear para empezar." : "Tap Build to start.";
    }

    /**
     * The label is painted gold and the value in the text or alert color; each pair ends with a
     * newline. Exclusive spans keep text appended later from taking on their color.
     */
    private void line(SpannableStringBuilder s, String label, String value, boolean ok) {
        int start = s.length();
        s.append(label);
        s.setSpan(new ForegroundColorSpan(Look.GOLD), start, s.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        start = s.length();
        s.append(value).append("\n");
        s.setSpan(new ForegroundColorSpan(ok ? Look.TEXT : Look.ALERT), start, s.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
    }

    /** A code mod offered for the build: what the row says, and what the build is handed. */
    private static final class ModChoice {
        final String label, flag, path;
        ModChoice(String label, String flag, String path) {
            this.label = label;
            this.flag = flag;
            this.path = path;
        }
    }

    /**
     * The steps run in order: nothing while deleting, cancel when active, leave after a finished
     * build, check the space, then start the service.
     */
    private void press() {
        BuilderService.Job j = BuilderService.job;
        // Nothing starts while the leftovers are being deleted.
        if (BuilderService.clearing) return;
        if (j.active()) {
            // Cancelling goes to the service as an intent action, and only after the user
            // confirms.
            Look.notice(this, spanish ? "¿CANCELAR?" : "CANCEL?",
                    spanish ? "Lo ya hecho se guarda: la próxima vez sigue desde donde quedó."
                            : "What is done is kept: the next time it goes on from where it stopped.",
                    new Look.Choice(spanish ? "Cancelar la creación" : "Cancel the build", true, () ->
                            startService(new Intent(this, BuilderService.class).setAction(BuilderService.ACTION_CANCEL))),
                    new Look.Choice(spanish ? "Seguir creando" : "Keep building", false, null));
            return;
        }
        if (j.status.equals("done")) {
            // The shared job goes back to idle, so the next time this panel opens it treats the
            // build as not yet started.
            j.status = "idle";
            // From the game: it restarts to load the new code.
            if (fromGame) {
                // The new activity is handed this process's id and runs in a new task; this panel
                // then closes.
                startActivity(new Intent(this, PhoenixActivity.class)
                        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                        .putExtra(PhoenixActivity.EXTRA_PID, android.os.Process.myPid()));
                finish();
            } else if (fromError) {
                // The app starts again from its launcher, in a fresh task.
                Intent launcher = getPackageManager().getLaunchIntentForPackage(getPackageName());
                if (launcher != null)
                    startActivity(launcher.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                            | Intent.FLAG_ACTIVITY_CLEAR_TASK));
                finish();
            } else {
                setResult(RESULT_OK);
                finish();
            }
            return;
        }
        // Checks the free space before starting.
        long need = needed(), avail = free();
        // Compares the same figures the idle detail text shows.
        if (avail < need) {
            Look.notice(this, spanish ? "FALTA ESPACIO" : "NOT ENOUGH SPACE",
                    spanish
                            ? "Hacen falta " + megabytes(need) + " libres en el teléfono y hay " + megabytes(avail) + ". "
                                    + "Libera espacio y vuelve a intentarlo."
                            : "It needs " + megabytes(need) + " free on the phone and there are " + megabytes(avail)
                                    + ". Free some space and try again.",
                    new Look.Choice(spanish ? "Entendido" : "OK", true, null));
            return;
        }
        // When there is no separate update, the game file is sent as the update, so that extra
        // always carries a path.
        Intent i = new Intent(this, BuilderService.class).putExtra(BuilderService.EXTRA_GAME, game.getAbsolutePath())
                .putExtra(BuilderService.EXTRA_UPDATE, (update != null ? update : game).getAbsolutePath())
                .putExtra(BuilderService.EXTRA_DEST, folder.getAbsolutePath());
        ModChoice pick = mods.get(mod);
        // Only a real choice adds the flag and its path; "none" adds neither.
        if (pick.flag != null)
            i.putExtra(BuilderService.EXTRA_MOD_FLAG, pick.flag)
                    .putExtra(BuilderService.EXTRA_MOD, pick.path);
        // Started as a foreground service, so the build keeps going after the panel closes.
        startForegroundService(i);
    }

    /**
     * Shared by the close button and Back.
     */
    private void leave() {
        // After a finished build the caller hears of it, unless it was opened from the game.
        if (BuilderService.job.status.equals("done") && !fromGame) setResult(RESULT_OK);
        finish();  // a job still running belongs to the service: finishing the panel does not end it
    }

    /**
     * Back does the same as the close button: it reports a finished build and closes the panel.
     */
    @Override public void onBackPressed() {
        leave();
    }
}
