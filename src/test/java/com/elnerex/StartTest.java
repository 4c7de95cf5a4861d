package com.elnerex;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

	@BeforeClass
	public static void service() throws Exception {
		Screens.startService();
	}

	@Test
	public void fixShowsNearPoints() throws Exception {
		StartActivity start = Robolectric.buildActivity(StartActivity.class).setup().get();
		Location fix = new Location(LocationManager.GPS_PROVIDER);
		fix.setLatitude(53.9045);
		fix.setLongitude(27.5615);
		LocationManager manager = (LocationManager) start.getSystemService(Context.LOCATION_SERVICE);
		shadowOf(manager).simulateLocation(fix);
		PointsActivity map = Screens.next();
		assertEquals(RuntimeEnvironment.getApplication().getString(R.string.near_points), map.getTitle());
		assertEquals(4, Screens.markers(map));
	}
}
