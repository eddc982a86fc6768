package com.fenterix.port;

import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ServiceInfo;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.PowerManager;
import android.system.OsConstants;
import android.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

/**
 * Runs the build script as a helper process in a foreground service: it reads the
 * script's output and marker lines for the screen, writes everything to a log file,
 * watches the phone's heat and battery, and holds a wake lock while the build runs.
 */
public class BuilderService extends Service {

    static final String TAG = "MH3U";
    static final String ACTION_CANCEL = "cancel";
    static final String EXTRA_GAME = "game";
    static final String EXTRA_UPDATE = "update";
    static final String EXTRA_MOD = "mod";
    static final String EXTRA_MOD_FLAG = "mod_flag";
    static final String EXTRA_DEST = "dest";
    static final String LIBRARY = "libmh4u_code_native.so";
    /** The prefix of a tree renamed aside for deletion. */
    static final String TRASH = "trash-";

    /** The stages, in the order the build goes through them. */
    static final String[] STAGES = {"tools", "extract", "recompile", "compile", "install"};

    private static final String CHANNEL = "builder";
    private static final int NOTE = 46;

    /** Set while files are being cleared; no build starts then. */
    static volatile boolean clearing;

    /** The live state of the build; the screen reads it, everything else works it. */
    static final Job job = new Job();
    /** Called on the main thread at every change of the job. */
    private static final List<Runnable> listeners = new ArrayList<>();
    private static final Handler main = new Handler(Looper.getMainLooper());
    /** The running build's thread. */
    private static volatile Thread worker;
    /** The PID the build script announced, 0 until it does. */
    private static volatile int pythonPid;

    private volatile Process process;
    private volatile boolean cancel;
    private PowerManager.WakeLock wake;
    private long lastNote;
    private int lastJobs;
    private long lastBudget;
    private long lastReserve;

    static void listen(Runnable r) {
        synchronized (listeners) {
            listeners.add(r);
        }
    }

    static void unlisten(Runnable r) {
        synchronized (listeners) {
            listeners.remove(r);
        }
    }

    private static void changed() {
        main.post(() -> {
            // Copied under the lock and run outside it, so a listener may listen or unlisten while
            // it is being called.
            List<Runnable> copy;
            synchronized (listeners) {
                copy = new ArrayList<>(listeners);
            }
            for (Runnable r : copy) {
                r.run();
            }
        });
    }

    /** The build's state: "running" and its inputs while it runs, its result after. */
    static File stateFile(Context c) {
        return new File(BuilderTools.root(c), "state.txt");
    }

    /** The log: everything anyone says, on the screen and in here. */
    static File logFile(Context c) {
        return new File(AppHome.home(c), "builder_log.txt");
    }

    /** The build script's work folder. */
    static File work(Context c) {
        return new File(BuilderTools.root(c), "work");
    }

    static boolean busy() {
        Thread w = worker;
        // The thread is checked too, because finish() sets the final status while the build thread
        // is still running.
        return job.active() || clearing || (w != null && w.isAlive());
    }

    /** Whether a kept fetch or a pending cleanup can be picked up. */
    static boolean halfDone(Context c) {
        File root = BuilderTools.root(c);
        String[] inputs = work(c).list();
        if (inputs != null && inputs.length > 0) {
            return true;                 // the fetched inputs, kept for the retry
        }

        String serial = BuilderTools.readText(stateFile(c));
        if (serial.startsWith("running") || serial.startsWith("failed") || serial.startsWith("cancelled")) {
            return true;                 // a stop or a death: its cost is on the disk
        }

        String[] downloads = new File(root, "downloads").list();
        if (downloads != null && downloads.length > 0) {
            return true;                 // a fetch that never wrote its serial
        }

        // The tools' root itself is renamed aside into the files folder.
        for (File dir : new File[]{c.getFilesDir(), root}) {
            String[] leftover = dir.list();
            if (leftover != null) {
                for (String name : leftover) {
                    if (name.startsWith(TRASH)) {
                        return true;     // a deletion asked for but interrupted
                    }
                }
            }
        }
        // After every check on disk comes this run's result in memory.
        return job.status.equals("failed") || job.status.equals("cancelled");
    }

    /** How many bytes of the kept work there are. */
    static long halfDoneSize(Context c) {
        File root = BuilderTools.root(c);
        long size = BuilderTools.sizeOf(work(c)) + BuilderTools.sizeOf(new File(root, "tmp"))
                + BuilderTools.sizeOf(new File(root, "downloads"));
        for (File dir : new File[]{c.getFilesDir(), root}) {
            String[] leftover = dir.list();
            if (leftover != null) {
                for (String name : leftover) {
                    if (name.startsWith(TRASH)) {
                        size += BuilderTools.sizeOf(new File(dir, name));
                    }
                }
            }
        }
        return size;
    }

    /**
     * Deletes the last build's files, or with {@code everything} the tools too, each
     * tree renamed aside first, and the partial library files in the given folder and
     * in the last build's destination.
     */
    static void startOver(Context c, String chosenFolder, boolean everything) {
        File root = BuilderTools.root(c);
        // The destination is read from the serial before the serial is deleted:
        // it is where the last build may have left partial files.
        String[] serial = BuilderTools.readText(stateFile(c)).split(String.valueOf('\n'));
        // Only a "running" serial has a fifth line, so a destination is found only after a build
        // that never finished.
        String destination = serial.length >= 5 ? serial[4].trim() : "";
        new File(work(c), "inputs.txt").delete();
        new File(work(c), "inputs.txt.part").delete();
        stateFile(c).delete();
        new File(root, "last_failure.txt").delete();
        if (everything) {
            deleteAside(root);
        } else {
            deleteAside(work(c));
            deleteAside(new File(root, "tmp"));
            deleteAside(new File(root, "downloads"));
        }
        sweep(c);                    // the trash already on the disk

        // The partial library and id files an interrupted install leaves behind.
        String[] dirs = {chosenFolder, destination};
        for (String dir : dirs) {
            if (dir == null || dir.isEmpty()) {
                continue;
            }
            new File(dir, LIBRARY + ".part").delete();
            // Strips ".so": "libmh4u_code_native.so" gives "libmh4u_code_native.id.part".
            new File(dir, LIBRARY.substring(0, LIBRARY.length() - 3) + ".id.part").delete();
            for (Game.Version v : Game.VERSIONS) {
                new File(dir, v.library() + ".part").delete();
                new File(dir, v.idFile() + ".part").delete();
            }
        }
        Log.i(TAG, "builder: " + (everything ? "the tools and the last build deleted"
                : "started over: the last build's files deleted, the tools kept"));
    }

    /** Renames a tree aside and deletes it; if the rename fails, deletes it in place. */
    private static void deleteAside(File tree) {
        if (!tree.exists()) {
            return;
        }
        // The nanoTime suffix keeps repeated deletions of the same name apart. The rename takes
        // the tree off its name at once, so an interrupted delete leaves only a "trash-" tree,
        // which sweep() and halfDone() find.
        File aside = new File(tree.getParentFile(), TRASH + tree.getName() + "-" + System.nanoTime());
        BuilderTools.deleteTree(tree.renameTo(aside) ? aside : tree);
    }

    /** Deletes the trash left in the app's files folder and in the tools' folder. */
    static void sweep(Context c) {
        for (File dir : new File[]{c.getFilesDir(), BuilderTools.root(c)}) {
            File[] found = dir.listFiles();
            if (found == null) {
                continue;
            }
            for (File f : found) {
                if (f.getName().startsWith(TRASH)) {
                    BuilderTools.deleteTree(f);
                }
            }
        }
    }

    /** Forgets the last build's result and closes its notification. */
    static void forget(Context c) {
        job.status = "idle";
        job.stage = "tools";
        job.library = "";
        job.errorText = "";
        job.errorStage = "";
        job.detail = "";
        job.total = 0;
        job.done = 0;
        synchronized (job.tail) {
            job.tail.clear();
        }
        NotificationManager nm = (NotificationManager) c.getSystemService(Context.NOTIFICATION_SERVICE);
        if (nm != null) {
            nm.cancel(NOTE + 1);
        }
        changed();
    }

    /** The serial of a build that disappeared from here (a force-close), or null. */
    static String interrupted(Context c) {
        if (job.active()) {
            return null;
        }
        String serial = BuilderTools.readText(stateFile(c));
        // finish() always overwrites "running". If it is still on disk and no job is active, the
        // process died mid-build.
        return serial.startsWith("running") ? serial : null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A service started as a foreground service must call startForeground soon after it
        // starts. So this comes first, also for a cancel and for a start that is ignored.
        startForegroundNote();
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            cancel();
            if (!job.active()) {
                stopSelf();          // no build is running
            }
            return START_NOT_STICKY;
        }
        if (intent == null || job.active() || clearing) {
            if (!job.active()) {
                stopSelf();          // no build is running
            }
            return START_NOT_STICKY;
        }

        final String game = intent.getStringExtra(EXTRA_GAME);
        final String update = intent.getStringExtra(EXTRA_UPDATE);
        final String modDir = intent.getStringExtra(EXTRA_MOD);
        final String destination = intent.getStringExtra(EXTRA_DEST);
        final String modFlag = intent.getStringExtra(EXTRA_MOD_FLAG);
        synchronized (job.tail) {
            job.tail.clear();
        }
        job.status = "running";
        job.stage = "tools";
        job.detail = "";
        job.total = 0;
        job.done = 0;
        job.library = "";
        job.errorText = "";
        job.errorStage = "";
        job.folder = destination == null ? "" : destination;
        job.started = job.stageStarted = System.currentTimeMillis();
        // Reset for every start. cancel() sets it, and the progress callback and the exit check
        // read it.
        cancel = false;
        changed();

        PowerManager pm = (PowerManager) getSystemService(POWER_SERVICE);
        wake = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "mh4u:builder");
        // Released in finish(); the timeout frees it even if finish() is never reached.
        wake.acquire(6 * 60 * 60 * 1000L);   // at most six hours
        worker = new Thread(() -> run(game, update, modFlag, modDir, destination), "builder");
        worker.start();
        return START_NOT_STICKY;
    }

    /** The system's time limit for this foreground service: the build is cancelled. */
    @Override
    public void onTimeout(int startId, int fgsType) {
        Log.w(TAG, "builder: the system's time limit for this service: stopping "
                + "(the next run goes on from here)");
        cancel();
    }

    /** Kills the build's process tree; the build thread sees the flag and ends. */
    private void cancel() {
        cancel = true;
        Process p = process;
        if (p != null) {
            signalTree(p, OsConstants.SIGKILL);
        }
    }

    // ---------- the build ----------

    private void run(String game, String update, String modFlag, String modDir, String destination) {
        try (OutputStream log = new FileOutputStream(logFile(this), false)) {
            say(log, Game.SHORT + " builder, " + new java.util.Date() + ", "
                    + android.os.Build.MANUFACTURER + " " + android.os.Build.MODEL
                    + ", Android " + android.os.Build.VERSION.RELEASE
                    + ", " + Runtime.getRuntime().availableProcessors() + " cores, "
                    + (totalMemory() >> 20) + " MB");
            say(log, "game " + game + "\nupdate " + update + "\nmods " + modFlag + " " + modDir + "\ndest " + destination);
            say(log, "heat at the start: " + heatReading());
            sweep(this);             // anything a killed run left in the old folders
            // Five lines: the status, game, update, mod folder and destination. finish() replaces
            // the whole file with the final status, so a "running" file on disk means the build
            // never reached finish().
            BuilderTools.writeText(stateFile(this),
                    "running\n" + game + "\n" + update + "\n" + (modDir == null ? "" : modDir)
                    + "\n" + destination);

            BuilderTools.ensure(this, new BuilderTools.Progress() {
                @Override
                public void step(String detail, long done, long total) {
                    job.detail = detail;
                    job.done = done;
                    job.total = total;
                    note();
                    changed();
                }

                @Override
                public boolean cancelled() {
                    return cancel;
                }

                @Override
                public void log(String line) {
                    say(log, line);
                }
            });
            say(log, "tools: " + BuilderTools.PYTHON.name + " " + BuilderTools.PYTHON.version
                    + ", " + BuilderTools.ZIG.name + " " + BuilderTools.ZIG.version);

            final Game.Version version = versionOf(game, update);
            say(log, "version " + (version != null ? version.key : "unknown"));

            int code = build(log, game, update, modFlag, modDir, destination, version);
            // Checked before the exit code: a cancelled build ends killed with a nonzero code and
            // must not show as a failure or a memory kill.
            if (cancel) {
                finish("cancelled", "", "");
            } else if (code == 0 && !job.library.isEmpty()) {
                job.library = named(log, job.library, version);
                finish("done", "", "");
            } else {
                // 137 and 9: killed by a signal, most likely by Android for memory.
                if (code == 137 || code == 9) {
                    finish("failed", "memory", "a process was closed by Android (most likely for memory)");
                } else {
                    finish("failed", job.errorStage.isEmpty() ? job.stage : job.errorStage,
                            job.errorStage.isEmpty() ? "exit " + code : job.errorText);
                }
            }
        } catch (BuilderTools.Cancelled e) {
            finish("cancelled", "", "");
        } catch (IOException e) {
            Log.e(TAG, "builder", e);
            String cause = String.valueOf(e.getMessage());
            boolean space = cause.contains("ENOSPC") || cause.contains("No space");
            boolean binary = cause.contains("Cannot run program");
            // An IOException while the stage is still "tools" counts as a download failure. A
            // program that could not be started counts as a tools failure.
            finish("failed", space ? "space" : binary ? "tools" : job.stage.equals("tools") ? "download" : job.stage, cause);
        } catch (Exception e) {
            Log.e(TAG, "builder", e);
            finish("failed", job.stage, String.valueOf(e));
        }
    }

    /** The game version the given game and update files are, or null. */
    private static Game.Version versionOf(String game, String update) {
        Dump dump = new Dump(false);
        long program = game != null ? dump.program(new File(game)) : 0;
        // An update that is the same file as the game is read only once, as the game.
        long updateProgram = update != null && !update.equals(game) ? dump.program(new File(update)) : 0;
        // With only an update file, its program stands in for the game's.
        return Game.versionOf(game == null && update != null ? dump.program(new File(update)) : program,
                updateProgram, updateProgram != 0 ? dump.updateVersion(new File(update)) : null);
    }

    /** Names the build after the version it was made from, so different games coexist. */
    private String named(OutputStream log, String built, Game.Version version) {
        File from = new File(built);
        File folder = from.getParentFile();
        if (version == null || folder == null || from.getName().equals(version.library())) {
            return built;
        }
        // The id of "x.so" is "x.id".
        String idName = from.getName().endsWith(".so")
                ? from.getName().substring(0, from.getName().length() - 3) : from.getName();
        File oldId = new File(folder, idName + ".id");
        File library = new File(folder, version.library());
        File id = new File(folder, version.idFile());
        // Any earlier build of the same version is replaced.
        library.delete();
        id.delete();
        // The id file is moved only after the library has moved. A library with no id file beside
        // it still counts as renamed.
        boolean ok = from.renameTo(library) && (!oldId.isFile() || oldId.renameTo(id));
        say(log, ok ? "installed as " + library : "could not rename " + from + " to " + library.getName());
        return ok ? library.getAbsolutePath() : built;
    }

    private int build(OutputStream log, String game, String update, String modFlag, String modDir,
                      String destination, Game.Version version) throws IOException, InterruptedException {
        String lib = getApplicationInfo().nativeLibraryDir;
        File scripts = BuilderTools.scripts(this);
        File work = work(this);
        File pythonHome = BuilderTools.python(this);

        List<String> cmd = new ArrayList<>();
        cmd.add(lib + "/libpyrun.so");
        cmd.add("-u");
        cmd.add(new File(scripts, "tools/android/phone_build.py").getAbsolutePath());
        cmd.add("--update");
        cmd.add(update);
        if (game != null) {
            cmd.add("--game");
            cmd.add(game);
        }
        if (modDir != null) {
            cmd.add(modFlag == null ? "--mod" : modFlag);
            cmd.add(modDir);
        }
        cmd.add("--work");
        cmd.add(work.getAbsolutePath());
        cmd.add("--dest");
        cmd.add(destination);
        cmd.add("--cc");
        cmd.add(lib + "/libzigcc.so");
        cmd.add("--jobs");
        // The order matters: memReserve() logs lastBudget, which memBudget() sets. finish() stores
        // lastJobs, lastBudget and lastReserve in the failure record.
        cmd.add(String.valueOf(jobs()));
        cmd.add("--mem-budget");
        cmd.add(String.valueOf(memBudget()));
        cmd.add("--mem-reserve");
        cmd.add(String.valueOf(memReserve()));
        cmd.add("--clean");
        if (version != null) {
            cmd.add("--game-version");
            cmd.add(version.key);
        }
        String wanted = GameFolderActivity.wantedId(this, version);
        if (!wanted.isEmpty()) {
            cmd.add("--expect-id");
            cmd.add(wanted);
        }

        // Errors join the output, so one reader drains both and marker and error lines arrive in
        // the order the script wrote them.
        ProcessBuilder pb = new ProcessBuilder(cmd).redirectErrorStream(true)
                .directory(work.getParentFile());
        Map<String, String> env = pb.environment();
        File tmp = new File(BuilderTools.root(this), "tmp");
        tmp.mkdirs();
        env.put("PYTHONHOME", pythonHome.getAbsolutePath());
        env.put("LD_LIBRARY_PATH", new File(pythonHome, "lib").getAbsolutePath());
        env.put("PYTHONUNBUFFERED", "1");
        env.put("PYTHONNOUSERSITE", "1");
        env.put("PYTHONUTF8", "1");
        env.put("HOME", BuilderTools.root(this).getAbsolutePath());
        env.put("TMPDIR", tmp.getAbsolutePath());
        env.put("BUILDER_ZIG", BuilderTools.zig(this).getAbsolutePath());
        env.put("ZIG_LIB_DIR", BuilderTools.zigLib(this).getAbsolutePath());
        // Both caches live in the work folder, so starting over deletes them with it.
        env.put("ZIG_GLOBAL_CACHE_DIR", new File(work, "zig-cache").getAbsolutePath());
        env.put("ZIG_LOCAL_CACHE_DIR", new File(work, "zig-cache").getAbsolutePath());

        say(log, "run: " + String.join(" ", cmd));
        stage("extract");
        // Cleared before every start, so tree() never follows a PID announced by an earlier build.
        pythonPid = 0;
        // Set before the launch, so the quiet timer counts from this start and not from an earlier
        // build.
        job.lastLine = System.currentTimeMillis();
        process = pb.start();
        // A cancel that came before the launch found no process to kill.
        if (cancel) signalTree(process, OsConstants.SIGKILL);

        Thread watchdog = new Thread(() -> watchHeat(log), "builder-heat");
        watchdog.start();

        try (BufferedReader reader = new BufferedReader(
                new java.io.InputStreamReader(process.getInputStream(), StandardCharsets.UTF_8))) {
            String line;
            while ((line = reader.readLine()) != null) {
                job.lastLine = System.currentTimeMillis();
                say(log, line);
                if (line.startsWith("@@")) {
                    handleMarker(line.substring(2));
                }
            }
        }
        int code = process.waitFor();
        // Once this is null, the watchdog loop ends on its next tick even without the interrupt.
        process = null;
        watchdog.interrupt();
        say(log, "exit " + code);
        return code;
    }

    /** One of the build script's marker lines. */
    private void handleMarker(String body) {
        // At most four parts; the last one keeps the rest of the line with its spaces, so a number
        // read from it is trimmed.
        String[] parts = body.split(" ", 4);
        switch (parts[0]) {
            case "pid":
                try {
                    // A malformed number leaves pythonPid at 0, and pidOf() then falls back to the
                    // Process's own text.
                    pythonPid = Integer.parseInt(parts[1].trim());
                } catch (RuntimeException ignored) {
                }
                break;
            case "stage":
                if (parts.length > 1) {
                    stage(parts[1]);
                }
                break;
            case "progress":
                if (parts.length > 3
                        && (parts[1].equals("recompile") || parts[1].equals("compile"))) {
                    try {
                        // A progress line for another stage opens that stage first, which resets
                        // the counters before the new numbers are set.
                        if (!job.stage.equals(parts[1])) {
                            stage(parts[1]);
                        }
                        job.done = Long.parseLong(parts[2]);
                        job.total = Long.parseLong(parts[3].trim());
                    } catch (NumberFormatException ignored) {
                    }
                }
                break;
            case "error":
                job.errorStage = parts.length > 1 ? parts[1] : job.stage;
                // "error <stage> <text>": the text starts after the word, the stage and their two
                // spaces, hence the stage's length plus 7. For "error compile missing x" it is
                // "missing x". Math.min keeps a bare "error" from throwing.
                job.errorText = body.substring(Math.min(body.length(), job.errorStage.length() + 7)).trim();
                break;
            case "done":
                // The path is the whole body after "done ", not parts[1], because the four-way
                // split would cut a path that contains spaces.
                job.library = parts.length > 1 ? body.substring(5).trim() : "";
                break;
            default:
                break;
        }
        note();
        changed();
    }

    /**
     * Opens a stage: the script's sub-stages are mapped to the screen's stages, and
     * a new stage resets the counters, so the bar measures the stage and not the
     * build. The sub-stage's word is kept in the detail line.
     */
    private void stage(String announced) {
        String grouped;
        switch (announced) {
            case "extract":
            case "mods":
            case "version":
                grouped = "extract";
                break;
            case "recompile":
            case "shaders":
                grouped = "recompile";
                break;
            case "compile":
            case "link":
                grouped = "compile";
                break;
            case "install":
                grouped = "install";
                break;
            default:
                grouped = job.stage;   // an unknown word keeps the current stage
        }
        job.detail = announced;
        if (!grouped.equals(job.stage)) {
            job.stage = grouped;
            job.stageStarted = System.currentTimeMillis();
            job.total = 0;
            job.done = 0;
        }
        changed();
    }

    /** Writes one line to the log file and the screen's tail; marker lines stay off the screen. */
    private void say(OutputStream log, String line) {
        try {
            // Both the reader thread and the heat watchdog write here. A failed write is dropped,
            // so the log can never stop the build.
            synchronized (log) {
                log.write((line + "\n").getBytes(StandardCharsets.UTF_8));
                log.flush();
            }
        } catch (IOException ignored) {
        }
        if (line.startsWith("@@")) {
            return;
        }
        synchronized (job.tail) {
            job.tail.addLast(line);
            // The screen keeps the last 60 lines.
            while (job.tail.size() > 60) {
                job.tail.removeFirst();
            }
        }
    }

    private void finish(String status, String errorStage, String errorText) {
        // Pairs with the heat watchdog's lock: once the final status is set here, the watchdog
        // cannot replace it with a heat state.
        synchronized (job) {
            job.status = status;
        }
        /* A failure while compiling or for memory is remembered with the jobs,
         * budget and reserve it ran with, so the next try asks for less; a success
         * deletes the record. */
        try {
            File record = new File(BuilderTools.root(this), "last_failure.txt");
            if (status.equals("failed") && (errorStage.equals("compile") || errorStage.equals("link")
                    || errorStage.equals("memory"))) {
                // "compile <jobs> <budget> <reserve>", as lastFailure() splits it: memBudget()
                // reads index 2 and memReserve() index 3. Without a budget only the jobs are
                // written, and the next build gets its full budget. A cancel leaves the record as
                // it is.
                BuilderTools.writeText(record, "compile " + lastJobs
                        + (lastBudget > 0 ? " " + lastBudget + " " + lastReserve : ""));
            } else if (status.equals("done")) {
                record.delete();
            }
        } catch (IOException ignored) {
        }
        if (!errorStage.isEmpty()) {
            job.errorStage = errorStage;
            job.errorText = errorText;
        }
        try {
            BuilderTools.writeText(stateFile(this), status);
        } catch (IOException ignored) {
        }
        Log.i(TAG, "builder: " + status + (errorStage.isEmpty() ? "" : " in " + errorStage + ": " + errorText));
        if (wake != null && wake.isHeld()) {
            wake.release();
        }
        main.post(() -> {
            NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            // The ended notification uses NOTE + 1, a different id, so removing the foreground
            // notification does not take it away; forget() cancels it. A cancelled build gets
            // none.
            stopForeground(STOP_FOREGROUND_REMOVE);
            if (nm != null && !status.equals("cancelled")) {
                nm.notify(NOTE + 1, notification(true));
            }
            stopSelf();
        });
        changed();
    }

    // ---------- the machine's numbers ----------

    /** The number of jobs for the build script: the phone's cores. */
    int jobs() {
        lastJobs = Runtime.getRuntime().availableProcessors();
        return lastJobs;
    }

    /**
     * The record of the last build that failed compiling: "compile", its jobs, and
     * its budget and reserve when known; null if there is none.
     */
    private String[] lastFailure() {
        String text = BuilderTools.readText(new File(BuilderTools.root(this), "last_failure.txt"));
        // null unless the record begins with "compile ", so a missing or empty file means no
        // failure.
        return text.startsWith("compile ") ? text.trim().split("\\s+") : null;
    }

    /**
     * The memory budget for the build script, in MB: half the phone's RAM, at most
     * two thirds of the budget of a failed build, and never below MIN_BUDGET_MB.
     */
    long memBudget() {
        // Example: 8000 MB of RAM gives 4000. After a failure recorded with a 3000 MB budget it
        // gives 2000. Each further failure takes another third off, down to MIN_BUDGET_MB. With no
        // memory reading (0) the budget is MIN_BUDGET_MB.
        long cap = (totalMemory() >> 20) / 2;
        String[] failure = lastFailure();
        if (failure != null && failure.length > 2) {
            try {
                cap = Math.min(cap, Long.parseLong(failure[2]) * 2 / 3);
            } catch (NumberFormatException ignored) {
            }
        }
        lastBudget = Math.max(MIN_BUDGET_MB, cap);
        return lastBudget;
    }

    /**
     * The memory to leave to the phone, in MB: the system's low-memory threshold,
     * clamped, plus a margin; after a failure, at least 256 MB more than the reserve
     * that build had.
     */
    long memReserve() {
        ActivityManager.MemoryInfo mi = new ActivityManager.MemoryInfo();
        ActivityManager am = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
        if (am != null) {
            am.getMemoryInfo(mi);
        }
        // Used only in the log line.
        long free = mi.availMem > 0 ? mi.availMem >> 20 : 0;
        // Example: a 216 MB threshold is raised to 256, and MARGIN_MB makes 384. A failure
        // recorded with 384 raises the next reserve to 640.
        long watermark = Math.max(SYSTEM_MIN_MB, Math.min(SYSTEM_MAX_MB, mi.threshold >> 20));
        long reserve = watermark + MARGIN_MB;
        String[] failure = lastFailure();
        if (failure != null && failure.length > 3) {
            try {
                reserve = Math.max(reserve, Long.parseLong(failure[3]) + 256);
            } catch (NumberFormatException ignored) {
            }
        }
        Log.i(TAG, "builder: compilers within " + lastBudget + " MB, leaving " + reserve
                + " MB to the phone (" + free + " MB free now)");
        lastReserve = reserve;
        return reserve;
    }

    /** The phone's total memory, in bytes. */
    long totalMemory() {
        ActivityManager am = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
        ActivityManager.MemoryInfo mi = new ActivityManager.MemoryInfo();
        if (am != null) {
            am.getMemoryInfo(mi);
        }
        return mi.totalMem;
    }

    // ---------- the heat watchdog ----------

    /** Battery temperatures for the heat states, in Celsius. */
    static final float BATTERY_HOT = 47;
    static final float BATTERY_COOLED = 42;
    static final float BATTERY_COOL = 40;
    /** At this thermal headroom a severe status is believed even with a cool battery. */
    static final float HEADROOM_HOT = 0.85f;
    /** Most compilers left running while "warm". */
    static final int WARM_COMPILERS = 2;

    /** The smallest memory budget, in MB. */
    static final long MIN_BUDGET_MB = 512;
    /** Kept free above the system's low-memory threshold, in MB. */
    static final long MARGIN_MB = 128;
    /** The bounds the system's low-memory threshold is clamped to, in MB. */
    static final long SYSTEM_MIN_MB = 256;
    static final long SYSTEM_MAX_MB = 512;
    /** No build output for this long gets the build's processes logged. */
    static final long QUIET_MS = 60_000;

    /** Watches the heat while the build runs; a failed check lets the build go on. */
    private void watchHeat(OutputStream log) {
        // A check that throws is started again. A normal return, because the process has gone or
        // the thread was interrupted, ends the watchdog.
        while (process != null && !Thread.currentThread().isInterrupted()) {
            try {
                watchHeatLoop(log);
                return;
            } catch (RuntimeException e) {
                Log.w(TAG, "builder: heat check", e);
                say(log, "heat check failed (" + e + "): the build goes on");
                Process p = process;
                if (p != null) {
                    // A failed check must not leave the build stopped: every process is continued,
                    // and a paused or warm state goes back to "running".
                    signalTree(p, OsConstants.SIGCONT);
                }
                if (job.active() && !job.status.equals("running")) {
                    job.status = "running";
                    note();
                    changed();
                }
            }
        }
    }

    private void watchHeatLoop(OutputStream log) {
        PowerManager pm = (PowerManager) getSystemService(POWER_SERVICE);
        String lastStage = "";
        long lastReport = 0;
        boolean shownSuspect = false;   // the status said hot and the phone was cool
        try {
            while (!Thread.currentThread().isInterrupted()) {
                Thread.sleep(5000);
                Process current = process;
                if (current == null) {
                    return;
                }
                Job job = BuilderService.job;
                if (!job.stage.equals(lastStage)) {
                    lastStage = job.stage;
                    say(log, "heat at the stage " + lastStage + ": " + heatReading());
                }
                int status = Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q
                        ? pm.getCurrentThermalStatus() : PowerManager.THERMAL_STATUS_NONE;
                float headroom;
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                    try {
                        headroom = pm.getThermalHeadroom(0);
                    } catch (RuntimeException unsupported) {
                        headroom = Float.NaN;
                    }
                } else {
                    headroom = Float.NaN;
                }
                Intent battery = registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
                // A missing battery intent counts as 100%, so the build never pauses for the
                // battery then. The scale is at least 1, so the division cannot fail: level 45 of
                // scale 50 is 90%.
                int percent = battery == null ? 100 : battery.getIntExtra(BatteryManager.EXTRA_LEVEL, 100)
                        * 100 / Math.max(1, battery.getIntExtra(BatteryManager.EXTRA_SCALE, 100));
                boolean charging = battery != null && battery.getIntExtra(
                        BatteryManager.EXTRA_PLUGGED, 0) != 0;
                float celsius = battery != null
                        ? batteryCelsius(battery.getIntExtra(BatteryManager.EXTRA_TEMPERATURE, 0)) : Float.NaN;
                job.batteryC = celsius;
                // A severe status while the battery is cool is taken as a wrong reading.
                boolean suspect = wrongReading(status, headroom, celsius);
                StringBuilder line = new StringBuilder("thermal status ").append(status)
                        .append(Float.isNaN(headroom) ? "" : String.format(Locale.ROOT, ", headroom %.2f", headroom))
                        .append(Float.isNaN(celsius) ? ", battery temperature unknown"
                                : String.format(Locale.ROOT, ", battery %.1f C", celsius))
                        .append(", battery ").append(percent).append("%")
                        .append(charging ? ", charging" : "");
                if (suspect != shownSuspect) {
                    say(log, suspect
                            ? "heat: " + line + ": the status is taken as a wrong reading (the phone is cool): it goes on, slower"
                            : "heat: " + line + ": the status agrees with the phone's heat again");
                    shownSuspect = suspect;
                }

                String previous = job.status;
                String next = heatState(previous, status, headroom, celsius, percent, charging);
                if (!next.equals(previous)) {
                    synchronized (job) {
                        // finish() sets the status under the same lock, so a heat state decided
                        // from stale readings can never overwrite "done", "failed" or "cancelled".
                        if (process != current || !job.status.equals(previous)) {
                            return;   // the build ended while the battery was being read
                        }
                        job.status = next;
                    }
                    Log.i(TAG, "builder: " + next + " (" + line + ")");
                    say(log, "heat: " + next + " (" + line + ")");
                    note();
                    changed();
                }

                List<Integer> pids = tree(current);
                Set<Integer> leaves = leaves(pids);
                if (next.startsWith("paused")) {
                    // Every process is stopped, the root included. The first tick in another state
                    // sends SIGCONT to all of them.
                    for (int pid : pids) {
                        android.os.Process.sendSignal(pid, OsConstants.SIGSTOP);
                    }
                } else {
                    /* While "warm", at most WARM_COMPILERS leaves keep running, counted
                     * from the newest; the other leaves are stopped, the rest continued. */
                    int keep = next.equals("warm") ? WARM_COMPILERS : Integer.MAX_VALUE;
                    int kept = 0;
                    // From the list's end backwards: the first WARM_COMPILERS leaves met keep
                    // running (kept is 0, then 1) and later leaves get SIGSTOP. Parents always get
                    // SIGCONT. The signals go out again on every tick, so processes started since
                    // the last tick are caught too, and leaving "warm" continues everything.
                    for (int i = pids.size() - 1; i >= 0; i--) {
                        int pid = pids.get(i);
                        int signal = leaves.contains(pid) && kept++ >= keep
                                ? OsConstants.SIGSTOP : OsConstants.SIGCONT;
                        android.os.Process.sendSignal(pid, signal);
                    }
                }

                long now = System.currentTimeMillis();
                long quiet = now - job.lastLine;
                // Reported at most once a minute, and only after a minute without output.
                if (quiet >= QUIET_MS && now - lastReport >= QUIET_MS) {
                    lastReport = now;
                    say(log, quiet(pids, quiet));
                }
            }
        } catch (InterruptedException ignored) {
        }
    }

    /**
     * The next state from the phone's readings: a hot phone pauses the build, a low
     * battery off the charger pauses it, a moderate status (or a wrong severe reading)
     * slows it to "warm"; a paused build resumes once cool again, or charged.
     */
    static String heatState(String current, int status, float headroom, float celsius,
                            int percent, boolean charging) {
        // A missing temperature (NaN) never counts as cool, and a missing headroom (NaN) never
        // counts as high.
        boolean celsiusCool = celsius < BATTERY_COOL && !(headroom >= HEADROOM_HOT);
        // Example: a severe status, a battery at 35 C and a headroom of 0.60 count as moderate, so
        // the build goes on as "warm" instead of pausing.
        if (wrongReading(status, headroom, celsius)) {
            status = PowerManager.THERMAL_STATUS_MODERATE;
        }
        if (!Float.isNaN(celsius) && celsius >= BATTERY_HOT) {
            // A hot battery counts as severe whatever the status says.
            status = Math.max(status, PowerManager.THERMAL_STATUS_SEVERE);
        }
        // Resumes only when all of these hold: the status is below severe, it is at most light
        // unless the battery is cool, and the battery is under BATTERY_COOLED. A build paused at
        // 47 C resumes below 42 C, not at 46.9 C.
        if (current.equals("paused-hot")) {
            return status >= PowerManager.THERMAL_STATUS_SEVERE
                    || (status > PowerManager.THERMAL_STATUS_LIGHT && !celsiusCool)
                    || (!Float.isNaN(celsius) && celsius >= BATTERY_COOLED)
                    ? current : "running";
        }
        // Pauses at 15% or less and resumes above 20% or on the charger, so a level near one
        // threshold does not flip the state back and forth.
        if (current.equals("paused-battery")) {
            return charging || percent > 20 ? "running" : current;
        }
        // Heat is checked before the battery, so a hot phone with a low battery shows as
        // "paused-hot".
        if (status >= PowerManager.THERMAL_STATUS_SEVERE) {
            return "paused-hot";
        }
        if (!charging && percent <= 15) {
            return "paused-battery";
        }
        if (status == PowerManager.THERMAL_STATUS_MODERATE) {
            return "warm";
        }
        // Once warm, a light status keeps it warm; only a status below light returns it to
        // "running".
        return current.equals("warm") && status == PowerManager.THERMAL_STATUS_LIGHT
                ? current : "running";
    }

    /** The phone's thermal status, headroom and battery, for the log. */
    String heatReading() {
        PowerManager pm = (PowerManager) getSystemService(POWER_SERVICE);
        int status = Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && pm != null
                ? pm.getCurrentThermalStatus() : -1;
        float headroom;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R && pm != null) {
            try {
                headroom = pm.getThermalHeadroom(0);
            } catch (RuntimeException unsupported) {
                headroom = Float.NaN;
            }
        } else {
            headroom = Float.NaN;
        }
        Intent battery = registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
        // -1 when unknown; the percent is then left out of the line.
        int percent = battery == null ? -1 : battery.getIntExtra(BatteryManager.EXTRA_LEVEL, -1)
                * 100 / Math.max(1, battery.getIntExtra(BatteryManager.EXTRA_SCALE, 100));
        boolean charging = battery != null && battery.getIntExtra(BatteryManager.EXTRA_PLUGGED, 0) != 0;
        float celsius = battery != null
                ? batteryCelsius(battery.getIntExtra(BatteryManager.EXTRA_TEMPERATURE, 0)) : Float.NaN;
        return (status < 0 ? "thermal status unknown (before Android 10)" : "thermal status " + status)
                + (Float.isNaN(headroom) ? "" : String.format(Locale.ROOT, ", headroom %.2f", headroom))
                + (Float.isNaN(celsius) ? ", battery temperature unknown"
                        : String.format(Locale.ROOT, ", battery %.1f C", celsius))
                + (percent < 0 ? "" : ", battery " + percent + "%")
                + (charging ? ", charging" : "")
                + "; the build's state " + job.status;
    }

    /** The battery's temperature from tenths of a degree to degrees, NaN when implausible. */
    static float batteryCelsius(int tenths) {
        // 0 is what getIntExtra returns when the extra is missing, so 0 counts as no reading. 415
        // becomes 41.5 C; anything outside -40 to 150 C becomes NaN.
        return tenths > -400 && tenths < 1500 && tenths != 0 ? tenths / 10f : Float.NaN;
    }

    /**
     * The reading a hot alarm is discounted for: the phone calls itself severe but
     * the battery is cool and the headroom is not high.
     */
    static boolean wrongReading(int status, float headroom, float celsius) {
        return status >= PowerManager.THERMAL_STATUS_SEVERE
                && celsius < BATTERY_COOL && !(headroom >= HEADROOM_HOT);
    }

    /** A report of the build's processes and the phone's memory after a quiet spell. */
    static String quiet(List<Integer> pids, long quietMs) {
        StringBuilder line = new StringBuilder("quiet for ").append(quietMs / 1000).append(" s:");
        for (int pid : pids) {
            line.append(' ').append(procLine(pid,
                            BuilderTools.readText(new File("/proc/" + pid + "/stat")),
                            BuilderTools.readText(new File("/proc/" + pid + "/status"))))
                    .append(';');
        }
        return line.append(' ').append(memLine(
                BuilderTools.readText(new File("/proc/meminfo")))).toString();
    }

    /** One process's line, from the text of its stat and status files. */
    static String procLine(int pid, String stat, String status) {
        // The command name may contain anything, even spaces and parentheses:
        // everything is read after its last close paren, as the kernel writes it.
        int close = stat.lastIndexOf(')');
        if (close < 0 || close + 2 > stat.length()) {
            return "pid " + pid + " gone";
        }
        // After ") " the fields start at the state, stat field 3. So v[1] is the parent (field 4),
        // v[9] is majflt (field 12), and v[11] and v[12] are utime and stime (fields 14 and 15).
        String[] v = stat.substring(close + 2).split(" ");
        if (v.length < 13) {
            return "pid " + pid + " gone";
        }
        long major;
        long cpu;
        try {
            major = Long.parseLong(v[9]);
            cpu = Long.parseLong(v[11]) + Long.parseLong(v[12]);  // utime + stime
        } catch (NumberFormatException e) {
            return "pid " + pid + " gone";
        }
        // CPU ticks are counted as 100 a second, and kB as 1024 to the MB: a VmRSS of 123456 kB
        // shows as 120 MB.
        return "pid " + pid + " " + v[0] + ", " + cpu / 100 + " s of CPU, "
                + major + " major faults, " + kb(status, "VmRSS:") / 1024
                + " MB (" + kb(status, "VmSwap:") / 1024 + " MB swapped)";
    }

    /** The phone's available memory and free swap. */
    static String memLine(String meminfo) {
        return "memory available " + kb(meminfo, "MemAvailable:") / 1024
                + " MB, swap free " + kb(meminfo, "SwapFree:") / 1024 + " MB";
    }

    /** A field of a /proc status file, by its label, in kB (0 when not there). */
    static long kb(String file, String label) {
        for (String line : file.split("\n")) {
            // The first line that starts with the label: "VmRSS:   123456 kB" gives 123456. A
            // missing or malformed value gives 0.
            if (line.startsWith(label)) {
                String[] v = line.substring(label.length()).trim().split("\\s+");
                try {
                    return Long.parseLong(v[0]);
                } catch (RuntimeException e) {
                    return 0;
                }
            }
        }
        return 0;
    }

    /** The PyRun process and everything it started, through /proc's parent links. */
    private static List<Integer> tree(Process root) {
        int rootPid = pidOf(root);
        List<Integer> out = new ArrayList<>();
        // An unknown PID gives an empty list: a kill then falls back to destroyForcibly(), and the
        // heat signals reach no process.
        if (rootPid <= 0) {
            return out;
        }
        java.util.Map<Integer, List<Integer>> children = new java.util.HashMap<>();
        File[] procs = new File("/proc").listFiles();
        if (procs != null) {
            for (File f : procs) {
                int pid;
                try {
                    pid = Integer.parseInt(f.getName());
                } catch (NumberFormatException e) {
                    continue;
                }
                int parent = parentOf(pid);
                if (parent > 0) {
                    children.computeIfAbsent(parent, k -> new ArrayList<>()).add(pid);
                }
            }
        }
        ArrayDeque<Integer> queue = new ArrayDeque<>();
        queue.add(rootPid);
        while (!queue.isEmpty()) {
            int pid = queue.poll();
            out.add(pid);
            List<Integer> kids = children.get(pid);
            if (kids != null) {
                // Breadth first from the root: every parent comes before its children, and the
                // root is always at index 0.
                queue.addAll(kids);
            }
        }
        return out;
    }

    /** Which one's parent, from the /proc/&lt;pid&gt;/stat file; -1 if it is not there any more. */
    private static int parentOf(int pid) {
        String stat = BuilderTools.readText(new File("/proc/" + pid + "/stat"));
        int close = stat.lastIndexOf(')');   // the command name may contain spaces
        if (close >= 0 && close + 2 <= stat.length()) {
            String[] v = stat.substring(close + 2).split(" ");   // field 4, after the state
            try {
                return v.length > 1 ? Integer.parseInt(v[1]) : -1;
            } catch (NumberFormatException ignored) {
            }
        }
        return -1;
    }

    /** The processes of the tree, the root excepted, that are nobody's parent. */
    private static Set<Integer> leaves(List<Integer> pids) {
        // The root, at index 0 in tree()'s order, is never a leaf. For a tree of the root alone
        // the set is empty, so nothing is stopped while warm.
        Set<Integer> childless = new HashSet<>(pids.subList(Math.min(1, pids.size()), pids.size()));
        for (int pid : pids) {
            childless.remove(parentOf(pid));   // whoever is somebody's parent is no leaf
        }
        return childless;
    }

    private static void signalTree(Process root, int signal) {
        List<Integer> pids = tree(root);
        if (pids.isEmpty()) {
            // /proc says nothing (pid unknown, already dead): the guaranteed kill.
            if (signal == OsConstants.SIGKILL) {
                root.destroyForcibly();
            }
            return;
        }
        // SIGCONT goes to the children before their parents.
        if (signal == OsConstants.SIGCONT) {
            // tree() lists parents first, so the reversed list continues the children before their
            // parents.
            Collections.reverse(pids);
        }
        for (int pid : pids) {
            android.os.Process.sendSignal(pid, signal);
        }
    }

    private static int pidOf(Process p) {
        if (pythonPid > 0) {
            return pythonPid;   // the number the script announced
        }
        // Otherwise the "pid=" in Process.toString(), if it has one.
        java.util.regex.Matcher m = Pattern.compile("pid=(\\d+)").matcher(String.valueOf(p));
        return m.find() ? Integer.parseInt(m.group(1)) : -1;
    }

    // ---------- the notification ----------

    private void startForegroundNote() {
        NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        if (nm != null && nm.getNotificationChannel(CHANNEL) == null) {
            nm.createNotificationChannel(new NotificationChannel(
                    CHANNEL, Look.es() ? "Crear el c\u00f3digo del juego" : "Build the game code",
                    NotificationManager.IMPORTANCE_LOW));
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            int type = Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE
                    ? ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC : 0;
            startForeground(NOTE, notification(false), type);
        } else {
            startForeground(NOTE, notification(false));
        }
    }

    private void note() {
        long now = System.currentTimeMillis();
        // At most one update a second. A call after the build has ended does nothing, so it cannot
        // bring back the ongoing notification.
        if (now - lastNote < 1000) {
            return;
        }
        lastNote = now;
        NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        if (nm != null && job.active()) {
            nm.notify(NOTE, notification(false));
        }
    }

    private Notification notification(boolean ended) {
        boolean es = Look.es();
        Intent open = new Intent(this, BuilderActivity.class).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        PendingIntent view = PendingIntent.getActivity(this, 0, open,
                PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
        Notification.Builder b = new Notification.Builder(this, CHANNEL)
                .setSmallIcon(R.mipmap.ic_launcher)
                .setContentIntent(view)
                .setOnlyAlertOnce(true);
        if (ended) {
            b.setContentTitle(job.status.equals("done")
                            ? (es ? "El c\u00f3digo del juego est\u00e1 listo" : "The game code is ready")
                            : (es ? "No se pudo crear el c\u00f3digo del juego" : "The game code couldn't be built"))
                    .setContentText(job.status.equals("done")
                            ? (es ? "Toca para jugar." : "Tap to play.")
                            : (es ? "Toca para ver por qu\u00e9." : "Tap to see why."))
                    .setAutoCancel(true);
            return b.build();
        }
        // A negative percent shows an indeterminate bar.
        int percent = BuilderText.percent(job);
        b.setContentTitle(es ? "Creando el c\u00f3digo del juego" : "Building the game code")
                .setContentText(BuilderText.status(job, es))
                .setOngoing(true)
                .setProgress(100, Math.max(0, percent), percent < 0);
        Intent cancelIntent = new Intent(this, BuilderService.class).setAction(ACTION_CANCEL);
        b.addAction(new Notification.Action.Builder(null, es ? "Cancelar" : "Cancel",
                PendingIntent.getForegroundService(this, 1, cancelIntent,
                        PendingIntent.FLAG_IMMUTABLE)).build());
        return b.build();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /** The live state; the screen and the notification read it, everything else works it. */
    static final class Job {
        volatile String status = "idle";   // idle|running|warm|done|failed|cancelled|paused-*
        volatile String stage = "tools";
        volatile String detail = "";       // what the script says it is doing now
        volatile long done;
        volatile long total;
        volatile long stageStarted;        // the moment the current stage began
        volatile long started;             // the moment the build began
        volatile String errorStage = "";
        volatile String errorText = "";
        volatile String library = "";      // the finished library's path
        volatile String folder = "";       // the destination folder
        volatile float batteryC = Float.NaN; // the battery's temperature, in Celsius
        volatile long lastLine;            // when the build last said something
        final ArrayDeque<String> tail = new ArrayDeque<>();

        /**
         * "paused-hot" and "paused-battery" both count as active.
         */
        boolean active() {
            return status.equals("running") || status.equals("warm")
                    || status.startsWith("paused");
        }
    }
}
