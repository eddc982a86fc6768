// Placeholder until its issue fills it
package com.fenterix.port;

import android.app.Activity;
import android.content.Context;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

final class Diag {
    private Diag() {}
    static void install(Activity a) {}
    static void event(String text) {}
    static void watch(Activity a) {}
    static void unwatch(Activity a) {}
    static void logToGame(Activity a) {}
    static String trimLevel(int level) { return String.valueOf(level); }
    static List<String> exits(Context c, int n) { return new ArrayList<>(); }
    static File bundle(Context c, String note) throws java.io.IOException { throw new java.io.IOException("placeholder"); }
    static File plain(Context c, String note, Throwable e) { return new File(c.getCacheDir(), "log.txt"); }
}
