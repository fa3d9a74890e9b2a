/*
 * Drives screen recording for the Unity activity through one shared instance, built from
 * UnityPlayer.currentActivity on the first getInstance call. startRecording checks the API level
 * and discards any leftover recording on a background thread. It then asks for the microphone
 * permission when needed, gets screen-capture consent through a fragment, and hands the consent
 * Intent to ScreenRecorderController. The controller reports back through the IRecordingListener
 * callbacks, which set or clear mRecordingPath and forward each event to mListener. The stored
 * path then feeds preview, discard, share and save-to-gallery.
 */
package com.priterex.replaykit;

import android.Manifest;
import android.app.Activity;
import android.app.FragmentTransaction;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;
import android.util.Log;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import com.unity3d.player.UnityPlayer;
import com.priterex.replaykit.interfaces.IPermissionRequestCallback;
import com.priterex.replaykit.interfaces.IRecordingListener;
import com.priterex.replaykit.interfaces.IReplayKitListener;
import com.priterex.replaykit.interfaces.IScreenRecorderPermissionRequestCallback;
import com.priterex.replaykit.internal.PermissionRequestFragment;
import com.priterex.replaykit.internal.ScreenRecorderController;
import com.priterex.replaykit.internal.ScreenRecorderPermissionFragment;
import com.priterex.replaykit.utils.Helper;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.ArrayList;

public class ReplayKitHandler implements IRecordingListener
{

    /**
     * Created on the first getInstance call; nothing shown resets it, so its cached consent and
     * path live as long as the class stays loaded.
     */
    private static ReplayKitHandler INSTANCE;

    private static String TAG = "ReplayKitHandler";

    /**
     * Absolute path of the last finished recording, set by onRecordingAvailable and cleared by
     * onRecordingFailed and discardRecording; null means there is nothing to preview, share or
     * save.
     */
    private String mRecordingPath;

    /**
     * Later cast to Activity for UI-thread posts and fragment transactions, so it must hold an
     * Activity.
     */
    private Context mContext;

    private IReplayKitListener mListener;

    /**
     * Built with this handler as its listener, so its events come back through the callback
     * methods below.
     */
    private ScreenRecorderController screenRecorderController;

    /**
     * Consent result from the screen-capture dialog; before Android 14 it is reused for every
     * later recording.
     */
    private Intent screenRecordingPermissionIntentData;

    private boolean mPrioritiseAppAudioWhenUsingMicrophone;

    private ScreenRecorderPermissionFragment screenRecorderPermissionFragment;

    public static ReplayKitHandler getInstance()
    {
        if (INSTANCE == null)
            INSTANCE = new ReplayKitHandler();

        return INSTANCE;
    }

    public void setListener(IReplayKitListener listener)
    {
        this.mListener = listener;
    }

    /**
     * Order matters: mContext must be set before the controller is built with it, and the default
     * listener routes events to Unity until setListener replaces it.
     */
    private ReplayKitHandler()
    {
        mContext = UnityPlayer.currentActivity;
        setListener(new UnityReplayKitListener());
        screenRecorderController = new ScreenRecorderController(mContext, this);
    }

    /**
     * Does no setup; it reports success at once, on the calling thread.
     */
    public void initialise()
    {
        onInitialiseSuccess();
    }

    public void setIsAppAudioPriorityOverMicrophone(boolean value)
    {
        mPrioritiseAppAudioWhenUsingMicrophone = value;
    }

    /**
     * API 21 (Lollipop) is the first level with the media projection capture API that the
     * controller records through.
     */
    public boolean isRecordingApiAvailable()
    {
        return (Build.VERSION.SDK_INT>= Build.VERSION_CODES.LOLLIPOP);
    }

    /**
     * Steps run as a chain of callbacks: microphone permission, then screen-capture consent, then
     * controller start. Each refusal ends in onRecordingFailed with a code string, which also
     * clears mRecordingPath.
     */
    public void startRecording(final boolean isMicEnabled, final int preferredQuality, final float bitRateFactor)
    {
        if (isRecording())
        {
            Log.d(TAG, "Already recording in progress!");
            return;
        }

        Log.d(TAG, "Start Recording");

        if (isRecordingApiAvailable())
        {
            // The delete runs on its own thread, so it may still be clearing the old file and path
            // while the permission dialogs are shown.
            discardRecordingAsync();//cleaning any prev not discarded video


            //request permission if required
            ArrayList<String> permissions = getRequiredPermissions(isMicEnabled);

            PermissionRequestFragment.requestPermissions(mContext, permissions, new IPermissionRequestCallback() {
                @Override
                public void onPermissionGrant() {
                    onPermissionGrantForRecording(isMicEnabled, preferredQuality, bitRateFactor);
                }

                @Override
                public void onPermissionDeny() {
                    // The code is MICROPHONE_PERMISSION_UNAVAILABLE when the microphone was asked
                    // for, otherwise UNKNOWN.
                    String message = getPermissionDeniedForRecordingMessage(isMicEnabled);
                    onRecordingFailed(message);
                }
            });
        }
        else
            {
            onRecordingFailed("API_UNAVAILABLE");
        }
    }

    /**
     * No isRecording check here; the controller handles the call, and results arrive through
     * onRecordingStopped and onRecordingAvailable.
     */
    public void stopRecording()
    {
        Log.d(TAG, "Stop Recording");

        if (isRecordingApiAvailable())
        {
            if(screenRecorderController!= null)
                screenRecorderController.stopRecording();
        }
        else
        {
            // Below API 21 this goes straight to mListener, bypassing onRecordingFailed, so
            // mRecordingPath is kept and nothing is logged.
            if (mListener != null)
                mListener.onRecordingFailed("API_UNAVAILABLE");
        }
    }

    public boolean isRecording()
    {
        if(screenRecorderController!= null)
            return screenRecorderController.isRecording();
        return false;
    }

    /**
     * Tests only that a path is stored, not that the file still exists.
     */
    public boolean isPreviewAvailable()
    {
        if(mRecordingPath!= null)
            return true;

        return false;
    }

    /**
     * Camera overlay is not supported on this platform; the call always reports false.
     */
    public boolean showCameraPreviewAt(int posX, int posY)
    {
        return false;
    }

    public void hideCameraPreview()
    {

    }

    /**
     * Returns true once the viewer launch is posted to the UI thread, not when the viewer opens.
     */
    public boolean previewRecording()
    {
        if(!isRecordingApiAvailable())
            return false;

        if(mRecordingPath!= null)
        {
            File videoFile = new File(mRecordingPath);
            // A content URI is used so the viewer reads the file through
            // FLAG_GRANT_READ_URI_PERMISSION; FileProvider throws for a file outside its
            // configured paths.
            Uri fileUri = FileProvider.getUriForFile(mContext, Helper.getFileProviderAuthoityName(mContext), videoFile);
            final Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setDataAndType(fileUri, "video/mp4");
            intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            // Asks the player to stay open after playback ends instead of closing itself.
            intent.putExtra(MediaStore.EXTRA_FINISH_ON_COMPLETION, false);

            Runnable runnable = new Runnable() {
                @Override
                public void run() {
                    mContext.startActivity(intent);
                }
            };
            ((Activity)mContext).runOnUiThread(runnable);

            return true;
        }
        Log.e(TAG, "No recording found!");
        return false;
    }

    /**
     * Returns true whenever a path was stored, even if the file was already gone; false below API
     * 21 or with no path.
     */
    public boolean discardRecording()
    {

        if(isRecordingApiAvailable())
        {
            // Read once, as another thread may clear the field meanwhile.
            String recordingPath = mRecordingPath;
            if(recordingPath!= null)
            {
                File file = new File(recordingPath);
                // A substring match: any path containing the external storage root goes through
                // the media store, and any other path is deleted directly.
                if(recordingPath.contains(Environment.getExternalStorageDirectory().getAbsolutePath()))
                {
                    Helper.deleteFileFromMediaStore(mContext, file);
                }
                else
                {
                    if(file.exists())
                        file.delete();
                }
                mRecordingPath = null;
                return true;
            }
        }

        return false;
    }

    public String getRecordingPath()
    {
        return mRecordingPath;
    }

    private void discardRecordingAsync()
    {
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                discardRecording();
            }
        });
        thread.start();
    }

    /**
     * The listener is set before commit, and commit runs the transaction later on the main thread,
     * so the fragment already has its listener when it starts.
     */
    private void requestScreenRecordingPermissionFragment(IScreenRecorderPermissionRequestCallback listener)
    {
        // The consent fragment is added while no grant is cached, and each time from Android 14,
        // where a grant starts one capture only. Otherwise the callback fires at once, on the
        // calling thread.
        if(screenRecordingPermissionIntentData== null || Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            // request permission if first time, or each time from Android 14

            screenRecorderPermissionFragment = new ScreenRecorderPermissionFragment();
            // The fragment is added over the activity's root content view.
            FragmentTransaction fragmentTransaction = ((Activity) mContext).getFragmentManager().beginTransaction();
            fragmentTransaction.add(android.R.id.content, screenRecorderPermissionFragment);

            screenRecorderPermissionFragment.setListener(listener);

            fragmentTransaction.commit();
        }
        else
        {
            if(listener!= null)
                listener.onScreenRecordingPermissionGranted((Intent)screenRecordingPermissionIntentData.clone());
        }
    }

    /* Listener Implementations
    * */

    @Override
    public void onInitialiseSuccess()
    {
        if(mListener!= null)
            mListener.onInitialiseSuccess();
    }

    @Override
    public void onInitialiseFailed(final String message)
    {
        if(mListener!= null)
            mListener.onInitialiseFailed(message);
    }

    @Override
    public void onRecordingStarted()
    {
        Log.d(TAG, "On recording started.");
        if(mListener!= null)
            mListener.onRecordingStarted();
    }

    @Override
    public void onRecordingStopped()
    {
        Log.d(TAG, "On recording stopped.");
        if(mListener!= null)
            mListener.onRecordingStopped();
    }

    /**
     * The path is stored before forwarding, so a listener may call preview or save from inside
     * this callback.
     */
    @Override
    public void onRecordingAvailable(final String filePath)
    {
        Log.d(TAG, "onRecordingAvailable : "+filePath);
        this.mRecordingPath = filePath;

        if(mListener!= null)
            mListener.onRecordingAvailable(filePath);
    }

    /**
     * Clearing the path here also hides any earlier recording from preview and save, though its
     * file stays on disk.
     */
    @Override
    public void onRecordingFailed(final String error)
    {
        Log.d(TAG, "onRecordingFailed : "+error);
        mRecordingPath= null;
        if(mListener!= null)
            mListener.onRecordingFailed(error);
    }

    @Override
    public void onPreviewSaveSuccess()
    {
        Log.d(TAG, "On preview save success : ");
        if(mListener!= null)
            mListener.onPreviewSaveSuccess();
    }

    @Override
    public void onPreviewSaveFailed(final String error)
    {
        Log.d(TAG, "On preview save failed : ");
        if(mListener!= null)
            mListener.onPreviewSaveFailed(error);
    }



    /**
     * From Android Q the video is written through MediaStore with no permission prompt; earlier
     * versions ask for WRITE_EXTERNAL_STORAGE and copy the file into a folder. Results arrive via
     * onPreviewSaveSuccess or onPreviewSaveFailed.
     */
    public void savePreviewRecordingToGallery(String fileName)
    {
        if(mRecordingPath== null || mRecordingPath.equals(""))
        {
            onPreviewSaveFailed("PREVIEW_UNAVAILABLE");
            return;
        }

        if(fileName== null || fileName.equals(""))
        {
            //default file name
            fileName = ""+ System.currentTimeMillis();
        }
        final String updatedFileName = fileName;

        // The row is inserted as pending under Movies/<app name>, filled through a writable file
        // descriptor, then published.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {

            ContentValues values = new ContentValues();
            values.put(MediaStore.MediaColumns.TITLE, fileName);
            values.put(MediaStore.MediaColumns.DISPLAY_NAME, fileName);
            values.put(MediaStore.MediaColumns.MIME_TYPE, "video/mp4");
            values.put(MediaStore.MediaColumns.IS_PENDING, 1);

            // The bare name goes in with the MIME type and no extension; the pre-Q route appends
            // .mp4 itself.
            values.put(MediaStore.MediaColumns.RELATIVE_PATH, Environment.DIRECTORY_MOVIES+"/"+Helper.getApplicationName(mContext));
            ContentResolver resolver = mContext.getContentResolver();
            
            Uri collection = MediaStore.Video.Media.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY);
            Uri targetVideoUri = resolver.insert(collection, values);

            File existingVideoFile = new File(mRecordingPath);
            try (FileInputStream inputStream = new FileInputStream(existingVideoFile);
                 ParcelFileDescriptor fd = mContext.getContentResolver().
                        openFileDescriptor(targetVideoUri, "w");
                 FileOutputStream outputStream = new FileOutputStream(fd.getFileDescriptor())) {
                // read returns -1 at end of stream, which ends the loop.
                byte[] buf = new byte[2048];
                int len;
                while ((len = inputStream.read(buf)) > 0) {
                    outputStream.write(buf, 0, len);
                }

            } catch (Exception e) {
                e.printStackTrace();
                // The unfinished entry is removed, so no broken video shows in the gallery.
                resolver.delete(targetVideoUri, null, null);
                onPreviewSaveFailed("UNKNOWN");
                return;
            }

            // Pending is cleared once the bytes are copied, which makes the entry visible.
            values.clear();
            values.put(MediaStore.MediaColumns.IS_PENDING, 0);
            mContext.getContentResolver().update(targetVideoUri, values, null, null);

            onPreviewSaveSuccess();
            return;
        }




        // request for required permission
        Helper.requestPermission(mContext, Manifest.permission.WRITE_EXTERNAL_STORAGE, "Need external storage access for saving video to gallery", new IPermissionRequestCallback() {
            // Runs only after the storage permission is granted; copies into the folder Helper
            // returns.
            @Override
            public void onPermissionGrant() {

                String filePath = Helper.getRecordingsFolder(mContext,true);

                File filePathFile = new File(filePath);
                // The mkdirs result is ignored because it is also false when the folder exists; a
                // real failure shows up in copyFile.
                filePathFile.mkdirs();


                File srcFile = new File(mRecordingPath);
                File newFile = new File(filePath+"/"+ updatedFileName +".mp4");
                if (!Helper.copyFile(srcFile, newFile)) {
                    onPreviewSaveFailed("UNKNOWN");
                    return;
                }

                //Notify change
                Helper.scanMedia(mContext, newFile.getAbsolutePath());

                onPreviewSaveSuccess();
            }

            @Override
            public void onPermissionDeny() {
                showMessage("Need external storage permission for saving video to gallery : STORAGE_PERMISSION_UNAVAILABLE");
                onPreviewSaveFailed("STORAGE_PERMISSION_UNAVAILABLE");
            }
        });
    }

    /**
     * With no recording it returns without notifying anyone.
     */
    public void sharePreviewRecording(String text, String subject)
    {
        if(mRecordingPath== null || mRecordingPath.equals(""))
        {
            return;
        }

        Helper.shareVideo(mContext, mRecordingPath, text, subject);
    }

    /**
     * Logs the message and also shows it as a long toast, posted to the UI thread because callers
     * may be on other threads.
     */
    public void showMessage(String message)
    {
        Log.w(TAG, message);
        Activity activity = (Activity)mContext;
        if(activity!= null)
        {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(activity, message, Toast.LENGTH_LONG).show();
                }
            });

        }
    }


    /**
     * Only the microphone permission is listed; screen capture uses its own consent dialog, so the
     * list is empty when the microphone is off.
     */
    private ArrayList<String> getRequiredPermissions(boolean isMicEnabled)
    {
        ArrayList<String> permissionsList = new ArrayList<>();
        if(isMicEnabled)
        {
            permissionsList.add(Manifest.permission.RECORD_AUDIO);
        }
        return permissionsList;
    }

    private void onPermissionGrantForRecording(final boolean isMicEnabled, final int preferredQuality, final float bitRateFactor)
    {
        //request screen recording permission
        requestScreenRecordingPermissionFragment(new IScreenRecorderPermissionRequestCallback() {
            // The controller receives 6 minus preferredQuality, so 0 becomes 6 and 2 becomes 4.
            @Override
            public void onScreenRecordingPermissionGranted(Intent data)
            {
                // Caches the consent result so later recordings skip the system capture dialog
                // before Android 14. The grant is reused for as long as this singleton lives.
                screenRecordingPermissionIntentData = data;
                //start recording now
                screenRecorderController.startRecording(isMicEnabled, (7-preferredQuality) - 1 , bitRateFactor, screenRecordingPermissionIntentData, mPrioritiseAppAudioWhenUsingMicrophone);
            }

            @Override
            public void onScreenRecordingPermissionDenied(String message)
            {
                onRecordingFailed(message);
            }
        });
    }

    private String getPermissionDeniedForRecordingMessage(final boolean isMicEnabled)
    {
        String message = "UNKNOWN";
        if(isMicEnabled)
        {
            message = "MICROPHONE_PERMISSION_UNAVAILABLE";
        }
        return message;
    }
}
