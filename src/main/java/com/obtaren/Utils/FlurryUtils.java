/*
 * Static bridge from game code to the Flurry analytics agent. init and stop open and close a
 * session and are called from the activity's onStart and onStop. Each logging method packs its
 * parameters into a String-to-String map and reads timed the same way: negative ends a timed
 * event, 1 starts a timed event, and any other non-negative value logs a plain event.
 */
package com.obtaren.Utils;

import android.content.Context;

import com.flurry.android.FlurryAgent;

import java.util.HashMap;

public class FlurryUtils {
	public static void init(Context context)
	{
		FlurryAgent.onStartSession(context,"YOUR_FLURRY_API_KEY");
	}
	
	public static void stop(Context context)
	{
		FlurryAgent.onEndSession(context);
	}
	
	public static void Flurry_SetLocation(float latitude, float longitude,
			float horizontalAccuracyMeters, float verticalAccuracyMeters) {
		FlurryAgent.setLocation(latitude, longitude);
	}
	
	/**
	 * Example: timed -1 ends the event, 1 starts it as timed, 0 or 2 log it untimed.
	 */
	public static void Flurry_LogEvent(String eventId, int timed)
	{
		if(timed < 0)
		{
			FlurryAgent.endTimedEvent(eventId);
		}
		else
		{
			FlurryAgent.logEvent(eventId,timed==1);
		}
	}
	
	public static void Flurry_LogEvent1i(String eventId,String param1Name, int i, int timed)
	{
		HashMap<String, String> dictionary = new HashMap<String, String>(1);
		// Integers are stored as decimal strings because the event map is String to String.
		dictionary.put(param1Name, Integer.toString(i));		
		if(timed < 0)
		{
			FlurryAgent.endTimedEvent(eventId, dictionary);
		}
		else
		{
			FlurryAgent.logEvent(eventId, dictionary,timed==1);
		}
	}
	
	public static void Flurry_LogEvent2i(String eventId,String param1Name, int i1, String param2Name, int i2, int timed)
	{
		HashMap<String, String> dictionary = new HashMap<String, String>(1);
		dictionary.put(param1Name, Integer.toString(i1));
		// If both parameter names are equal, this put replaces the first value, so only one entry
		// is sent.
		dictionary.put(param2Name, Integer.toString(i2));
		if(timed < 0)
		{
			FlurryAgent.endTimedEvent(eventId, dictionary);
		}
		else
		{
			FlurryAgent.logEvent(eventId, dictionary,timed==1);
		}
	}
	
	public static void Flurry_LogEvent1i1s(String eventId,String param1Name,
			int i,String param2Name,String s, int timed)
	{
		HashMap<String, String> dictionary = new HashMap<String, String>(1);
		dictionary.put(param1Name, Integer.toString(i));
		// The string value is stored as given, alongside the integer converted to text.
		dictionary.put(param2Name, s);
		if(timed < 0)
		{
			FlurryAgent.endTimedEvent(eventId, dictionary);
		}
		else
		{
			FlurryAgent.logEvent(eventId, dictionary,timed==1);
		}
	}
	
	public static void Flurry_LogEvent1s(String eventId, String param1Name,String s1,int timed)
	{
		HashMap<String, String> dictionary = new HashMap<String, String>(1);		
		dictionary.put(param1Name, s1);
		if(timed < 0)
		{
			FlurryAgent.endTimedEvent(eventId, dictionary);
		}
		else
		{
			FlurryAgent.logEvent(eventId, dictionary,timed==1);
		}
	}
}
