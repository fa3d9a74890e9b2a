package com.priterex.replaykit.internal;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentTransaction;
import android.content.Context;
import android.content.Intent;
import android.media.projection.MediaProjectionManager;
import android.widget.Toast;

import com.priterex.replaykit.interfaces.IScreenRecorderPermissionRequestCallback;

/**
 * Headless fragment that shows the system screen capture prompt as soon as it attaches, then
 * removes itself after the result.
 */
public class ScreenRecorderPermissionFragment extends Fragment {
    private static final int REQUEST_RECORD_PERMISSION_CODE = 1111;

    private MediaProjectionManager mProjectionManager;
    private IScreenRecorderPermissionRequestCallback mListener;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The prompt is launched on the first attach. setListener must be called before the result
        // arrives, or the outcome is dropped. Kept with its listener when the activity is recreated,
        // so the prompt is neither shown again nor its answer lost.
        setRetainInstance(true);
        if (mProjectionManager == null)
            onContextAttached(activity);
    }

    private void onContextAttached(Context context) {
        requestRecordingPermission();
    }

    public void setListener(IScreenRecorderPermissionRequestCallback listener) {
        mListener = listener;
    }

    //this method launches the screen capture request
    public void requestRecordingPermission() {
        mProjectionManager = (MediaProjectionManager) getActivity().getSystemService(Context.MEDIA_PROJECTION_SERVICE);
        Intent intent = mProjectionManager.createScreenCaptureIntent();
        startActivityForResult(intent, REQUEST_RECORD_PERMISSION_CODE, null);
    }

    public void finish() {
        mProjectionManager = null;
        FragmentTransaction transaction = getActivity().getFragmentManager().beginTransaction();
        transaction.remove(this).commit();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        if (requestCode == REQUEST_RECORD_PERMISSION_CODE) {
            if (resultCode == Activity.RESULT_OK) {
                //pass the data
                if (mListener != null) {
                    mListener.onScreenRecordingPermissionGranted(data);
                }
            } else {
                // Without a listener, a denial shows no toast either.
                if (mListener != null) {
                    String message = Constants.ErrorCodes.SCREEN_RECORDING_PERMISSION_DENIED;
                    Toast.makeText(getActivity(), message, Toast.LENGTH_LONG).show();
                    mListener.onScreenRecordingPermissionDenied(message);
                }
            }

            // Removed after any result for this request code, whether it was granted or denied.
            finish();
        }
    }
}
