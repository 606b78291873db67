/*
 * Drives AlarmClockActivity under Robolectric the way Unity's scripts would, by calling its public
 * methods and then draining the main looper. The effects are read back through shadows: scheduled
 * alarms, wake locks, window flags, sensor listeners, and the log lines that the UnityPlayer and
 * FlurryAgent stubs write. Each test starts from a fresh activity built in launch, with an
 * accelerometer already registered. Helpers such as fire and reading stand in for the system
 * delivering the alarm and sensor events.
 */
package com.obtaren.PaperAlarmClock;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Looper;
import android.os.PowerManager;
import android.view.ViewGroup;
import android.view.WindowManager;

import com.unity3d.player.UnityPlayer;

import java.util.List;
import java.util.stream.Collectors;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSensorManager;

@RunWith(RobolectricTestRunner.class)
public class AlarmClockActivityTest {
	/**
	 * Both flags are masked out together, so assertions can require both set or both cleared while
	 * ignoring every other window flag.
	 */
	static final int LOCK_FLAGS = WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
			| WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD;

	Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
	ActivityController<AlarmClockActivity> controller;
	AlarmClockActivity activity;

	@Before
	public void launch() {
		// The sensor is added before the activity is built, so the sensor manager already lists an
		// accelerometer during setup and afterwards.
		sensors().addSensor(accelerometer);
		// setup takes the activity through create, start, resume and visible, so the Unity view
		// and the analytics session exist before any test body runs.
		controller = Robolectric.buildActivity(AlarmClockActivity.class).setup();
		activity = controller.get();
	}

	@Test
	public void launchShowsUnityPlayerAndRunsAnalyticsSession() {
		Context app = RuntimeEnvironment.getApplication();
		assertEquals(AlarmClockActivity.class.getName(), app.getPackageManager()
				.getLaunchIntentForPackage(app.getPackageName()).getComponent().getClassName());
		ViewGroup content = activity.findViewById(android.R.id.content);
		assertTrue(content.getChildAt(0) instanceof UnityPlayer);
		assertSame(activity, UnityPlayer.currentActivity);
		assertEquals(List.of("onStartSession YOUR_FLURRY_API_KEY"), log("FlurryAgent"));
		// The session start is entry 0 of the FlurryAgent log, so the end is expected at index 1
		// once the activity has paused and stopped.
		controller.pause().stop();
		assertEquals("onEndSession", log("FlurryAgent").get(1));
	}

	@Test
	public void setAlarmSchedulesWakeUpAndWatchesSleep() {
		// A call of 1.5 minutes should schedule an RTC_WAKEUP alarm 1.5 × 60000 = 90000 ms ahead,
		// checked with 1000 ms of slack for the time the test itself takes.
		call(() -> activity.setAlarm(1.5f));
		ShadowAlarmManager.ScheduledAlarm scheduled = alarms().peekNextScheduledAlarm();
		assertEquals(AlarmManager.RTC_WAKEUP, scheduled.type);
		assertEquals(90000, scheduled.triggerAtTime - System.currentTimeMillis(), 1000);
		assertEquals(LOCK_FLAGS, activity.getWindow().getAttributes().flags & LOCK_FLAGS);
		assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());
		assertEquals("tag", shadowOf(ShadowPowerManager.getLatestWakeLock()).getTag());
		// The listener is expected to be the activity's alarm field, registered for the test's own
		// accelerometer.
		assertTrue(sensors().hasListener(activity.alarm, accelerometer));
	}

	@Test
	public void firedAlarmWakesScreenAndStopReleasesAll() throws Exception {
		call(() -> activity.setAlarm(1.5f));
		PowerManager.WakeLock sleepLock = ShadowPowerManager.getLatestWakeLock();
		// A temporary wake lock is taken and the screen turned off before firing, so the test can
		// check that firing drops that lock and takes a new one tagged "Alarm".
		call(activity::tempWakeUp);
		PowerManager.WakeLock tempLock = ShadowPowerManager.getLatestWakeLock();
		screenOff();
		fire();
		assertEquals(List.of("Alarm AlarmFired "), log("Unity"));
		assertFalse(tempLock.isHeld());
		PowerManager.WakeLock screenLock = ShadowPowerManager.getLatestWakeLock();
		assertTrue(screenLock.isHeld());
		assertEquals("Alarm", shadowOf(screenLock).getTag());
		// Once the alarm has fired, no receiver should remain for the alarm action.
		assertFalse(shadowOf(RuntimeEnvironment.getApplication())
				.hasReceiverForIntent(new Intent("com.obtaren.Alarm")));
		call(activity::stopAlarm);
		// The Unity log still has only the fired message, so stopping a fired alarm must not also
		// report a cancel.
		assertEquals(List.of("Alarm AlarmFired "), log("Unity"));
		assertFalse(sleepLock.isHeld());
		assertFalse(screenLock.isHeld());
		assertEquals(0, activity.getWindow().getAttributes().flags & LOCK_FLAGS);
		assertFalse(sensors().hasListener(activity.alarm));
	}

	@Test
	public void stopBeforeFiringCancelsAndWithoutAlarmSaysNothing() {
		// Stopping with no alarm set must send Unity nothing at all.
		call(activity::stopAlarm);
		assertEquals(List.of(), log("Unity"));
		call(() -> activity.setAlarm(1.5f));
		call(activity::stopAlarm);
		assertEquals(List.of("Alarm AlarmCanceled "), log("Unity"));
		assertNull(alarms().peekNextScheduledAlarm());
	}

	@Test
	public void joltDuringSleepWakesAndTellsUnityButStillnessDoesNot() {
		call(() -> activity.setAlarm(1.5f));
		PowerManager.WakeLock sleepLock = ShadowPowerManager.getLatestWakeLock();
		// A still reading of (0, 0, 0) should neither message Unity nor take a new wake lock;
		// assertSame proves the latest lock is still the sleep lock.
		reading(0, 0, 0);
		assertEquals(List.of(), log("Unity"));
		assertSame(sleepLock, ShadowPowerManager.getLatestWakeLock());
		// A reading of 9.8 on one axis counts as a jolt: Unity is told, and a new held lock tagged
		// "Alarm" appears.
		reading(9.8f, 0, 0);
		assertEquals(List.of("Alarm ShakeDuringSleep "), log("Unity"));
		assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());
		assertEquals("Alarm", shadowOf(ShadowPowerManager.getLatestWakeLock()).getTag());
	}

	@Test
	public void tempWakeUpLockIsReleasedButNotTheFiredAlarms() throws Exception {
		call(activity::tempWakeUp);
		PowerManager.WakeLock tempLock = ShadowPowerManager.getLatestWakeLock();
		assertTrue(tempLock.isHeld());
		// While the screen is still on, a second tempWakeUp takes no new lock.
		call(activity::tempWakeUp);
		assertSame(tempLock, ShadowPowerManager.getLatestWakeLock());
		screenOff();
		// With the screen off, tempWakeUp releases the old lock and takes a fresh one, which
		// stopTempWakeUp then releases.
		call(activity::tempWakeUp);
		assertFalse(tempLock.isHeld());
		tempLock = ShadowPowerManager.getLatestWakeLock();
		call(activity::stopTempWakeUp);
		assertFalse(tempLock.isHeld());

		call(() -> activity.setAlarm(1.5f));
		fire();
		PowerManager.WakeLock alarmLock = ShadowPowerManager.getLatestWakeLock();
		// stopTempWakeUp must leave the fired alarm's lock held; only releaseAlarmLock frees it.
		call(activity::stopTempWakeUp);
		assertTrue(alarmLock.isHeld());
		activity.releaseAlarmLock();
		assertFalse(alarmLock.isHeld());
		call(activity::stopAlarm);
		assertEquals(0, activity.getWindow().getAttributes().flags & LOCK_FLAGS);
	}

	@Test
	public void homeAndClosingCancelTheAlarm() {
		call(() -> activity.setAlarm(1.5f));
		// Leaving through the home button counts as cancelling a pending alarm.
		controller.userLeaving();
		assertEquals(List.of("Alarm AlarmCanceled "), log("Unity"));
		assertNull(alarms().peekNextScheduledAlarm());
		call(() -> activity.setAlarm(1.5f));
		controller.pause().stop().destroy();
		// Two entries means the destroy sequence cancelled the second alarm, just as userLeaving
		// cancelled the first.
		assertEquals(2, log("Unity").size());
		assertNull(alarms().peekNextScheduledAlarm());
	}

	/**
	 * Runs the call, then drains the main looper so anything the call posted there has run before
	 * the assertions.
	 */
	void call(Runnable unityCall) {
		unityCall.run();
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * Sends the alarm's PendingIntent at once, instead of waiting for its trigger time, then
	 * drains the looper so the resulting broadcast is handled.
	 */
	void fire() throws Exception {
		alarms().peekNextScheduledAlarm().operation.send();
		shadowOf(Looper.getMainLooper()).idle();
	}

	void screenOff() {
		shadowOf((PowerManager) activity.getSystemService(Context.POWER_SERVICE)).setIsScreenOn(false);
	}

	/**
	 * Delivers one accelerometer event to every registered listener, as the sensor would.
	 */
	void reading(float x, float y, float z) {
		sensors().sendSensorEventToListeners(SensorEventBuilder.newBuilder()
				.setSensor(accelerometer).setValues(new float[] {x, y, z}).build());
	}

	ShadowSensorManager sensors() {
		return shadowOf((SensorManager) RuntimeEnvironment.getApplication()
				.getSystemService(Context.SENSOR_SERVICE));
	}

	ShadowAlarmManager alarms() {
		return shadowOf((AlarmManager) activity.getSystemService(Context.ALARM_SERVICE));
	}

	/**
	 * Keeps only the message text of each entry, in the order it was logged, so a whole log can be
	 * compared with a list.
	 */
	static List<String> log(String tag) {
		return ShadowLog.getLogsForTag(tag).stream().map(item -> item.msg).collect(Collectors.toList());
	}
}
