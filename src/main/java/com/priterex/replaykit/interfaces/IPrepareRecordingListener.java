/*
 * Callback contract for reporting a preparation outcome: success, or failure with an error string.
 */
package com.priterex.replaykit.interfaces;

public interface IPrepareRecordingListener
{
    void onPrepareSuccess();
    void onPrepareFailed(String error);
}
