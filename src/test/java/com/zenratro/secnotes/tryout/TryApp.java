package com.zenratro.secnotes.tryout;

import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.notification.Failure;

/**
 * Starts the app under Robolectric from a plain main(), for a person to try it (no emulator, no window):
 *   see README, "Start the app"
 * Robolectric only offers its sandbox through its JUnit runner, so main() runs TryAppSession with JUnitCore.
 * Commands are read from standard input (see TryAppSession); without input a short demo script runs.
 */
public class TryApp {
    public static void main(String[] args) {
        System.setProperty("robolectric.usePreinstrumentedJars", "false");
        // JUnitCore.run prints nothing itself, so the failures' traces are printed below.
        Result r = new JUnitCore().run(TryAppSession.class);
        for (Failure f : r.getFailures()) {
            System.err.println(f.getTrace());
        }
        // Exits with code 1 when the session failed, so a calling script can tell.
        System.exit(r.wasSuccessful() ? 0 : 1);
    }
}
