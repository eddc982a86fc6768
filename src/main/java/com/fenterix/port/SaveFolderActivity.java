// Placeholder until its issue fills it
package com.fenterix.port;

public class SaveFolderActivity extends android.app.Activity {
    static void gate(android.app.Activity activity, Runnable go) { go.run(); }
}
