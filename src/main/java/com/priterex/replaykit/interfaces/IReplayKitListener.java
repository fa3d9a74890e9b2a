package com.priterex.replaykit.interfaces;

/**
 * Everything the plug-in reports back to the game: the recording events and the preview events.
 */
public interface IReplayKitListener extends IRecordingListener, IPreviewListener {
}
