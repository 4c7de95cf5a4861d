package com.elnerex;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.widget.ListView;

import java.util.concurrent.Callable;

import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.ItemizedIconOverlay;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import stubs.MapService;

/** What the tests and the start share: the stand-in service, the host's part of starting screens. */
public class Screens {

	public static void startService() throws Exception {
		MapService.start();
	}

	/** The location service's fix, delivered to the app's listeners. */
	public static void giveFix(double lat, double lon) {
		Location fix = new Location(LocationManager.GPS_PROVIDER);
		fix.setLatitude(lat);
		fix.setLongitude(lon);
		shadowOf((LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE))
				.simulateLocation(fix);
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Runs the main looper until the condition holds (20 s at most). */
	public static void waitFor(Callable<Boolean> condition) throws Exception {
		for (int i = 0; i < 400 && !condition.call(); i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(50);
		}
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Waits for the next activity the app starts, and starts it as the system would. */
	@SuppressWarnings("unchecked")
	public static <T extends Activity> T next() throws Exception {
		waitFor(() -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null);
		Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		String name = RuntimeEnvironment.getApplication().getPackageManager()
				.resolveActivity(intent, 0).activityInfo.name;
		return (T) Robolectric.buildActivity((Class<T>) Class.forName(name), intent).setup().get();
	}

	public static int markers(PointsActivity activity) {
		MapView map = (MapView) activity.findViewById(R.id.mapview);
		return ((ItemizedIconOverlay<?>) map.getOverlays().get(0)).size();
	}

	public static int rows(Activity activity) throws Exception {
		ListView list = (ListView) activity.findViewById(android.R.id.list);
		waitFor(() -> list.getAdapter() != null);
		return list.getAdapter().getCount();
	}
}
