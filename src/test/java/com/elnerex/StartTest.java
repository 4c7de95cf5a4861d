package com.elnerex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.preference.PreferenceManager;

import java.util.TreeSet;

import org.acra.ACRA;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import stubs.MapService;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

	@BeforeClass
	public static void service() throws Exception {
		Screens.startService();
	}

	@Test
	public void fixShowsNearPoints() throws Exception {
		Robolectric.buildActivity(StartActivity.class).setup();
		Screens.giveFix(53.9045, 27.5615);
		PointsActivity map = Screens.next();
		assertEquals(RuntimeEnvironment.getApplication().getString(R.string.near_points), map.getTitle());
		assertEquals(4, Screens.markers(map));
	}

	@Test
	public void noFixShowsCitiesWithGpsError() throws Exception {
		Robolectric.buildActivity(StartActivity.class).setup();
		MainActivity cities = Screens.next();
		assertTrue(cities.getIntent().getBooleanExtra("gps.error", false));
		assertEquals(cities.getString(R.string.gps_error), ShadowToast.getTextOfLatestToast());
		assertEquals(3, Screens.rows(cities));
	}

	@Test
	public void savedCityOpensItsMap() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		PreferenceManager.getDefaultSharedPreferences(app).edit().putString(MainActivity.CITY_NAME_KEY, "Gomel").commit();
		app.onCreate();
		PointsActivity map = Screens.next();
		assertEquals("Gomel", map.getTitle());
		Screens.waitFor(() -> Screens.markers(map) > 0);
		assertEquals(1, Screens.markers(map));

		Robolectric.buildActivity(StartActivity.class).setup();
		assertEquals("Gomel", Screens.<PointsActivity>next().getTitle());
		Robolectric.buildActivity(MainActivity.class).setup();
		assertEquals("Gomel", Screens.<PointsActivity>next().getTitle());
	}

	@Test
	public void crashReportIsPosted() throws Exception {
		MapService.lastReport = null;
		ACRA.getErrorReporter().handleSilentException(new IllegalStateException("boom"));
		Screens.waitFor(() -> MapService.lastReport != null);
		assertEquals("[ANDROID_VERSION, APP_VERSION_CODE, APP_VERSION_NAME, DEVICE_ID, PHONE_MODEL, STACK_TRACE]",
				new TreeSet<String>(MapService.lastReport.keySet()).toString());
		assertTrue(MapService.lastReport.get("STACK_TRACE").contains("boom"));
	}
}
