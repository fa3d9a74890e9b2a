/*
 * Runs the plug-in's handler inside a GameHost under Robolectric. Initialising must send Unity the
 * success message with an empty argument and leave the recording API reported as available, and
 * showMessage must show its text as a toast, which is read only after the host has idled.
 */
package com.priterex.replaykit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ReplayKitHandlerTest {
    private GameHost game;

    @Before
    public void startGame() throws Exception {
        game = new GameHost();
    }

    @Test
    public void initialiseReachesUnity() throws Exception {
        game.handler.initialise();
        assertEquals("ReplayKitInternal.OnReplayKitInitialiseSuccess(\"\")", game.awaitMessage());
        assertTrue(game.handler.isRecordingApiAvailable());
    }

    @Test
    public void showMessageShowsToast() {
        game.handler.showMessage("Saved!");
        GameHost.idle();
        assertEquals("Saved!", ShadowToast.getTextOfLatestToast());
    }
}
