/*
 * Receives the result of a runtime permission request: grant when all permissions are granted or
 * none are needed, deny otherwise.
 */
package com.priterex.replaykit.interfaces;

public interface IPermissionRequestCallback {
    void onPermissionGrant();
    void onPermissionDeny();
}
