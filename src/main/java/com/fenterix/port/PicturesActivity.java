// Placeholder until its issue fills it
package com.fenterix.port;

public class PicturesActivity extends android.app.Activity {
}
