/*
 * Finds the NCCH partition inside a decrypted NCSD image, a bare NCCH or a .cia, and turns it into
 * a game folder. It pulls out the exheader, the ExeFS .code and the icon, and decompresses the
 * code with blz when the exheader flags it. find walks the container headers to an Ncch record,
 * and exefsFile and the prepare methods then read from the same open RandomAccessFile at offsets
 * relative to that record's base. identify matches the SHA-1 of the code against the program ids
 * to pick a Game.Version, which ends up in version.txt. The prepare path reports its failures as
 * localized Problems. updateVersion keeps a static cache that all instances share.
 */
package com.fenterix.port;

import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

// Reads a decrypted game dump (.3ds/.cci/.cxi) or a decrypted .cia and
// writes the files of a game folder:
//
//   game\
//     exheader.bin              the extended header
//     code.bin                  ExeFS .code, already decompressed
//     icon.bin                  the ExeFS icon (only when there is one)
//     source.txt                the input files it came from
//     info.txt                  program ids, inputs and version
//     version.txt               the identified version's key
final class Dump {

    /**
     * kind treats both base ids as "game" and XX_UPDATE as "update". prepare accepts a pair only
     * when the base is XX_JPN and the update is XX_UPDATE.
     */
    static final long GEN_USA = 0x0004000000187000L; // Generations, USA
    static final long XX_JPN = 0x0004000000197100L;  // XX, Japan
    static final long XX_UPDATE = 0x0004000E00197100L; // XX's update

    // Update version by "path|length|lastModified", so a file is only
    // hashed once.
    private static final Map<String, Game.Version> UPDATE_VERSIONS =
            new HashMap<>();

    // Messages in Spanish when set, else in English.
    private final boolean spanish;

    /**
     * The language is fixed per instance, and every Problem this instance throws is worded through
     * localize with it.
     */
    Dump(boolean spanish) {
        this.spanish = spanish;
    }

    private String localize(String es, String en) {
        return spanish ? es : en;
    }

    // A failure explained to the user in a sentence.
    static final class Problem extends Exception {
        Problem(String message) {
            // Carries text that the callers have already localized as the exception message.
            super(message);
        }
    }

    // NCCH holds everything little-endian; the .cia's TMD is big-endian.
    private static long le32(byte[] b, int o) {
        // Each byte is masked with 0xff before shifting, so a negative byte does not sign-extend.
        // The result is the unsigned 32-bit value held in a long: bytes ff 00 00 80 give
        // 0x800000FF, not a negative number.
        return ((long) b[o] & 0xff)
                | (((long) b[o + 1] & 0xff) << 8)
                | (((long) b[o + 2] & 0xff) << 16)
                | (((long) b[o + 3] & 0xff) << 24);
    }

    private static long le64(byte[] b, int o) {
        // The low word comes first. le32 never sets bits above 31, so the shifted high word cannot
        // overlap it. A set top bit in the high word makes the long negative, and the program-id
        // comparisons take it as is.
        return le32(b, o) | (le32(b, o + 4) << 32);
    }

    private static long be32(byte[] b, int o) {
        // The big-endian counterpart, used only for the .cia Title Metadata fields.
        return (((long) b[o] & 0xff) << 24)
                | (((long) b[o + 1] & 0xff) << 16)
                | (((long) b[o + 2] & 0xff) << 8)
                | ((long) b[o + 3] & 0xff);
    }

    private static int be16(byte[] b, int o) {
        // Returns 0..65535 as an int, which is enough for the TMD's version, count, index and type
        // fields.
        return ((b[o] & 0xff) << 8) | (b[o + 1] & 0xff);
    }

    private static long be64(byte[] b, int o) {
        // The low half is unsigned from be32, so OR-ing it cannot smear sign bits into the high
        // half.
        return (be32(b, o) << 32) | be32(b, o + 4);
    }

    private static long align(long value, long unit) {
        // Rounds up to a multiple of unit, and unit must be nonzero. For example, align(0x2020,
        // 0x40) is 0x205F / 0x40 * 0x40 = 0x2040. A value that is already aligned stays the same.
        return (value + unit - 1) / unit * unit;
    }

    /**
     * The caller must ensure that offset + 4 lies within header. The expected string must be
     * ASCII, because each signed byte is compared with the char's value.
     */
    private static boolean magic(byte[] header, int offset, String four) {
        for (int i = 0; i < 4; i++) {
            if (header[offset + i] != four.charAt(i)) {
                return false;
            }
        }
        return true;
    }

    private byte[] read(RandomAccessFile file, long offset, int size)
            throws Problem {
        try {
            // The bounds check against the current file length comes before the seek, so a
            // truncated dump gets the "ends too early" Problem rather than an EOFException.
            if (offset < 0 || offset + size > file.length()) {
                throw new Problem(localize(
                        "El archivo termina antes de tiempo (¿una copia "
                                + "cortada?).",
                        "The file ends too early (a copy cut short?)."));
            }
            byte[] data = new byte[size];
            file.seek(offset);
            file.readFully(data);
            return data;
        } catch (IOException e) {
            // Any other IOException, including one from seek or readFully, becomes the generic
            // read Problem.
            throw new Problem(localize(
                    "No se pudo leer el archivo.",
                    "The file could not be read."));
        }
    }

    /**
     * The offsets are relative to base, and the absolute position of a region is base + offset.
     * The ExeFS and RomFS fields are already converted to bytes by ncchAt.
     */
    static final class Ncch {
        long base;
        long programId;
        int exheaderSize;
        long exefsOffset;
        long exefsSize;
        long romfsOffset;
        long romfsSize;
        boolean noCrypto;

        // Filled while scanning a .cia
        boolean cia;
        long ciaTitleId;
        int ciaVersion;
    }

    private Ncch ncchAt(RandomAccessFile file, long base) throws Problem {
        // Reads the 512-byte header at base and rejects it unless "NCCH" appears at 0x100.
        byte[] h = read(file, base, 512);
        if (!magic(h, 0x100, "NCCH")) {
            throw new Problem(localize(
                    "No es un archivo de juego.",
                    "This is not a game file."));
        }
        Ncch ncch = new Ncch();
        ncch.base = base;
        ncch.programId = le64(h, 0x118);
        // Callers only check this against zero. The exheader itself is always read as 0x800 bytes
        // at base + 0x200.
        ncch.exheaderSize = (int) le32(h, 0x180);
        // The unit is 0x200 shifted left by the byte at 0x18E: a byte of 0 gives 0x200 and a byte
        // of 1 gives 0x400. The four region fields below are counts of this unit, so an ExeFS
        // offset field of 5 with a unit of 0x200 means 0xA00 bytes past base.
        long mu = 0x200L << (h[0x18E] & 0xff);
        ncch.exefsOffset = le32(h, 0x1A0) * mu;
        ncch.exefsSize = le32(h, 0x1A4) * mu;
        ncch.romfsOffset = le32(h, 0x1B0) * mu;
        ncch.romfsSize = le32(h, 0x1B4) * mu;
        // Set when the content is stored without encryption.
        ncch.noCrypto = (h[0x18F] & 0x04) != 0;
        return ncch;
    }

    // The NCCH partition of a .3ds/.cci/.cxi, or of a .cia's first content
    // once the Title Metadata has been walked to it.
    Ncch find(RandomAccessFile file) throws Problem {
        byte[] h = read(file, 0, 512);
        // For NCSD, the first partition is used. Its offset at 0x120 is in 512-byte units, so
        // 0x4000 puts it at 0x800000. A zero size at 0x124 means the partition is empty.
        if (magic(h, 0x100, "NCSD")) {
            if (le32(h, 0x124) == 0) {
                throw new Problem(localize(
                        "La partición del juego está vacía.",
                        "The game's partition is empty."));
            }
            return ncchAt(file, le32(h, 0x120) * 512);
        }
        if (magic(h, 0x100, "NCCH")) {
            return ncchAt(file, 0);
        }
        // A .cia starts with its header size. Any value other than 0x2020 is rejected, which also
        // fixes the header length used below.
        if (le32(h, 0) != 0x00002020) {
            throw new Problem(localize(
                    "No es un archivo de juego (.3ds, .cci, .cxi o .cia).",
                    "This is not a game file (.3ds, .cci, .cxi or .cia)."));
        }

        // .cia: the header, certificate chain and ticket, each 64-aligned,
        // then the Title Metadata; the contents follow it.
        long header = le32(h, 0);
        // For example, a header of 0x2020 aligns to 0x2040. With a certificate chain of 0xA00 and
        // a ticket of 0x350 this gives 0x2D90, which the next line aligns to 0x2DC0, the start of
        // the TMD.
        long cursor = align(header, 0x40)
                + align(le32(h, 8), 0x40) + le32(h, 12);
        cursor = align(cursor, 0x40);
        int tmdSize = (int) le32(h, 16);
        // The contents begin at the next 64-byte boundary after the TMD.
        long content = align(cursor + tmdSize, 0x40);

        byte[] tmd = read(file, cursor, tmdSize);
        int info;
        // The signature type at the start of the TMD sets info, the offset where the TMD body
        // begins after the signature. Any type not listed is refused.
        switch ((int) be32(tmd, 0)) {
            case 0x10000:
            case 0x10003: info = 0x23C; break; // RSA-4096
            case 0x10001:
            case 0x10004: info = 0x13C; break; // RSA-2048
            case 0x10002:
            case 0x10005: info = 0x7C; break;  // ECDSA
            default:
                throw new Problem(localize(
                        "Este .cia no es uno que la app conozca.",
                        "This .cia is not one the app knows."));
        }
        // The title id, title version and content count are read big-endian at fixed offsets from
        // info. Both ids end up on the returned Ncch.
        long ciaTitleId = be64(tmd, info + 0x50);
        int ciaVersion = be16(tmd, info + 0xA0);
        int contents = be16(tmd, info + 0xA2);
        // Content records start at info + 0x9C8 and are 0x30 bytes each. The loop walks at most
        // contents records.
        int chunk = info + 0x9C8;
        for (int i = 0; i < contents; i++, chunk += 0x30) {
            // Each record is read only up to chunk + 16. A record that would run past the TMD ends
            // the walk, as if the list were shorter.
            if (chunk + 16 > tmd.length) {
                break;
            }
            int index = be16(tmd, chunk + 4);
            int type = be16(tmd, chunk + 6);
            long size = be64(tmd, chunk + 8);
            // The content with index 0 is taken as the game. Records before it only advance
            // content by their stored size, so its offset is the TMD end plus the sizes listed
            // earlier.
            if (index == 0) {
                // Bit 0 of the content type marks the content as encrypted.
                if ((type & 1) != 0) {
                    throw new Problem(localize(
                            "El .cia está cifrado: tiene que ser una copia "
                                    + "descifrada, la tuya.",
                            "The .cia is encrypted: it has to be a "
                                    + "decrypted copy of your own."));
                }
                Ncch ncch = ncchAt(file, content);
                ncch.cia = true;
                ncch.ciaTitleId = ciaTitleId;
                ncch.ciaVersion = ciaVersion;
                return ncch;
            }
            content += size;
        }
        // Reached when the count is zero, no record has index 0, or the records are cut off before
        // one does.
        throw new Problem(localize(
                "El .cia no tiene contenido del juego.",
                "The .cia has no game content."));
    }

    byte[] exefsFile(RandomAccessFile file, Ncch ncch, String name)
            throws Problem {
        // The ExeFS header is 0x200 bytes holding ten 16-byte entries, each an up-to-8-byte name,
        // an offset and a size. Offsets count from the end of that header, so an entry with offset
        // 0 and size 0x1000 is read at base + exefsOffset + 0x200. The first non-empty entry whose
        // name matches is returned, and null means no match.
        if (ncch.exefsSize < 0x200) {
            throw new Problem(localize(
                    "El juego no tiene ExeFS.", "The game has no ExeFS."));
        }
        byte[] table = read(file, ncch.base + ncch.exefsOffset, 0x200);
        for (int i = 0; i < 10; i++) {
            int entry = i * 16;
            int n = 0;
            // A name ends at its first NUL or fills all 8 bytes.
            while (n < 8 && table[entry + n] != 0) {
                n++;
            }
            String fileName = new String(table, entry, n,
                    StandardCharsets.US_ASCII);
            long offset = le32(table, entry + 8);
            long size = le32(table, entry + 12);
            if (size == 0 || !fileName.equals(name)) {
                continue;
            }
            // The check runs in long arithmetic before the size is cast to int for read.
            if (offset + 0x200 + size > ncch.exefsSize) {
                throw new Problem(localize(
                        "El ExeFS está dañado.",
                        "The ExeFS is damaged."));
            }
            return read(file, ncch.base + ncch.exefsOffset + 0x200 + offset,
                    (int) size);
        }
        return null;
    }

    // Backwards LZ of the ExeFS .code: a footer at the end of the block
    // tells where the compressed data starts and how much the output
    // grows, and the data is read from the end towards the start.
    static byte[] blz(byte[] in) throws IOException {
        // A trailing word at size - 8 packs the compressed length in its low 24 bits and the
        // footer length in its top 8. The word at size - 4 is how many bytes the output grows.
        // When both are zero, the input array itself is returned.
        int size = in.length;
        if (size < 8) {
            throw new IOException("blz");
        }
        long footer = le32(in, size - 8);
        long grows = le32(in, size - 4);
        if (footer == 0 && grows == 0) {
            return in;
        }
        int compressedLen = (int) (footer & 0xFFFFFF);
        int footerLen = (int) (footer >>> 24);
        // The footer must be 8 to 11 bytes, and the compressed length must cover the footer
        // without exceeding the block.
        if (footerLen < 8 || footerLen > 11
                || compressedLen < footerLen || compressedLen > size) {
            throw new IOException("blz footer");
        }
        // The output starts as a copy of the input. Bytes below min are never touched and stay as
        // the uncompressed head, and the decoder fills the rest from the end downwards.
        byte[] out = new byte[size + (int) grows];
        System.arraycopy(in, 0, out, 0, size);
        int end = out.length;
        int start = size - footerLen;             // compressed data start
        int min = size - compressedLen;           // compressed data end
        // n walks the input down from start to min while end walks the output down from its last
        // byte. Each flags byte governs up to eight items, most significant bit first.
        for (int n = start; n > min;) {
            int flags = in[--n] & 0xFF;
            for (int i = 0; i < 8; i++) {
                if ((flags & 0x80) == 0) {        // literal
                    if (n - min < 1 || end - min < 1) {
                        throw new IOException("blz literal");
                    }
                    out[--end] = in[--n];
                } else {
                    if (n - min < 2) {            // reference
                        throw new IOException("blz reference");
                    }
                    // A reference takes two bytes. The high nibble gives a length of 3 to 18, and
                    // the other 12 bits plus 3 give how far ahead in out to copy from. For
                    // example, 0x21 then 0x05 give a length of 5 and a distance of 264.
                    int first = in[--n] & 0xFF;
                    int second = in[--n] & 0xFF;
                    int len = 3 + (first >> 4);
                    int disp = (((first & 0xF) << 8) | second) + 3;
                    if (end - min < len || end + disp > out.length) {
                        throw new IOException("blz reference");
                    }
                    // The copy goes one byte at a time because the source can overlap bytes this
                    // same reference just wrote, which repeats short patterns.
                    for (int j = 0; j < len; j++) {
                        --end;
                        out[end] = out[end + disp];
                    }
                }
                flags = (flags << 1) & 0xFF;
                // The input can run out partway through a flags byte. The remaining bits are then
                // ignored.
                if (n <= min) {
                    break;
                }
            }
        }
        return out;
    }

    // Program id of the dump, whatever the container is; 0 when it cannot
    // be read as a game.
    long program(File rom) {
        // Any failure, whether an unreadable file, an unknown container or a short header, yields
        // 0, which kind maps to null.
        try (RandomAccessFile file = new RandomAccessFile(rom, "r")) {
            return find(file).programId;
        } catch (Exception e) {
            return 0;
        }
    }

    // The SHA-256 that the ExeFS header stores for .code, as hex. The
    // hashes start at 0xC0, the last file's first. Empty when there is
    // none or the file cannot be read.
    String storedCodeSha256(File rom) {
        try {
            try (RandomAccessFile file = new RandomAccessFile(rom, "r")) {
                Ncch ncch = find(file);
                if (ncch.exefsSize < 0x200) {
                    return "";
                }
                byte[] table = read(file, ncch.base + ncch.exefsOffset, 0x200);
                // Hash slots run in reverse of the entries. Entry slot's hash sits at 0xC0 + (9 -
                // slot) * 32, so entry 0's hash is at 0x1E0 and entry 9's is at 0xC0.
                for (int slot = 0; slot < 10; slot++) {
                    int entry = slot * 16;
                    // Only an entry named exactly ".code" followed by a NUL matches, and the first
                    // such entry wins.
                    if (table[entry] == '.'
                            && table[entry + 1] == 'c'
                            && table[entry + 2] == 'o'
                            && table[entry + 3] == 'd'
                            && table[entry + 4] == 'e'
                            && table[entry + 5] == 0) {
                        StringBuilder hex = new StringBuilder(64);
                        for (int i = 0; i < 32; i++) {
                            hex.append(String.format(Locale.ROOT,
                                    "%02x", table[0xC0 + (9 - slot) * 32 + i] & 0xff));
                        }
                        return hex.toString();
                    }
                }
            }
        } catch (Exception ignored) {
        }
        return "";
    }

    // The version of an update dump: by the stored .code hash when it is
    // known, else by the SHA-1 of the decompressed code, else XX14.
    Game.Version updateVersion(File rom) {
        // The stored hash comes from the header table alone, so a known update is named without
        // reading or decompressing the code.
        String stored = storedCodeSha256(rom);
        Game.Version known = Game.byStoredCode(stored);
        if (known != null) {
            return known;
        }
        // The key includes the length and the modification time, so a different file placed at the
        // same path is hashed again. The lock is held only around the map, so two threads can hash
        // the same file at once, and the later put simply stores the same result.
        String key = rom.getAbsolutePath() + "|" + rom.length()
                + "|" + rom.lastModified();
        synchronized (UPDATE_VERSIONS) {
            if (UPDATE_VERSIONS.containsKey(key)) {
                return UPDATE_VERSIONS.get(key);
            }
        }
        // XX14 stands whenever reading fails, there is no .code, or the hash names no update
        // version, and that fallback is cached as well.
        Game.Version found = Game.XX14;
        try (RandomAccessFile file = new RandomAccessFile(rom, "r")) {
            Ncch partition = find(file);
            byte[] exheader = read(file, partition.base + 0x200, 0x800);
            byte[] code = exefsFile(file, partition, ".code");
            if (code != null) {
                // Bit 0 of exheader byte 0x0D marks the code as compressed, so blz runs only then.
                String codeSha1 = sha1((exheader[0x0D] & 1) != 0
                        ? blz(code) : code);
                Game.Version same = Game.byCode(codeSha1);
                if (same != null && same.update) {
                    found = same;
                }
            }
        } catch (Exception ignored) {
        }
        synchronized (UPDATE_VERSIONS) {
            UPDATE_VERSIONS.put(key, found);
        }
        return found;
    }

    // "game", "update" or null for the dump in the file.
    String describe(File rom) {
        // An unreadable file gives program id 0 and so null.
        return kind(program(rom));
    }

    static String kind(long programId) {
        if (programId == Dump.XX_JPN || programId == Dump.GEN_USA) {
            return "game";
        }
        if (programId == Dump.XX_UPDATE) {
            return "update";
        }
        return null;
    }

    /**
     * Returns 40 lowercase hex digits, or an empty string when the digest is unavailable, which no
     * Game.byCode lookup is expected to match.
     */
    private static String sha1(byte[] data) {
        try {
            byte[] hash = MessageDigest.getInstance("SHA-1").digest(data);
            StringBuilder hex = new StringBuilder(40);
            for (byte b : hash) {
                hex.append(String.format(Locale.ROOT, "%02x", b & 0xff));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException neverOnAnAndroid) {
            return "";
        }
    }

    // The version of a dump: the one its .code hash names when that agrees
    // with the program ids, else the one the program ids give.
    private static Game.Version identify(byte[] exheader, byte[] code,
            long programId, long updateProgram) {
        // The version can come from the ids, the code hash or both. Matching versions are returned
        // directly. A code version with the same game and update kind as the id version wins.
        // Otherwise, a code hash from another game or an unlisted hash is logged, and the id
        // version is returned even when it is null.
        Game.Version fromPrograms = Game.versionOf(programId, updateProgram);
        Game.Version fromCode = Game.byCode(sha1(code));
        if (fromCode != null && fromCode == fromPrograms) {
            return fromCode;
        }
        if (fromCode != null && fromPrograms != null
                && fromCode.game == fromPrograms.game
                && fromCode.update == fromPrograms.update) {
            // Same game and update kind: the code hash is more exact.
            return fromCode;
        }
        // Unknown code: log its hashes and go by the program ids.
        Log.w("MH3U", "game folder: code sha1 " + sha1(code)
                + ", exheader sci sha1 "
                + sha1(Arrays.copyOf(exheader, 0x40))
                + ": no version listed for it, taken as "
                + (fromPrograms != null ? fromPrograms.key : "none"));
        return fromPrograms;
    }

    private static void writeVersion(File game, Game.Version version)
            throws IOException {
        // A null version deletes any version.txt left from an earlier run, so the folder never
        // claims a version that was not identified this time.
        if (version != null) {
            write(new File(game, Game.VERSION_FILE),
                    (version.key + "\n").getBytes(StandardCharsets.UTF_8));
        } else {
            //noinspection ResultOfMethodCallIgnored
            new File(game, Game.VERSION_FILE).delete();
        }
    }

    // Both game names, for messages.
    private static String games() {
        // Used inside the localized rejection messages, so the game names appear in both languages
        // as Game defines them.
        return Game.XX.name + " / " + Game.GEN.name;
    }

    // Decrypted base game -> file set in {@code game}.
    Game.Version prepareBase(File rom, File game) throws Problem {
        // All checks and reads happen before mkdirs, so a rejected dump leaves the folder as it
        // was. Any IOException, including one from write, becomes a Problem with its message
        // appended.
        try (RandomAccessFile file = new RandomAccessFile(rom, "r")) {
            Ncch ncch = find(file);
            if (!ncch.noCrypto) {
                throw new Problem(localize(
                        "El juego está cifrado: tiene que ser una copia "
                                + "descifrada, la tuya.",
                        "The game is encrypted: it has to be a decrypted "
                                + "copy of your own."));
            }
            long programId = ncch.programId;
            if (!"game".equals(kind(programId))) {
                throw new Problem(localize(
                        "El juego no es " + games()
                                + " (XX de Japón o Generations de América).",
                        "The game is not " + games()
                                + " (XX from Japan or Generations from the USA)."));
            }
            if (ncch.exheaderSize == 0) {
                throw new Problem(localize(
                        "El juego no tiene exheader.",
                        "The game has no exheader."));
            }
            // The exheader is the 0x800 bytes right after the 512-byte NCCH header.
            byte[] exheader = read(file, ncch.base + 0x200, 0x800);
            byte[] code = exefsFile(file, ncch, ".code");
            if (code == null) {
                throw new Problem(localize(
                        "El juego no tiene código.",
                        "The game has no code."));
            }
            if ((exheader[0x0D] & 1) != 0) {
                try {
                    code = blz(code);
                } catch (IOException e) {
                    throw new Problem(localize(
                            "El código del juego está dañado.",
                            "The game's code is damaged."));
                }
            }
            // The icon is optional, and a missing one removes any icon.bin left from an earlier
            // dump.
            byte[] icon = exefsFile(file, ncch, "icon");

            // The result of mkdirs is not checked. A folder that cannot be made surfaces as an
            // IOException from the first write.
            game.mkdirs();
            write(new File(game, "exheader.bin"), exheader);
            write(new File(game, "code.bin"), code);
            if (icon != null) {
                write(new File(game, "icon.bin"), icon);
            } else {
                //noinspection ResultOfMethodCallIgnored
                new File(game, "icon.bin").delete();
            }
            //noinspection ResultOfMethodCallIgnored
            new File(game, "romfs.bin").delete();
            //noinspection ResultOfMethodCallIgnored
            new File(game, "update_romfs.bin").delete();
            // romfs.bin and update_romfs.bin have just been deleted, so no RomFS from an earlier
            // dump stays beside the new code.
            write(new File(game, "source.txt"),
                    ("base=" + rom.getAbsolutePath() + "\n").getBytes(StandardCharsets.UTF_8));
            // An update program of 0 asks for the base game's version with no update.
            Game.Version version = identify(exheader, code, programId, 0);
            write(new File(game, "info.txt"), String.format(
                    "base game     : program %016X\n"
                            + "input base  : %s, %d bytes\n"
                            + "version     : %s\n",
                    programId, rom.getAbsolutePath(), rom.length(),
                    version != null ? version.key : "?")
                    .getBytes(StandardCharsets.UTF_8));
            writeVersion(game, version);
            return version;
        } catch (IOException e) {
            throw new Problem(localize(
                    "No se pudieron leer los archivos del juego: ",
                    "The game's files could not be read: ") + e.getMessage());
        }
    }

    // base + update -> file set in {@code game}
    Game.Version prepare(File base, File update, File game)
            throws Problem {
        // Without an update this is exactly prepareBase. With one, the exheader, code and icon all
        // come from the update, and the base contributes only its program id and its path.
        if (update == null) {
            return prepareBase(base, game);
        }
        try (RandomAccessFile baseFile = new RandomAccessFile(base, "r");
             RandomAccessFile updateFile = new RandomAccessFile(update, "r")) {
            Ncch baseNcch = find(baseFile);
            Ncch updateNcch = find(updateFile);
            if (!baseNcch.noCrypto || !updateNcch.noCrypto) {
                throw new Problem(localize(
                        "El juego o su actualización están cifrados: tienen "
                                + "que ser copias descifradas, las tuyas.",
                        "The game or its update is encrypted: they have to "
                                + "be decrypted copies of your own."));
            }
            long baseProgram = baseNcch.programId;
            long updateProgram = updateNcch.programId;
            // A GEN_USA base gets its own message, because that game is used without an update.
            if (baseProgram != Dump.XX_JPN) {
                if (baseProgram == Dump.GEN_USA) {
                    throw new Problem(localize(
                            "Generations corre sin actualización (1.0): saca "
                                    + "la actualización de la carpeta.",
                            "Generations runs without an update (1.0): take "
                                    + "the update out of the folder."));
                }
                throw new Problem(localize(
                        "El juego no es " + Game.XX.name + " (de Japón).",
                        "The game is not " + Game.XX.name + " (from Japan)."));
            }
            if (updateProgram != Dump.XX_UPDATE) {
                throw new Problem(localize(
                        "El segundo archivo no es la actualización de "
                                + Game.XX.name + ": tiene que ser el .cia de "
                                + "la 1.4.",
                        "The second file is not " + Game.XX.name
                                + "'s update: it has to be the 1.4 update's "
                                + ".cia."));
            }
            // The title version is known only for a .cia, so other update containers skip this
            // check. Their ciaVersion stays 0, and that 0 is what info.txt prints.
            if (updateNcch.cia
                    && updateNcch.ciaVersion != Game.XX14.titleVersion) {
                // Only the 1.4 update is accepted.
                throw new Problem(localize(
                        "La actualización no es la 1.4 (su versión es "
                                + updateNcch.ciaVersion + ", la 1.4 es la "
                                + Game.XX14.titleVersion + "). "
                                + "El juego corre con la 1.4 o sin "
                                + "actualización (1.0): usa la 1.4 o sácala "
                                + "de la carpeta.",
                        "The update is not 1.4 (its version is "
                                + updateNcch.ciaVersion + ", 1.4's is "
                                + Game.XX14.titleVersion + "). The game runs "
                                + "with 1.4 or with no update (1.0): use 1.4 "
                                + "or take it out of the folder."));
            }
            if (updateNcch.exheaderSize == 0) {
                throw new Problem(localize(
                        "La actualización no tiene exheader.",
                        "The update has no exheader."));
            }
            // Read from the update's partition, not the base's.
            byte[] exheader = read(updateFile, updateNcch.base + 0x200, 0x800);
            byte[] code = exefsFile(updateFile, updateNcch, ".code");
            if (code == null) {
                throw new Problem(localize(
                        "La actualización no tiene código.",
                        "The update has no code."));
            }
            if ((exheader[0x0D] & 1) != 0) {
                try {
                    code = blz(code);
                } catch (IOException e) {
                    throw new Problem(localize(
                            "El código de la actualización está dañado.",
                            "The update's code is damaged."));
                }
            }
            byte[] icon = exefsFile(updateFile, updateNcch, "icon");

            game.mkdirs();
            write(new File(game, "exheader.bin"), exheader);
            write(new File(game, "code.bin"), code);
            if (icon != null) {
                write(new File(game, "icon.bin"), icon);
            } else {
                //noinspection ResultOfMethodCallIgnored
                new File(game, "icon.bin").delete();
            }
            //noinspection ResultOfMethodCallIgnored
            new File(game, "romfs.bin").delete();
            //noinspection ResultOfMethodCallIgnored
            new File(game, "update_romfs.bin").delete();
            write(new File(game, "source.txt"), ("base=" + base.getAbsolutePath() + "\n"
                    + "update=" + update.getAbsolutePath() + "\n")
                    .getBytes(StandardCharsets.UTF_8));
            // Both ids go to identify, which lets Game.versionOf pick the updated version.
            Game.Version version = identify(exheader, code,
                    baseProgram, updateProgram);
            write(new File(game, "info.txt"), String.format(
                    "base game     : program %016X\n"
                            + "update        : title %016X, version %d\n"
                            + "input base  : %s, %d bytes\n"
                            + "input update: %s, %d bytes\n"
                            + "version     : %s\n",
                    baseProgram, updateProgram, updateNcch.ciaVersion,
                    base.getAbsolutePath(), base.length(),
                    update.getAbsolutePath(), update.length(),
                    version != null ? version.key : "?")
                    .getBytes(StandardCharsets.UTF_8));
            writeVersion(game, version);
            return version;
        } catch (IOException e) {
            throw new Problem(localize(
                    "No se pudieron leer los archivos del juego: ",
                    "The game's files could not be read: ") + e.getMessage());
        }
    }

    /**
     * The target is replaced only by a complete, synced file. Any existing file with the .tmp name
     * is overwritten.
     */
    private static void write(File file, byte[] data) throws IOException {
        // temp + rename: half a file is never left under the real name
        File temp = new File(file.getParentFile(), file.getName() + ".tmp");
        try (FileOutputStream out = new FileOutputStream(temp)) {
            out.write(data);
            // Syncing before the length check and the rename puts the data on storage before it
            // takes the real name.
            out.getFD().sync();
        }
        // A short write must not be renamed into place.
        if (temp.length() != data.length) {
            //noinspection ResultOfMethodCallIgnored
            temp.delete();
            throw new IOException(file.getName() + ": short write");
        }
        // renameTo may refuse to replace an existing file. The target is then deleted and the
        // rename tried once more, and if that fails the temp file is removed and an IOException is
        // thrown.
        if (!temp.renameTo(file)) {
            // Rename over an existing file can fail; delete it and retry.
            if (!file.delete() || !temp.renameTo(file)) {
                //noinspection ResultOfMethodCallIgnored
                temp.delete();
                throw new IOException(file.getName());
            }
        }
    }
}
