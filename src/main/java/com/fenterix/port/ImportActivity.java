// Placeholder until its issue fills it
package com.fenterix.port;

public class ImportActivity extends android.app.Activity {
    static void keepOff(java.io.File target, String name) throws java.io.IOException {}
}
