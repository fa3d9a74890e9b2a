/*
 * Turns each recording event into a UnitySendMessage call on the scene object named by
 * NativeGameObjectName, with the callback name as the method and one string payload. Null payloads
 * are replaced by default strings in some methods, and Boolean results are sent as text.
 */
package com.priterex.replaykit;

import android.util.Log;

import com.unity3d.player.UnityPlayer;
import com.priterex.replaykit.interfaces.IReplayKitListener;

public class UnityReplayKitListener implements IReplayKitListener {

	private final String TAG = UnityReplayKitListener.class.getSimpleName();
	/**
	 * Must match the name of a GameObject in the running scene for messages to reach a script.
	 */
	final static String NativeGameObjectName = "ReplayKitInternal";

	//Preview Call backs
	public void onPreviewOpened() {
		SendMessage("OnReplayKitPreviewOpened", "");
	}

	public void onPreviewClosed() {
		SendMessage("OnReplayKitPreviewClosed", "");
	}

	public void onPreviewShared(boolean success) {
		// Unity messages carry one string, so the flag travels as "true" or "false".
		SendMessage("OnReplayKitPreviewShared", success ? "true" : "false");
	}

	//API callbacks
	public void onInitialiseSuccess() {
		SendMessage("OnReplayKitInitialiseSuccess", "");
	}

	public void onInitialiseFailed(String message) {
		SendMessage("OnReplayKitInitialiseFailed", message != null ? message : "");
	}

	public void onRecordingStarted() {
		SendMessage("OnReplayKitRecordingStarted", "");
	}

	public void onRecordingAvailable(String filePath) {
		SendMessage("OnReplayKitRecordingAvailable", filePath);
	}

	public void onRecordingStopped() {
		SendMessage("OnReplayKitRecordingStopped", "");
	}

	public void onRecordingFailed(String error) {
		// A null error is sent as "Unknown Error"; onPreviewSaveFailed passes its error through
		// unchanged.
		SendMessage("OnReplayKitRecordingFailed", error == null ? "Unknown Error" : error);
	}

	public void onPreviewSaveSuccess() {
		SendMessage("OnReplayKitPreviewSaveSuccess", "");
	}

	public void onPreviewSaveFailed(String error) {
		SendMessage("OnReplayKitPreviewSaveFailed", error);
	}

	/**
	 * Logs every outgoing message, then sends it by method name to the scripts on that object.
	 */
	private void SendMessage(String method, String message) {
		Log.d(TAG, "[Method : " + method + "] [Message : " + message + "]");

		UnityPlayer.UnitySendMessage(NativeGameObjectName, method, message);
	}
}
