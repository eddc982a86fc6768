// Placeholder until its issue fills it
package com.fenterix.port;

public class DriverActivity extends android.app.Activity {
}
