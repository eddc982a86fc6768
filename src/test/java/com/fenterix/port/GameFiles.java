package com.fenterix.port;

import android.os.Environment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/** Game folders as a player's would be: a decrypted dump, its code library and that library's id. */
final class GameFiles {
    private GameFiles() {}

    /** A folder in the phone's storage. */
    static File folder(String name) {
        File f = new File(Environment.getExternalStorageDirectory(), "Games/" + name);
        f.mkdirs();
        return f;
    }

    /**
     * A decrypted NCCH image: the program id, the no-crypto flag, a 0x800-byte exheader that
     * declares the same program id at 0x200, and an ExeFS holding an uncompressed .code.
     */
    static File dump(File folder, long programId) throws IOException {
        ByteBuffer b = ByteBuffer.allocate(0xE00).order(ByteOrder.LITTLE_ENDIAN);
        b.put(0x100, "NCCH".getBytes(StandardCharsets.US_ASCII));
        b.putLong(0x118, programId);
        b.putInt(0x180, 0x400);             // exheader size
        b.put(0x18F, (byte) 0x04);          // no crypto
        b.putInt(0x1A0, 5);                 // ExeFS at 5 media units (0xA00)
        b.putInt(0x1A4, 2);                 // ExeFS size: 2 units
        b.putLong(0x200 + 0x200, programId);
        b.put(0xA00, ".code".getBytes(StandardCharsets.US_ASCII));
        b.putInt(0xA00 + 12, 0x200);        // .code size, at offset 0 after the header
        for (int i = 0; i < 0x200; i++) b.put(0xC00 + i, (byte) (i * 7));
        File rom = new File(folder, "game.3ds");
        Files.write(rom.toPath(), b.array());
        return rom;
    }

    /** A 64-bit little-endian arm64 ELF header named for the version, with its .id beside it. */
    static File library(File folder, Game.Version v, String id) throws IOException {
        byte[] elf = new byte[64];
        elf[0] = 0x7F; elf[1] = 'E'; elf[2] = 'L'; elf[3] = 'F';
        elf[4] = 2; elf[5] = 1; elf[18] = (byte) 0xB7;
        File lib = new File(folder, v.library());
        Files.write(lib.toPath(), elf);
        try (FileOutputStream out = new FileOutputStream(new File(folder, v.idFile()))) {
            out.write(id.getBytes(StandardCharsets.UTF_8));
        }
        return lib;
    }

    /** The id code_library_ids.txt wants for the version. */
    static String wanted(Game.Version v) {
        return GameFolderActivity.wantedId(Host.app(), v);
    }
}
