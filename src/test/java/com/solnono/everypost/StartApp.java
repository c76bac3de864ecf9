package com.solnono.everypost;

import org.junit.Test;

/**
 * The start command (README): launches the app from its launcher against the backend replacement
 * and prints what the screen then shows.
 */
public class StartApp extends AppHarness {

    @Test
    public void start() {
        System.out.println(screenText(launch()));
    }
}
