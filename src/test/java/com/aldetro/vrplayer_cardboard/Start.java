package com.aldetro.vrplayer_cardboard;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Starts the program, MainActivityLauncher, under Robolectric as its Android host, and prints
 * the main menu's entries once it shows. Not a test: the README's start command runs it.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

    @Test
    public void start() throws Exception {
        MainActivityLauncher activity = Host.start();
        System.out.println("Main menu of " + activity.getString(R.string.app_name) + ":");
        for (String entry : Host.menuEntries(activity)) {
            System.out.println("  " + entry);
        }
    }
}
