/*
 * Stand-in for SDL's controller manager (org.libsdl.app.SDLControllerManager), which no package
 * registry serves: only the input report and the keyboard and mouse check the app asks for,
 * worked out from the input devices the system reports.
 */
package org.libsdl.app;

import android.view.InputDevice;

public class SDLControllerManager {

    /** keyboardMouse()'s bits. */
    public static final int KEYBOARD = 1, MOUSE = 2;

    private static String report;

    /** One line a device: its id, name and what it is. fresh asks the system again. */
    public static synchronized String inputReport(boolean fresh) {
        if (report != null && !fresh) return report;
        StringBuilder out = new StringBuilder();
        for (int id : InputDevice.getDeviceIds()) {
            InputDevice d = InputDevice.getDevice(id);
            if (d == null) continue;
            out.append("input ").append(id).append(": ").append(d.getName())
                    .append(d.isVirtual() ? " (virtual)" : "")
                    .append(", ").append(kinds(d.getSources(), d.getKeyboardType())).append('\n');
        }
        report = out.length() > 0 ? out.toString() : "input: no devices\n";
        return report;
    }

    /** Which of a real keyboard and a mouse are connected: KEYBOARD and MOUSE bits. */
    public static int keyboardMouse() {
        int found = 0;
        for (int id : InputDevice.getDeviceIds()) {
            InputDevice d = InputDevice.getDevice(id);
            if (d == null || d.isVirtual()) continue;
            if (d.getKeyboardType() == InputDevice.KEYBOARD_TYPE_ALPHABETIC) found |= KEYBOARD;
            if ((d.getSources() & InputDevice.SOURCE_MOUSE) == InputDevice.SOURCE_MOUSE) found |= MOUSE;
        }
        return found;
    }

    private static String kinds(int sources, int keyboard) {
        StringBuilder k = new StringBuilder();
        if ((sources & InputDevice.SOURCE_GAMEPAD) == InputDevice.SOURCE_GAMEPAD) k.append("gamepad ");
        if ((sources & InputDevice.SOURCE_JOYSTICK) == InputDevice.SOURCE_JOYSTICK) k.append("joystick ");
        if ((sources & InputDevice.SOURCE_MOUSE) == InputDevice.SOURCE_MOUSE) k.append("mouse ");
        if ((sources & InputDevice.SOURCE_TOUCHSCREEN) == InputDevice.SOURCE_TOUCHSCREEN) k.append("touch ");
        if (keyboard == InputDevice.KEYBOARD_TYPE_ALPHABETIC) k.append("keyboard ");
        else if (keyboard == InputDevice.KEYBOARD_TYPE_NON_ALPHABETIC) k.append("keys ");
        return k.length() > 0 ? k.toString().trim() : "other";
    }
}
