package com.elnerex;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.ListActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The app's start, with Robolectric as its host: the launcher's intent, one location fix
 * (-Dlat, -Dlon), then every screen the app opens, printed. Not a test: see the README.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {

	@Test
	public void start() throws Exception {
		Screens.startService();
		Application app = RuntimeEnvironment.getApplication();
		app.startActivity(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
		Activity screen = Screens.next();
		Screens.giveFix(Double.parseDouble(System.getProperty("lat", "53.9045")),
				Double.parseDouble(System.getProperty("lon", "27.5615")));
		while (true) {
			String shows = "";
			if (screen instanceof PointsActivity) {
				PointsActivity map = (PointsActivity) screen;
				Screens.waitFor(() -> Screens.markers(map) > 0);
				shows = ", " + Screens.markers(map) + " markers";
			} else if (screen instanceof ListActivity && ((ListActivity) screen).getListAdapter() != null) {
				shows = ", " + Screens.rows(screen) + " rows";
			}
			System.out.println("SCREEN " + screen.getClass().getSimpleName() + ": " + screen.getTitle() + shows);
			long until = System.currentTimeMillis() + 12000;
			Screens.waitFor(() -> shadowOf(app).peekNextStartedActivity() != null || System.currentTimeMillis() > until);
			if (shadowOf(app).peekNextStartedActivity() == null) {
				return;
			}
			screen = Screens.next();
		}
	}
}
