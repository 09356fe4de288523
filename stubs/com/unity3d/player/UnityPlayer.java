/*
 * Stand-in for the Unity engine's UnityPlayer, which the host game provides at run time. It holds
 * only what this plug-in uses: the game's activity, set by the caller.
 */
package com.unity3d.player;

import android.app.Activity;

public class UnityPlayer {
    public static Activity currentActivity;
}
