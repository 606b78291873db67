/*
 * Context arguments are ignored and nothing is kept between calls, whereas the real agent uses the
 * context to run its session.
 */
package com.flurry.android;

import android.content.Context;
import android.util.Log;

import java.util.Map;

/**
 * Stand-in for the Flurry analytics agent, which can't be had here: each call writes what it was
 * given to the Android log.
 */
public class FlurryAgent {
	static final String TAG = "FlurryAgent";

	public static void onStartSession(Context context, String apiKey) {
		Log.i(TAG, "onStartSession " + apiKey);
	}

	public static void onEndSession(Context context) {
		Log.i(TAG, "onEndSession");
	}

	public static void logEvent(String eventId, boolean timed) {
		Log.i(TAG, "logEvent " + eventId + " timed=" + timed);
	}

	public static void logEvent(String eventId, Map<String, String> parameters, boolean timed) {
		Log.i(TAG, "logEvent " + eventId + " " + parameters + " timed=" + timed);
	}

	public static void endTimedEvent(String eventId) {
		Log.i(TAG, "endTimedEvent " + eventId);
	}

	public static void endTimedEvent(String eventId, Map<String, String> parameters) {
		Log.i(TAG, "endTimedEvent " + eventId + " " + parameters);
	}

	public static void setLocation(float latitude, float longitude) {
		Log.i(TAG, "setLocation " + latitude + " " + longitude);
	}
}
