/*
 * Runs a runtime permission request through a view-less fragment added to the current activity,
 * then tells a callback whether it was granted and removes itself. The static requestPermissions
 * builds the fragment, passes the callback by setter and the permission names as an argument
 * array, and commits it. onCreate then either asks the system or, if every permission is already
 * held, reports a grant at once. The system's answer arrives in onRequestPermissionsResult, which
 * checks every result before finish removes the fragment. Below API 23, or with an empty list, the
 * callback hears of a grant and no fragment is added.
 */
package com.priterex.replaykit;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentTransaction;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;

import androidx.annotation.NonNull;

import com.priterex.replaykit.interfaces.IPermissionRequestCallback;
import com.priterex.replaykit.utils.Helper;

import java.util.ArrayList;

public class PermissionRequestFragment extends Fragment
{
    /**
     * Matched in onRequestPermissionsResult, so answers carrying any other request code are
     * ignored.
     */
    private static final int PERMISSIONS_REQUEST_CODE               = 1112;
    /**
     * Bundle key under which requestPermissions stores the names and onCreate reads them back.
     */
    private static final String PERMISSION_LIST                     = "PERMISSION_LIST";

    /**
     * Set before the fragment is committed and cleared by finish, so results after removal reach
     * no listener.
     */
    private IPermissionRequestCallback mListener;

    // LIFE CYCLE
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // Kept with its listener when the activity is recreated, so the request is neither asked
        // again nor lost.
        setRetainInstance(true);

        String[] permissionList = getArguments().getStringArray(PERMISSION_LIST);

        if (!Helper.hasPermissions(getActivity(), permissionList))
        {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
            {
                // The answer comes back asynchronously in onRequestPermissionsResult, which
                // reports it and removes the fragment.
                requestPermissions(permissionList, PERMISSIONS_REQUEST_CODE);
            }
        }
        else
        {
            if (mListener != null) mListener.onPermissionGrant();
            // Nothing needs asking, so the fragment removes itself straight away.
            finish();
        }
    }

    // PUBLIC METHODS
    public void setListener(IPermissionRequestCallback listener)
    {
        mListener = listener;
    }

    public void finish()
    {
        mListener = null;

        FragmentTransaction ft = getActivity().getFragmentManager().beginTransaction();
        ft.remove(this).commit();
    }

    /**
     * Returns true only if the array is non-empty and every entry is PERMISSION_GRANTED; for
     * example {GRANTED, DENIED} stops at the second entry and returns false.
     */
    private boolean verifyPermissions(int[] grantResults) {
        // At least one result must be checked.
        if(grantResults.length < 1){
            return false;
        }

        // Verify that each required permission has been granted, otherwise return false.
        for (int result : grantResults)
        {
            if (result != PackageManager.PERMISSION_GRANTED)
            {
                return false;
            }
        }
        return true;
    }


    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults)
    {
        switch (requestCode)
        {
            case PERMISSIONS_REQUEST_CODE:
                {
                    if (verifyPermissions(grantResults))
                    {
                        if (mListener != null)
                            mListener.onPermissionGrant();
                    }
                    else
                    {
                        if (mListener != null)
                            mListener.onPermissionDeny();
                    }

                    // Runs after either outcome, so the listener is cleared and the fragment
                    // removed once the answer is handled.
                    finish();
                }
                break;
        }
    }

    public static void requestPermissions(ArrayList<String> permissions, IPermissionRequestCallback callback)
    {
        // Below API 23 there is no runtime request to make, and an empty list has nothing to ask,
        // so both count as granted.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && permissions.size() != 0)
        {
            PermissionRequestFragment permissionRequest = new PermissionRequestFragment();
            permissionRequest.setListener(callback);

            Activity activity = (Activity) Helper.getCurrentContext();

            Bundle bundle = new Bundle();
            bundle.putStringArray(PERMISSION_LIST, permissions.toArray(new String[permissions.size()]));
            permissionRequest.setArguments(bundle);

            FragmentTransaction ft = activity.getFragmentManager().beginTransaction();
            // Container id 0 adds the fragment without a view; it exists only for its lifecycle
            // and the permission result.
            ft.add(0, permissionRequest);
            ft.commit();
        }
        else
        {
            if (callback != null) callback.onPermissionGrant();
        }
    }
}
