/*
 * Gets the user's consent for screen capture through a view-less fragment and passes the resulting
 * intent to a callback. On first attach it asks MediaProjectionManager for the capture intent and
 * starts it for a result. onActivityResult passes the data intent on approval, or shows a toast
 * and an error code on refusal, then removes the fragment. mProjectionManager marks that a request
 * is under way: it is set when the request starts and cleared by finish.
 */
package com.priterex.replaykit;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentTransaction;
import android.content.Context;
import android.content.Intent;
import android.media.projection.MediaProjectionManager;
import android.widget.Toast;

import com.priterex.replaykit.interfaces.IScreenRecorderPermissionRequestCallback;
import com.priterex.replaykit.internal.Constants;

public class ScreenRecorderPermissionFragment extends Fragment
{
    /**
     * Matched in onActivityResult so only this request's result is handled.
     */
    private static final int REQUEST_RECORD_PERMISSION_CODE = 1111;

    private MediaProjectionManager mProjectionManager;
    private IScreenRecorderPermissionRequestCallback mListener;

    public ScreenRecorderPermissionFragment()
    {

    }

    // LIFE CYCLE
    @Override
    public void onAttach(Activity activity)
    {
        super.onAttach(activity);
        // The request starts on the first attach, so the listener must be set before the result
        // returns. Kept with its listener when the activity is recreated, so the request is neither
        // made again nor its result lost.
        setRetainInstance(true);
        // A retained fragment attaches again after recreation; the manager is still set then, so
        // the consent screen is not shown twice.
        if (mProjectionManager == null)
            onContextAttached(activity);
    }

    private void onContextAttached(Context context)
    {
        requestRecordingPermission();
    }

    // PUBLIC METHODS
    public void setListener(IScreenRecorderPermissionRequestCallback listener)
    {
        mListener = listener;
    }

    public void requestRecordingPermission()
    {
        mProjectionManager = (MediaProjectionManager) getActivity().getSystemService(Context.MEDIA_PROJECTION_SERVICE);
        Intent permissionIntent = mProjectionManager.createScreenCaptureIntent();
        startActivityForResult(permissionIntent, REQUEST_RECORD_PERMISSION_CODE, null);
    }

    public void finish()
    {
        // Clears the marker that onAttach checks before starting a request.
        mProjectionManager = null;

        FragmentTransaction ft = getActivity().getFragmentManager().beginTransaction();
        ft.remove(this).commit();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        if (requestCode == REQUEST_RECORD_PERMISSION_CODE)
        {
            if (resultCode == Activity.RESULT_OK)
            {
                if (mListener != null)
                    mListener.onScreenRecordingPermissionGranted(data);
            }
            else
            {
                // The toast and the denial callback both happen only when a listener is set.
                if (mListener != null)
                {
                    String errorMessage = "Allow permission for screen capture to proceed.";
                    Toast.makeText(getActivity(), errorMessage, Toast.LENGTH_LONG).show();
                    mListener.onScreenRecordingPermissionDenied(Constants.ErrorCodes.SCREEN_RECORDING_PERMISSION_DENIED);
                }
            }

            // The fragment is removed after either outcome.
            finish();
        }
    }
}
