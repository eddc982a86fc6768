/*
 * Shows a dialog that browses real folders on phone storage and SD cards and hands the chosen
 * folder to a caller's callback. roots() gathers the shortcut roots, and pathOf() turns a
 * storage-access tree URI into a plain File when it can. open() builds one dialog per folder.
 * Every move (shortcut, Up or subfolder) dismisses that dialog and calls open() again with the
 * same callbacks and a new start folder, so no browsing state lives between dialogs. Mark flags
 * folders, Hint writes the guide line, and Use receives the final choice.
 */
package com.fenterix.port;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Environment;
import android.provider.DocumentsContract;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * In-app folder browser. The marker flags folders that already hold what is wanted, and the hint
 * describes the current folder.
 */
final class FolderBrowser {
    private FolderBrowser() {}

    /** Shortcuts in the browser: phone storage first, then the root of every other volume that
     *  has an app-specific folder. With probe, only roots that AppHome.probe accepts are kept. */
    static List<File> roots(Context c, boolean probe) {
        List<File> roots = new ArrayList<>();
        // Phone storage goes in first, so index 0 is the one that open() labels "Phone storage",
        // compares against and falls back to.
        roots.add(Environment.getExternalStorageDirectory());
        File[] apps = c.getExternalFilesDirs(null);
        if (apps != null) for (File f : apps) {
            if (f == null) continue;
            String p = f.getAbsolutePath();
            // Cuts an app-specific path back to its volume root, e.g.
            // /storage/XXXX-XXXX/Android/data/pkg/files gives /storage/XXXX-XXXX. An index of -1
            // (no such segment) or 0 (nothing before it) is skipped.
            int i = p.indexOf("/Android/data/");
            if (i <= 0) continue;
            File root = new File(p.substring(0, i));
            // Drops a volume equal to phone storage. With probe set, a root is kept only when
            // AppHome.probe returns 0.
            if (!root.equals(roots.get(0)) && root.isDirectory()
                    && (!probe || AppHome.probe(root) == 0)) roots.add(root);
        }
        return roots;
    }

    /** Java-path equivalent of a SAF tree URI, for raw Downloads paths and for volumes mounted
     *  at /storage/<volume>; null otherwise. */
    static File pathOf(Uri tree) {
        try {
            String doc = DocumentsContract.getTreeDocumentId(tree);
            String auth = tree.getAuthority();
            // Downloads provider directories can carry a real path ("raw:/storage/emulated/0/...").
            if ("com.android.providers.downloads.documents".equals(auth) && doc.startsWith("raw:"))
                return new File(doc.substring(4));
            if (!"com.android.externalstorage.documents".equals(auth))
                return null;
            // A document id has the form "<volume>:<relative path>", e.g. "primary:Download/x"
            // maps to phone storage plus Download/x, and "1234-ABCD:" maps to /storage/1234-ABCD.
            int colon = doc.indexOf(':');
            if (colon < 0) return null;
            String vol = doc.substring(0, colon), rel = doc.substring(colon + 1);
            File root = "primary".equalsIgnoreCase(vol)
                    ? Environment.getExternalStorageDirectory() : new File("/storage", vol);
            return rel.isEmpty() ? root : new File(root, rel);
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Gets the folder picked with "Use this folder".
     */
    interface Use { void folder(File f); }
    /**
     * Decides whether a folder is flagged with a check mark and highlighted.
     */
    interface Mark { boolean holds(File f); }
    /**
     * Builds the guide text for the current folder, given whether it is flagged.
     */
    interface Hint { String text(File folder, boolean holds); }

    /**
     * androidPicker may be null, and then its button is left out. probeRoots is passed to roots()
     * on every rebuild.
     */
    static Dialog open(final Activity a, File start, final String title, final Mark marked,
                       final Hint hint, final Use use, final Runnable androidPicker,
                       final boolean probeRoots) {
        final boolean es = Look.es();
        final List<File> roots = roots(a, probeRoots);
        int pad = Look.dp(a, 12);
        final LinearLayout root = new LinearLayout(a);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setBackground(Look.plate(a, Look.PANEL, 8));
        root.setPadding(pad, pad, pad, pad);
        TextView heading = Look.text(a, title, 17, Look.GOLD, true);
        heading.setGravity(Gravity.CENTER);
        root.addView(heading);
        final Dialog dialog = new Dialog(a);

        // Shortcut row (phone + each SD card) — tap navigates by swapping the browser.
        LinearLayout row = new LinearLayout(a);
        row.setGravity(Gravity.CENTER);
        // The selected shortcut is the root that contains the browsed folder.
        File active = (start != null && start.isDirectory()) ? start : roots.get(0);
        File activeRoot = roots.get(0);
        // The last root in list order whose path is a string prefix of the folder wins. A folder
        // under none of them is reset to phone storage at the next line, which also makes the
        // substring on the relative path below valid.
        for (File r : roots)
            if (active.getAbsolutePath().startsWith(r.getAbsolutePath())) activeRoot = r;
        if (!active.getAbsolutePath().startsWith(activeRoot.getAbsolutePath())) active = activeRoot;
        for (int i = 0; i < roots.size(); i++) {
            final File r = roots.get(i);
            // SD cards are numbered only when there are two or more, e.g. three roots give "SD
            // card 1" and "SD card 2".
            String shortcut = i == 0 ? (es ? "Memoria interna" : "Phone storage")
                    : (es ? "Tarjeta SD" : "SD card") + (roots.size() > 2 ? " " + i : "");
            Button btn = Look.button(a, shortcut, r.equals(activeRoot));
            // Dismisses first, then rebuilds the whole dialog for the shortcut root.
            btn.setOnClickListener(v -> { dialog.dismiss();
                open(a, r, title, marked, hint, use, androidPicker, probeRoots); });
            LinearLayout.LayoutParams rp = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT, Look.dp(a, 40));
            rp.setMargins(Look.dp(a, 4), Look.dp(a, 6), Look.dp(a, 4), Look.dp(a, 4));
            row.addView(btn, rp);
        }
        root.addView(row);

        // Path shown relative to its shortcut root; the root itself shows as "/".
        String rel = active.getAbsolutePath().substring(activeRoot.getAbsolutePath().length());
        TextView pos = Look.text(a, rel.isEmpty() ? "/" : rel, 13, Look.TEXT, false);
        pos.setPadding(Look.dp(a, 4), Look.dp(a, 2), Look.dp(a, 4), Look.dp(a, 4));
        root.addView(pos);
        // active is reassigned above, so the lambdas need this final copy.
        final File at = active;  // the folder the lambdas below act on
        boolean isMarked = marked.holds(active);
        TextView guide = Look.text(a, hint.text(active, isMarked), 13,
                isMarked ? Look.GOLD : Look.TEXT, isMarked);
        guide.setPadding(Look.dp(a, 4), 0, Look.dp(a, 4), Look.dp(a, 6));
        root.addView(guide);

        final LinearLayout list = new LinearLayout(a);
        list.setOrientation(LinearLayout.VERTICAL);
        // Up appears only below a shortcut root, so browsing never climbs above the root.
        if (!active.equals(activeRoot)) {
            Button up = Look.button(a, "⬑  " + (es ? "Subir" : "Up"), false);
            up.setGravity(Gravity.START | Gravity.CENTER_VERTICAL);
            up.setOnClickListener(v -> { dialog.dismiss();
                open(a, at.getParentFile(), title, marked, hint, use, androidPicker, probeRoots); });
            list.addView(up, rowParams(a));
        }
        // Visible subfolders only (hidden ones start with a dot).
        File[] kids = active.listFiles(f -> f.isDirectory() && !f.getName().startsWith("."));
        if (kids != null) {
            // Case-insensitive name order, so "b" sorts between "A" and "C".
            java.util.Arrays.sort(kids, (x, y) -> x.getName().compareToIgnoreCase(y.getName()));
            for (File sub : kids) {
                boolean flagged = marked.holds(sub);
                Button b = Look.button(a, (flagged ? "✓  " : "▸  ") + sub.getName(), flagged);
                b.setGravity(Gravity.START | Gravity.CENTER_VERTICAL);
                b.setOnClickListener(v -> { dialog.dismiss();
                    open(a, sub, title, marked, hint, use, androidPicker, probeRoots); });
                list.addView(b, rowParams(a));
            }
        }
        if (kids == null || kids.length == 0) {
            TextView empty = Look.text(a, es ? "(no hay carpetas)" : "(no folders)", 13, Look.TEXT, false);
            empty.setPadding(Look.dp(a, 6), Look.dp(a, 8), Look.dp(a, 6), Look.dp(a, 8));
            list.addView(empty);
        }
        ScrollView scroll = new ScrollView(a);
        scroll.addView(list);
        // Zero height with weight 1 lets the list take the leftover space, so the action row below
        // stays on screen however many folders there are.
        root.addView(scroll, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));

        LinearLayout actions = new LinearLayout(a);
        actions.setGravity(Gravity.CENTER);
        actions.setPadding(0, Look.dp(a, 8), 0, 0);
        Button choose = Look.button(a, es ? "Usar esta carpeta" : "Use this folder", true);
        choose.setOnClickListener(v -> { dialog.dismiss(); use.folder(at); });
        actions.addView(choose, buttonParams(a));
        if (androidPicker != null) {
            Button system = Look.button(a, es ? "Selector de Android" : "Android's picker", false);
            system.setOnClickListener(v -> { dialog.dismiss(); androidPicker.run(); });
            actions.addView(system, buttonParams(a));
        }
        Button cancel = Look.button(a, es ? "Cancelar" : "Cancel", false);
        cancel.setOnClickListener(v -> dialog.dismiss());
        actions.addView(cancel, buttonParams(a));
        root.addView(actions);

        // Must come before setContentView, or the window feature cannot be requested.
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(root);
        Window w = dialog.getWindow();
        if (w != null) {
            // A transparent window lets the rounded panel background show at its corners.
            w.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            DisplayMetrics dm = a.getResources().getDisplayMetrics();
            // Width is 92% of the screen, capped at 640dp, e.g. a 1080px screen at density 2 gives
            // min(1280, 993) = 993px; height is 92% of the screen.
            w.setLayout(Math.min(Look.dp(a, 640), (int) (dm.widthPixels * 0.92f)),
                    (int) (dm.heightPixels * 0.92f));
        }
        dialog.show();
        // The primary action starts focused, for key and D-pad navigation.
        choose.requestFocus();
        return dialog;
    }

    /**
     * Full-width 42dp rows with 3dp above and below, used for the Up and folder buttons.
     */
    private static LinearLayout.LayoutParams rowParams(Context c) {
        LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, Look.dp(c, 42));
        p.setMargins(0, Look.dp(c, 3), 0, Look.dp(c, 3));
        return p;
    }

    /**
     * Content-width 44dp buttons with 5dp side gaps for the action row.
     */
    private static LinearLayout.LayoutParams buttonParams(Context c) {
        LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, Look.dp(c, 44));
        p.setMargins(Look.dp(c, 5), 0, Look.dp(c, 5), 0);
        return p;
    }

}
