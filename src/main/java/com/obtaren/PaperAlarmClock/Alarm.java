/*
 * Sets a one-shot wake-up broadcast and, while waiting, watches the accelerometer for movement,
 * reporting each event to the Unity object named by TAG as "AlarmFired", "AlarmCanceled" or
 * "ShakeDuringSleep". SetAlarm first calls CancelAlarm, then registers this object as broadcast
 * receiver and sensor listener and takes a partial wake lock; CancelAlarm undoes all of that only
 * while _alarmSet is true. A separate full wake lock turns the screen on, taken by onReceive or
 * tempWakeUp and released by releaseWL or stopTempWakeUp. _alarmFired tells CancelAlarm that
 * onReceive has already unregistered the receiver.
 */
package com.obtaren.PaperAlarmClock;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.PowerManager;
import android.util.Log;
import android.view.WindowManager;

import com.unity3d.player.UnityPlayer;

public class Alarm extends BroadcastReceiver implements SensorEventListener {

	final String TAG="Alarm";
	/**
	 * Used both as the IntentFilter action and as the broadcast action; SetAlarm and CancelAlarm
	 * build the same intent so the cancel matches the scheduled PendingIntent.
	 */
	final String INTENT_NAME="com.obtaren.Alarm";
	
	AlarmClockActivity _context;
	AlarmManager _alarmManager ;
	PowerManager _powerManager;
	PowerManager.WakeLock _wakeLock;
	
	// Sensor stuff
	SensorManager _sensorManager;
	Sensor _accelerometer;
	float [] _linear_acceleration = new float[3];
	float [] _gravity = new float[3];
	boolean _accelerometerRegistered = false;
	/**
	 * Set by onReceive and cleared by SetAlarm and at the end of CancelAlarm.
	 */
	boolean _alarmFired = false;
	/**
	 * True from SetAlarm until CancelAlarm; it gates CancelAlarm's teardown and the
	 * re-registration in onResume.
	 */
	boolean _alarmSet = false;
	PowerManager.WakeLock _sleepWakeLock;
	/**
	 * Marks _wakeLock as taken by tempWakeUp, so stopTempWakeUp releases only that lock and never
	 * the one taken when the alarm fires.
	 */
	boolean _tempWakeUp;
	
	public Alarm(AlarmClockActivity context){
		_context = context;
		_sensorManager = (SensorManager) _context.getSystemService(Context.SENSOR_SERVICE);
		// getDefaultSensor returns null when the device has no accelerometer; onResume and onPause
		// test for that.
		_accelerometer = _sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
  
		_powerManager = (PowerManager) _context.getSystemService(Context.POWER_SERVICE);
		_alarmManager = (AlarmManager) _context.getSystemService(Context.ALARM_SERVICE);
	}

	@Override
	public void onReceive(Context context, Intent intent) 
	{
		// An existing lock is kept only while the screen is on. Otherwise it is released and a full
		// wake lock with ACQUIRE_CAUSES_WAKEUP turns the screen on.
		if(_wakeLock == null || !_powerManager.isScreenOn()){
			releaseWL();
			_wakeLock = _powerManager.newWakeLock(
	                    PowerManager.FULL_WAKE_LOCK |
	                    PowerManager.ACQUIRE_CAUSES_WAKEUP, TAG);
			_wakeLock.acquire();
		}
		// Cleared so a later stopTempWakeUp leaves the alarm's screen lock held.
		_tempWakeUp = false;
		
		_alarmFired = true;
        // CancelAlarm relies on this: it skips unregistering once the alarm fired.
        context.unregisterReceiver(this);
        Log.v(TAG,"Alarm Received") ;
        UnityPlayer.UnitySendMessage(TAG, "AlarmFired", "");
	}
	
	public void releaseWL(){
		if(_wakeLock != null){
			Log.v(TAG, "wakelock stopped");
			_wakeLock.release();
			_wakeLock = null;
		}
	}
	
	/**
	 * timeInMS is a delay from now, turned into an absolute wall-clock time for a one-shot
	 * RTC_WAKEUP alarm.
	 */
	public void SetAlarm(long timeInMS){
		// Tears down any earlier receiver registration, sensor listener and sleep lock before new
		// ones are taken, so none is registered or acquired twice.
		CancelAlarm();
		_alarmFired = false;
		_alarmSet = true;
		_context.registerReceiver(this, new IntentFilter(INTENT_NAME)) ;
		Intent i = new Intent(INTENT_NAME);
		PendingIntent pi = PendingIntent.getBroadcast(_context, 0, i, 0);
		_alarmManager.set(AlarmManager.RTC_WAKEUP,
				System.currentTimeMillis()+ timeInMS, pi);
		// Lets the activity appear over the lock screen when the alarm turns the screen on;
		// CancelAlarm clears these flags.
		_context.getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED |
                   				WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);
		
		// Enable accelerometer
		_gravity = null; // its first reading seeds the gravity estimate
        _sensorManager.registerListener(this, _accelerometer, SensorManager.SENSOR_DELAY_NORMAL);
        _accelerometerRegistered = true;
        // Keeps the CPU running so sensor events keep arriving while the screen is off; released
        // in CancelAlarm.
        _sleepWakeLock = _powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "tag");
        _sleepWakeLock.acquire();
	}
	
	/**
	 * When no alarm is set, only releaseWL runs, so repeated calls just release the screen lock.
	 */
	public void CancelAlarm(){
		if(_alarmSet){
			Intent i = new Intent(INTENT_NAME);
			PendingIntent sender = PendingIntent.getBroadcast(_context, 0, i, 0);
			_alarmManager.cancel(sender);
			// onReceive already unregistered the receiver, and unregistering a receiver that is
			// not registered throws IllegalArgumentException.
			if(!_alarmFired)
			{
				_context.unregisterReceiver(this);			
			}
			_context.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED |
							WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);

			_alarmSet = false;
			
			// Disable accelerometer
			_sleepWakeLock.release();
			_sleepWakeLock = null;
			_sensorManager.unregisterListener(this);  		
			_accelerometerRegistered = false;
			
			// Unity hears about a cancellation only when the alarm had not fired yet.
			if(!_alarmFired){
				UnityPlayer.UnitySendMessage(TAG, "AlarmCanceled", "");
			}
			_alarmFired = false;
		}
		// Runs even when no alarm is set, so stopping after the alarm fired still lets the screen
		// turn off.
		releaseWL();
	}

	protected void onResume() {

		// Re-registers only while an alarm is armed.
		if (_accelerometer != null && !_accelerometerRegistered && _alarmSet) {
	         _sensorManager.registerListener(this, _accelerometer, SensorManager.SENSOR_DELAY_NORMAL);
	         _accelerometerRegistered = true;
		}
	}

	protected void onPause() {
		if (_accelerometer != null && _accelerometerRegistered ) {
			_sensorManager.unregisterListener(this);
	         _sensorManager.registerListener(this, _accelerometer, SensorManager.SENSOR_DELAY_NORMAL);
		}
	}
	
	protected void tempWakeUp(){
		Log.v(TAG, "tempWakeUp");
		// As in onReceive, a held lock is kept while the screen is on; _tempWakeUp is set only
		// when a new lock is taken here.
		if(_wakeLock == null || !_powerManager.isScreenOn()){
			releaseWL();
			_wakeLock = _powerManager.newWakeLock(
	                    PowerManager.FULL_WAKE_LOCK |
	                    PowerManager.ACQUIRE_CAUSES_WAKEUP, TAG);
			_wakeLock.acquire();
			_tempWakeUp = true;
		}	
	}
	
	protected void stopTempWakeUp(){
		Log.v(TAG, "stopTempWakeUp");
		if(_wakeLock != null && _tempWakeUp){
			_wakeLock.release();
			_wakeLock = null;
			_tempWakeUp = false;
		}
	}

	/**
	 * Leaving the app through the home button cancels the alarm.
	 */
	protected void onUserLeaveHint (){
		CancelAlarm();
	}

	@Override
	public void onAccuracyChanged(Sensor s, int accuracy) {}

	public void onBackPressed(){}

	@Override
	public void onSensorChanged(SensorEvent ev) {
    	// Low-pass filter: the gravity estimate keeps 80% of its old value and takes 20% of the
    	// reading. The first reading after SetAlarm is the estimate, so it shows no motion.
    	if(_gravity == null){
    		_gravity = ev.values.clone();
    	}
    	final float alpha = 0.8f;
    	_gravity[0] = alpha * _gravity[0] + (1- alpha) * ev.values[0];
    	_gravity[1] = alpha * _gravity[1] + (1- alpha) * ev.values[1];
    	_gravity[2] = alpha * _gravity[2] + (1- alpha) * ev.values[2];

    	_linear_acceleration[0] = ev.values[0] - _gravity[0];
    	_linear_acceleration[1] = ev.values[1] - _gravity[1];
    	_linear_acceleration[2] = ev.values[2] - _gravity[2];
    	final float threshold = 0.9f;
    	// Compares the squared magnitude with 0.9, about 0.95 m/s² of motion. Example: gravity x
    	// estimate 0 and reading x 1.2 give estimate 0.24, linear 0.96, square 0.92, which exceeds
    	// 0.9 and triggers.
    	if ((_linear_acceleration[0]*_linear_acceleration[0] 
    	   + _linear_acceleration[1]*_linear_acceleration[1]
    	   + _linear_acceleration[2]*_linear_acceleration[2]) > threshold){
    		Log.v(TAG, "Accelerometer detected");
    		tempWakeUp();
    		// Sent for each event above the threshold, so continuous shaking sends one message per
    		// sensor reading.
    		UnityPlayer.UnitySendMessage(TAG, "ShakeDuringSleep", "");
    	}
	}
}
