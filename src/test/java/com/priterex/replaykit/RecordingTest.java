/*
 * Tests the recording lifecycle on a 720x1280 portrait screen with a back camera offering 720p at
 * 5 Mbps. Each test drives ReplayKitHandler through a new GameHost and checks the Unity messages
 * in order, the recorder's settings and the file it leaves. Two shadows act as a device's
 * MediaRecorder, one refusing to start with the microphone and one throwing when stopped with no
 * frames written, to cover the failure paths. Other tests cover denied dialogs, dialogs that
 * outlive a recreated activity and stop or start calls made in the wrong state.
 */
package com.priterex.replaykit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.media.CamcorderProfile;
import android.media.MediaRecorder;

import com.priterex.replaykit.interfaces.IPermissionRequestCallback;
import com.priterex.replaykit.interfaces.IScreenRecorderPermissionRequestCallback;
import com.priterex.replaykit.internal.PermissionRequestFragment;
import com.priterex.replaykit.internal.ScreenRecorderPermissionFragment;
import com.priterex.replaykit.utils.Helper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowMediaRecorder;

import androidsystem.ScreenCaptureConsent;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-port-xhdpi")
public class RecordingTest {
    /**
     * Every message goes to this GameObject, and the method and argument follow it.
     */
    private static final String UNITY = "ReplayKitInternal.";
    private GameHost game;

    /**
     * A device's recorder while another app holds the microphone: it can't start with it.
     */
    @Implements(MediaRecorder.class)
    public static class MicrophoneInUse extends ShadowMediaRecorder {
        @Implementation
        protected void start() {
            // Only the microphone source fails; a recording with any other source or none starts
            // as usual.
            if (getAudioSource() == MediaRecorder.AudioSource.MIC) {
                throw new IllegalStateException("start failed");
            }
            super.start();
        }
    }

    /**
     * As on a device, stopping a recorder that wrote no frames throws.
     */
    @Implements(MediaRecorder.class)
    public static class DeviceRecorder extends ShadowMediaRecorder {
        @Implementation
        protected void stop() {
            // Stops first so the shadow's state changes as on a device, then throws when the
            // output file is still empty.
            super.stop();
            if (new File(getOutputPath()).length() == 0) {
                throw new RuntimeException("stop failed");
            }
        }
    }

    @Before
    public void startGame() throws Exception {
        // Registered before GameHost is built, so the camera and its 720p profile exist when the
        // plug-in first looks for them.
        GameHost.addCameraProfile(CamcorderProfile.QUALITY_720P, 1280, 720, 5000000);
        game = new GameHost();
    }

    @Test
    public void startThenStopGivesTheRecording() throws Exception {
        game.startRecording(true);
        assertTrue(game.handler.isRecording());
        ShadowMediaRecorder recorder = game.recorder();
        // Width 720 and height 1280 follow the portrait screen, not the profile's landscape
        // 1280x720.
        assertEquals(720, recorder.getVideoWidth());
        assertEquals(1280, recorder.getVideoHeight());
        // Pins the bit rate the plug-in sets, 2,750,000, which differs from the profile's
        // 5,000,000.
        assertEquals(2750000, recorder.getVideoEncodingBitRate());
        assertEquals(MediaRecorder.AudioSource.MIC, recorder.getAudioSource());
        // Three bytes written here make the 3-byte file checked below.
        game.encode(new byte[]{1, 2, 3});

        game.handler.stopRecording();
        assertEquals(UNITY + "OnReplayKitRecordingStopped(\"\")", game.awaitMessage());
        String available = game.awaitMessage();
        String path = game.handler.getRecordingPath();
        // The available message carries the same path that getRecordingPath returns.
        assertEquals(UNITY + "OnReplayKitRecordingAvailable(\"" + path + "\")", available);
        File file = new File(path);
        assertEquals(Helper.getRecordingsFolder(game.activity, false), file.getParent());
        assertTrue(path.endsWith(".mp4"));
        assertEquals(3, file.length());
        assertTrue(game.handler.isPreviewAvailable());
        // Waits until the service has finished, so the test ends with no recording running.
        GameHost.await(() -> !game.handler.isRecording());
    }

    @Test
    public void audioSourceFollowsMicrophoneAndAppAudioPriority() throws Exception {
        game.handler.setIsAppAudioPriorityOverMicrophone(true);
        game.startRecording(true);
        // With app audio given priority, the microphone recording uses the CAMCORDER source
        // instead of MIC.
        assertEquals(MediaRecorder.AudioSource.CAMCORDER, game.recorder().getAudioSource());
        game.handler.stopRecording();
        game.awaitMessage();
        game.awaitMessage();
        GameHost.await(() -> !game.handler.isRecording());

        // From Android 14 the consent is asked for again; without the microphone no source is set.
        game.handler.startRecording(false, 1, 0.5f);
        game.tap(true);
        assertEquals(UNITY + "OnReplayKitRecordingStarted(\"\")", game.awaitMessage());
        assertEquals(0, game.recorder().getAudioSource());
    }

    @Test
    @Config(shadows = MicrophoneInUse.class)
    public void recorderThatCannotStartFails() throws Exception {
        game.handler.startRecording(true, 1, 0.5f);
        game.tap(true);
        game.tap(true);
        // Both dialogs were allowed, so the failure comes from the recorder's start and is
        // reported as START_RECORDING_FAILED.
        assertEquals(UNITY + "OnReplayKitRecordingFailed(\"START_RECORDING_FAILED\")", game.awaitMessage());
        GameHost.await(() -> !game.handler.isRecording());
    }

    @Test
    @Config(shadows = DeviceRecorder.class)
    public void stopRightAfterStartGivesNoRecording() throws Exception {
        game.handler.startRecording(false, 1, 0.5f);
        game.tap(true);
        // The service is setting up on its own thread.
        game.handler.stopRecording();
        assertEquals(UNITY + "OnReplayKitRecordingStarted(\"\")", game.awaitMessage());
        assertEquals(UNITY + "OnReplayKitRecordingStopped(\"\")", game.awaitMessage());
        // Stopped before any frame was encoded, the recorder throws on stop; Unity hears started,
        // stopped, then a failure with UNKNOWN.
        assertEquals(UNITY + "OnReplayKitRecordingFailed(\"UNKNOWN\")", game.awaitMessage());
        GameHost.await(() -> !game.handler.isRecording());
        assertFalse(game.handler.isPreviewAvailable());

        // The older controller, which records on the calling thread, the same.
        ScreenRecorderController older = new ScreenRecorderController(game.handler);
        // The older controller takes the quality, consent data and flags as arguments and asks the
        // user for nothing.
        older.startRecording(false, CamcorderProfile.QUALITY_720P, 0.5f, false, ScreenCaptureConsent.allow(), false);
        assertEquals(UNITY + "OnReplayKitRecordingStarted(\"\")", game.awaitMessage());
        older.stopRecording();
        assertEquals(UNITY + "OnReplayKitRecordingStopped(\"\")", game.awaitMessage());
        // The older controller reports the same failure with the text Failure while recording
        // instead of UNKNOWN.
        assertEquals(UNITY + "OnReplayKitRecordingFailed(\"Failure while recording\")", game.awaitMessage());
    }

    @Test
    public void deniedMicrophoneFails() throws Exception {
        game.handler.startRecording(true, 1, 0.5f);
        game.tap(false);
        assertEquals(UNITY + "OnReplayKitRecordingFailed(\"MICROPHONE_PERMISSION_UNAVAILABLE\")", game.awaitMessage());
    }

    @Test
    public void deniedConsentFails() throws Exception {
        game.handler.startRecording(false, 1, 0.5f);
        game.tap(false);
        assertEquals(UNITY + "OnReplayKitRecordingFailed(\"SCREEN_RECORDING_PERMISSION_UNAVAILABLE\")", game.awaitMessage());
        assertFalse(game.handler.isRecording());
    }

    @Test
    public void dialogsAnswerTheirCallersAfterTheActivityIsRecreated() throws Exception {
        List<String> answers = new ArrayList<>();
        PermissionRequestFragment.requestPermissions(game.activity, new ArrayList<>(List.of(Manifest.permission.RECORD_AUDIO)),
                new IPermissionRequestCallback() {
                    public void onPermissionGrant() { answers.add("granted"); }
                    public void onPermissionDeny() { answers.add("denied"); }
                });
        // The activity is recreated while the permission dialog is open, and the answer then comes
        // to the new activity.
        game.recreate();
        game.tap(true);

        ScreenRecorderPermissionFragment consent = new ScreenRecorderPermissionFragment();
        consent.setListener(new IScreenRecorderPermissionRequestCallback() {
            public void onScreenRecordingPermissionGranted(Intent data) { answers.add("allowed"); }
            public void onScreenRecordingPermissionDenied(String message) { answers.add(message); }
        });
        // Adding the fragment opens the consent dialog once the looper runs.
        game.activity.getFragmentManager().beginTransaction().add(android.R.id.content, consent).commit();
        GameHost.idle();
        game.recreate();
        game.tap(false);

        // Each callback was called once, in order, even though both dialogs were answered after a
        // recreation.
        assertEquals(List.of("granted", "SCREEN_RECORDING_PERMISSION_UNAVAILABLE"), answers);
        // Neither dialog was opened again.
        assertNull(shadowOf(game.activity).getNextStartedActivityForResult());
    }

    @Test
    public void stopWithNothingRecordingFails() throws Exception {
        game.handler.stopRecording();
        // Stopping before any recording has bound the service fails with this text.
        assertEquals(UNITY + "OnReplayKitRecordingFailed(\"Screen recording service is null. This means you don't have any active recording yet!\")",
                game.awaitMessage());
    }

    @Test
    public void secondStartWhileRecordingIsIgnored() throws Exception {
        game.startRecording(false);
        ShadowApplication android = shadowOf(game.activity.getApplication());
        // Clears the first start's service, so the check below sees only what the second start
        // does.
        android.clearStartedServices();

        game.handler.startRecording(false, 1, 0.5f);
        assertNull(android.getNextStartedService());
        // hasMessage runs the looper first, so a message that the second start posted would be
        // seen.
        assertFalse(game.hasMessage());
        assertTrue(game.handler.isRecording());
    }
}
