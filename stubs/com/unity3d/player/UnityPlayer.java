/*
 * Stand-in for Unity's player (the host that loads this plug-in; no registry serves it). It holds
 * only what the plug-in uses: the game's activity, and UnitySendMessage, which prints each message
 * as the named GameObject in the scene would receive it.
 */
package com.unity3d.player;

import android.app.Activity;

public class UnityPlayer {
    /**
     * Null until a test assigns it; Unity's player sets it itself.
     */
    public static Activity currentActivity;

    public static void UnitySendMessage(String gameObject, String method, String message) {
        System.out.println("UnitySendMessage " + gameObject + "." + method + "(\"" + message + "\")");
    }
}
