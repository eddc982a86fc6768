package com.fenterix.port;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.ClipData;
import android.content.Intent;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.List;

/** "Share log": shown after the game stopped on an error, or opened by
 *  hand from the settings. Explains what the log holds, suggests fixes
 *  the log points to, and hands the log to a share target. */
public class LogShareActivity extends Activity {
  /**
   * This tag is also among those addSystemLines drops from the logcat copy, so the app's own lines
   * are never copied into the log twice.
   */
  private static final String TAG = "MH3U";

  /** Set when this screen is opened because the game stopped on an error. */
  static final String EXTRA_CRASH = "crash";

  private static final int MAX_LOG = 2 << 20;

  private Button shareButton;
  /**
   * Null unless this screen was opened for a crash and is not a recreate; waitSystemLines then
   * returns at once.
   */
  private Thread systemLines;
  /** Spanish device: the whole screen is in Spanish. */
  private boolean spanish;
  /** A share in flight: a second tap must not start another one. */
  private boolean sharing;

  /**
   * The cast truncates: 46 dp at a density of 2.625 gives 120.75, so 120 px.
   */
  private int dp(int v) { return (int)
    TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, v, getResources().getDisplayMetrics()); }

  private TextView text(String s, int sp, int col, boolean bold) {
    TextView t = new TextView(this);
    t.setText(s);
    t.setTextSize(TypedValue.COMPLEX_UNIT_SP, sp);
    t.setTextColor(col);
    t.setGravity(Gravity.CENTER);
    if (bold)
      t.setTypeface(Typeface.DEFAULT_BOLD);
    return t;
  }

  private android.graphics.drawable.GradientDrawable plate(int fill) {
    android.graphics.drawable.GradientDrawable d = new android.graphics.drawable.GradientDrawable();
    d.setColor(fill);
    d.setStroke(dp(2), Look.EDGE);
    d.setCornerRadius(dp(6));
    return d;
  }

  /** A button dressed by Look; primary ones have gold text. */
  private Button button(String label, boolean primary) {
    Button b = new Button(this);
    b.setText(label);
    b.setAllCaps(false);
    b.setTextColor(primary ? Look.GOLD : Look.TEXT);
    b.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
    Look.dress(b, 6);
    return b;
  }

  @Override protected void onCreate(Bundle saved) {
    super.onCreate(saved);
    // keep the screen on while this window is shown
    getWindow().addFlags(android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    // Only the language code is checked, so every Spanish region gets Spanish and every other
    // language gets English.
    spanish = "es".equals(java.util.Locale.getDefault().getLanguage());
    final boolean crash = getIntent().getBooleanExtra(EXTRA_CRASH, false);
    // after a crash, add the system log's errors of this app to the log
    // in the background (once, not again on a recreate)
    if (crash && saved == null)
      (systemLines = new Thread(this::addSystemLines, "mh4u-system-log")).start();

    LinearLayout box = new LinearLayout(this);
    box.setOrientation(LinearLayout.VERTICAL);
    box.setPadding(dp(24), dp(16), dp(24), dp(18));
    box.setBackground(plate(Look.PAGE));

    box.addView(text(crash
      ? (spanish ? "El juego se cerr\u00f3 por un error"
                 : "The game stopped because of an error")
      : (spanish ? "Compartir registro" : "Share log"), 19, Look.GOLD, true));
    LinearLayout.LayoutParams atext = new LinearLayout.LayoutParams(
      ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    atext.setMargins(0, dp(12), 0, 0);
    box.addView(text(spanish
      ? "El registro explica qu\u00e9 pas\u00f3 y en qu\u00e9 tel\u00e9fono: el modelo y su sistema, "
        + "la memoria, la bater\u00eda y la temperatura, el tipo de red (Wi-Fi o datos, nunca su "
        + "nombre), los ajustes y los mods de la app, y las \u00faltimas sesiones. Puedes "
        + "enviarlo a quien te est\u00e9 ayudando: se abre la lista de apps y t\u00fa eliges "
        + "a d\u00f3nde va. No lleva tu partida, cuentas, correo ni ubicaci\u00f3n, pero puede "
        + "incluir la direcci\u00f3n de tu red local si jugaste en LAN."
      : "The log says what happened and on which phone: its model and system, the memory, the "
        + "battery and the heat, the network's kind (Wi-Fi or mobile data, never its name), "
        + "the app's settings and mods, and the last sessions. You can send it to whoever is "
        + "helping you: the list of apps opens and you choose where it goes. Your save, "
        + "accounts, e-mail and location are not in it, but it can hold your local network "
        + "address if you played over LAN.", 15, Look.TEXT, false), atext);

    // what the log says about the code library and the code mods
    boolean mismatch = crash && logSays("does not match");
    // a code mod's program could not be loaded
    boolean loadError = crash && !mismatch && logSays("cannot load")
      && (logSays("Loader: code mod") || logSays(": mods: "));
    boolean newBuild = crash && logSays("different recomp.h");
    boolean differentBuilds = crash && logSays("come from different builds");
    boolean boundElsewhere = crash && logSays("another build of the code mod");
    // the code library does not fit the code mods that are on
    boolean codeMod = mismatch || boundElsewhere;
    // Only one piece of advice is shown. Problems with how the library was built come first, then
    // a library that does not match the code mods, and a load error only when neither applies.
    if (newBuild || differentBuilds) {
      box.addView(text(newBuild
        ? (spanish
          ? "La librer\u00eda de c\u00f3digo se hizo con otra versi\u00f3n de la herramienta "
            + "(o la hizo otra persona). Vuelve a crearla con esta versi\u00f3n (Crear el "
            + "c\u00f3digo del juego, abajo, en este tel\u00e9fono; o la herramienta de "
            + "esta versi\u00f3n en una PC, con el .so y el .id juntos), "
            + "y no uses una librer\u00eda ajena."
          : "The code library was made with another version of the tool (or by someone else). "
            + "Build it again with this version (Build the game code, below, on this phone; "
            + "or this version's tool on a PC, with the .so and the .id together), and don't "
            + "use a library someone else made.")
        : (spanish
          ? "La librer\u00eda de c\u00f3digo y el .id que tiene al lado son de armados "
            + "distintos. Copia juntos los dos archivos de un mismo armado, hechos "
            + "con la herramienta de esta versi\u00f3n."
          : "The code library and the .id beside it come from different builds. Copy both "
            + "files of the same build together, made with this version's tool."),
        15, Look.GOLD, false), atext);
    } else if (codeMod) {
      box.addView(text(boundElsewhere
        ? (spanish
          ? "La librer\u00eda de c\u00f3digo se hizo con otro armado del mod de c\u00f3digo "
            + "que agranda el programa (como Heavenfall): cambiaste el mod o sus opciones. "
            + "Vuelve a hacer la librer\u00eda con los mods que est\u00e1n activados, "
            + "o vuelve a los mods del \u00faltimo inicio que funcion\u00f3."
          : "The code library was made with another build of the code mod that makes the "
            + "program bigger (as Heavenfall does): the mod or its options changed. Make "
            + "the library again with the mods that are on, or go back to the mods of the "
            + "last start that worked.")
        : (spanish
          ? "La librer\u00eda de c\u00f3digo no coincide con el c\u00f3digo del juego "
            + "y los mods de c\u00f3digo que est\u00e1n activados "
            + "(los que traen una carpeta exefs). Vuelve a crear la librer\u00eda con esos "
            + "mods (Crear el c\u00f3digo del juego, abajo: se hace en este tel\u00e9fono y "
            + "tarda un rato), o vuelve a los mods del \u00faltimo inicio que funcion\u00f3."
          : "The code library doesn't match the game's code with the code mods that are "
            + "on (the ones with an exefs folder). Build the library again with those mods "
            + "(Build the game code, below: it is made on this phone and takes a while), or "
            + "go back to the mods of the last start that worked."),
        15, Look.GOLD, false), atext);
    } else if (loadError) {
      // The exheader text is chosen whenever the log's tail mentions "exheader.bin:" anywhere, not
      // only on the load error's own line.
      box.addView(text(logSays("exheader.bin:")
        ? (spanish
          ? "Un mod de c\u00f3digo trae un exheader.bin que no va con el juego "
            + "o con su propio code.bin (otro juego o regi\u00f3n, o archivos de dos "
            + "armados del mod). Vuelve a armar el mod con tu juego, vuelve a los mods del "
            + "\u00faltimo inicio que funcion\u00f3, o apaga los mods de c\u00f3digo."
          : "A code mod brings an exheader.bin that doesn't go with the game or with its "
            + "own code.bin (another game or region, or files of two builds of the mod). "
            + "Build the mod again from your game, go back to the mods of the last start "
            + "that worked, or turn the code mods off.")
        : (spanish
          ? "Un mod de c\u00f3digo cambi\u00f3 el programa del juego de una forma que este "
            + "port no puede cargar: est\u00e1 hecho para los emuladores. Vuelve a los mods "
            + "del \u00faltimo inicio que funcion\u00f3, o apaga los mods de c\u00f3digo."
          : "A code mod changed the game's program in a way this port can't load: it is "
            + "made for the emulators. Go back to the mods of the last start that worked, "
            + "or turn the code mods off."),
        15, Look.GOLD, false), atext);
    }
    // the session ran the player's own GPU driver: point to the setting
    String gpu = crash ? logLine("GPU driver: device ") : null;
    // This is shown only when the last GPU driver line names the player's driver. The quoted part
    // runs from "driver " to the end of that line.
    if (gpu != null && gpu.contains(": the player's, ")) {
      box.addView(text(spanish
        ? ("Esta sesi\u00f3n us\u00f3 un driver de GPU propio ("
            + gpu.substring(gpu.indexOf("driver ")) + "). Si el juego se sigue cerrando, "
            + "elige Sistema en Opciones \u203a Gr\u00e1ficos y audio \u203a Driver de GPU.")
        : ("This session ran a GPU driver of your own ("
            + gpu.substring(gpu.indexOf("driver ")) + "). If the game keeps closing, choose "
            + "System in Settings \u203a Graphics & Audio \u203a GPU driver."),
        15, Look.GOLD, false), atext);
    }

    LinearLayout.LayoutParams arow = new LinearLayout.LayoutParams(
      ViewGroup.LayoutParams.MATCH_PARENT, dp(46));
    arow.setMargins(dp(8), dp(18), dp(8), 0);
    // a mod problem and a kept order of the last start: offer going back to it
    if ((codeMod || loadError) && new File(modsDir(this), "load_order.ok").isFile()) {
      Button off = button(spanish
        ? "Volver a los mods del \u00faltimo inicio" : "Back to the mods of the last start", true);
      // The game restarts only when load_order.txt was written; otherwise the screen just closes.
      off.setOnClickListener(v -> { if (restoreMods()) startGame(); else finish(); });
      box.addView(off, arow);
    // otherwise, on a load error, offer turning the code mods off
    } else if (loadError) {
      Button off = button(spanish
        ? "Apagar los mods de c\u00f3digo" : "Turn the code mods off", true);
      off.setOnClickListener(v -> { if (codeModsOff()) startGame(); else finish(); });
      box.addView(off, arow);
    }
    if (newBuild || differentBuilds || codeMod) {
      Button b = button(spanish
        ? "Crear el c\u00f3digo del juego" : "Build the game code", true);
      b.setOnClickListener(v -> {
        // This waits at most 4 s for the background append, so the log holds the system lines
        // before this screen hands over.
        waitSystemLines();
        // swap this screen for the builder instead of layering it over the error
        startActivity(new Intent(this, BuilderActivity.class).putExtra(BuilderActivity.EXTRA_FROM_ERROR, true));
        finish();
      });
      // closer to a button right above it
      LinearLayout.LayoutParams abar = new LinearLayout.LayoutParams(arow);
      // The last child is a Button only when a restore or off button was added just above.
      if (box.getChildAt(box.getChildCount() - 1) instanceof Button)
        abar.setMargins(dp(8), dp(10), dp(8), 0);
      box.addView(b, abar);
    }

    LinearLayout bar = new LinearLayout(this);
    bar.setGravity(Gravity.CENTER);
    // The gap is tighter when fix buttons sit above the bar.
    bar.setPadding(0, dp(codeMod || loadError ? 10 : 18), 0, 0);
    // with a mod problem the fixes above are the primary buttons, not sharing
    boolean sharingIsTheWay = !codeMod && !loadError;
    Button share = button(spanish
      ? "Compartir registro" : "Share log", sharingIsTheWay);
    share.setOnClickListener(v -> share());
    shareButton = share;
    LinearLayout.LayoutParams ab = new LinearLayout.LayoutParams(0, dp(46), 1);
    ab.setMargins(dp(8), 0, dp(8), 0);
    bar.addView(share, ab);
    Button close = button(spanish ? "Cerrar" : "Close", false);
    close.setOnClickListener(v -> finish());
    bar.addView(close, new LinearLayout.LayoutParams(ab));
    box.addView(bar);

    android.widget.ScrollView scroll = new android.widget.ScrollView(this);
    scroll.setBackgroundColor(Look.PANEL);
    scroll.setFillViewport(true);
    // The insets are returned rather than consumed, so they still reach the views below.
    scroll.setOnApplyWindowInsetsListener((v, insets) -> {   // notch & bars
      v.setPadding(insets.getSystemWindowInsetLeft(), insets.getSystemWindowInsetTop(),
        insets.getSystemWindowInsetRight(), insets.getSystemWindowInsetBottom());
      return insets;
    });
    LinearLayout wrap = new LinearLayout(this);
    wrap.setGravity(Gravity.CENTER);
    wrap.setPadding(dp(32), dp(16), dp(32), dp(16));
    // The wrap pads 32 dp on each side. The box gets the screen width less 64 dp, capped at 520
    // dp; a 360 dp wide screen gives 296 dp.
    int width = getResources().getDisplayMetrics().widthPixels - dp(64);
    wrap.addView(box, new LinearLayout.LayoutParams(Math.min(dp(520), width),
      ViewGroup.LayoutParams.WRAP_CONTENT));
    scroll.addView(wrap);
    setContentView(scroll);
  }

  private File home() {
    return AppHome.home(this);
  }

  /** The mods folder of the user folder set in launch.txt (or the
   *  default one under home). */
  static File modsDir(android.content.Context context) {
    File user = new File(AppHome.home(context), "user");
    // A missing or unreadable launch.txt leaves the default home/user. If several user= lines are
    // present, the last one wins; a bare "user=" is ignored.
    try (BufferedReader r = new BufferedReader(new FileReader(new File(AppHome.home(context), "launch.txt")))) {
      for (String l; (l = r.readLine()) != null;)
        if (l.startsWith("user=") && l.length() > 5)
          user = new File(l.substring(5).trim());
    } catch (IOException e) {}
    return new File(user, "load/mods");
  }

  /** In the log's last 256 KiB, what follows the last place this is
   *  found, to the end of that line, trimmed; or null. */
  private String logLine(String prefix) {
    File f = new File(home(), "log.txt");
    try (FileInputStream in = new FileInputStream(f)) {
      // Only the tail is read: a 1,000,000-byte log skips 737,856 bytes. A prefix cut by the
      // window's start is not found, and a character split there decodes as a replacement
      // character.
      long skip = f.length() - 262144;
      if (skip > 0)
        in.skip(skip);
      byte[] b = new byte[262144];
      int k = 0;
      // A read may return fewer bytes than asked, so the loop goes on until the buffer is full or
      // the stream ends. k is the number of bytes actually read.
      for (int n; k < b.length && (n = in.read(b, k, b.length - k)) > 0; )
        k += n;
      String w = new String(b, 0, k, StandardCharsets.UTF_8);
      int at = w.lastIndexOf(prefix);
      if (at < 0)
        return null;
      int nl = w.indexOf('\n', at);
      // On the last line of the log, which has no newline, the value runs to the end of the text.
      return w.substring(at + prefix.length(), nl < 0 ? w.length() : nl).trim();
    } catch (IOException e) {
      return null;
    }
  }

  /** Whether the log's last 256 KiB hold this text. */
  private boolean logSays(String text) {
    File f = new File(home(), "log.txt");
    try (FileInputStream in = new FileInputStream(f)) {
      long skip = f.length() - 262144;
      if (skip > 0)
        in.skip(skip);
      byte[] b = new byte[262144];
      int k = 0;
      for (int n; k < b.length && (n = in.read(b, k, b.length - k)) > 0; )
        k += n;
      // Each call reads the tail again from disk, so later writes to the log are seen.
      return new String(b, 0, k, StandardCharsets.UTF_8).contains(text);
    } catch (IOException e) {
      return false;
    }
  }

  /** Marks every code mod (one with an exefs folder) off in
   *  load_order.txt, adding a line for those not listed. True when
   *  there was one. */
  private boolean codeModsOff() {
    File dir = modsDir(this);
    File order = new File(dir, "load_order.txt");
    java.util.List<String> lines = new java.util.ArrayList<>();
    try (BufferedReader r = new BufferedReader(new FileReader(order))) {
      for (String l; (l = r.readLine()) != null; )
        lines.add(l);
    } catch (IOException e) {}
    // Null when the mods folder is missing or cannot be listed. Nothing is written then.
    File[] mods = dir.listFiles(File::isDirectory);
    if (mods == null)
      return false;
    // the code folder: the mod's own, or under the game's title id or its update's
    String exefs = "exefs";
    // This is the same id with its eighth character replaced by E.
    String updateId = Game.TITLE.substring(0, 7) + "E" + Game.TITLE.substring(8);
    int n = 0;
    for (File m : mods) {
      String name = m.getName();
      // Hidden folders and folders starting with "_" are never treated as mods, here or in
      // restoreMods.
      if (name.startsWith(".") || name.startsWith("_"))
        continue;
      if (!new File(m, exefs).isDirectory() && !new File(m, Game.TITLE + "/" + exefs).isDirectory()
          && !new File(m, updateId + "/" + exefs).isDirectory())
        continue;
      // A code mod that is already off still counts, so the file is rewritten and true is
      // returned.
      n++;
      boolean had = false;
      // Every line naming the mod is turned off, duplicates included. Lines are compared trimmed,
      // but the others are written back as they were.
      for (int i = 0; i < lines.size(); i++) {
        String t = lines.get(i).trim();
        if (t.equals(name)) { lines.set(i, "# off: " + name); had = true; }
        else if (t.equals("# off: " + name)) had = true;
      }
      if (!had)   // never placed: leave it written down, off
        lines.add("# off: " + name);
    }
    // With no code mod found, load_order.txt is left untouched.
    if (n == 0)
      return false;
    StringBuilder body = new StringBuilder();
    for (String l : lines)
      body.append(l).append('\n');
    // The whole file is replaced. A missing load_order.txt is created from just the off lines.
    try (OutputStream out = new FileOutputStream(order)) {
      out.write(body.toString().getBytes(StandardCharsets.UTF_8));
    } catch (IOException e) {
      Log.e(TAG, "mods: " + e);
      return false;
    }
    Log.i(TAG, "mods: " + n + " code mod(s) turned off");
    return true;
  }

  /** Writes load_order.ok back to load_order.txt, with every mod folder
   *  it does not name added as off. True when it was written. */
  private boolean restoreMods() {
    File dir = modsDir(this);
    File kept = new File(dir, "load_order.ok");
    StringBuilder body = new StringBuilder();
    // This holds every name the kept order mentions, on or off. Only folders it never names are
    // added below.
    java.util.Set<String> named = new java.util.HashSet<>();
    try (BufferedReader r = new BufferedReader(new FileReader(kept))) {
      for (String l; (l = r.readLine()) != null;) {
        body.append(l).append('\n');   // line for line, off: lines and all
        String t = l.trim();
        if (t.startsWith("# off: "))
          named.add(t.substring(7).trim());
        else if (!t.isEmpty() && !t.startsWith("#"))
          named.add(t);
      }
    } catch (IOException e) {
      Log.e(TAG, "mods: " + e);
      // Without a kept order, load_order.txt is left as it was.
      return false;   // no keep, or it cannot be read: nothing to go back to
    }
    // mod folders the kept order does not name are written down as off
    File[] mods = dir.listFiles(File::isDirectory);
    if (mods != null) {
      for (File m : mods) {
        String name = m.getName();
        if (name.startsWith(".") || name.startsWith("_"))
          continue;
        // Mods added since the last good start therefore stay off.
        if (!named.contains(name))
          body.append("# off: ").append(name).append('\n');
      }
    }
    try (OutputStream out = new FileOutputStream(new File(dir, "load_order.txt"))) {
      out.write(body.toString().getBytes(StandardCharsets.UTF_8));
    } catch (IOException e) {
      Log.e(TAG, "mods: " + e);
      return false;
    }
    Log.i(TAG, "mods: back to those of the last start");
    return true;
  }

  /** Appends to the log the system log's last errors (other apps' lines
   *  too, but not this app's own tags) and Diag's exit records, once the
   *  game's process is gone or after about 3 s. */
  private void addSystemLines() {
    ActivityManager am = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
    String me = getPackageName();
    // wait up to 30 x 100 ms for the game's process to be gone
    for (int i = 0; i < 30; i++) {
      boolean alive = false;
      List<ActivityManager.RunningAppProcessInfo> procs = am.getRunningAppProcesses();
      if (procs != null)
        for (ActivityManager.RunningAppProcessInfo p : procs)
          if (me.equals(p.processName))
            alive = true;
      if (!alive)
        break;
      try {
        Thread.sleep(100);
      } catch (InterruptedException e) {
        // An interrupt ends the thread before anything is written, not even the header.
        return;
      }
    }
    java.util.ArrayDeque<String> lines = new java.util.ArrayDeque<>();
    Process p = null;
    try {
      // -d dumps the buffer and exits, so the read ends. -t 4000 limits the dump to the last 4000
      // lines.
      p = new ProcessBuilder("logcat", "-d", "-v", "threadtime", "-t", "4000")
        .redirectErrorStream(true).start();
      try (BufferedReader r = new BufferedReader(new InputStreamReader(
          p.getInputStream(), StandardCharsets.UTF_8))) {
        for (String l; (l = r.readLine()) != null; ) {
          // In threadtime format, t[4] is the level and t[5] starts with the tag. Lines with fewer
          // than six fields, such as buffer headers, are skipped.
          String[] t = l.trim().split("\\s+", 6);   // date time pid tid level tag msg
          if (t.length < 6 || t[5].startsWith(TAG) || t[5].startsWith("SDL"))
            continue;
          // Only error and fatal lines are kept, except that scudo lines are kept at any level.
          if (!t[4].equals("E") && !t[4].equals("F") && !t[5].startsWith("scudo"))
            continue;
          // Each line is cut to 400 chars, so the block stays at most 80 × 400 chars before the
          // exit records.
          if (l.length() > 400)
            l = l.substring(0, 400);
          lines.addLast(l);
          if (lines.size() > 80)
            lines.removeFirst();   // keep the last 80
        }
      }
    } catch (IOException e) {
      lines.addLast("(logcat: " + e + ")");
    } finally {
      if (p != null)
        p.destroy();
    }
    // the header is written even when nothing matched
    StringBuilder out = new StringBuilder();
    out.append("\n===== the system log's errors of this app (logcat, the last ")
      .append(lines.size()).append(") =====\n");
    for (String l : lines)
      out.append(l).append('\n');
    for (String l : Diag.exits(this, 2))
      out.append(l).append('\n');
    // The file is opened in append mode, so the block lands after what the game wrote.
    try (OutputStream w = new FileOutputStream(new File(home(), "log.txt"), true)) {
      w.write(out.toString().getBytes(StandardCharsets.UTF_8));
    } catch (IOException e) {
      Log.e(TAG, "system log: " + e);
    }
  }

  /** Waits, at most 4 s, for the system's lines to be in the log; free
   *  when none were going to come. */
  private void waitSystemLines() {
    if (systemLines == null)
      return;
    try {
      // After 4 s the log is read as it is, even if lines are still being appended.
      systemLines.join(4000);
    } catch (InterruptedException e) {}   // a wait cut short: read what is there
  }

  /** Starts the game again in a fresh task and closes this screen. */
  private void startGame() {
    waitSystemLines();
    Intent launch = getPackageManager().getLaunchIntentForPackage(getPackageName());
    if (launch != null) {
      // Clearing the task starts the game fresh instead of under this screen.
      launch.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
      startActivity(launch);
    }
    finish();
  }

  private void share() {
    if (sharing)
      return;
    sharing = true;
    // The label is kept so it can be put back after "Preparing…".
    String label = shareButton.getText().toString();
    shareButton.setEnabled(false);
    shareButton.setText(spanish ? "Preparando\u2026" : "Preparing\u2026");
    final boolean crash = getIntent().getBooleanExtra(EXTRA_CRASH, false);
    // Waiting and bundling run off the UI thread, since together they can take seconds.
    new Thread(() -> {
      // the system's lines are written to the log before it is read
      waitSystemLines();
      // With Locale.ROOT the date uses ASCII digits in any device language.
      String date = new java.text.SimpleDateFormat(
        "yyyy-MM-dd HH:mm:ss", java.util.Locale.ROOT).format(new java.util.Date());
      String note = device() + "share log: "
        + (crash ? "the error screen" : "from the settings") + ", " + date + "\n";
      File file;
      try {
        // Any Throwable, errors included, falls back to the plain file. A share therefore always
        // gets a file.
        file = Diag.bundle(this, note);
      } catch (Throwable e) {
        Log.e(TAG, "share log: " + e);
        file = Diag.plain(this, note, e);
      }
      File shipped = file;
      runOnUiThread(() -> {
        // The button is reset first, so it works again even when the screen is gone.
        sharing = false;
        shareButton.setEnabled(true);
        shareButton.setText(label);
        if (isFinishing() || isDestroyed())
          return;   // the screen is gone; nothing shows the bundle
        // The file's name alone decides between the zip and the text type.
        boolean zip = shipped.getName().endsWith(".zip");
        Uri uri = LogProvider.uri(zip);
        Intent s = new Intent(Intent.ACTION_SEND);
        s.setType(zip ? "application/zip" : "text/plain");
        s.putExtra(Intent.EXTRA_SUBJECT, "MHXX log");
        s.putExtra(Intent.EXTRA_STREAM, uri);
        // The read grant covers the intent's ClipData URIs, so the stream URI is put there too.
        s.setClipData(ClipData.newRawUri("MHXX log", uri));
        // the share target needs to read the file
        s.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        startActivity(Intent.createChooser(s, spanish ? "Compartir registro" : "Share log"));
      });
    }, "mh4u-share").start();
  }

  /** The log's head: the device, its system, chip, memory and CPU lines. */
  private String device() {
    StringBuilder s = new StringBuilder("MHXX log (" + Game.NAME + ")\n");
    s.append("device: ").append(Build.MANUFACTURER).append(' ').append(Build.MODEL)
      .append(" (").append(Build.DEVICE).append(")\nAndroid ").append(Build.VERSION.RELEASE)
      .append(", API ").append(Build.VERSION.SDK_INT).append('\n');
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S)   // the chip's own name, where the OS keeps it apart
      s.append("chip: ").append(Build.SOC_MANUFACTURER).append(' ').append(Build.SOC_MODEL)
        .append('\n');
    s.append("hardware: ").append(Build.HARDWARE).append(", ").append(Build.BOARD)
      .append("\nmemory: ");
    ActivityManager.MemoryInfo mi = new ActivityManager.MemoryInfo();
    ((ActivityManager) getSystemService(ACTIVITY_SERVICE)).getMemoryInfo(mi);
    // Bytes are shifted into MiB: 8,000,000,000 gives 7629 MB.
    s.append(mi.totalMem >> 20).append(" MB\n");
    try (BufferedReader r = new BufferedReader(new FileReader("/proc/cpuinfo"))) {
      java.util.LinkedHashSet<String> seen = new java.util.LinkedHashSet<>();
      for (String l; (l = r.readLine()) != null; )
        if (l.startsWith("Features") || l.startsWith("CPU part") || l.startsWith("CPU implementer"))
          seen.add(l.replaceAll("\\s+", " "));
      for (String l : seen)   // each distinct line once, however many cores repeat it
        s.append(l).append('\n');
    } catch (IOException e) {
      s.append("no /proc/cpuinfo\n");
    }
    return s.toString();
  }
}
