package com.fenterix.port;

import android.app.Activity;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.Locale;

/**
 * The pages' shared kit: the game's colours, and the text, buttons, panels and notices drawn in
 * its look.
 */
final class Look {
    static final int PAGE = 0xFF16120D;     // the page behind everything
    static final int PANEL = 0xFF261F17;    // a panel on the page
    static final int EDGE = 0xFF8C6B34;     // panel and button edges
    static final int BUTTON = 0xFF3A2E20;   // a button at rest
    static final int GOLD = 0xFFE9C25E;     // headings and main actions
    static final int TEXT = 0xFFEDE4D3;     // plain text
    static final int ALERT = 0xFFF07A62;    // problems
    // A pressed or focused button is lighter, so the gamepad's focus can be seen.
    private static final int BUTTON_LIT = 0xFF5C4826;

    /** One button of a notice: its label, whether it is the main one, and what it does. */
    static final class Choice {
        final String label;
        final boolean primary;
        final Runnable run;
        Choice(String label, boolean primary, Runnable run) {
            this.label = label; this.primary = primary; this.run = run;
        }
    }

    private Look() {}

    /** Spanish texts on a Spanish device: only the language code counts, any region. */
    static boolean es() {
        return "es".equals(Locale.getDefault().getLanguage());
    }

    static int dp(Context c, int v) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                v, c.getResources().getDisplayMetrics());
    }

    static TextView text(Context c, String t, int sp, int color, boolean bold) {
        TextView tv = new TextView(c);
        tv.setText(t);
        tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, sp);
        tv.setTextColor(color);
        if (bold) tv.setTypeface(Typeface.DEFAULT_BOLD);
        return tv;
    }

    /** A rounded panel with a 2 dp edge; the radius is in dp. */
    static GradientDrawable plate(Context c, int fill, int radius) {
        return plate(c, fill, radius, EDGE, 2);
    }

    static GradientDrawable plate(Context c, int fill, int radius, int edge, int edgeDp) {
        GradientDrawable d = new GradientDrawable();
        d.setColor(fill);
        d.setStroke(dp(c, edgeDp), edge);
        d.setCornerRadius(dp(c, radius));
        return d;
    }

    /** A button in the game's look; the main one has bold gold text. */
    static Button button(Context c, String label, boolean primary) {
        Button b = new Button(c);
        b.setText(label);
        b.setAllCaps(false);
        b.setTextColor(primary ? GOLD : TEXT);
        b.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
        if (primary) b.setTypeface(Typeface.DEFAULT_BOLD);
        dress(b, 6);
        b.setPadding(dp(c, 18), 0, dp(c, 18), 0);
        return b;
    }

    /** Gives a button the game's plate, lighter while pressed or focused; the radius is in dp. */
    static void dress(Button b, int radius) {
        Context c = b.getContext();
        StateListDrawable states = new StateListDrawable();
        states.addState(new int[] { android.R.attr.state_pressed }, plate(c, BUTTON_LIT, radius));
        states.addState(new int[] { android.R.attr.state_focused }, plate(c, BUTTON_LIT, radius, GOLD, 2));
        states.addState(new int[] {}, plate(c, BUTTON, radius));
        b.setBackground(states);
        // The platform's raised shadow doesn't fit a flat panel.
        b.setStateListAnimator(null);
    }

    /**
     * A dialog in the game's look, the panel of the game's own message box. Each button runs its
     * Runnable and closes the dialog; a null Runnable only closes it.
     */
    static void notice(Activity a, String title, String text, Choice... choices) {
        Dialog dialog = new Dialog(a);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        // Only a button closes it, so nothing is decided by a stray touch.
        dialog.setCancelable(false);

        LinearLayout root = new LinearLayout(a);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setPadding(dp(a, 24), dp(a, 16), dp(a, 24), dp(a, 18));
        root.setBackground(plate(a, PAGE, 6));

        TextView heading = text(a, title, 19, GOLD, true);
        heading.setGravity(Gravity.CENTER);
        root.addView(heading);
        View rule = new View(a);
        rule.setBackgroundColor(EDGE);
        LinearLayout.LayoutParams r = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, dp(a, 1));
        r.setMargins(0, dp(a, 10), 0, dp(a, 14));
        root.addView(rule, r);
        TextView message = text(a, text, 15, TEXT, false);
        message.setGravity(Gravity.CENTER);
        android.widget.ScrollView scroll = new android.widget.ScrollView(a);
        scroll.addView(message);
        root.addView(scroll, new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));

        LinearLayout row = new LinearLayout(a);
        row.setGravity(Gravity.CENTER);
        row.setPadding(0, dp(a, 16), 0, 0);
        Button first = null;
        for (Choice choice : choices) {
            Button b = button(a, choice.label, choice.primary);
            b.setOnClickListener(v -> {
                dialog.dismiss();
                if (choice.run != null) choice.run.run();
            });
            LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.WRAP_CONTENT, dp(a, 44));
            p.setMargins(dp(a, 6), 0, dp(a, 6), 0);
            row.addView(b, p);
            if (first == null) first = b;
        }
        root.addView(row);
        dialog.setContentView(root);

        Window window = dialog.getWindow();
        if (window != null) {
            window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            int width = (int) (a.getResources().getDisplayMetrics().widthPixels * 0.6f);
            window.setLayout(width, LinearLayout.LayoutParams.WRAP_CONTENT);
        }
        if (first != null) first.requestFocus();
        dialog.show();
    }

    /** Opens the system's file picker for a result, or says in the status line that there is none. */
    static void pick(Activity a, Intent picker, int request, TextView status) {
        try {
            a.startActivityForResult(picker, request);
        } catch (ActivityNotFoundException e) {
            status.setTextColor(ALERT);
            status.setText(es() ? "Este teléfono no tiene selector de archivos." : "This phone has no file picker.");
        }
    }

    /**
     * A page in the game's look: a gold heading over a panel with what the page does, a status
     * line, the main button and Back, padded clear of the system bars. With no main button, Back
     * is the main one. Returns the status line.
     */
    static TextView page(Activity a, String title, String what, Button main) {
        LinearLayout card = new LinearLayout(a);
        card.setOrientation(LinearLayout.VERTICAL);
        card.setBackground(plate(a, PANEL, 8));
        card.setPadding(dp(a, 18), dp(a, 12), dp(a, 18), dp(a, 14));
        TextView heading = text(a, title, 19, GOLD, true);
        heading.setGravity(Gravity.CENTER);
        card.addView(heading);
        TextView body = text(a, what, 14, TEXT, false);
        body.setLineSpacing(dp(a, 2), 1f);
        body.setPadding(0, dp(a, 10), 0, dp(a, 6));
        card.addView(body);
        TextView status = text(a, "", 14, GOLD, true);
        status.setGravity(Gravity.CENTER);
        card.addView(status);

        LinearLayout row = new LinearLayout(a);
        row.setGravity(Gravity.CENTER);
        row.setPadding(0, dp(a, 10), 0, 0);
        LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT, dp(a, 46));
        p.setMargins(dp(a, 6), 0, dp(a, 6), 0);
        if (main != null) row.addView(main, p);
        Button back = button(a, es() ? "Volver" : "Back", main == null);
        back.setOnClickListener(v -> a.finish());
        row.addView(back, new LinearLayout.LayoutParams(p));
        card.addView(row);

        android.widget.ScrollView scroll = new android.widget.ScrollView(a);
        scroll.setBackgroundColor(PAGE);
        scroll.setFillViewport(true);
        LinearLayout pad = new LinearLayout(a);
        pad.setGravity(Gravity.CENTER);
        pad.setPadding(dp(a, 28), dp(a, 12), dp(a, 28), dp(a, 12));
        // The panel is as wide as the screen less the padding, 640 dp at most.
        int width = a.getResources().getDisplayMetrics().widthPixels - dp(a, 56);
        pad.addView(card, new LinearLayout.LayoutParams(Math.min(dp(a, 640), width),
                LinearLayout.LayoutParams.WRAP_CONTENT));
        scroll.addView(pad);
        // Padded by the system window insets, so the page stays clear of the system bars.
        scroll.setOnApplyWindowInsetsListener((v, insets) -> {
            v.setPadding(insets.getSystemWindowInsetLeft(), insets.getSystemWindowInsetTop(),
                    insets.getSystemWindowInsetRight(), insets.getSystemWindowInsetBottom());
            return insets;
        });
        a.setContentView(scroll);
        (main != null ? main : back).requestFocus();
        return status;
    }
}
