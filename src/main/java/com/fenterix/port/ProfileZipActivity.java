// Placeholder until its issue fills it
package com.fenterix.port;

public class ProfileZipActivity extends android.app.Activity {
}
