/*
 * Tests what the plug-in does with a finished recording: previewing it, sharing it, saving it to
 * the gallery and discarding it. Each test builds a new GameHost and first calls the operation
 * with no recording, expecting a refusal, a failure message or nothing started. It then records
 * FRAMES through GameHost.record and checks the intent or the media store row, reading the bytes
 * back through the content URI. Matching bytes show that the file reached through the FileProvider
 * or the media store is the recording itself.
 */
package com.priterex.replaykit;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.InputStream;

@RunWith(RobolectricTestRunner.class)
public class RecordingFileTest {
    /**
     * Six distinct bytes, so reading them back equal shows the recording's own content was served.
     */
    private static final byte[] FRAMES = {4, 8, 15, 16, 23, 42};
    private GameHost game;

    @Before
    public void startGame() throws Exception {
        game = new GameHost();
    }

    /**
     * Only the file's name follows the path name, so the recording must lie directly in the folder
     * that the FileProvider maps to replaykit_recordings.
     */
    private Uri contentUri(String path) {
        return Uri.parse("content://com.priterex.replaykit.replaykit.fileprovider/replaykit_recordings/" + new File(path).getName());
    }

    @Test
    public void previewStartsThePlayerOnTheContentUri() throws Exception {
        // With no recording yet, the preview is refused.
        assertFalse(game.handler.previewRecording());

        String path = game.record(FRAMES);
        assertTrue(game.handler.previewRecording());
        Intent player = shadowOf(game.activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, player.getAction());
        assertEquals("video/mp4", player.getType());
        assertEquals(contentUri(path), player.getData());
        // Without the read grant the player could not open the content URI.
        assertTrue((player.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        // The player reads the recording through the plug-in's FileProvider.
        try (InputStream in = game.activity.getContentResolver().openInputStream(player.getData())) {
            assertArrayEquals(FRAMES, in.readAllBytes());
        }
    }

    @Test
    public void shareOffersTheVideoWithTextAndSubject() throws Exception {
        game.handler.sharePreviewRecording("Look", "My clip");
        // With no recording, sharing starts nothing and sends no message that is checked here.
        assertNull(shadowOf(game.activity).getNextStartedActivity());

        String path = game.record(FRAMES);
        game.handler.sharePreviewRecording("Look", "My clip");
        Intent chooser = shadowOf(game.activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The chooser carries the send intent as its EXTRA_INTENT.
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("video/mp4", share.getType());
        assertEquals(contentUri(path), share.getParcelableExtra(Intent.EXTRA_STREAM));
        assertEquals("Look", share.getStringExtra(Intent.EXTRA_TEXT));
        assertEquals("My clip", share.getStringExtra(Intent.EXTRA_SUBJECT));
        assertTrue((share.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
    }

    @Test
    public void saveToGalleryPublishesAMediaStoreVideo() throws Exception {
        game.handler.savePreviewRecordingToGallery("clip");
        // Saving before any recording fails with PREVIEW_UNAVAILABLE.
        assertEquals("ReplayKitInternal.OnReplayKitPreviewSaveFailed(\"PREVIEW_UNAVAILABLE\")", game.awaitMessage());

        game.record(FRAMES);
        game.handler.savePreviewRecordingToGallery("clip");
        assertEquals("ReplayKitInternal.OnReplayKitPreviewSaveSuccess(\"\")", game.awaitMessage());
        // Taken just before the unnamed save, so the time used as its name must fall between this
        // value and the time read after the query.
        long before = System.currentTimeMillis();
        game.handler.savePreviewRecordingToGallery("");
        // Drains the second save's message so the queue is empty for what follows.
        game.awaitMessage();

        ContentResolver resolver = game.activity.getContentResolver();
        Uri collection = MediaStore.Video.Media.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY);
        try (Cursor rows = resolver.query(collection, null, null, null, null)) {
            // Two rows: the one named clip and the one named by time.
            assertEquals(2, rows.getCount());
            rows.moveToFirst();
            assertEquals("clip", rows.getString(rows.getColumnIndexOrThrow(MediaStore.MediaColumns.TITLE)));
            assertEquals("clip", rows.getString(rows.getColumnIndexOrThrow(MediaStore.MediaColumns.DISPLAY_NAME)));
            assertEquals("video/mp4", rows.getString(rows.getColumnIndexOrThrow(MediaStore.MediaColumns.MIME_TYPE)));
            // Pins the relative path as Movies/ followed by com.priterex.replaykit.
            assertEquals("Movies/com.priterex.replaykit", rows.getString(rows.getColumnIndexOrThrow(MediaStore.MediaColumns.RELATIVE_PATH)));
            // IS_PENDING 0 means the entry is published and not still being written.
            assertEquals(0, rows.getInt(rows.getColumnIndexOrThrow(MediaStore.MediaColumns.IS_PENDING)));
            Uri saved = ContentUris.withAppendedId(collection, rows.getLong(rows.getColumnIndexOrThrow(MediaStore.MediaColumns._ID)));
            try (InputStream in = resolver.openInputStream(saved)) {
                assertArrayEquals(FRAMES, in.readAllBytes());
            }
            // Without a name, the time in milliseconds names it.
            rows.moveToNext();
            long named = Long.parseLong(rows.getString(rows.getColumnIndexOrThrow(MediaStore.MediaColumns.DISPLAY_NAME)));
            assertTrue(named >= before && named <= System.currentTimeMillis());
        }

        // A recording whose file is gone is reported as not saved, and leaves no entry behind.
        new File(game.handler.getRecordingPath()).delete();
        game.handler.savePreviewRecordingToGallery("lost");
        assertEquals("ReplayKitInternal.OnReplayKitPreviewSaveFailed(\"UNKNOWN\")", game.awaitMessage());
        try (Cursor rows = resolver.query(collection, null, null, null, null)) {
            // Still two rows, so the failed save removed any row it had made.
            assertEquals(2, rows.getCount());
        }
    }

    @Test
    public void discardDeletesTheRecording() throws Exception {
        // With no recording there is nothing to discard, so the answer is false.
        assertFalse(game.handler.discardRecording());

        File file = new File(game.record(FRAMES));
        assertTrue(file.exists());
        assertTrue(game.handler.discardRecording());
        assertFalse(file.exists());
        assertNull(game.handler.getRecordingPath());
        // After a discard no path is kept and no preview is offered.
        assertFalse(game.handler.isPreviewAvailable());
    }
}
