/*
 * Nothing here sets currentActivity except the tests, unlike Unity, whose engine sets it for the
 * game's activity.
 */
package com.unity3d.player;

import android.app.Activity;

/**
 * A plain stand-in of the Unity engine's player, which loads this plug-in in a game: it holds
 * only the member the plug-in uses, the activity that the game runs in.
 */
public class UnityPlayer {
    public static Activity currentActivity;
}
