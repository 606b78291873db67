/*
 * Walks through one full alarm cycle in a single run: launch, set, fire and stop, then close. It
 * takes the activity through UnityPlayer.currentActivity, as Unity's scripts do, and drains the
 * main looper after each call so posted work runs in order.
 */
package com.obtaren.PaperAlarmClock;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Looper;

import com.unity3d.player.UnityPlayer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowSensor;

/**
 * The start: launches the app under Robolectric and does Unity's part, printing the Android log.
 * mvn -q test -Dtest=AlarmClockExample -Dminutes=1.5
 */
@RunWith(RobolectricTestRunner.class)
public class AlarmClockExample {

	@Test
	public void run() throws Exception {
		// Sends every Log line, including the stubs' Unity and FlurryAgent lines, to standard
		// output.
		ShadowLog.stream = System.out;
		Context app = RuntimeEnvironment.getApplication();
		shadowOf((SensorManager) app.getSystemService(Context.SENSOR_SERVICE))
				.addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
		ActivityController<AlarmClockActivity> controller =
				Robolectric.buildActivity(AlarmClockActivity.class).setup();

		AlarmClockActivity unity = (AlarmClockActivity) UnityPlayer.currentActivity;
		// The minutes come from the system property, defaulting to 1.5 when it is not given.
		unity.setAlarm(Float.parseFloat(System.getProperty("minutes", "1.5")));
		shadowOf(Looper.getMainLooper()).idle();
		ShadowAlarmManager.ScheduledAlarm alarm =
				shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).peekNextScheduledAlarm();
		// With 1.5 minutes this prints roughly 90000 ms, a little less for the time the run has
		// taken.
		System.out.println("Alarm scheduled in " + (alarm.triggerAtTime - System.currentTimeMillis()) + " ms");
		// The alarm is fired at once rather than after the printed delay.
		alarm.operation.send();
		shadowOf(Looper.getMainLooper()).idle();
		unity.stopAlarm();
		shadowOf(Looper.getMainLooper()).idle();
		controller.pause().stop().destroy();
	}
}
