/*
 * Gives subclasses an onCreate that runs the platform's own setup first, then hands the whole
 * window to a new UnityPlayer built on this activity.
 */
package com.obtaren.PaperAlarmClock;

import android.app.Activity;
import android.os.Bundle;

import com.unity3d.player.UnityPlayer;

/**
 * Base of the app's activity: creates the Unity player view and shows it as the content.
 */
public class UnityPlayerNativeActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(new UnityPlayer(this));
	}
}
