/*
 * Receives the stages of a recording: initialisation, start, stop, the finished file's path,
 * failures with a reason, and saving the preview.
 */
package com.priterex.replaykit.interfaces;

public interface IRecordingListener {
    void onInitialiseSuccess();

    void onInitialiseFailed(String reason);

    void onRecordingStarted();

    void onRecordingStopped();

    void onRecordingAvailable(String recordingPath);

    void onRecordingFailed(String reason);

    void onPreviewSaveSuccess();

    void onPreviewSaveFailed(String reason);
}
