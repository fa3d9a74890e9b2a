package com.priterex.replaykit;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.hardware.Camera;
import android.media.CamcorderProfile;
import android.os.Looper;

import com.unity3d.player.UnityPlayer;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowCamcorderProfile;
import org.robolectric.shadows.ShadowCamera;

import java.io.OutputStream;
import java.io.PrintStream;
import java.lang.reflect.Field;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * What surrounds the plug-in in a game, for the example and the tests: Unity's part (its activity,
 * and the messages that its stand-in prints) and Android's part (the main looper, the camera's
 * profiles).
 */
public class GameHost {
    private static final String SENT = "UnitySendMessage ";
    private static final BlockingQueue<String> received = new LinkedBlockingQueue<>();

    static {
        // Keeps what the Unity stand-in prints, and prints it still.
        System.setOut(new PrintStream(System.out, true) {
            @Override
            public void println(String line) {
                super.println(line);
                if (line != null && line.startsWith(SENT)) {
                    received.add(line.substring(SENT.length()));
                }
            }
        });
    }

    final Activity activity;
    final ReplayKitHandler handler;

    /**
     * A game starting: its activity is Unity's current one when the plug-in is first asked for.
     */
    GameHost() throws Exception {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        UnityPlayer.currentActivity = activity;
        Field instance = ReplayKitHandler.class.getDeclaredField("INSTANCE");
        instance.setAccessible(true);
        instance.set(null, null);
        received.clear();
        handler = ReplayKitHandler.getInstance();
    }

    /**
     * The next message that Unity receives, as GameObject.Method("message"); waits up to ten
     * seconds while the main looper runs.
     */
    String awaitMessage() throws InterruptedException {
        long end = System.nanoTime() + TimeUnit.SECONDS.toNanos(10);
        while (System.nanoTime() < end) {
            idle();
            String message = received.poll(10, TimeUnit.MILLISECONDS);
            if (message != null) {
                return message;
            }
        }
        throw new AssertionError("Unity received nothing");
    }

    /**
     * Whether a message is waiting, after the main looper ran.
     */
    boolean hasMessage() {
        idle();
        return !received.isEmpty();
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * A back camera whose recorder offers the given quality.
     */
    public static void addCameraProfile(int quality, int width, int height, int videoBitRate) {
        Camera.CameraInfo info = new Camera.CameraInfo();
        info.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        ShadowCamera.addCameraInfo(0, info);
        ShadowCamcorderProfile.addProfile(0, quality, ShadowCamcorderProfile.createProfile(0, quality, 0, 0,
                videoBitRate, 30, width, height, 0, 0, 0, 0));
    }
}
