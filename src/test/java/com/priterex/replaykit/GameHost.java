package com.priterex.replaykit;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.media.MediaRecorder;
import android.os.Looper;
import android.provider.MediaStore;

import androidx.core.content.FileProvider;

import com.priterex.replaykit.internal.ScreenRecordingService;
import com.unity3d.player.UnityPlayer;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowCamcorderProfile;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowMediaRecorder;

import androidsystem.MediaStoreProvider;
import androidsystem.ScreenCaptureConsent;

import java.io.FileOutputStream;
import java.io.PrintStream;
import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

/**
 * What surrounds the plug-in in a game, for the example and the tests: Unity's part (its activity,
 * and the messages that its stand-in prints) and Android's part (the main looper, the camera's
 * profiles, the media store, starting and binding the recording service, the user's answers to the
 * permission and screen-capture dialogs, and the device's encoder writing the recording).
 */
public class GameHost {
    /**
     * The part of a printed line after this prefix, for example
     * ReplayKitInternal.OnReplayKitRecordingStarted(""), is what gets queued.
     */
    private static final String SENT = "UnitySendMessage ";
    /**
     * The extras that the permission request intent carries and that its answer must carry back,
     * read and written by tap.
     */
    private static final String PERMISSION_NAMES = "android.content.pm.extra.REQUEST_PERMISSIONS_NAMES";
    private static final String PERMISSION_RESULTS = "android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS";
    /**
     * Static because System.out is replaced once per class load and not per instance. It is a
     * blocking queue because the service may print from its own thread while the test thread
     * reads.
     */
    private static final BlockingQueue<String> received = new LinkedBlockingQueue<>();

    static {
        // Keeps what the Unity stand-in prints, and prints it still.
        System.setOut(new PrintStream(System.out, true) {
            // Only println(String) is hooked; text printed through print or other println
            // overloads is not queued.
            @Override
            public void println(String line) {
                super.println(line);
                if (line != null && line.startsWith(SENT)) {
                    received.add(line.substring(SENT.length()));
                }
            }
        });
    }

    /**
     * setup() takes the activity through create, start and resume, so fragments can be added to it
     * at once.
     */
    private final ActivityController<Activity> screen = Robolectric.buildActivity(Activity.class).setup();
    /**
     * Not final, because recreate replaces it with the new activity.
     */
    Activity activity = screen.get();
    final ReplayKitHandler handler;
    final ScreenRecordingService service;

    /**
     * A game starting: its activity is Unity's current one when the plug-in is first asked for.
     */
    GameHost() throws Exception {
        // Set before getInstance below, so the handler is built against this activity.
        UnityPlayer.currentActivity = activity;
        // A new game process: the plug-in and the FileProvider start without what an earlier one kept.
        Field instance = ReplayKitHandler.class.getDeclaredField("INSTANCE");
        instance.setAccessible(true);
        instance.set(null, null);
        Field paths = FileProvider.class.getDeclaredField("sCache");
        paths.setAccessible(true);
        ((Map<?, ?>) paths.get(null)).clear();
        // The queue is static, so messages that an earlier instance never read would otherwise be
        // taken as this one's.
        received.clear();
        handler = ReplayKitHandler.getInstance();

        // What Android gives the plug-in when it binds its recording service.
        service = Robolectric.buildService(ScreenRecordingService.class).create().get();
        // Binding hands back this same service object, so recorder() reads the recorder the
        // plug-in is really using.
        shadowOf(activity.getApplication()).setComponentNameAndServiceForBindService(
                new ComponentName(activity, ScreenRecordingService.class), service.onBind(null));
        // Queries and inserts on media store content URIs go to MediaStoreProvider under
        // MediaStore.AUTHORITY.
        Robolectric.setupContentProvider(MediaStoreProvider.class, MediaStore.AUTHORITY);
    }

    /**
     * Starts recording as a game does, the user allowing what is asked, until Unity hears that it
     * started.
     */
    void startRecording(boolean mic) throws Exception {
        handler.startRecording(mic, 1, 0.5f);
        // With the microphone the permission dialog comes first and the screen-capture consent
        // second; without it only the consent is shown, so one tap.
        if (mic) {
            tap(true);
        }
        tap(true);
        assertEquals("ReplayKitInternal.OnReplayKitRecordingStarted(\"\")", awaitMessage());
    }

    /**
     * A whole recording of the given bytes, without the microphone; returns its path.
     */
    String record(byte[] frames) throws Exception {
        startRecording(false);
        encode(frames);
        handler.stopRecording();
        // stopRecording gives two messages, stopped and then available, which are drained here.
        awaitMessage();
        awaitMessage();
        // isRecording may still be true after both messages, so the path is read only once it
        // turns false.
        await(() -> !handler.isRecording());
        return handler.getRecordingPath();
    }

    /**
     * The user taps Allow or Deny on the dialog that the plug-in opened: the permission request, or
     * else the screen-capture consent.
     */
    void tap(boolean allow) throws Exception {
        // Runs the looper first, so the plug-in's posted work has opened the dialog before it is
        // looked for.
        idle();
        ShadowActivity.IntentForResult dialog = shadowOf(activity).getNextStartedActivityForResult();
        if (dialog == null) {
            throw new AssertionError("No dialog is open");
        }
        if (PackageManager.ACTION_REQUEST_PERMISSIONS.equals(dialog.intent.getAction())) {
            String[] names = dialog.intent.getStringArrayExtra(PERMISSION_NAMES);
            int[] results = new int[names.length];
            // Every name gets the same answer, for example RECORD_AUDIO with allow gives
            // PERMISSION_GRANTED.
            Arrays.fill(results, allow ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED);
            if (allow) {
                // The results array alone does not change the app's permission state, so a granted
                // answer is also recorded on the application for later permission checks to see.
                shadowOf(activity.getApplication()).grantPermissions(names);
            }
            Intent answer = new Intent().putExtra(PERMISSION_NAMES, names).putExtra(PERMISSION_RESULTS, results);
            // RESULT_OK is sent for Deny too, because the answer is carried in the results array.
            shadowOf(activity).receiveResult(dialog.intent, Activity.RESULT_OK, answer);
        } else {
            // Allow returns RESULT_OK with the consent data; Deny returns RESULT_CANCELED with no
            // data.
            shadowOf(activity).receiveResult(dialog.intent, allow ? Activity.RESULT_OK : Activity.RESULT_CANCELED,
                    allow ? ScreenCaptureConsent.allow() : null);
        }
        idle();
    }

    /**
     * The activity is destroyed and made anew, as on a rotation, while a dialog may be open.
     */
    void recreate() {
        // The recreated activity replaces the field, so tap then reads the dialog from the new
        // one.
        activity = screen.recreate().get();
    }

    /**
     * The recorder that the service is recording with.
     */
    ShadowMediaRecorder recorder() throws Exception {
        // mMediaRecorder is read by reflection, so renaming that field in ScreenRecordingService
        // breaks this method.
        Field field = ScreenRecordingService.class.getDeclaredField("mMediaRecorder");
        field.setAccessible(true);
        return shadowOf((MediaRecorder) field.get(service));
    }

    /**
     * Writes into the recording's file what a device's encoder would.
     */
    void encode(byte[] frames) throws Exception {
        // Opened in append mode, so several encode calls add up, for example 3 bytes and then 2
        // give a 5-byte file. The recorder must already have an output path, that is, the
        // recording must have started.
        try (FileOutputStream out = new FileOutputStream(recorder().getOutputPath(), true)) {
            out.write(frames);
        }
    }

    /**
     * The next message that Unity receives, as GameObject.Method("message").
     */
    String awaitMessage() throws InterruptedException {
        await(() -> !received.isEmpty());
        // Messages come out in the order they were printed.
        return received.poll();
    }

    /**
     * Whether a message is waiting, after the main looper ran.
     */
    boolean hasMessage() {
        idle();
        return !received.isEmpty();
    }

    /**
     * Runs the main looper until the condition holds, for ten seconds at most.
     */
    static void await(BooleanSupplier condition) throws InterruptedException {
        long end = System.nanoTime() + TimeUnit.SECONDS.toNanos(10);
        // The looper runs once before the first check, so a message that is already due is seen
        // without sleeping.
        idle();
        while (!condition.getAsBoolean()) {
            if (System.nanoTime() > end) {
                throw new AssertionError("Waited ten seconds in vain");
            }
            // The pause lets the service's own thread move on between runs of the paused main
            // looper.
            Thread.sleep(5);
            idle();
        }
    }

    static void idle() {
        // Runs every task due on the paused main looper now.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * A back camera whose recorder offers the given quality.
     */
    public static void addCameraProfile(int quality, int width, int height, int videoBitRate) {
        Camera.CameraInfo info = new Camera.CameraInfo();
        info.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        ShadowCamera.addCameraInfo(0, info);
        // Camera 0 gets a profile in which only the video bit rate, 30 frames per second and the
        // given size are non-zero; the rest are left at 0.
        ShadowCamcorderProfile.addProfile(0, quality, ShadowCamcorderProfile.createProfile(0, quality, 0, 0,
                videoBitRate, 30, width, height, 0, 0, 0, 0));
    }
}
