// Placeholder until its issue fills it
package com.fenterix.port;

public class ShortcutActivity extends android.app.Activity {
}
