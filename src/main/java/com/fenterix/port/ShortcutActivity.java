/*
 * Shows a one-button page, in Spanish or English as Look.es() picks, that asks the launcher to pin
 * a shortcut which starts the game. The TextView that Look.page returns doubles as the status line
 * for the outcome. pin() first checks that the launcher can pin at all. It then builds the
 * shortcut from the app's own launch intent and reports whether the request was taken.
 */
package com.fenterix.port;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ShortcutInfo;
import android.content.pm.ShortcutManager;
import android.graphics.drawable.Icon;
import android.os.Bundle;
import android.util.Log;
import android.widget.Button;
import android.widget.TextView;

/** Asks the launcher to pin a home-screen shortcut that starts the game. */
public class ShortcutActivity extends Activity {

    /**
     * Whether the page is in Spanish, read once in onCreate and used again for every status text
     * pin() writes.
     */
    private boolean es;
    private TextView status;

    @Override
    protected void onCreate(Bundle b) {
        super.onCreate(b);
        es = Look.es();
        Button main = Look.button(this, es ? "Añadir a la pantalla de inicio" : "Add to the home screen", true);
        main.setOnClickListener(v -> pin());
        status = Look.page(this, es ? "ACCESO DIRECTO" : "SHORTCUT",
                es ? "Pone en la pantalla de inicio un acceso directo que abre el juego. El lanzador te pide confirmarlo."
                   : "Puts a shortcut on the home screen that opens the game. The launcher asks you to confirm it.",
                main);
    }

    private void pin() {
        ShortcutManager shortcuts = getSystemService(ShortcutManager.class);
        // A missing ShortcutManager or a launcher that can't pin ends here, with advice to drag
        // the icon instead.
        if (shortcuts == null || !shortcuts.isRequestPinShortcutSupported()) {
            status.setTextColor(Look.ALERT);
            status.setText(es ? "Este lanzador no puede fijar accesos directos. Arrastra el icono de la app desde la lista de apps."
                              : "This launcher can't pin shortcuts. Drag the app's icon from the app list instead.");
            return;
        }
        // The shortcut starts the app as its icon does, through the entry, which goes on to the game.
        Intent start = getPackageManager().getLaunchIntentForPackage(getPackageName());
        // The id is fixed as "game", so asking again refers to the same shortcut; the label and
        // icon are the app's own.
        ShortcutInfo info = new ShortcutInfo.Builder(this, "game")
                .setShortLabel(getString(R.string.app_name))
                .setIcon(Icon.createWithResource(this, R.mipmap.ic_launcher))
                .setIntent(start)
                .build();
        // With a null callback the app never learns whether the user confirmed; asked only says
        // whether the launcher took the request.
        boolean asked = shortcuts.requestPinShortcut(info, null);
        Log.i("MH3U", "shortcut: pin " + (asked ? "asked" : "refused by the launcher"));
        status.setTextColor(asked ? Look.GOLD : Look.ALERT);
        status.setText(asked
                ? (es ? "Pedido: confirma el acceso directo en el lanzador." : "Asked: confirm the shortcut in the launcher.")
                : (es ? "El lanzador no aceptó el acceso directo." : "The launcher didn't take the shortcut."));
    }
}
