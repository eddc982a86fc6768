package com.fenterix.port;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

/** The licences of what the app bundles: SDL, Python and Zig, from the licences asset. */
public class LicensesActivity extends Activity {

    @Override
    protected void onCreate(Bundle b) {
        super.onCreate(b);
        boolean es = Look.es();
        // The licences stay in their own words, English; only the page around them is translated.
        String text;
        try (InputStream in = getAssets().open("licenses.txt")) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            ProfileZipActivity.pipe(in, out);
            text = out.toString(StandardCharsets.UTF_8.name());
        } catch (IOException e) {
            Log.e("MH3U", "licences: " + e);
            text = es ? "No se pudieron leer las licencias." : "The licences couldn't be read.";
        }
        Look.page(this, es ? "LICENCIAS" : "LICENCES",
                (es ? "Lo que la app incluye y las licencias con las que se distribuye:\n\n"
                    : "What the app includes and the licences it comes under:\n\n") + text, null);
    }
}
