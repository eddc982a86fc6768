// Placeholder until its issue fills it
package com.fenterix.port;

final class SecondScreen {
    SecondScreen(GameActivity game) {}
    void watch() {}
    void setStarted(boolean started) {}
    void setWanted(boolean wanted) {}
    void stop() {}
}
