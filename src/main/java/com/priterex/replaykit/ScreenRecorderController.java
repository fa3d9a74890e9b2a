/*
 * Records the screen to an MP4 file by drawing a MediaProjection virtual display into a
 * MediaRecorder surface, reporting progress through an IRecordingListener. startRecording stores
 * the options and the screen-capture consent intent and clears any earlier session.
 * startRecordingInternal then picks a RecorderProfile, startSession obtains the projection, and
 * startMediaRecorder configures, prepares and starts the recorder. cleanup stops and releases the
 * recorder, virtual display and projection, and is reached from stopRecording, recorder errors,
 * failed setup and the projection's own onStop. mRecordingPath carries the output file from setup
 * to stopRecording, which reports either that file or a failure.
 */
package com.priterex.replaykit;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.hardware.display.DisplayManager;
import android.hardware.display.VirtualDisplay;
import android.media.MediaRecorder;
import android.media.projection.MediaProjection;
import android.media.projection.MediaProjectionManager;
import android.util.Log;

import com.priterex.replaykit.datatypes.RecorderProfile;
import com.priterex.replaykit.interfaces.IRecordingListener;
import com.priterex.replaykit.utils.Helper;

public class ScreenRecorderController implements MediaRecorder.OnErrorListener, MediaRecorder.OnInfoListener
{
    /**
     * May be null; every callback is guarded by a null check.
     */
    private IRecordingListener mListener;

    /**
     * Non-null marks a live session; cleanup does nothing while it is null.
     */
    private MediaRecorder mMediaRecorder;
    private MediaProjectionManager mProjectionManager;
    private MediaProjection mMediaProjection;
    private MediaProjectionCallback mMediaProjectionCallback;
    private VirtualDisplay mVirtualDisplay;

    private String mRecordingPath;

    private boolean mIsRecording;
    private boolean mIsMicEnabled;
    /**
     * Passed with mBitRateFactor to RecorderProfile.getRecorderProfile, which supplies size, bit
     * rate and frame rate.
     */
    private int mPreferredQuality;
    private float mBitRateFactor;
    private boolean mUseExternalStorage;
    private boolean mRequestPermission;
    private boolean mPrioritiseAppAudioWhenUsingMicrophone;

    private RecorderProfile mRecorderProfile;
    /**
     * Result intent of the screen-capture consent, turned into a projection with RESULT_OK in
     * startSession.
     */
    private Intent mPermissionIntentResultData;

    /**
     * cleanup unregisters this before it stops the projection itself, so only a stop started
     * elsewhere reaches onStop; it then tears down without notifying the listener.
     */
    private class MediaProjectionCallback extends MediaProjection.Callback
    {
        @Override
        public void onStop()
        {
            cleanup();
        }
    }

    public boolean isRecording()
    {
        return mIsRecording;
    }

    public ScreenRecorderController(IRecordingListener listener)
    {
        mListener = listener;
    }

    public void startRecording(boolean isMicEnabled, int quality, float bitRateFactor, boolean useExternalStorage, Intent permissionResultData, boolean prioritiseAppAudioWhenUsingMicrophone)
    {
        // Releases any session still running, so a repeated start does not leave a recorder or
        // projection open.
        cleanup();

        mIsMicEnabled                       = isMicEnabled;
        mPreferredQuality                   = quality;
        mBitRateFactor                      = bitRateFactor;
        mUseExternalStorage                 = useExternalStorage;
        mPermissionIntentResultData         = permissionResultData;
        mPrioritiseAppAudioWhenUsingMicrophone = prioritiseAppAudioWhenUsingMicrophone;

        startRecordingInternal();
    }


    private void startRecordingInternal()
    {
        // Cleared so that a setup failure before the path is built leaves no stale file to report.
        mRecordingPath      = null;
        mIsRecording        = true;

        mRecorderProfile      = RecorderProfile.getRecorderProfile(Helper.getCurrentContext(), mPreferredQuality, mBitRateFactor);
        mMediaRecorder        = new MediaRecorder();

        startSession();
    }

    public void stopRecording()
    {
        // cleanup does not clear mRecordingPath, so the path of the last session is reported,
        // unless its stop failed.
        cleanup();

        // The listener always hears onRecordingStopped first, then either the file path or a
        // failure.
        if (mListener != null)
        {
            mListener.onRecordingStopped();
            if (mRecordingPath != null)
                mListener.onRecordingAvailable(mRecordingPath);
            else
                mListener.onRecordingFailed("Failure while recording");
        }
    }

    private void stopRecordingInternal()
    {
        if (mMediaRecorder != null)
        {
            try
            {
                // Cleared before stop, so the flag is false even when stop throws.
                mIsRecording = false;
                // MediaRecorder.stop throws a RuntimeException when no valid data was recorded,
                // which is caught below.
                mMediaRecorder.stop();
            }
            catch(Exception e)
            {
                e.printStackTrace();
                // The file then holds no recording, so none is reported.
                mRecordingPath = null;
            }
        }
    }

    private void cleanup()
    {
        if (mMediaRecorder != null)
        {
            // Order matters: the recorder is stopped before reset and release, then the display
            // feeding its surface is released, and the projection is stopped last.
            stopRecordingInternal();

            mMediaRecorder.reset();
            mMediaRecorder.release();
            mMediaRecorder = null;

            if (mVirtualDisplay != null)
            {
                mVirtualDisplay.release();
                mVirtualDisplay = null;
            }

            if (mMediaProjection != null)
            {
                // Unregistering first keeps the projection's onStop from calling cleanup again
                // while this call is still running.
                mMediaProjection.unregisterCallback(mMediaProjectionCallback);
                mMediaProjection.stop();
                mMediaProjection = null;
            }

            mIsRecording = false;
        }
    }


    private void startSession()
    {
        mMediaProjectionCallback = new MediaProjectionCallback();
        mProjectionManager = (MediaProjectionManager) Helper.getCurrentContext().getSystemService(Context.MEDIA_PROJECTION_SERVICE);

        mMediaProjection = mProjectionManager.getMediaProjection(Activity.RESULT_OK, mPermissionIntentResultData);
        mMediaProjection.registerCallback(mMediaProjectionCallback, null);

        // start recording
        startMediaRecorder();
    }

    private void startMediaRecorder()
    {
        try
        {
            // configure recorder
            mMediaRecorder.setOnInfoListener(this);
            mMediaRecorder.setOnErrorListener(this);

            // Builds <recordings folder>/<milliseconds since epoch>.mp4, so every session writes a
            // new file.
            mRecordingPath =  Helper.getRecordingsFolder(Helper.getCurrentContext(), mUseExternalStorage) + "/" + System.currentTimeMillis() + ".mp4";
            Helper.makePathValid(mRecordingPath);
            mMediaRecorder.setOutputFile(mRecordingPath);

            if (mIsMicEnabled)
            {
                // With app-audio priority the CAMCORDER source is used instead of MIC.
                final int audioSource = mPrioritiseAppAudioWhenUsingMicrophone ?
                        MediaRecorder.AudioSource.CAMCORDER : MediaRecorder.AudioSource.MIC;
                mMediaRecorder.setAudioSource(audioSource);
            }

            // SURFACE means frames come from getSurface, which the virtual display created below
            // draws into.
            mMediaRecorder.setVideoSource(MediaRecorder.VideoSource.SURFACE);
            // MediaRecorder needs the sources set before the output format, and the format before
            // encoders, size and rates.
            mMediaRecorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
            // A failure here is only logged; the profile's frame rate is set again further down.
            try {
                mMediaRecorder.setVideoFrameRate(30);
            }
            catch (Exception ex)
            {
                ex.printStackTrace();
                System.out.println("Exception while setting framerate : "+ex);
            }
            mMediaRecorder.setVideoSize(mRecorderProfile.width, mRecorderProfile.height);
            mMediaRecorder.setVideoEncoder(MediaRecorder.VideoEncoder.H264);

            // The audio encoder is set only when an audio source was set above.
            if (mIsMicEnabled)
                mMediaRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);

            mMediaRecorder.setVideoEncodingBitRate(mRecorderProfile.videoBitRate);
            mMediaRecorder.setVideoFrameRate(mRecorderProfile.videoFrameRate);

            // prepare must come before getSurface, whose surface the virtual display needs.
            mMediaRecorder.prepare();

            // AUTO_MIRROR lets the virtual display mirror the main screen's content.
            int flags = DisplayManager.VIRTUAL_DISPLAY_FLAG_AUTO_MIRROR | DisplayManager.VIRTUAL_DISPLAY_FLAG_PRESENTATION;
            mVirtualDisplay = mMediaProjection.createVirtualDisplay("Screen Recording",
                    mRecorderProfile.width, mRecorderProfile.height, Helper.getDensityDpi(Helper.getCurrentContext()), flags, mMediaRecorder.getSurface(), null, null);


            // Started only after the display is attached, so every frame reaches the file.
            mMediaRecorder.start();
            mIsRecording = true;

            if (mListener != null)
                mListener.onRecordingStarted();

            Log.d("ScreenRecorderController", "RecorderProfile : " + mRecorderProfile);
        }
        catch (Exception ex)
        {
            Log.e("ScreenRecorderController", "Exception : " + ex);
            ex.printStackTrace();

            if (mListener != null)
                mListener.onRecordingFailed(ex.getMessage());

            // Any setup failure is reported with its message, and the partly built recorder,
            // display and projection are released.
            cleanup();
        }
    }

    // LISTENERS
    @Override
    public void onError(MediaRecorder mr, int what, int extra)
    {
        Log.e("ScreenRecorderController", "onError - what : " + what + " extra : " + extra);

        if (mListener != null)
            mListener.onRecordingFailed("Failure while recording");

        // Tears down without calling stopRecording, so the listener gets only the failure, not
        // onRecordingStopped.
        cleanup();
    }

    @Override
    public void onInfo(MediaRecorder mr, int what, int extra)
    {
        Log.e("ScreenRecorderController", "onInfo - what : " + what + " extra : " + extra);

        // Reaching the maximum duration ends the session the same way as a user stop, reporting
        // the file.
        if (what == MediaRecorder.MEDIA_RECORDER_INFO_MAX_DURATION_REACHED)
            stopRecording();
    }
}
