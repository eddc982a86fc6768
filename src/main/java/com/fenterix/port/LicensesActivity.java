// Placeholder until its issue fills it
package com.fenterix.port;

public class LicensesActivity extends android.app.Activity {
}
