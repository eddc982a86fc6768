/*
 * Turns a BuilderService.Job's stage, counts, detail and status into the strings the builder's
 * screen shows: a stage name, an overall percent, a status line, a short duration and advice after
 * a failure. Text methods take a flag that picks Spanish over English. The status line falls back
 * to a count line, which falls back to the bare stage name. The percent depends on
 * BuilderService.STAGES being in the same order as its own tables.
 */
package com.fenterix.port;

import java.util.Arrays;
import java.util.Locale;

/**
 * The builder's texts for the screen, in English or Spanish: stage names,
 * progress, status and failures.
 */
final class BuilderText {
    /**
     * Only static methods; no instances.
     */
    private BuilderText() {}

    /** The name of a build stage, in the screen's language. */
    static String stage(String name, boolean es) {
        // A name with no case here, such as a failure-only key like "link", comes back unchanged
        // from the last line.
        switch (name) {
            case "recompile": return es ? "Traducir el código del juego"
                                        : "Translate the game's code";
            case "compile":   return es ? "Compilar"           : "Compile";
            case "extract":   return es ? "Leer tus archivos del juego"
                                        : "Read your game files";
            case "tools":     return es ? "Descargar las herramientas"
                                        : "Download the tools";
            case "install":   return es ? "Instalar la librería"
                                        : "Install the library";
        }
        return name;
    }

    /**
     * The whole build's progress in percent: each stage starts at its base
     * and adds its weight times the stage's own progress. -1 for an unknown
     * stage.
     */
    static int percent(BuilderService.Job j) {
        // Indexed by position in BuilderService.STAGES, so both tables need one entry per stage in
        // that order. Each base plus its weight is the next base (0+6=6, 6+4=10, 10+20=30,
        // 30+69=99), and the last reaches 99+1=100.
        double[] base = {0, 6, 10, 30, 99};
        double[] weight = {6, 4, 20, 69, 1};
        int i = Arrays.asList(BuilderService.STAGES).indexOf(j.stage);
        // A stage not in STAGES gives -1, not a percent.
        if (i < 0) return -1;
        // With no total the stage counts as not begun; done above total is held at the whole
        // stage.
        double fraction = j.total > 0
                ? Math.min(1.0, (double) j.done / j.total) : 0;
        // Setting up the tools has no count: half the stage.
        if (j.stage.equals("tools")
                && !j.detail.startsWith("download")
                && j.total <= 0) {
            fraction = 0.5;
        }
        // Example: the fourth stage with 50 of 100 done gives 30 + 69 × 0.5 = 64.5, which rounds
        // to 65.
        return (int) Math.round(base[i] + weight[i] * fraction);
    }

    /** The status line: pauses and heat first, else what is being done. */
    static String status(BuilderService.Job j, boolean es) {
        // Checked in this order, so a hot pause outranks everything and a warm phone still shows
        // the stage's progress after its warning.
        if (j.status.equals("paused-hot")) {
            // NaN means no battery reading: the degrees are left out.
            String degrees = Float.isNaN(j.batteryC) ? ""
                    : String.format(Locale.ROOT,
                            es ? " (batería a %.0f °C)" : " (battery at %.0f °C)",
                            j.batteryC);
            return es
                    ? "En pausa: el teléfono está muy caliente" + degrees
                    + ". Sigue solo cuando se enfríe."
                    : "Paused: the phone is too hot" + degrees
                    + ". It goes on by itself when it cools down.";
        }
        if (j.status.equals("warm")) {
            return (es ? "Más despacio: el teléfono está caliente. "
                       : "Slower: the phone is warm. ") + now(j, es);
        }
        if (j.status.equals("paused-battery")) {
            return es
                    ? "En pausa: queda poca batería. Conecta el cargador."
                    : "Paused: the battery is low. Plug in the charger.";
        }
        return now(j, es);
    }

    /** What is being done in this stage, with its counts. */
    private static String now(BuilderService.Job j, boolean es) {
        // Only the tools stage reads detail, and only the recompile and compile stages show
        // counts; the rest show the stage name.
        String stage = stage(j.stage, es);
        if (j.stage.equals("tools")) {
            if (j.detail.startsWith("download:")) {
                // 9 is the length of "download:", so what remains is the tool's key.
                String which = j.detail.substring(9);
                // Shifting by 20 gives whole mebibytes, truncated: 1,572,864 bytes shows as 1.
                return (es ? "Descargando " : "Downloading ") + toolName(which)
                        + ": " + (j.done >> 20) + " / " + (j.total >> 20) + " MB";
            }
            if (j.detail.startsWith("unpack:")) {
                // 7 is the length of "unpack:".
                return (es ? "Preparando " : "Setting up ")
                        + toolName(j.detail.substring(7));
            }
            return stage;
        }
        // A zero total would print "0 / 0", so counts appear only once a total is known.
        if (j.total > 0 && (j.stage.equals("recompile")
                || j.stage.equals("compile"))) {
            String unit = j.stage.equals("recompile")
                    ? (es ? " funciones" : " functions")
                    : (es ? " archivos" : " files");
            return stage + ": " + j.done + " / " + j.total + unit;
        }
        return stage;
    }

    private static String toolName(String which) {
        // Versions come from BuilderTools, so the text stays in step with the tools actually
        // downloaded; an unknown key is shown as it is.
        if (which.equals("zig")) return "Zig " + BuilderTools.ZIG.version;
        if (which.equals("python")) return "Python " + BuilderTools.PYTHON.version;
        return which;
    }

    /** A duration as a person reads it ("4 min 20 s"). */
    static String minutes(long ms, boolean es) {
        // Negative durations clamp to 0 s. Example: 260000 ms gives m = 4 and s = 20, so "4 min 20
        // s"; 45000 ms gives "45 s".
        long m = Math.max(0, ms / 60000);
        long s = Math.max(0, (ms / 1000) % 60);
        return m > 0 ? String.format(Locale.ROOT, "%d min %02d s", m, s)
                     : (s + " s");
    }

    /** What went wrong when a stage failed, and what to do about it. */
    static String failure(String stage, String detail, boolean es) {
        // Keyed by where the build failed, which includes keys that are not build stages
        // ("download", "version", "mods", "link", "shaders", "dest", "space", "memory"); any other
        // key gets the general retry advice.
        switch (stage) {
            case "tools":
                return es
                        ? "Las herramientas de esta versión de la app no coinciden con la app. Instala la app de nuevo desde la página oficial."
                        : "This version of the app's tools don't match the app. Install the app again from the official page.";
            case "download":
                return es
                        ? "No se pudieron descargar las herramientas. Revisa la conexión a internet y vuelve a intentarlo: la descarga sigue desde donde quedó."
                        : "The tools couldn't be downloaded. Check the internet connection and try again: the download goes on from where it stopped.";
            case "extract":
            case "version":
            case "mods":
                // Three keys share one message because each means the user's game files don't
                // match the version the build needs.
                return es
                        ? "Tus archivos del juego no son los que hacen falta: el juego (" + Game.NAME
                        + "), descifrado, de tu propia copia. Si usas un mod de código, tiene que ser para esa versión."
                        : "Your game files aren't the ones needed: the game (" + Game.NAME
                        + "), decrypted, from your own copy. A code mod has to be for that version.";
            case "recompile":
            case "compile":
            case "link":
            case "shaders":
                return es
                        ? "La herramienta falló al crear el código. Vuelve a intentarlo (sigue desde donde quedó); si vuelve a fallar, comparte el registro de la creación."
                        : "The tool failed while building the code. Try again (it goes on from where it stopped); if it fails again, share the build's log.";
            case "install":
                return es
                        ? "No se pudo copiar la librería a la carpeta del juego. Revisa el espacio y el acceso a la carpeta."
                        : "The library couldn't be copied to the game's folder. Check the space and the access to the folder.";
            case "dest":
                return es
                        ? "No se puede escribir en la carpeta del juego. Elige una carpeta en la memoria del teléfono o en la tarjeta SD a la que el juego tenga acceso."
                        : "The game's folder can't be written. Choose a folder in the phone's storage or on an SD card the game has access to.";
            case "space":
                return es
                        ? "No hay espacio suficiente en el teléfono. Libera espacio (hace falta alrededor de 1,5 GB mientras se crea) y vuelve a intentarlo: sigue desde donde quedó."
                        : "There isn't enough free space on the phone. Free some (it needs about 1.5 GB while it builds) and try again: it goes on from where it stopped.";
            case "memory":
                return es
                        ? "El teléfono se quedó sin memoria. Cierra las demás apps y vuelve a intentarlo: sigue desde donde quedó."
                        : "The phone ran out of memory. Close the other apps and try again: it goes on from where it stopped.";
            default:
                return es
                        ? "La creación se detuvo. Vuelve a intentarlo: sigue desde donde quedó."
                        : "The build stopped. Try again: it goes on from where it stopped.";
        }
    }
}
