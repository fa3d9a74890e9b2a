/*
 * Result of the screen capture prompt: a grant carries the result Intent, a denial carries an
 * error code string.
 */
package com.priterex.replaykit.interfaces;

import android.content.Intent;

public interface IScreenRecorderPermissionRequestCallback {
    void onScreenRecordingPermissionGranted(Intent data);
    void onScreenRecordingPermissionDenied(String message);
}
