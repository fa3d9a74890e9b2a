package com.priterex.replaykit;

import android.media.CamcorderProfile;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

/**
 * The plug-in as a Unity game drives it, with Android's host under Robolectric. Run it with
 * mvn -q test -Dtest=ReplayKitExample; every line that Unity receives is printed.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-port-xhdpi")
public class ReplayKitExample {
    @Test
    public void run() throws Exception {
        // A phone whose back camera records 720p.
        GameHost.addCameraProfile(CamcorderProfile.QUALITY_720P, 1280, 720, 5000000);
        GameHost game = new GameHost();
        ReplayKitHandler replayKit = game.handler;

        replayKit.initialise();
        game.awaitMessage();
        System.out.println("isRecordingApiAvailable: " + replayKit.isRecordingApiAvailable());
        replayKit.showMessage("Hello from the game");
        GameHost.idle();
        System.out.println("Toast: " + ShadowToast.getTextOfLatestToast());

        // Record with the microphone; the player allows the microphone, then the screen capture.
        replayKit.startRecording(true, 1, 0.5f);
        game.tap(true);
        game.tap(true);
        game.awaitMessage();
        System.out.println("isRecording: " + replayKit.isRecording());
        game.encode(new byte[4096]);
        replayKit.stopRecording();
        game.awaitMessage();
        game.awaitMessage();
        String path = replayKit.getRecordingPath();
        System.out.println("Recording: " + path + " (" + new File(path).length() + " bytes)");
    }
}
