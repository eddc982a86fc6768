package com.fenterix.port;

import android.content.Context;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

/**
 * The data that tells the games apart.
 */
final class Game {
    /**
     * Per-game constants. The title must be a 16-digit hex id, because the constructor parses its
     * last eight digits.
     */
    static final class Profile {
        final String key, title, name, shortName, titleLow, extId;
        final int systemSize;
        Profile(String key, String title, String name, String shortName, int systemSize) {
            this.key = key; this.title = title; this.name = name; this.shortName = shortName;
            // The last eight hex digits in lower case, e.g. "00197100" for XX.
            this.titleLow = title.substring(8).toLowerCase(java.util.Locale.ROOT);
            // Secondary ID: the title id's low word shifted right by one byte (…197100 → 00001971).
            this.extId = String.format(java.util.Locale.ROOT, "%08X",
                    Long.parseLong(title.substring(8), 16) >>> 8);
            this.systemSize = systemSize;
        }
    }
    static final Profile XX = new Profile("xx", "0004000000197100", "Monster Hunter XX",
            "MHXX", 4726152);
    static final Profile GEN = new Profile("gen", "0004000000187000", "Monster Hunter Generations",
            "MHGen", 4000815);
    static final Profile[] ALL = { XX, GEN };

    // Low words of the supported games' title ids.
    static final long[] UNIQUE_IDS = { 0x00197100L, 0x00187000L };

    // A known build of a game: its exheader and code hashes identify it, and a match names
    // the library to load.
    static final class Version {
        final String key, label, codeSha1, storedCodeSha256, exheaderSciSha1;
        final boolean update;      // false ⇒ base game
        final int titleVersion;    // 0 when it doesn't apply
        final Profile game;        // the game it belongs to
        Version(String key, Profile game, String label, boolean update, int titleVersion,
                String exheaderSciSha1, String codeSha1, String storedCodeSha256) {
            this.key = key; this.game = game; this.label = label; this.update = update;
            this.titleVersion = titleVersion; this.exheaderSciSha1 = exheaderSciSha1;
            this.codeSha1 = codeSha1; this.storedCodeSha256 = storedCodeSha256;
        }
        /**
         * File names come from the key, e.g. "libmhxx_xx_jpn_v140.so".
         */
        String library() { return "libmhxx_" + key + ".so"; }
        String idFile()  { return "libmhxx_" + key + ".id"; }
        // Game name plus version label.
        String title()   { return game.name + " " + label; }
    }

    /**
     * XX14 and XX14ES share an exheader hash, so only the code hashes tell them apart.
     */
    static final Version XX14 = new Version("xx_jpn_v140", XX, "1.4", true, 4224,
            "d446b72cfb2cc5aca945f82df06cbc146b1e7de7",
            "94819d0901a37d072825abd6128f29fc07088197",
            "251399daef52a2a23bf77375a94ac4e6746bacb9b6d67e1b0654c82f57964f93");
    // Spanish variant of 1.4: same exheader, different code.
    static final Version XX14ES = new Version("xx_jpn_v140_es", XX, "1.4 (español)", true, 4224,
            "d446b72cfb2cc5aca945f82df06cbc146b1e7de7",
            "52d0abb147be4ec4661a429a27d7bc2302aee7b9",
            "6d940c423d30877ce974ab3cc4c7f97310c7f0090bd3e864cde0af47cc4c7eb2");
    /**
     * Base versions have no stored-code hash; byStoredCode also requires update, so they never
     * match there.
     */
    static final Version XX10 = new Version("xx_jpn_v100", XX, "1.0", false, 0,
            "316dd8a7f47d243c03aa8d423afaa78e9a56a9fe",
            "a88fbb044f78fcd3f9e274a7c2be57fca8f16d45", null);
    static final Version GEN10 = new Version("gen_usa_v100", GEN, "1.0", false, 0,
            "e5f3bbf74711600ad6eaa1807a3919f4163294b1",
            "df25a41fe0d61c4cb4666285b25f0a2529fde3f8", null);
    static final Version[] VERSIONS = { XX14, XX14ES, XX10, GEN10 };

    static Version byKey(String key) {
        for (Version v : VERSIONS) if (v.key.equals(key)) return v;
        return null;
    }
    static Version byCode(String codeSha1) {
        for (Version v : VERSIONS) if (v.codeSha1.equals(codeSha1)) return v;
        return null;
    }
    // Update version by its stored game-code hash.
    static Version byStoredCode(String sha256) {
        for (Version v : VERSIONS)
            if (v.update && sha256 != null && sha256.equals(v.storedCodeSha256)) return v;
        return null;
    }
    // Version from the program id and the update's title id. For XX with a matching update,
    // the version from the save picks the update variant when it is an XX update.
    static Version versionOf(long programId, long updateId) { return versionOf(programId, updateId, null); }
    static Version versionOf(long programId, long updateId, Version fromSave) {
        Profile g = null;
        // Only ids whose high word is 00040000, like the profiles' titles, are looked up.
        if ((programId >>> 32) == 0x00040000L) g = byUnique(programId);
        if (g == GEN) return GEN10;
        if (g != XX) return null;
        // The update must carry high word 0004000E and the same low word as the program, which
        // makes it an update for this very game.
        if ((updateId >>> 32) == 0x0004000EL && (updateId & 0xFFFFFFFFL) == (programId & 0xFFFFFFFFL))
            return (fromSave != null && fromSave.update && fromSave.game == XX) ? fromSave : XX14;
        return XX10;
    }
    // Which version a prepared folder holds: its version file first, then the game from its
    // exheader, and for XX whether its recorded source names an update.
    static Version prepared(File prepDir) {
        try {
            // version.txt wins when it names a known key. A missing file or unknown key falls back
            // to the exheader.
            byte[] b = java.nio.file.Files.readAllBytes(new File(prepDir, VERSION_FILE).toPath());
            Version k = byKey(new String(b, java.nio.charset.StandardCharsets.UTF_8).trim());
            if (k != null) return k;
        } catch (java.io.IOException ignored) {}
        Profile g = programOf(new File(prepDir, "exheader.bin"));
        if (g == GEN) return GEN10;
        if (g != XX) return null;
        try {
            String s = new String(java.nio.file.Files.readAllBytes(
                    new File(prepDir, "source.txt").toPath()), java.nio.charset.StandardCharsets.UTF_8);
            // Any "update=" in the recorded source counts as an update. A missing source.txt means
            // the base game.
            return s.contains("update=") ? XX14 : XX10;
        } catch (java.io.IOException e) {
            return XX10;
        }
    }
    // Which game has a system save of this size.
    static Profile bySystemSize(long sz) {
        for (Profile g : ALL) if (g.systemSize == sz) return g;
        return null;
    }
    // Number of hunter slots flagged in bytes 4..6 of a save's header; 0 if unreadable or malformed.
    static int hunters(File save) {
        byte[] h = new byte[8];
        try (FileInputStream in = new FileInputStream(save)) {
            int n = 0;
            // read may return fewer bytes than asked, so loop until the 8-byte header is full or
            // the stream ends.
            while (n < h.length) { int r = in.read(h, n, h.length - n); if (r <= 0) break; n += r; }
            if (n < h.length) return 0;
        } catch (IOException e) { return 0; }
        int found = 0;
        // Each of bytes 4..6 must be 0 or 1; e.g. 01 01 00 gives 2, and any other value makes the
        // whole header count as 0.
        for (int i = 4; i < 7; i++) {
            if (h[i] == 1) found++;
            else if (h[i] != 0) return 0;
        }
        return found;
    }

    /**
     * Global state for the selected game. use() rewrites every field together, so always switch
     * games through it.
     */
    static Profile current = XX;
    static String TITLE = XX.title, NAME = XX.name, SHORT = XX.shortName,
                  TITLE_LOW = XX.titleLow, EXT_ID = XX.extId;
    static final String[] SAVE_FILES = new String[] {
        "system", "system_backup"
    };
    static int SYSTEM_SIZE = XX.systemSize;

    private Game() {}

    static void use(Profile g) {
        current = g;
        TITLE = g.title; NAME = g.name; SHORT = g.shortName;
        TITLE_LOW = g.titleLow; EXT_ID = g.extId;
        SYSTEM_SIZE = g.systemSize;
    }

    // Which of the supported games has this unique id (low 32 bits of the title id).
    static Profile byUnique(long uniqueId) {
        // Masking lets callers pass either a full title id or a bare low word.
        long low = uniqueId & 0xFFFFFFFFL;
        for (Profile g : ALL)
            if (Long.parseLong(g.title.substring(8), 16) == low) return g;
        return null;
    }
    // Selects the game from the installed exheader, XX by default.
    static void select(Context c) {
        // A missing, short or unrecognised exheader leaves XX selected.
        Profile g = programOf(new File(c.getFilesDir(), "game/exheader.bin"));
        use(g != null ? g : XX);
    }
    // Which supported game this exheader declares by its program id at 0x200, or null.
    static Profile programOf(File exheader) {
        try (FileInputStream in = new FileInputStream(exheader)) {
            byte[] h = new byte[0x208]; int n = 0;
            while (n < h.length) { int r = in.read(h, n, h.length - n); if (r <= 0) break; n += r; }
            if (n < h.length) return null;           // a fragment proves nothing
            long title = 0;
            // The id is little-endian: byte 0x207 ends up as the most significant byte.
            for (int i = 7; i >= 0; i--) title = (title << 8) | (h[0x200 + i] & 0xFF);
            return byUnique(title);
        } catch (IOException e) { return null; }
    }
    // Whether a save folder name belongs to a game: by its title id prefix or its name.
    static boolean backupFolder(String folder) { return backupFolder(current, folder); }
    static boolean backupFolder(Profile g, String folder) {
        // For XX, titleLow "00197100" gives the prefix "0x01971". The name test uses the
        // lowercased name, so it only matches lowercase folder names.
        return folder.startsWith("0x0" + g.titleLow.substring(2, 6))
                || folder.contains(g.name.toLowerCase(java.util.Locale.ROOT));
    }
    static Profile named(String tail) {
        // The first profile in ALL that matches wins.
        for (Profile g : ALL)
            if (tail.equals(g.extId.toLowerCase(java.util.Locale.ROOT)) || tail.equals(g.titleLow)
                    || backupFolder(g, tail)) return g;
        return null;
    }
    static boolean ours(long programId) { return byUnique(programId) != null; }
    static final String VERSION_FILE = "version.txt";

    static final boolean NEEDS_UPDATE = false;
}
