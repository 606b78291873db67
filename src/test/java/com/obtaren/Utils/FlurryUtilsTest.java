/*
 * Checks which FlurryAgent calls FlurryUtils makes for each input. A first value of -1 gives
 * endTimedEvent, 1 gives a timed logEvent and 0 an untimed one. Flurry_LogEvent1i turns its key
 * and 90 into the map {minutes=90}. The expected log shows no trace of the trailing 2, nor of
 * SetLocation's 10 and 5.
 */
package com.obtaren.Utils;

import static org.junit.Assert.assertEquals;

import java.util.List;
import java.util.stream.Collectors;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class FlurryUtilsTest {

	@Test
	public void eventsAndLocationReachTheAgent() {
		FlurryUtils.Flurry_LogEvent("sleep", -1);
		FlurryUtils.Flurry_LogEvent("sleep", 1);
		FlurryUtils.Flurry_LogEvent("sleep", 0);
		FlurryUtils.Flurry_LogEvent1i("alarm", "minutes", 90, 2);
		FlurryUtils.Flurry_SetLocation(59.5f, 18.25f, 10, 5);
		assertEquals(List.of("endTimedEvent sleep", "logEvent sleep timed=true",
				"logEvent sleep timed=false", "logEvent alarm {minutes=90} timed=false",
				"setLocation 59.5 18.25"),
				ShadowLog.getLogsForTag("FlurryAgent").stream().map(item -> item.msg)
						.collect(Collectors.toList()));
	}
}
