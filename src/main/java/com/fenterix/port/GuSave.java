package com.fenterix.port;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/*
 * Converts between a Monster Hunter XX save and a save of the MHGU port.
 * The port's save is XX-shaped with a host block in front; the two differ
 * in the section offsets, the chat phrase length and the equipment vtable
 * value. Everything else is copied byte for byte, and the source is
 * checked before anything is written.
 */
final class GuSave {
	
	static final int XX_SIZE = 4_726_152;
	static final int GU_HEAD = 36;
	static final int GU_SIZE = 5_159_100;
	
	private static final int MARK = 917696116; // u32 LE
	private static final int MARK_AT = 20;
	// Header length, then the length of the part both saves share.
	private static final int COMMON = 28;
	private static final int COMMON_SAME = 45668;
	// First byte past the shared part: XX's event quests start here,
	// the GU keeps a setting of its own there.
	private static final int BOX_B_XX = 45696;
	private static final int FORMAT = 198;
	private static final int SLOT_HEAD = 632;
	private static final int CHAT_AT = 1_167_497;
	private static final int CHATS = 99;
	private static final int TAIL = 3;
	
	private static final Layout XX = new Layout(XX_SIZE, BOX_B_XX,
	                                            1_205_364, 1_173_440,
	                                            60, 13_732_904);
	private static final Layout GU = new Layout(5_159_064, 45_697,
	                                            1_625_208, 1_177_796,
	                                            104, 26_453_268);
	
	/**
	 * A conversion: the destination's bytes and the list of what didn't
	 * carry in it. The messages are given bilingual: the class doesn't
	 * know which one the user reads.
	 */
	static final class Result {
		byte[] data;
		String kept;
		final String[] hunters = new String[3];
		/**
		 * Both lists always get their entries together, so the same index is the same item.
		 */
		final List<String> leftOut = new ArrayList<>();   // en
		final List<String> leftOutEs = new ArrayList<>(); // es
		
		int hunterCount() {
			int n = 0;
			for (String h : hunters) if (h != null) n++;
			return n;
		}
	}
	
	static final class Refused extends Exception {
		final String es;
		
		Refused(String en, String es) {
			super(en);
			this.es = es;
		}
	}
	
	static boolean isGuSave(byte[] b) {
		return b.length == GU_SIZE && u32(b, MARK_AT) == MARK;
	}
	
	static boolean isXxSave(byte[] b) {
		return b.length == XX_SIZE;
	}
	
	static Result xxToGu(byte[] xx) throws Refused {
		if (xx.length != XX_SIZE) {
			throw new Refused(
			   "that isn't a Monster Hunter XX save ("
			   + xx.length + " bytes, XX's are " + XX_SIZE + ")",
			   "eso no es una partida de Monster Hunter XX ("
			   + xx.length + " bytes; las de XX tienen " + XX_SIZE + ")");
		}
		check(xx, 0, XX, "XX");
		byte[] gu = new byte[GU_SIZE];
		// The port's host block in front of the XX-shaped body.
		put32(gu, 8, 4);
		put32(gu, 16, 20);
		put32(gu, MARK_AT, MARK);
		put32(gu, MARK_AT + 4, 12);
		// Body length after the host block: 5,159,064 + 36 = GU_SIZE.
		put32(gu, MARK_AT + 8, GU.size);
		
		Result r = new Result();
		body(xx, 0, XX, gu, GU_HEAD, GU, r);
		r.data = gu;
		return r;
	}
	
	static Result guToXx(byte[] gu) throws Refused {
		// Length and mark are the only parts of the host block read; the rest is dropped.
		if (gu.length != GU_SIZE || u32(gu, MARK_AT) != MARK) {
			throw new Refused(
			   "that isn't a save of the MHGU port (" + gu.length
			   + " bytes; its saves have " + GU_SIZE
			   + " and a mark the game writes)",
			   "eso no es una partida del port de MHGU ("
			   + gu.length + " bytes; las suyas tienen " + GU_SIZE
			   + " y una marca que escribe el juego)");
		}
		check(gu, GU_HEAD, GU, "GU");
		byte[] xx = new byte[XX_SIZE];
		Result r = new Result();
		body(gu, GU_HEAD, GU, xx, 0, XX, r);
		r.data = xx;
		return r;
	}
	
	/**
	 * If downloaded is an XX-sized save with downloaded event quests,
	 * copies that section into dst. False and leaves dst untouched if not.
	 */
	static boolean keepDownloads(byte[] dst, byte[] downloaded) {
		if (dst.length != XX_SIZE || downloaded == null
		      || downloaded.length != XX_SIZE) return false;
		boolean any = false;
		for (int i = XX.boxB; i < XX.slot0 && !any; i++)
			any = downloaded[i] != 0;
		if (any) {
			// Copies the whole section, zeros included, over whatever dst holds there.
			System.arraycopy(downloaded, XX.boxB, dst, XX.boxB,
			                 XX.slot0 - XX.boxB);
		}
		return any;
	}
	
	// -- the parts --
	
	/**
	 * Names of the filled slots, null for the empty ones.
	 */
	static String[] hunters(byte[] save) {
		boolean gu = isGuSave(save);
		int h = gu ? GU_HEAD : 0;
		Layout l = gu ? GU : XX;
		String[] names = new String[3];
		for (int s = 0; s < 3; s++) {
			// A flag of 1 marks a filled slot; an array shorter than its layout gives all nulls.
			if (save.length >= h + l.size && save[h + 4 + s] == 1)
				names[s] = name(save, h + l.slot0 + s * l.slot);
		}
		return names;
	}
	
	private static void check(byte[] s, int h, Layout layout, String where)
	      throws Refused {
		// Little-endian header: format at 0, slot flags at 4 to 6, then the shared length, the
		// event quest offset and the three slot offsets, all matched against this layout.
		boolean ok = u32(s, h) == FORMAT
		   && u32(s, h + 8) == COMMON
		   && u32(s, h + 12) == layout.boxB;
		for (int slot = 0; slot < 3; slot++)
			ok &= u32(s, h + 16 + slot * 4) == layout.slot0 + slot * layout.slot;
		for (int slot = 0; slot < 3; slot++)
			ok &= s[h + 4 + slot] == 0 || s[h + 4 + slot] == 1;
		if (!ok) {
			throw new Refused(
			   "its " + where + " save has a layout this app doesn't"
			   + " know (it may be damaged): nothing was changed",
			   "su partida de " + where + " tiene una forma que la app"
			   + " no conoce (puede estar dañada): no se cambió nada");
		}
	}
	
	private static void body(byte[] src, int sh, Layout srcLayout, byte[] dst,
	                         int dh, Layout dstLayout, Result r) {
		boolean toGu = dstLayout == GU;
		// Header: the first words copied, then the destination's own
		// offsets.
		System.arraycopy(src, sh, dst, dh, 8);
		put32(dst, dh + 8, COMMON);
		put32(dst, dh + 12, dstLayout.boxB);
		for (int s = 0; s < 3; s++)
			put32(dst, dh + 16 + s * 4, dstLayout.slot0 + s * dstLayout.slot);
		// 28 + 45,668 = 45,696, so the shared part ends where XX's event quests begin.
		System.arraycopy(src, sh + COMMON, dst, dh + COMMON, COMMON_SAME);
		// Report what the destination can't hold.
		if (!toGu && src[sh + BOX_B_XX] != 0) {
			r.leftOut.add("a GU-only setting the GU sets again by itself");
			r.leftOutEs.add("un ajuste propio del GU, que el GU vuelve"
			   + " a poner solo");
		}
		// This section is never copied: it stays zero in the destination and is only reported when
		// any byte in it is set.
		for (int i = srcLayout.boxB; i < srcLayout.slot0; i++) {
			if (src[sh + i] != 0) {
				r.leftOut.add(toGu
				   ? "the event quests XX downloaded (the GU port takes"
				   + " them from the game's files)"
				   : "the GU's downloaded event quests (XX keeps its own"
				   + " downloads)");
				r.leftOutEs.add(toGu
				   ? "las misiones de evento que bajó XX (el port del GU"
				   + " las toma de los archivos del juego)"
				   : "las misiones de evento bajadas del GU (XX guarda"
				   + " las suyas)");
				break;
			}
		}
		
		int cut = 0;
		for (int s = 0; s < 3; s++) {
			int ss = sh + srcLayout.slot0 + s * srcLayout.slot;
			int ds = dh + dstLayout.slot0 + s * dstLayout.slot;
			// Everything up to the chats, then the equipment vtables.
			System.arraycopy(src, ss, dst, ds, CHAT_AT);
			for (int i = 0; i < 7; i++) {
				int at = 268 + i * 44;
				// Only words holding the source's vtable value are rewritten; any other value in
				// these seven entries is copied unchanged. Entries sit 44 bytes apart from offset
				// 268, so the last one is at 532.
				if (u32(src, ss + at) == srcLayout.equipVtable)
					put32(dst, ds + at, dstLayout.equipVtable);
			}
			// Chat phrases are zero-terminated; ones too long for the
			// destination are cut.
			for (int c = 0; c < CHATS; c++) {
				int sc = ss + CHAT_AT + c * srcLayout.msg;
				int dc = ds + CHAT_AT + c * dstLayout.msg;
				int len = 0;
				while (len < srcLayout.msg && src[sc + len] != 0) len++;
				// One byte is kept for the terminator, which the zeroed new array already holds,
				// so XX's 60-byte phrases keep at most 59 bytes of text. Going to GU nothing is
				// cut, since 60 bytes always fit in 103.
				if (len > dstLayout.msg - 1) {
					// Don't cut in the middle of a UTF-8 character.
					int n = dstLayout.msg - 1;
					while (n > 0 && (src[sc + n] & 0xC0) == 0x80) n--;
					len = n;
					cut++;
				}
				System.arraycopy(src, sc, dst, dc, len);
			}
			// GU slots are 4,356 bytes longer than XX's, which is 99 phrases times the 44-byte
			// difference in phrase length; the three bytes after the phrases move with them.
			System.arraycopy(src,
			   ss + CHAT_AT + srcLayout.msg * CHATS, dst,
			   ds + CHAT_AT + dstLayout.msg * CHATS, TAIL);
			if (dst[dh + 4 + s] == 1)
				r.hunters[s] = name(dst, ds);
		}
		// Both layouts end with the same 468 bytes after the third slot.
		System.arraycopy(src, sh + srcLayout.slot0 + 3 * srcLayout.slot, dst,
		   dh + dstLayout.slot0 + 3 * dstLayout.slot,
		   srcLayout.size - srcLayout.slot0 - 3 * srcLayout.slot);
		if (cut > 0) {
			r.leftOut.add("the end of " + cut
			   + (cut == 1 ? " chat phrase longer than XX keeps"
			               : " chat phrases longer than XX keeps"));
			r.leftOutEs.add("el final de " + cut
			   + (cut == 1 ? " frase del chat más larga de lo que guarda XX"
			               : " frases del chat más largas de lo que guarda XX"));
		}
	}
	
	private static String name(byte[] b, int off) {
		int n = 0;
		while (n < 32 && b[off + n] != 0) n++;
		String s = new String(b, off, n, StandardCharsets.UTF_8).trim();
		return s.isEmpty() ? "?" : s;
	}
	
	private static int u32(byte[] b, int o) {
		return (b[o] & 255) | (b[o + 1] & 255) << 8
		   | (b[o + 2] & 255) << 16 | (b[o + 3] & 255) << 24;
	}
	
	private static void put32(byte[] b, int o, int v) {
		b[o] = (byte) v; b[o + 1] = (byte) (v >> 8);
		b[o + 2] = (byte) (v >> 16); b[o + 3] = (byte) (v >> 24);
	}
	
	private static final class Layout {
		final int size, boxB, slot0, slot, msg, equipVtable;
		
		Layout(int size, int boxB, int slot0, int slot, int msg,
		       int equipVtable) {
			this.size = size; this.boxB = boxB; this.slot0 = slot0;
			this.slot = slot; this.msg = msg; this.equipVtable = equipVtable;
		}
	}
	
	private GuSave() {}
}
