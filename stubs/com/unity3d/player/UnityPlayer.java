/*
 * Messages reach no game object, unlike the real player, which delivers them.
 */
package com.unity3d.player;

import android.app.Activity;
import android.util.Log;
import android.view.View;

/**
 * Stand-in for the Unity engine's player, which can't be had here: a blank view that keeps its
 * activity in currentActivity, where Unity's scripts reach it, and writes each message sent to
 * Unity to the Android log.
 */
public class UnityPlayer extends View {
	public static Activity currentActivity;

	public UnityPlayer(Activity activity) {
		super(activity);
		currentActivity = activity;
	}

	public static void UnitySendMessage(String gameObject, String method, String message) {
		Log.i("Unity", gameObject + " " + method + " " + message);
	}
}
