package com.fenterix.port;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Avisos de la app: si ha salido una versión nueva y si esta copia no es la oficial.
 * Se comprueba contra GitHub una vez al día, en segundo plano; al lanzar el juego, si
 * se sabe que hay una versión nueva y no se ha avisado ya en el día, se avisa. Nada
 * descarga ni instala nada: solo se pregunta si se quiere ver.
 */
final class Notices {

    private static final String TAG = "MH3U";

    // Donde viven las releases oficiales; también la fuente del aviso de versión nueva.
    static final String REPO = "xx-native";

    // SHA-256 del certificado con el que se firman las releases oficiales.
    private static final String OFFICIAL =
            "DCB907AD8E52211A8696613713E408AD7E9B99A2481BB8424E9E6CE736E6B36C";

    private static final long DAY_MS = 24L * 60 * 60 * 1000;
    private static final Pattern TAG_NAME =
            Pattern.compile("\"tag_name\"\\s*:\\s*\"([^\"]+)\"");

    private Notices() {}

    private static SharedPreferences prefs(Context c) {
        return c.getSharedPreferences("notices", Context.MODE_PRIVATE);
    }

    /** El nombre de versión con el que se instaló esta copia. */
    static String version(Context c) {
        try {
            return c.getPackageManager().getPackageInfo(c.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            return "";
        }
    }

    /** ¿Esta copia está firmada por la aplicación oficial? Si no se sabe, se da por buena. */
    static boolean official(Context c) {
        try {
            PackageInfo pi = c.getPackageManager().getPackageInfo(
                    c.getPackageName(), PackageManager.GET_SIGNING_CERTIFICATES);
            Signature[] sigs;
            if (pi.signingInfo == null) {
                sigs = null;
            } else if (pi.signingInfo.hasMultipleSigners()) {
                sigs = pi.signingInfo.getApkContentsSigners();
            } else {
                // With one signer the whole rotation history is checked, so any certificate in
                // that lineage matching OFFICIAL counts.
                sigs = pi.signingInfo.getSigningCertificateHistory();
            }
            // When the signers cannot be read, the copy is treated as official.
            if (sigs == null) return true;
            MessageDigest md = MessageDigest.getInstance("SHA-256");
            for (Signature s : sigs) {
                StringBuilder hex = new StringBuilder();
                // Each certificate becomes 64 uppercase hex characters of SHA-256, compared
                // exactly with OFFICIAL.
                for (byte b : md.digest(s.toByteArray())) {
                    hex.append(String.format(Locale.ROOT, "%02X", b));
                }
                if (hex.toString().equals(OFFICIAL)) return true;
            }
            return false;
        } catch (Exception e) {
            Log.w(TAG, "notices: the signature: " + e);
            return true;
        }
    }

    /** ¿El usuario quiere que se comprueben las versiones nuevas? Se lee de mh4u-app.ini
     *  (sección Interface, clave Updates); si no está, sí. */
    static boolean updatesOn(Context c) {
        File ini = new File(AppHome.home(c), "mh4u-app.ini");
        try (BufferedReader r = new BufferedReader(new FileReader(ini))) {
            String section = "", line;
            while ((line = r.readLine()) != null) {
                String t = line.trim();
                if (t.startsWith("[") && t.endsWith("]")) {
                    section = t.substring(1, t.length() - 1).trim();
                    continue;
                }
                int eq = t.indexOf('=');
                // Lines without '=', lines with an empty key, and keys outside [Interface] are
                // skipped. Section and key names ignore case.
                if (eq <= 0 || !section.equalsIgnoreCase("Interface")) continue;
                if (!t.substring(0, eq).trim().equalsIgnoreCase("Updates")) continue;
                String v = t.substring(eq + 1).trim().toLowerCase(Locale.ROOT);
                // The first Updates key decides. Any other value, including an empty one, leaves
                // checks on.
                return !v.equals("off") && !v.equals("never") && !v.equals("0")
                        && !v.equals("false") && !v.equals("no");
            }
            return true;
        } catch (IOException e) {
            return true;        // sin archivo legible → manda el defecto
        }
    }

    /** ¿El tag {@code candidate} es más nuevo que {@code installed}? */
    static boolean newer(String candidate, String installed) {
        int[] a = parts(candidate), b = parts(installed);
        // An unreadable tag on either side, including an empty installed version, reports nothing
        // new.
        if (a == null || b == null) return false;
        for (int i = 0; i < Math.max(a.length, b.length); i++) {
            // Missing parts count as 0, so 1.2 and 1.2.0 are equal. Parts compare as numbers: 1.10
            // against 1.9 gives 10 > 9, newer.
            int x = i < a.length ? a[i] : 0, y = i < b.length ? b[i] : 0;
            if (x != y) return x > y;
        }
        return false;
    }

    private static int[] parts(String tag) {
        if (tag == null) return null;
        String s = tag.trim();
        if (s.startsWith("v") || s.startsWith("V")) s = s.substring(1);
        int i = 0;
        while (i < s.length() && (Character.isDigit(s.charAt(i)) || s.charAt(i) == '.')) i++;
        String number = s.substring(0, i);
        if (number.isEmpty()) return null;
        String[] p = number.split("\\.");
        int[] out = new int[p.length];
        try {
            // An empty piece, as in 1..2, or a number too large for int makes the whole tag null.
            // A trailing dot is dropped by split: 1.2. gives [1, 2].
            for (int j = 0; j < p.length; j++) out[j] = Integer.parseInt(p[j]);
        } catch (NumberFormatException e) {
            return null;
        }
        return out;
    }

    /** Comprueba en segundo plano, como mucho una vez al día. Lo que se sabe se guarda;
     *  al lanzar el juego se mira allí. No hace nada si el usuario lo apagó. */
    static void checkInBackground(Context c) {
        // The background thread keeps only the application context, not the activity.
        Context app = c.getApplicationContext();
        if (!updatesOn(app)) return;          // apagado: ni se pregunta
        SharedPreferences p = prefs(app);
        long now = System.currentTimeMillis();
        long last = p.getLong("checked_at", 0);
        // A clock set backwards (now before last) counts as due, so a future-dated timestamp
        // cannot hold off checks.
        if (now - last < DAY_MS && now >= last) return;
        // The timestamp is saved before the request runs, so a failed or offline check also waits
        // a full day before the next try.
        p.edit().putLong("checked_at", now).apply();

        new Thread(() -> {
            HttpURLConnection conn = null;
            try {
                conn = (HttpURLConnection) new URL(
                        "https://api.github.com/repos/example-dev/" + REPO + "/releases/latest")
                        .openConnection();
                conn.setConnectTimeout(8000);
                conn.setReadTimeout(8000);
                conn.setRequestProperty("Accept", "application/vnd.github+json");
                conn.setRequestProperty("User-Agent", REPO);
                if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) return;
                StringBuilder body = new StringBuilder();
                try (InputStream in = conn.getInputStream()) {
                    byte[] buf = new byte[8192];
                    // Reading stops at end of stream or once the body holds 256 KiB (262144
                    // chars).
                    for (int n; (n = in.read(buf)) > 0 && body.length() < (256 << 10); ) {
                        body.append(new String(buf, 0, n, StandardCharsets.UTF_8));
                    }
                }
                // The first tag_name match in the raw text is taken.
                Matcher m = TAG_NAME.matcher(body);
                if (m.find()) {
                    p.edit().putString("latest", m.group(1)).apply();
                    Log.i(TAG, "updates: the latest release is " + m.group(1));
                }
            } catch (Exception e) {
                Log.i(TAG, "updates: " + e.getClass().getSimpleName());      // sin red no pasa nada
            } finally {
                if (conn != null) conn.disconnect();
            }
        }, "update-check").start();
    }

    /** Antes de lanzar el juego: primero se avisa de si esta copia no es la oficial (una
     *  vez por versión) y luego, una vez al día, de si hay versión nueva; cuando no hay nada
     *  que avisar, sigue al juego. */
    static void beforeGame(Activity a, Runnable go) {
        boolean es = Look.es();
        String mine = version(a);
        SharedPreferences p = prefs(a);
        // The seen marker holds the version name, so each new version of an unofficial copy warns
        // once again.
        if (!official(a) && !mine.equals(p.getString("unofficial_seen", null))) {
            p.edit().putString("unofficial_seen", mine).apply();
            Look.notice(a, es ? "ESTA NO ES LA VERSIÓN OFICIAL"
                            : "THIS IS NOT THE OFFICIAL VERSION",
                    es ? "Esta copia no está firmada por example-dev, así que no es la versión "
                            + "oficial: alguien la cambió o la volvió a firmar. Las versiones "
                            + "oficiales están solo en github.com/example-dev/" + REPO + "."
                       : "This copy isn't signed by example-dev, so it isn't the official "
                            + "version: someone changed it or signed it again. The official "
                            + "versions are only at github.com/example-dev/" + REPO + ".",
                    new Look.Choice(es ? "Continuar" : "Continue", true,
                            () -> updateThen(a, go)));
            return;
        }
        updateThen(a, go);
    }

    private static void updateThen(Activity a, Runnable go) {
        boolean es = Look.es();
        SharedPreferences p = prefs(a);
        String latest = p.getString("latest", null);
        String mine = version(a);
        long now = System.currentTimeMillis(), last = p.getLong("shown_at", 0);
        // updatesOn is read again here, so turning updates off also hides a tag fetched earlier.
        // The stored tag is compared at launch, so installing that version ends the notice without
        // another check.
        if (latest == null || !updatesOn(a) || !newer(latest, mine)
                || (now - last < DAY_MS && now >= last)) {
            go.run();
            return;
        }
        // The day is counted from when the notice is shown, whatever the user chooses.
        p.edit().putLong("shown_at", now).apply();
        String num = latest.startsWith("v") || latest.startsWith("V")
                ? latest.substring(1) : latest;
        // Chooses the advice: an unofficial copy gets export, uninstall and import steps instead
        // of an in-place update.
        boolean official = official(a);
        Look.notice(a, es ? "HAY UNA VERSIÓN NUEVA" : "A NEW VERSION IS OUT",
                es ? "La versión " + num + " ya está disponible (tienes la " + mine + "). "
                        + (official ? "Se instala encima de esta: tu partida y tus ajustes se "
                                + "quedan como están."
                                    : "Esta copia no es la oficial, así que la oficial no se "
                                + "instala encima. Primero exporta tu partida (Opciones, "
                                + "Sistema, Tu partida, Exportar partida); después desinstala "
                                + "esta copia, instala la oficial e importa tu partida.")
                   : "Version " + num + " is out (you have " + mine + "). "
                        + (official ? "It installs over this one: your save and your settings "
                                + "stay as they are."
                                    : "This copy isn't the official one, so the official one "
                                + "won't install over it. First export your save (Settings, "
                                + "System, Your game, Export save); then uninstall this copy, "
                                + "install the official one and import your save."),
                new Look.Choice(es ? "Ver" : "View", true, () -> {
                    try {
                        a.startActivity(new android.content.Intent(android.content.Intent.ACTION_VIEW,
                                android.net.Uri.parse("https://github.com/example-dev/" + REPO
                                        + "/releases/latest")));
                        // After the release page opens, this activity finishes without starting
                        // the game. If no app can open the link, the game starts instead.
                        a.finish();
                    } catch (android.content.ActivityNotFoundException e) {
                        go.run();
                    }
                }),
                new Look.Choice(es ? "Más tarde" : "Later", false, go));
    }
}
