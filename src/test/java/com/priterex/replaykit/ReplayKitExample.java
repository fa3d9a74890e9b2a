/*
 * Walks the whole plug-in API in the order a game uses it, printing each result instead of
 * asserting it. It sets up a 720p back camera and a GameHost, records with the microphone while
 * answering both dialogs, and feeds the recorder 4096 bytes. It then previews, shares, saves to
 * the gallery and discards the recording. After every call that sends a Unity message, the message
 * is drained with awaitMessage so the next step starts from an empty queue.
 */
package com.priterex.replaykit;

import static org.robolectric.Shadows.shadowOf;

import android.content.ContentUris;
import android.content.Intent;
import android.database.Cursor;
import android.media.CamcorderProfile;
import android.net.Uri;
import android.provider.MediaStore;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.Arrays;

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
        // initialise sends one message, which is drained without being checked.
        game.awaitMessage();
        System.out.println("isRecordingApiAvailable: " + replayKit.isRecordingApiAvailable());
        replayKit.showMessage("Hello from the game");
        // The toast is posted to the main looper, so the looper runs before the toast's text is
        // read.
        GameHost.idle();
        System.out.println("Toast: " + ShadowToast.getTextOfLatestToast());

        // Record with the microphone; the player allows the microphone, then the screen capture.
        replayKit.startRecording(true, 1, 0.5f);
        game.tap(true);
        game.tap(true);
        // Drains the started message once both dialogs are allowed.
        game.awaitMessage();
        System.out.println("isRecording: " + replayKit.isRecording());
        // 4096 zero bytes stand in for the frames a device's encoder would write.
        game.encode(new byte[4096]);
        replayKit.stopRecording();
        // Stopping sends two messages, stopped and then available, and both are drained before the
        // path is read.
        game.awaitMessage();
        game.awaitMessage();
        String path = replayKit.getRecordingPath();
        System.out.println("Recording: " + path + " (" + new File(path).length() + " bytes)");

        // The player opens the recording, shares it, saves it to the gallery, then discards it.
        System.out.println("previewRecording: " + replayKit.previewRecording());
        // Prints the player intent that previewRecording started.
        printStarted(game);
        replayKit.sharePreviewRecording("My best run", "Replay");
        printStarted(game);
        replayKit.savePreviewRecordingToGallery("clip");
        game.awaitMessage();
        Uri gallery = MediaStore.Video.Media.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY);
        try (Cursor rows = game.activity.getContentResolver().query(gallery, null, null, null, null)) {
            // The gallery holds only this run's save, so the last row is the video just saved.
            rows.moveToLast();
            Uri saved = ContentUris.withAppendedId(gallery, rows.getLong(rows.getColumnIndexOrThrow(MediaStore.MediaColumns._ID)));
            try (InputStream in = game.activity.getContentResolver().openInputStream(saved)) {
                byte[] bytes = in.readAllBytes();
                System.out.println("Gallery: " + saved + " "
                        + rows.getString(rows.getColumnIndexOrThrow(MediaStore.MediaColumns.RELATIVE_PATH)) + "/"
                        + rows.getString(rows.getColumnIndexOrThrow(MediaStore.MediaColumns.DISPLAY_NAME)) + " (" + bytes.length
                        + " bytes, equal to the recording's: " + Arrays.equals(bytes, Files.readAllBytes(new File(path).toPath())) + ")");
            }
        }
        // After the discard, the file should be gone and no preview offered.
        System.out.println("discardRecording: " + replayKit.discardRecording() + ", file exists: " + new File(path).exists()
                + ", isPreviewAvailable: " + replayKit.isPreviewAvailable());
    }

    private static void printStarted(GameHost game) {
        // Expects an activity to have been started; with none, the null intent throws on
        // getAction.
        Intent intent = shadowOf(game.activity).getNextStartedActivity();
        // The share is wrapped in a chooser, so the send intent inside it is printed after the
        // chooser's action.
        if (Intent.ACTION_CHOOSER.equals(intent.getAction())) {
            System.out.print("Started " + intent.getAction() + " of ");
            intent = intent.getParcelableExtra(Intent.EXTRA_INTENT);
        } else {
            System.out.print("Started ");
        }
        // A preview carries its URI as the intent's data, while a share carries it as
        // EXTRA_STREAM.
        Uri uri = intent.getData() != null ? intent.getData() : intent.getParcelableExtra(Intent.EXTRA_STREAM);
        System.out.println(intent.getAction() + " type " + intent.getType() + " uri " + uri
                + (intent.hasExtra(Intent.EXTRA_TEXT) ? " text \"" + intent.getStringExtra(Intent.EXTRA_TEXT)
                + "\" subject \"" + intent.getStringExtra(Intent.EXTRA_SUBJECT) + "\"" : ""));
    }
}
