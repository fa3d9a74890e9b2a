/*
 * Asks for Android runtime permissions through a fragment with no view and reports the result to
 * an IPermissionRequestCallback. The static requestPermissions builds the fragment with the
 * permission array in its arguments and sets the callback before the add is committed. onCreate
 * then either requests the missing permissions or reports a grant at once. The answer arrives in
 * onRequestPermissionsResult, and finish clears the listener and removes the fragment, so later
 * callbacks reach no listener.
 */
package com.priterex.replaykit.internal;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentTransaction;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;

import androidx.annotation.NonNull;

import com.priterex.replaykit.interfaces.IPermissionRequestCallback;
import com.priterex.replaykit.utils.Helper;

import java.util.ArrayList;

public class PermissionRequestFragment extends Fragment {
    /**
     * Checked in onRequestPermissionsResult; results carrying other codes are ignored and do not
     * finish the fragment.
     */
    private static final int PERMISSIONS_REQUEST_CODE = 1112;
    private static final String PERMISSION_LIST = "PERMISSION_LIST";

    private IPermissionRequestCallback mListener;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Kept with its listener when the activity is recreated, so the request is neither asked
        // again nor lost.
        setRetainInstance(true);

        // Needs arguments holding PERMISSION_LIST, as set by the static requestPermissions.
        String[] permissionList = getArguments().getStringArray(PERMISSION_LIST);
        if (!Helper.hasPermissions(getActivity(), permissionList)) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                requestPermissions(permissionList, PERMISSIONS_REQUEST_CODE);
            }
        } else {
            if (mListener != null) {
                mListener.onPermissionGrant();
            }
            // Nothing needs asking, so the fragment removes itself right away.
            finish();
        }
    }

    public void setListener(IPermissionRequestCallback listener) {
        mListener = listener;
    }

    public void finish() {
        // The listener is cleared before removal so nothing reports to the caller afterwards;
        // getActivity() is used, so the fragment must still be attached.
        mListener = null;
        FragmentTransaction transaction = getActivity().getFragmentManager().beginTransaction();
        transaction.remove(this).commit();
    }

    private boolean verifyPermissions(int[] grantResults) {
        // An empty array, as when the request is interrupted, counts as a denial.
        if (grantResults.length < 1) {
            return false;
        }

        // Every permission must be granted; a single refusal denies the whole set.
        for (int result : grantResults) {
            if (result != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }

        return true;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        switch (requestCode) {
            case PERMISSIONS_REQUEST_CODE:
                if (verifyPermissions(grantResults)) {
                    if (mListener != null) {
                        mListener.onPermissionGrant();
                    }
                } else {
                    if (mListener != null) {
                        mListener.onPermissionDeny();
                    }
                }
                finish();
                break;
        }
    }

    /**
     * context must be an Activity, because it is cast to one. Before Android M, or with an empty
     * list, no fragment is added and callback gets onPermissionGrant directly.
     */
    public static void requestPermissions(Context context, ArrayList<String> permissionList, IPermissionRequestCallback callback) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (permissionList.size() != 0) {
                PermissionRequestFragment fragment = new PermissionRequestFragment();
                // The listener is set before the commit, so onCreate can already report a grant.
                fragment.setListener(callback);

                Activity activity = (Activity)context;
                Bundle arguments = new Bundle();
                arguments.putStringArray(PERMISSION_LIST, permissionList.toArray(new String[permissionList.size()]));
                fragment.setArguments(arguments);

                //request permission by adding the fragment
                FragmentTransaction transaction = activity.getFragmentManager().beginTransaction();
                // Container id 0 adds the fragment without a view; it exists only to run the
                // permission request.
                transaction.add(0, fragment);
                transaction.commit();
                return;
            }
        }
        if(callback != null){
            callback.onPermissionGrant();
        }
    }
}
