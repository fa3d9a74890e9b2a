/*
 * Records the device screen to an MP4 file through a media projection, a MediaRecorder fed from a
 * Surface, and a virtual display that mirrors the screen into that Surface. A bound client gets
 * the service through the binder, sets listeners, then calls startRecording and later
 * stopRecording. Both calls queue work on one worker thread, which builds the projection, recorder
 * and display in that order and then starts the recorder. Every end path, whether a stop, a
 * failure or the projection stopping, goes through cleanup, which releases those objects, reports
 * the task ended and stops the service.
 */
package com.priterex.replaykit.internal;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.hardware.display.DisplayManager;
import android.hardware.display.VirtualDisplay;
import android.media.MediaRecorder;
import android.media.projection.MediaProjection;
import android.media.projection.MediaProjectionManager;
import android.os.Binder;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.util.Log;

import androidx.annotation.RequiresApi;

import com.priterex.replaykit.R;
import com.priterex.replaykit.datatypes.RecorderProfile;
import com.priterex.replaykit.interfaces.IRecordingListener;
import com.priterex.replaykit.interfaces.IServiceTaskStatusListener;
import com.priterex.replaykit.utils.Helper;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class ScreenRecordingService extends Service {

    private final String TAG = "ScreenRecordingService";
    /**
     * The channel id is used both to create the channel and to tie the built notification to it.
     */
    private final String NOTIFICATION_CHANNEL_ID = "Screen Recording Service Channel Id";
    private final String NOTIFICATION_CHANNEL_NAME = "Screen Recording Service Channel";
    /**
     * Passed to startForeground; stopForeground(true) in cleanup removes this notification again.
     */
    private final int FOREGROUND_SERVICE_ID = 111;

    /**
     * Built once in the constructor and returned from every onBind, so all bound clients reach
     * this same instance.
     */
    private ScreenRecordingServiceBinder mBinder;
    private IRecordingListener mRecordingListener;
    private IServiceTaskStatusListener mServiceTaskStatusListener;
    /**
     * The projection, recorder and display are created by setup and nulled by cleanup; a null
     * mMediaRecorder means no recording is live.
     */
    private MediaProjection mMediaProjection;
    private MediaRecorder mMediaRecorder;
    private VirtualDisplay mVirtualDisplay;
    private MediaProjectionCallback mMediaProjectionCallback;
    /**
     * Not cleared by cleanup, so the path is still there for onRecordingAvailable and
     * getRecordedPath after resources are released.
     */
    private String mRecordingPath;
    /**
     * Setup and stop run on this one thread in turn, so a stop waits for a setup under way.
     */
    private final ExecutorService mWorker = Executors.newSingleThreadExecutor();

    public ScreenRecordingService() {
        mBinder = new ScreenRecordingServiceBinder();
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Only on Android Q and later is the service put in the foreground, with the media
        // projection type; earlier versions skip the notification.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            Notification notification = createNotification();
            startForeground(FOREGROUND_SERVICE_ID, notification,
                    ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PROJECTION);
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Log.d(TAG, "Destroying service");
        // shutdown still runs tasks already queued, such as a pending stop, but accepts no new
        // ones.
        mWorker.shutdown();
    }

    /**
     * Either listener may be null; every call site checks before calling it. Set them before
     * startRecording, or setup results go unreported.
     */
    public void setListeners(IRecordingListener recordingListener, IServiceTaskStatusListener statusListener) {
        mRecordingListener = recordingListener;
        mServiceTaskStatusListener = statusListener;
    }

    /**
     * Setup runs on the worker thread and returns at once. Results arrive only through the
     * listeners.
     */
    public void startRecording(final int resultCode, final Intent intent, final String path, final boolean recordMicAudio,
                               final int quality, final float bitrateFactor, final boolean prioritiseAppAudio) {
        final Context context = this;
        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                // The profile supplies the width, height, bit rate and frame rate used both by the
                // recorder and by the virtual display.
                RecorderProfile recorderProfile = RecorderProfile.getRecorderProfile(context, quality, bitrateFactor);
                setupMediaProjection(resultCode, intent);
                setupMediaRecorder(recorderProfile, path, recordMicAudio, prioritiseAppAudio);
                // Setup failure has already been reported and cleaned up
                if (mMediaRecorder == null) {
                    return;
                }
                // Must follow setupMediaRecorder, because the display draws into the surface of
                // the prepared recorder, and uses the same size, so a 1280x720 profile gives a
                // 1280x720 display.
                setupVirtualDisplay(recorderProfile.width, recorderProfile.height, Helper.getDensityDpi(context));
                startRecording();
                if (mServiceTaskStatusListener != null) {
                    mServiceTaskStatusListener.onServiceTaskStarted();
                }
            }
        };
        mWorker.execute(runnable);
    }

    private void setupMediaProjection(int resultCode, Intent intent) {
        Log.d(TAG, "Setup media projection");
        // Kept in a field so cleanup can unregister this exact instance.
        mMediaProjectionCallback = new MediaProjectionCallback();

        MediaProjectionManager mediaProjectionManager
                = (MediaProjectionManager) getSystemService(Context.MEDIA_PROJECTION_SERVICE);
        mMediaProjection = mediaProjectionManager.getMediaProjection(resultCode, intent);
        // Callbacks go to the main looper, so onStop and the cleanup it calls run on the main
        // thread, not the worker.
        mMediaProjection.registerCallback(mMediaProjectionCallback, new Handler(Looper.getMainLooper()));
    }

    private void setupMediaRecorder(RecorderProfile recorderProfile, String path, boolean shouldRecordMic,
                                    boolean prioritiseAppAudio) {
        Log.d(TAG, "Setup media recorder");
        // Created before the try, so when configuration fails the failure path still finds a
        // recorder to release, and cleanup then sets it to null for the check in the setup
        // runnable.
        mMediaRecorder = new MediaRecorder();
        try {
            mMediaRecorder.setOnInfoListener(new MediaRecorder.OnInfoListener() {
                @Override
                public void onInfo(MediaRecorder mr, int what, int extra) {
                    Log.e(TAG, "onInfo - what : " + what + " extra : " + extra);
                    // Hitting the maximum duration queues an ordinary stop, so the listener
                    // receives the recording as if the client had stopped it.
                    if (what == MediaRecorder.MEDIA_RECORDER_INFO_MAX_DURATION_REACHED) {
                        stopRecording();
                    }
                }
            });
            mMediaRecorder.setOnErrorListener(new MediaRecorder.OnErrorListener() {
                @Override
                public void onError(MediaRecorder mr, int what, int extra) {
                    Log.e(TAG, "onError - what : " + what + " extra : " + extra);
                    // Recorder errors during recording are reported with the generic UNKNOWN code.
                    onRecordingFailed("UNKNOWN");
                }
            });

            Helper.makePathValid(path);
            mRecordingPath = path;
            // MediaRecorder requires this order: sources, then output format, then size, encoders
            // and rates, and prepare last.
            mMediaRecorder.setOutputFile(path);
            if (shouldRecordMic) {
                // Audio source and, below, audio encoder are set only when mic audio is requested,
                // so a silent recording has no audio track.
                mMediaRecorder.setAudioSource(prioritiseAppAudio ? MediaRecorder.AudioSource.CAMCORDER : MediaRecorder.AudioSource.MIC);
            }
            // With a surface source, frames come only from getSurface, which the virtual display
            // fills.
            mMediaRecorder.setVideoSource(MediaRecorder.VideoSource.SURFACE);
            mMediaRecorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
            // A failure setting this first rate is only logged and setup goes on; the profile's
            // rate is set again further down.
            try {
                mMediaRecorder.setVideoFrameRate(30);
            } catch (Exception e) {
                e.printStackTrace();
                System.out.println("Exception while setting framerate : " + e);
            }

            mMediaRecorder.setVideoSize(recorderProfile.width, recorderProfile.height);
            mMediaRecorder.setVideoEncoder(MediaRecorder.VideoEncoder.H264);
            if (shouldRecordMic) {
                mMediaRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
            }
            mMediaRecorder.setVideoEncodingBitRate(recorderProfile.videoBitRate);
            mMediaRecorder.setVideoFrameRate(recorderProfile.videoFrameRate);
            // The recorder's surface is only usable after prepare succeeds.
            mMediaRecorder.prepare();
        } catch (Exception ex) {
            Log.e(TAG, "Exception : " + ex);
            ex.printStackTrace();
            // Any configuration error ends in START_RECORDING_FAILED; cleanup then nulls the
            // recorder, which makes the setup runnable return early.
            onRecordingFailed("START_RECORDING_FAILED");
        }
    }

    private void setupVirtualDisplay(int width, int height, int densityDpi) {
        Log.d(TAG, "Setup virtual display");
        // Mirroring the screen into the recorder's surface is what actually feeds the video.
        mVirtualDisplay = mMediaProjection.createVirtualDisplay("Screen Recording",
                width, height, densityDpi,
                DisplayManager.VIRTUAL_DISPLAY_FLAG_AUTO_MIRROR | DisplayManager.VIRTUAL_DISPLAY_FLAG_PRESENTATION,
                mMediaRecorder.getSurface(), null, null);
    }

    private void startRecording() {
        Log.d(TAG, "Start recording");
        try {
            mMediaRecorder.start();
        } catch (RuntimeException ex) {
            // Thrown when the recorder can't start, as when another app holds the microphone.
            Log.e(TAG, "Exception : " + ex);
            onRecordingFailed("START_RECORDING_FAILED");
            return;
        }

        // Reached only when start succeeded; the failure path has already reported and cleaned up.
        if (mRecordingListener != null) {
            mRecordingListener.onRecordingStarted();
        }
    }

    public void stopRecording() {
        Log.d(TAG, "Stop recording");

        // Stopping also runs on the worker thread, after any setup under way, so the listener
        // callbacks here are not on the main thread.
        final Runnable runnable = new Runnable() {
            @Override
            public void run() {
                // stop returns false when no recorder exists, as after an earlier cleanup, so a
                // late stop reports failure.
                boolean stopped = stopRecordingInternal();
                if (mRecordingListener != null) {
                    // onRecordingStopped always comes first, then exactly one of
                    // onRecordingAvailable or onRecordingFailed.
                    mRecordingListener.onRecordingStopped();
                    if (stopped) {
                        mRecordingListener.onRecordingAvailable(mRecordingPath);
                    } else {
                        mRecordingListener.onRecordingFailed("UNKNOWN");
                    }
                }
                // Runs after the listener calls, so resources stay held until the client has been
                // told the outcome.
                cleanup();
            }
        };
        mWorker.execute(runnable);
    }

    public String getRecordedPath() {
        return mRecordingPath;
    }

    /**
     * Whether the recorder stopped with a recording in its file.
     */
    private boolean stopRecordingInternal() {
        if (mMediaRecorder != null) {
            try {
                // stop() throws when no valid data was captured. Swallowing it lets cleanup still
                // run, and the result tells the caller.
                mMediaRecorder.stop();
                return true;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return false;
    }

    private void onRecordingFailed(String errorCode) {
        // The result is ignored here; stopping first just ensures the recorder is not running when
        // cleanup resets and releases it.
        stopRecordingInternal();
        if (mRecordingListener != null) {
            mRecordingListener.onRecordingFailed(errorCode);
        }
        cleanup();
    }

    private void cleanup() {
        Log.d(TAG, "Screen recording cleanup");
        // The display and projection are released only while a recorder is still held, so a second
        // cleanup call touches none of them but still notifies and stops the service.
        if (mMediaRecorder != null) {
            mMediaRecorder.reset();
            mMediaRecorder.release();
            mMediaRecorder = null;

            if (mVirtualDisplay != null) {
                mVirtualDisplay.release();
                mVirtualDisplay = null;
            }

            if (mMediaProjection != null) {
                // Unregistering before stop keeps the projection's onStop from calling cleanup
                // again.
                mMediaProjection.unregisterCallback(mMediaProjectionCallback);
                mMediaProjection.stop();
                mMediaProjection = null;
            }
        }
        // Called on every cleanup, so each end path, stop, failure or projection stop, reports the
        // task ended.
        if (mServiceTaskStatusListener != null) {
            mServiceTaskStatusListener.onServiceTaskEnded();
        }
        // stopForeground(true) also removes the notification; stopSelf ends the started service.
        stopForeground(true);
        stopSelf();
    }

    public class ScreenRecordingServiceBinder extends Binder {
        /**
         * Hands back the service object itself, so calls go directly to it within the same
         * process.
         */
        public ScreenRecordingService getService() {
            return ScreenRecordingService.this;
        }
    }

    private class MediaProjectionCallback extends MediaProjection.Callback {
        @Override
        public void onStop() {
            Log.d(TAG, "Media recorder stopped");
            cleanup();
        }
    }

    @RequiresApi(api = Build.VERSION_CODES.O)
    private Notification createNotification() {
        // Minimum importance with private lock screen visibility keeps the ongoing notification
        // low key while recording.
        NotificationChannel notificationChannel =
                new NotificationChannel(NOTIFICATION_CHANNEL_ID, NOTIFICATION_CHANNEL_NAME,
                        NotificationManager.IMPORTANCE_MIN);
        notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);
        NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        if (manager != null) {
            manager.createNotificationChannel(notificationChannel);

            Notification notification = new Notification.Builder(this, NOTIFICATION_CHANNEL_ID)
                    .setOngoing(true)
                    .setCategory(Notification.CATEGORY_SERVICE)
                    .setSmallIcon(R.drawable.rk_ic_stat_recording)
                    .setContentTitle("Recording in progress")
                    .build();

            return notification;
        }
        // Reached only when the notification service is unavailable, so no channel or notification
        // was created.
        return null;
    }
}
