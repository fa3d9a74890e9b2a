/*
 * Runs one screen recording through ScreenRecordingService. startRecording stores the capture
 * settings and binds the service. Once the service is connected, those settings, the capture
 * permission Intent and a new file path go to the service's startRecording. The service reports to
 * the app's IRecordingListener directly and to this controller as its task status listener; when
 * the task ends, the controller reads the recorded path and unbinds. mService is non-null only
 * from connection until disconnect or unbind, and isRecording reports exactly that.
 */
package com.priterex.replaykit.internal;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Build;
import android.os.IBinder;
import android.util.Log;

import com.priterex.replaykit.interfaces.IRecordingListener;
import com.priterex.replaykit.interfaces.IServiceTaskStatusListener;
import com.priterex.replaykit.utils.Helper;

public class ScreenRecorderController implements IServiceTaskStatusListener {
    private final String TAG = "RecorderController";

    private Context mContext;
    /**
     * Path of the last finished recording, set in onServiceTaskEnded.
     */
    private String mRecordingPath;
    private ScreenRecordingService mService;
    /**
     * The Intent returned by the screen capture prompt, passed to the service together with
     * RESULT_OK.
     */
    private Intent mCapturePermissionResult;
    private IRecordingListener mListener;

    private boolean mIsMicEnabled;
    private float mBitRateFactor;
    private int mPreferredQuality;
    private boolean mPrioritiseAppAudioWhenUsingMicrophone;

    private ServiceConnection connection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            Log.d(TAG, "On recording service connected!");
            ScreenRecordingService.ScreenRecordingServiceBinder screenRecordingServiceBinder = (ScreenRecordingService.ScreenRecordingServiceBinder) binder;
            mService = screenRecordingServiceBinder.getService();

            // The current time in milliseconds names the file, so each recording gets a new file
            // in the recordings folder.
            String filePath = Helper.getRecordingsFolder(mContext, false) + "/" + System.currentTimeMillis() + ".mp4";
            // Listeners are set before startRecording so the service can report the start and any
            // failure.
            mService.setListeners(mListener, ScreenRecorderController.this);
            // Reads the fields stored in startRecording, which run before the asynchronous bind
            // completes.
            mService.startRecording(Activity.RESULT_OK, mCapturePermissionResult, filePath, mIsMicEnabled, mPreferredQuality, mBitRateFactor, mPrioritiseAppAudioWhenUsingMicrophone);
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            Log.d(TAG, "On recording service disconnected!");
            // Android calls this only when the connection is lost unexpectedly, not on a normal
            // unbind, so unbindService clears mService itself.
            mService = null;
        }
    };

    public ScreenRecorderController(Context context, IRecordingListener listener) {
        mContext = context;
        mListener = listener;
    }

    public boolean isRecording() {
        return mService != null;
    }

    /**
     * On Q and later the service is also started in the foreground before binding. Settings are
     * stored before the bind so onServiceConnected finds them.
     */
    public void startRecording(boolean isMicEnabled, int preferredQuality, float bitRateFactor, Intent projectionIntent, boolean prioritiseAppAudioWhenUsingMicrophone) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            Intent serviceIntent = new Intent(mContext, ScreenRecordingService.class);
            mContext.startForegroundService(serviceIntent);
        }

        // Setting preferred values
        mIsMicEnabled = isMicEnabled;
        mPreferredQuality = preferredQuality;
        mBitRateFactor = bitRateFactor;
        mCapturePermissionResult = projectionIntent;
        mPrioritiseAppAudioWhenUsingMicrophone = prioritiseAppAudioWhenUsingMicrophone;

        //Bind the recording service
        bindService();
    }

    /**
     * With no bound service there is nothing to stop, so the listener gets onRecordingFailed
     * instead.
     */
    public void stopRecording() {
        if (mService != null)
            mService.stopRecording();
        else{
            String errorMessage = "Screen recording service is null. This means you don't have any active recording yet!";
            Log.d(TAG, errorMessage);
            if(mListener != null)
                mListener.onRecordingFailed(errorMessage);
        }
    }

    @Override
    public void onServiceTaskStarted() {
        Log.d(TAG, "Service Task Started!");
    }

    @Override
    public void onServiceTaskEnded() {
        Log.d(TAG, "Service Task ended!");
        //We have received the confirmation, let's get the recording.
        if (mService != null) {
            //Get the recording
            mRecordingPath = mService.getRecordedPath();
            Log.d(TAG, "Recording is available at path : " + mRecordingPath);

            //Unbind the service
            unbindService();
        }
    }

    private void bindService() {
        Log.d(TAG, "Binding recording service...");
        Intent intent = new Intent(mContext, ScreenRecordingService.class);
        mContext.bindService(intent, connection, Context.BIND_AUTO_CREATE);
    }

    private void unbindService() {
        Log.d(TAG, "Unbinding recording service...");
        mContext.unbindService(connection);
        mService = null;
    }
}
