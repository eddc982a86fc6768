"""Stand-in for the build script tools/android/phone_build.py, which recompiles the game's code
into the app's code library on the phone.

This one goes through the same steps on a small scale and speaks the same marker lines
(@@pid, @@stage, @@progress, @@error, @@done): it reads the ExeFS .code out of the decrypted
update it is given (the game itself when there is none), turns it into C files (one array per
64 bytes of code, eight to a file), compiles each with the compiler it is given, and installs a
64-bit little-endian arm64 ELF file, the objects after its header, with the expected id beside
it. What is done in --work is kept, so a stopped build goes on from there; --clean deletes the
work once the library is in place.
"""
import argparse
import os
import shutil
import struct
import subprocess
import sys

LIBRARY = "libmh4u_code_native"
FUNCTION = 64        # bytes of code per function
PER_FILE = 8         # functions per C file


def say(line):
    print(line, flush=True)


def fail(stage, why):
    say("@@error %s %s" % (stage, why))
    sys.exit(1)


def write(path, data):
    """Written under a temporary name first, so a stopped build never leaves half a file."""
    with open(path + ".tmp", "wb") as f:
        f.write(data)
    os.replace(path + ".tmp", path)


def read_code(path):
    """The ExeFS .code of a decrypted NCSD, NCCH or CIA dump."""
    try:
        with open(path, "rb") as f:
            def at(offset, size):
                f.seek(offset)
                data = f.read(size)
                if len(data) != size:
                    fail("extract", "the file ends too early")
                return data
            head = at(0, 0x200)
            base = 0
            if head[0x100:0x104] == b"NCSD":
                base = struct.unpack_from("<I", head, 0x120)[0] * 0x200
            elif struct.unpack_from("<I", head, 0)[0] == 0x2020:
                # A .cia: its header, certificate chain, ticket and TMD, each 64-aligned, then
                # the game's content.
                header, _, chain, ticket, tmd = struct.unpack_from("<IIIII", head, 0)
                base = sum((n + 63) // 64 * 64 for n in (header, chain, ticket, tmd))
            elif head[0x100:0x104] != b"NCCH":
                fail("extract", "not a game dump: no NCSD, NCCH or CIA header")
            ncch = at(base, 0x200)
            if ncch[0x100:0x104] != b"NCCH":
                fail("extract", "not a game dump: no NCCH partition")
            if not ncch[0x18F] & 0x04:
                fail("extract", "the game is encrypted: it has to be a decrypted dump")
            if struct.unpack_from("<I", ncch, 0x180)[0] == 0:
                fail("extract", "the game has no exheader")
            unit = 0x200 << ncch[0x18E]
            exefs = base + struct.unpack_from("<I", ncch, 0x1A0)[0] * unit
            table = at(exefs, 0x200)
            for i in range(10):
                name = table[i * 16:i * 16 + 8].rstrip(b"\0")
                offset, size = struct.unpack_from("<II", table, i * 16 + 8)
                if name == b".code" and size:
                    return at(exefs + 0x200 + offset, size)
            fail("extract", "the game has no .code")
    except OSError as e:
        fail("extract", "the game file can't be read: %s" % e)


def main():
    p = argparse.ArgumentParser()
    p.add_argument("--update", required=True)
    p.add_argument("--game")
    p.add_argument("--mod")
    p.add_argument("--game-mods")
    p.add_argument("--user-mods")
    p.add_argument("--work", required=True)
    p.add_argument("--dest", required=True)
    p.add_argument("--cc", required=True)
    p.add_argument("--jobs", type=int, default=1)
    p.add_argument("--mem-budget", type=int)
    p.add_argument("--mem-reserve", type=int)
    p.add_argument("--clean", action="store_true")
    p.add_argument("--game-version", default="")
    p.add_argument("--expect-id", default="")
    a = p.parse_args()
    say("@@pid %d" % os.getpid())
    os.makedirs(a.work, exist_ok=True)

    say("@@stage extract")
    # The code is the update's, or the game's when there is none: --update names either.
    source = a.update
    inputs = "%s %d %d\n" % (source, os.path.getsize(source) if os.path.exists(source) else 0,
                             os.path.getmtime(source) if os.path.exists(source) else 0)
    code_file = os.path.join(a.work, "code.bin")
    inputs_file = os.path.join(a.work, "inputs.txt")
    if os.path.exists(code_file) and os.path.exists(inputs_file) \
            and open(inputs_file).read() == inputs:
        say("the game's code was read before: kept")
        code = open(code_file, "rb").read()
    else:
        code = read_code(source)
        # What was made from other code is made again.
        shutil.rmtree(os.path.join(a.work, "src"), ignore_errors=True)
        write(code_file, code)
        write(inputs_file, inputs.encode())
    say("code: %d bytes, version %s" % (len(code), a.game_version or "unknown"))

    say("@@stage recompile")
    src = os.path.join(a.work, "src")
    os.makedirs(src, exist_ok=True)
    functions = (len(code) + FUNCTION - 1) // FUNCTION
    files = (functions + PER_FILE - 1) // PER_FILE
    for n in range(files):
        path = os.path.join(src, "f%05d.c" % n)
        if not os.path.exists(path):
            text = ""
            for i in range(n * PER_FILE, min(functions, (n + 1) * PER_FILE)):
                chunk = code[i * FUNCTION:(i + 1) * FUNCTION]
                text += "const unsigned char f_%08x[%d] = {%s};\n" % (
                    0x100000 + i * FUNCTION, len(chunk), ",".join(str(b) for b in chunk))
            write(path, text.encode())
        say("@@progress recompile %d %d" % (min(functions, (n + 1) * PER_FILE), functions))

    say("@@stage compile")
    objects = []
    kept = 0
    for n in range(files):
        source = os.path.join(src, "f%05d.c" % n)
        obj = source[:-2] + ".o"
        if os.path.exists(obj):
            kept += 1
        else:
            run = subprocess.run([a.cc, "-c", source, "-o", obj + ".part"],
                                 stdout=subprocess.PIPE, stderr=subprocess.STDOUT)
            if run.returncode != 0:
                fail("compile", "%s: %s" % (os.path.basename(source),
                                            run.stdout.decode(errors="replace").strip()))
            os.replace(obj + ".part", obj)
        objects.append(obj)
        say("@@progress compile %d %d" % (n + 1, files))
    if kept:
        say("compile: %d of %d files were compiled before: kept" % (kept, files))

    say("@@stage install")
    library = os.path.join(a.dest, LIBRARY + ".so")
    try:
        # ELF64, little-endian, a shared object for AArch64 (machine 183), header size 64.
        elf = b"\x7fELF" + bytes([2, 1, 1]) + bytes(9) \
            + struct.pack("<HHIQQQIHHHHHH", 3, 183, 1, 0, 0, 0, 0, 64, 0, 0, 0, 0, 0)
        for obj in objects:
            elf += open(obj, "rb").read()
        write(library + ".part", elf)
        os.replace(library + ".part", library)
        write(os.path.join(a.dest, LIBRARY + ".id.part"), a.expect_id.encode())
        os.replace(os.path.join(a.dest, LIBRARY + ".id.part"), os.path.join(a.dest, LIBRARY + ".id"))
    except OSError as e:
        fail("dest", "the library can't be written in %s: %s" % (a.dest, e))
    if a.clean:
        shutil.rmtree(a.work, ignore_errors=True)
    say("@@done %s" % library)


if __name__ == "__main__":
    main()
