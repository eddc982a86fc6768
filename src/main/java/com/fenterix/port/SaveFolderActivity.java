/*
 * Builds the save-folder page in code and, through the static gate, screens every start of the
 * game. The page reads the chosen folder, the active save and any problem from SaveFolder, gets
 * storage access when needed and opens FolderBrowser. A folder picked there becomes a pending
 * change in move, which records it and restarts through PhoenixActivity. gate runs the check
 * before the game: with no problem it marks the folder and runs go. Otherwise it shows a notice
 * whose ways out play, retry through gate, forget the folder, settle a conflict or finish the
 * activity.
 */
package com.fenterix.port;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.io.File;
import java.io.IOException;

/**
 * WHERE THE SAVE LIVES (Settings, System, Your game, Save folder).
 *
 * Shows where the save is now and what it holds, and moves it to a folder of the player's
 * choosing or back to the game's own. The change is only recorded here (SaveFolder.setPending);
 * SaveFolder.applyPending makes it at the next start, so the page restarts the game.
 *
 * gate() stands before the game: a problem with the chosen folder is shown with its ways out.
 */
public class SaveFolderActivity extends Activity {

    /**
     * Log tag, the same one the other pages log under.
     */
    private static final String TAG = "MH3U";
    /**
     * Request code for the runtime storage permissions asked below Android 11.
     */
    private static final int ACCESS = 1;

    private boolean es;
    private TextView status;
    private Button choose;
    private Button own;
    /**
     * Set only when the player is sent to the all-files access screen, so onResume opens the
     * browser after that trip and not on every resume.
     */
    private boolean waitingAccess;

    @Override
    protected void onCreate(Bundle saved) {
        super.onCreate(saved);
        es = Look.es();
        int pad = Look.dp(this, 14);
        // Read once when the page is built; null means the save is in the game's own folder. It
        // decides the text under WHERE IT IS NOW and whether the own button shows.
        File chosen = SaveFolder.chosen(this);
        LinearLayout page = new LinearLayout(this);
        page.setOrientation(LinearLayout.VERTICAL);

        ScrollView scroll = new ScrollView(this);
        LinearLayout content = new LinearLayout(this);
        content.setOrientation(LinearLayout.VERTICAL);
        content.setPadding(2 * pad, Look.dp(this, 8), 2 * pad, Look.dp(this, 6));

        TextView title = Look.text(this, es ? "DÓNDE VIVE LA PARTIDA" : "WHERE THE SAVE LIVES",
                20, Look.GOLD, true);
        title.setGravity(Gravity.CENTER);
        content.addView(title);

        TextView sub = Look.text(this, es
                        ? "Tu partida puede vivir en una carpeta que elijas, y así usarla también en otro lado: otro aparato, un emulador o una app que sincroniza carpetas. Se guarda en la carpeta, o en su carpeta \"" + SaveFolder.SUB + "\" si la tiene. Cambiarla reinicia el juego: guarda antes lo que no quieras perder."
                        : "Your save can live in a folder you choose, so it can be used elsewhere too: another device, an emulator or an app that syncs folders. It is kept in the folder, or in its \"" + SaveFolder.SUB + "\" folder when it has one. Changing it restarts the game: save first if you have progress to keep.",
                14, Look.TEXT, false);
        sub.setGravity(Gravity.CENTER);
        sub.setPadding(0, Look.dp(this, 2), 0, Look.dp(this, 8));
        content.addView(sub);

        // Where the save is now, and what it holds.
        LinearLayout now = new LinearLayout(this);
        now.setOrientation(LinearLayout.VERTICAL);
        now.setBackground(Look.plate(this, Look.PANEL, 6));
        now.setPadding(Look.dp(this, 14), Look.dp(this, 10), Look.dp(this, 14), Look.dp(this, 10));
        now.addView(Look.text(this, es ? "DÓNDE ESTÁ AHORA" : "WHERE IT IS NOW", 13, Look.GOLD, true));
        TextView where = Look.text(this, chosen != null ? chosen.getAbsolutePath()
                : (es ? "En la carpeta propia del juego." : "In the game's own folder."), 14, Look.TEXT, true);
        where.setPadding(0, Look.dp(this, 4), 0, 0);
        now.addView(where);
        now.addView(Look.text(this, SaveFolder.line(SaveFolder.describe(SaveFolder.active(this)), es),
                14, Look.TEXT, false));
        // What is wrong with the chosen folder is told before a move from it is planned.
        SaveFolder.Problem problem = SaveFolder.check(this, true);
        if (problem != null) now.addView(Look.text(this, headline(problem, es), 14, Look.ALERT, true));
        content.addView(now);

        scroll.addView(content);
        // A height of 0 with weight 1 lets the scroll take whatever height the status line and the
        // buttons leave.
        page.addView(scroll, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));

        status = Look.text(this, "", 14, Look.GOLD, false);
        status.setGravity(Gravity.CENTER);
        status.setPadding(2 * pad, Look.dp(this, 4), 2 * pad, Look.dp(this, 4));
        page.addView(status);

        LinearLayout buttons = new LinearLayout(this);
        buttons.setGravity(Gravity.CENTER);
        buttons.setPadding(0, 0, 0, Look.dp(this, 10));
        LinearLayout.LayoutParams bp = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, Look.dp(this, 46));
        bp.setMargins(Look.dp(this, 8), 0, Look.dp(this, 8), 0);
        choose = Look.button(this, es ? "Elegir carpeta" : "Choose a folder", true);
        choose.setOnClickListener(v -> choose());
        buttons.addView(choose, bp);
        // Going back is offered only while a folder is chosen.
        own = Look.button(this, es ? "Usar la carpeta propia del juego" : "Use the game's own folder", false);
        own.setOnClickListener(v -> backToOwn());
        own.setVisibility(chosen != null ? View.VISIBLE : View.GONE);
        // Each button gets its own copy of bp, since the one instance already belongs to choose.
        buttons.addView(own, new LinearLayout.LayoutParams(bp));
        Button back = Look.button(this, es ? "Volver" : "Back", false);
        back.setOnClickListener(v -> finish());
        buttons.addView(back, new LinearLayout.LayoutParams(bp));
        page.addView(buttons);

        page.setBackgroundColor(Look.PAGE);
        // Padded by the system window insets, so the content stays clear of the bars and cutouts.
        page.setOnApplyWindowInsetsListener((v, insets) -> {
            // The insets are returned unconsumed after the padding is set.
            v.setPadding(insets.getSystemWindowInsetLeft(), insets.getSystemWindowInsetTop(),
                    insets.getSystemWindowInsetRight(), insets.getSystemWindowInsetBottom());
            return insets;
        });
        setContentView(page);
        choose.requestFocus();
    }

    private void say(String text, boolean alert) {
        status.setTextColor(alert ? Look.ALERT : Look.GOLD);
        status.setText(text);
    }

    /** Browses once the app may use shared storage; asks for that access first. */
    private void choose() {
        // With access already granted, the browser opens at once.
        if (SaveFolder.hasAccess(this)) {
            browse();
            return;
        }
        // Below Android 11 the runtime read and write permissions are asked; the answer arrives in
        // onRequestPermissionsResult.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) {
            requestPermissions(new String[] { Manifest.permission.READ_EXTERNAL_STORAGE,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE }, ACCESS);
            return;
        }
        // onResume opens the browser once the player comes back with access.
        waitingAccess = true;
        say(es ? "Activa el acceso a todos los archivos y vuelve: el juego lo necesita para guardar en otra carpeta."
               : "Turn on access to all files and come back: the game needs it to save in another folder.", false);
        // From Android 11 on, access is turned on in a system screen; no answer comes back to this
        // page from here, so onResume checks on return.
        GameFolderActivity.accessScreen(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Both must hold: a resume without the trip, or with access still off, leaves the message
        // standing.
        if (waitingAccess && SaveFolder.hasAccess(this)) {
            waitingAccess = false;
            say("", false);
            browse();
        }
    }

    @Override
    public void onRequestPermissionsResult(int code, String[] permissions, int[] results) {
        // It looks at hasAccess, not at results, so a refused request just leaves the page as it
        // was, with nothing said.
        if (code == ACCESS && SaveFolder.hasAccess(this)) browse();
    }

    /** The in-app browser over the roots the app can write; folders with a save are marked. */
    private void browse() {
        // The second lambda builds the line shown for a folder; a folder with a save is described
        // through resolve, since the save may sit in its sub-folder.
        FolderBrowser.open(this, SaveFolder.chosen(this),
                es ? "ELIGE LA CARPETA DE LA PARTIDA" : "CHOOSE THE SAVE'S FOLDER",
                SaveFolder::holdsSave,
                (folder, has) -> has
                        ? (es ? "✓ Aquí hay una partida: " : "✓ A save is here: ")
                                + SaveFolder.line(SaveFolder.describe(SaveFolder.resolve(folder)), es) + "."
                        : (es ? "Entra a la carpeta para la partida. Si no tiene una, tu partida se copia ahí."
                              : "Go into the folder for the save. If it holds none, your save is copied there."),
                this::picked, null, true);
    }

    private void picked(File root) {
        // refusal returns a reason, or null when the folder can be used; a reason ends the pick
        // with a status line and a notice.
        String why = SaveFolder.refusal(this, root, es);
        if (why != null) {
            refuse(why);
            return;
        }
        // The save goes where resolve says: the folder, or its sub-folder.
        File folder = SaveFolder.resolve(root);
        // The resolved folder is compared, so picking the current folder again, or its parent
        // whose sub-folder holds the save, records nothing and restarts nothing.
        if (folder.equals(SaveFolder.chosen(this))) {
            say(es ? "Tu partida ya vive en esa carpeta." : "Your save already lives in that folder.", false);
            return;
        }
        SaveFolder.Info mine = SaveFolder.describe(SaveFolder.active(this));
        SaveFolder.Info there = SaveFolder.describe(folder);
        // The player is asked only when both saves are valid. Otherwise the folder's save is kept
        // exactly when it is valid: with the current save valid and the folder empty,
        // keepFolderSave is false and the current save goes there.
        if (!mine.valid || !there.valid) {
            // With one save or none, there is nothing to choose: a save the folder holds is kept.
            move(folder, there.valid);
            return;
        }
        // Both keeping choices call move with the same folder and differ only in keepFolderSave;
        // Cancel carries no action, so nothing is recorded.
        Look.notice(this, es ? "¿QUÉ PARTIDA SE QUEDA?" : "WHICH SAVE IS KEPT?",
                (es ? "Tu partida de ahora: " : "Your save now: ") + SaveFolder.line(mine, es) + "\n"
                + (es ? "La de la carpeta: " : "The folder's: ") + SaveFolder.line(there, es) + "\n\n"
                + (es ? "La que no se queda se guarda antes en save_backups. El juego se reinicia."
                      : "The one not kept goes to save_backups first. The game restarts."),
                new Look.Choice(es ? "La de ahora" : "My save now", true, () -> move(folder, false)),
                new Look.Choice(es ? "La de la carpeta" : "The folder's", false, () -> move(folder, true)),
                new Look.Choice(es ? "Cancelar" : "Cancel", false, null));
    }

    /** Back to the game's own folder; the player says whether the folder's save comes along. */
    private void backToOwn() {
        // With no valid save in the chosen folder there is nothing to bring along, so the way back
        // is recorded at once without asking.
        SaveFolder.Info there = SaveFolder.describe(SaveFolder.chosen(this));
        if (!there.valid) {
            move(null, false);
            return;
        }
        // The own folder's save is described only to show both sides in the notice; a null folder
        // in move stands for the game's own.
        SaveFolder.Info mine = SaveFolder.describe(SaveFolder.local(this));
        Look.notice(this, es ? "¿TRAER LA PARTIDA DE LA CARPETA?" : "BRING THE FOLDER'S SAVE ALONG?",
                (es ? "La de la carpeta: " : "The folder's: ") + SaveFolder.line(there, es) + "\n"
                + (es ? "La de la carpeta propia del juego: " : "The game's own folder's: ") + SaveFolder.line(mine, es) + "\n\n"
                + (es ? "Traerla: la partida de la carpeta pasa a la carpeta propia del juego, y la que había ahí se guarda antes en save_backups. Dejarla: el juego vuelve a la partida de su carpeta, y la carpeta se queda con la suya. El juego se reinicia."
                      : "Bring it: the folder's save goes into the game's own folder, and the one there goes to save_backups first. Leave it: the game goes back to the save in its own folder, and the folder keeps its own. The game restarts."),
                new Look.Choice(es ? "Traerla" : "Bring it", true, () -> move(null, true)),
                new Look.Choice(es ? "Dejarla" : "Leave it", false, () -> move(null, false)),
                new Look.Choice(es ? "Cancelar" : "Cancel", false, null));
    }

    /** Records the change for the next start and restarts the game; null is the game's own. */
    private void move(File folder, boolean keepFolderSave) {
        // A false return means nothing was recorded, so the page stays as it is, buttons on, with
        // no restart.
        if (!SaveFolder.setPending(this, folder, keepFolderSave)) {
            say(es ? "No se pudo anotar el cambio: Android no deja que el juego escriba en " + SaveFolder.home(this) + "."
                   : "The change couldn't be recorded: Android won't let the game write in " + SaveFolder.home(this) + ".", true);
            return;
        }
        Log.i(TAG, "save folder: " + (folder == null ? "the game's own" : folder)
                + " at the next start, " + (keepFolderSave ? "the folder's save kept" : "this device's save kept"));
        say(es ? "Listo. El juego se reinicia y hace el cambio." : "Done. The game restarts and makes the change.", false);
        // The buttons stay off because the game is about to restart.
        choose.setEnabled(false);
        own.setEnabled(false);
        Intent restart = new Intent(this, PhoenixActivity.class);
        restart.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // The process id goes along to PhoenixActivity, the same way the profile import restarts
        // the game.
        restart.putExtra(PhoenixActivity.EXTRA_PID, android.os.Process.myPid());
        startActivity(restart);
    }

    private void refuse(String reason) {
        say(reason, true);
        // The status line is always set; the notice is skipped when the page is already closing.
        if (!isFinishing()) Look.notice(this, es ? "NO SE PUEDE USAR" : "IT CAN'T BE USED", reason,
                new Look.Choice(es ? "Entendido" : "OK", true, null));
    }

    /** What the gate calls a problem of this kind, and the page shows under the folder. */
    static String headline(SaveFolder.Problem p, boolean es) {
        // Four kinds have their own headline; every other kind, including the in-use case that
        // gate's last branch handles, falls to default.
        switch (p.kind) {
            case SaveFolder.NOT_FOUND: return es ? "NO SE ENCUENTRA LA CARPETA DE LA PARTIDA" : "THE SAVE'S FOLDER ISN'T THERE";
            case SaveFolder.NO_PERMISSION: return es ? "EL JUEGO NO LLEGA A LA PARTIDA" : "THE GAME CAN'T REACH THE SAVE";
            case SaveFolder.EMPTY: return es ? "LA CARPETA DE LA PARTIDA ESTÁ VACÍA" : "THE SAVE'S FOLDER IS EMPTY";
            case SaveFolder.CONFLICT: return es ? "HAY COPIAS DE LA PARTIDA EN LA CARPETA" : "COPIES OF THE SAVE IN THE FOLDER";
            default: return es ? "LA PARTIDA SE ESTÁ USANDO EN OTRO APARATO" : "THE SAVE IS IN USE ON ANOTHER DEVICE";
        }
    }

    /**
     * Before the game starts. With no problem in the chosen folder it is marked as this device's
     * and go runs; otherwise a notice tells the problem, with the ways out it allows.
     */
    static void gate(Activity activity, Runnable go) {
        SaveFolder.Problem p = SaveFolder.check(activity, false);
        // Playing marks the folder as this device's.
        Runnable play = () -> {
            // started runs only just before go, so the folder is marked only when the game really
            // starts: after a clean check, Go on or Play anyway.
            SaveFolder.started(activity);
            go.run();
        };
        if (p == null) {
            play.run();
            return;
        }
        boolean es = Look.es();
        String where = p.folder.getAbsolutePath();
        Log.w(TAG, "save folder: problem " + p.kind + " with " + where);
        // Every way out that changes something goes through the gate again.
        Runnable again = () -> gate(activity, go);
        Look.Choice own = new Look.Choice(es ? "Usar la carpeta propia del juego" : "Use the game's own folder", false, () -> {
            SaveFolder.forget(activity);
            // forget leaves the in-use mark; this device's own goes with the choice.
            SaveFolder.unmark(activity, p.folder);
            again.run();
        });
        String ownSave = SaveFolder.line(SaveFolder.describe(SaveFolder.local(activity)), es);
        String ownNote = es ? "\n\nUsar la carpeta propia del juego olvida esta carpeta, sin tocar ninguna partida, y juega la que hay ahí (" + ownSave + ")."
                            : "\n\nUse the game's own folder forgets this folder, touching no save, and plays the one there (" + ownSave + ").";
        String title = headline(p, es), text;
        Look.Choice[] ways;
        // A missing folder and a lost permission share one text and the same two ways out; only
        // the sentence on the cause differs.
        if (p.kind == SaveFolder.NOT_FOUND || p.kind == SaveFolder.NO_PERMISSION) {
            boolean lost = p.kind == SaveFolder.NOT_FOUND;
            text = (es ? "Tu partida vive en " + where : "Your save lives in " + where)
                    + (lost ? (es ? ", y esa carpeta no se encuentra. Si está en una tarjeta SD, vuelve a ponerla e inténtalo otra vez."
                                  : ", and that folder can't be found. If it is on an SD card, put it back and try again.")
                            : (es ? ", y el juego perdió el permiso para usarla. Vuelve a darle acceso a todos los archivos en los ajustes de Android e inténtalo otra vez."
                                  : ", and the game lost its permission to use it. Give it access to all files again in Android's settings and try again."))
                    + ownNote;
            ways = new Look.Choice[] { new Look.Choice(es ? "Intentar otra vez" : "Try again", true, again), own };
        } else if (p.kind == SaveFolder.EMPTY) {
            text = (es ? where + " tenía tu partida la última vez, y ahora no tiene ninguna: quizá una app que sincroniza o un administrador de archivos la movió. Continuar abre el juego con la carpeta como está."
                       : where + " held your save the last time, and it holds none now: a sync app or a file manager may have moved it. Go on opens the game with the folder as it is.")
                    + ownNote;
            // Go on runs play without checking again, so the empty folder is accepted as it is and
            // marked as this device's.
            ways = new Look.Choice[] { new Look.Choice(es ? "Continuar" : "Go on", true, play), own };
        } else if (p.kind == SaveFolder.CONFLICT) {
            // The text reads times[0] as the save's time and times[1] as the newest copy's. newer
            // holds only when the copy is strictly later, so equal times count as the save being
            // newer; times of 100 and 200 make newer true.
            long[] times = SaveFolder.conflictTimes(p.folder);
            boolean newer = times[1] > times[0];
            StringBuilder names = new StringBuilder();
            for (File f : p.copies) names.append(names.length() > 0 ? ", " : "").append(f.getName());
            text = (es ? "Junto a la partida en " + where + " hay otras versiones de sus archivos, como las que deja una app que sincroniza cuando dos aparatos cambian la partida a la vez: " + names + ".\n\n"
                         + "La partida se guardó el " + SaveFolder.when(times[0]) + "; la copia más nueva, el " + SaveFolder.when(times[1]) + (newer ? ": las copias son más nuevas." : ": la partida es más nueva.") + "\n\n"
                         + "Elijas lo que elijas, todo se guarda antes en save_backups y las copias salen de la carpeta."
                       : "Beside the save in " + where + " there are other versions of its files, the kind a sync app leaves when two devices change the save at once: " + names + ".\n\n"
                         + "The save was saved " + SaveFolder.when(times[0]) + "; the newest copy " + SaveFolder.when(times[1]) + (newer ? ": the copies are newer." : ": the save is newer.") + "\n\n"
                         + "Whichever you choose, everything goes to save_backups first and the copies leave the folder.");
            // The second argument of each choice follows newer, so the newer side is the flagged
            // one. This notice has no way back to the game's own folder: the conflict is settled
            // in the folder first.
            ways = new Look.Choice[] {
                    new Look.Choice(es ? "Quedarme con la partida" : "Keep the save", !newer, () -> settle(activity, p.folder, false, again)),
                    new Look.Choice(es ? "Tomar las copias nuevas" : "Take the newest copies", newer, () -> settle(activity, p.folder, true, again)) };
        } else {
            text = es ? p.device + " está jugando la partida de " + where + " desde el " + SaveFolder.when(p.since) + ". Jugar en los dos a la vez hace que una app que sincroniza guarde dos versiones, y se pierde lo que hizo uno. Cierra antes el juego en " + p.device + ", o juega aquí igual."
                      : p.device + " has been playing the save in " + where + " since " + SaveFolder.when(p.since) + ". Playing on both at once makes a sync app keep two versions, and what one of them did is lost. Close the game on " + p.device + " first, or play here anyway.";
            // This branch takes every remaining kind. Play here anyway marks the folder as this
            // device's through play, and Leave finishes the activity, changing nothing.
            ways = new Look.Choice[] {
                    new Look.Choice(es ? "Jugar aquí igual" : "Play here anyway", false, play),
                    new Look.Choice(es ? "Salir" : "Leave", true, activity::finish) };
        }
        Look.notice(activity, title, text, ways);
    }

    /** Clears a conflict, keeping the save or taking the newest copies, then checks again. */
    private static void settle(Activity activity, File folder, boolean take, Runnable again) {
        try {
            // again runs only after settleConflict returns. A thrown IOException shows its
            // message, and the OK choice runs the gate again, which shows the conflict again if it
            // is still there.
            SaveFolder.settleConflict(activity, folder, take);
            again.run();
        } catch (IOException e) {
            Log.e(TAG, "save folder: conflict not settled: " + e.getMessage());
            boolean es = Look.es();
            Look.notice(activity, es ? "NO SE PUDO" : "IT COULDN'T BE DONE",
                    (es ? "No se pudo ordenar la carpeta: " : "The folder couldn't be put in order: ") + e.getMessage() + ".",
                    new Look.Choice(es ? "Entendido" : "OK", true, again));
        }
    }
}
