/*
 * Hosts the Unity player and owns one Alarm, which Unity drives through setAlarm, stopAlarm,
 * tempWakeUp and stopTempWakeUp. These post messages to a Handler, and handleMessage makes the
 * matching Alarm call on the thread that created the activity. Lifecycle callbacks are forwarded
 * to the Alarm, onDestroy cancels any pending alarm, and onStart and onStop open and close the
 * analytics session.
 */
package com.obtaren.PaperAlarmClock;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.obtaren.Utils.FlurryUtils;

public class AlarmClockActivity extends	UnityPlayerNativeActivity {
	
	protected Alarm alarm;
	protected boolean addedShowWhenLocked;
	protected boolean  addedDismissKeyguard;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		
		alarm = new Alarm(this);
		super.onCreate(savedInstanceState);
	}
	
	void releaseAlarmLock(){
		alarm.releaseWL();
	}
	
	// Game communications through this handler
	final int MsetAlarm = 0;
	final int MStop = 1;
	final int MTempWakeUp = 2;
	final int MStopTempWakeUp = 3;
	/**
	 * A Handler built without a Looper binds to the thread constructing the activity, so Alarm's
	 * registrations and wake locks are handled there even when Unity calls from its own thread.
	 */
	private Handler _uihandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch(msg.what){
			case MsetAlarm:
				Log.v("Alarm","Before setAlarm handler");
				// arg1 holds milliseconds as an int.
				alarm.SetAlarm(msg.arg1);
				Log.v("Alarm","After setAlarm handler");
				break;
			case MStop:
				alarm.CancelAlarm();
				break;
			case MTempWakeUp:
				alarm.tempWakeUp();
				break;
			case MStopTempWakeUp:
				alarm.stopTempWakeUp();
				break;
			}
		}
	};
	
	public void setAlarm(float timeInMinutes){
		Log.v("Alarm","before setAlarm Message");
		// Minutes become milliseconds and are truncated to int: 7.5 gives 450000. The int range
		// limits this to about 35791 minutes.
		Message m = _uihandler.obtainMessage(MsetAlarm,(int)(60000*timeInMinutes), 0);
		_uihandler.sendMessage(m);
		Log.v("Alarm","After setAlarm Message");	
	}
	
	public void stopAlarm(){
		Message m = _uihandler.obtainMessage(MStop);
		_uihandler.sendMessage(m);
	}
	
	public void tempWakeUp(){
		Message m = _uihandler.obtainMessage(MTempWakeUp);
		_uihandler.sendMessage(m);
	}

	public void stopTempWakeUp(){
		Message m = _uihandler.obtainMessage(MStopTempWakeUp);
		_uihandler.sendMessage(m);
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		if(alarm != null){
			alarm.onResume();
		}
	}

	@Override
	protected void onPause() {
		if(alarm != null){
			alarm.onPause();
		}
		super.onPause();
	}

	@Override
	protected void onUserLeaveHint (){
		super.onUserLeaveHint();
		if(alarm != null){
			alarm.onUserLeaveHint();
		}
	}
	
	@Override
	public void onBackPressed(){
		super.onBackPressed();
		if(alarm != null){
			alarm.onBackPressed();
		}
	}
	
	@Override
	protected void onStart() {
		super.onStart();
		FlurryUtils.init(this);
	}

	@Override
	protected void onStop() {
		FlurryUtils.stop(this);
		super.onStop();
	}	

	@Override
	protected void onDestroy() {
		if(alarm != null){
			// Cancelling here unregisters the receiver and sensor listener and releases both wake
			// locks before the activity goes away.
			alarm.CancelAlarm();
		}
   		super.onDestroy();    
     }
}
