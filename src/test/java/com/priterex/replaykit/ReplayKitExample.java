package com.priterex.replaykit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The plug-in as a Unity game drives it, with Android's host under Robolectric. Run it with
 * mvn -q test -Dtest=ReplayKitExample; every line that Unity receives is printed.
 */
@RunWith(RobolectricTestRunner.class)
public class ReplayKitExample {
    @Test
    public void run() throws Exception {
        GameHost game = new GameHost();
        ReplayKitHandler replayKit = game.handler;

        replayKit.initialise();
        game.awaitMessage();
        System.out.println("isRecordingApiAvailable: " + replayKit.isRecordingApiAvailable());
        replayKit.showMessage("Hello from the game");
        GameHost.idle();
        System.out.println("Toast: " + org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
    }
}
