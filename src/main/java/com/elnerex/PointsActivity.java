/*
 * Shows a city's service points as markers on an osmdroid map, together with a marker for the
 * device's current location. On creation it reads the city and an optional point list from the
 * launching intent. If the list is absent, a background task fetches it from the server and then
 * plots it. When a provider is picked in the providers list screen, onActivityResult rebuilds the
 * markers for that provider and keeps the matching subset in pointsForProvider, so tap indexes and
 * the points list screen use the same list as the overlay. GPS and network fixes move the location
 * marker, and only the first fix re-centers the map; updates stop in onDestroy.
 */
package com.elnerex;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import java.util.ArrayList;

import org.osmdroid.ResourceProxy;
import org.osmdroid.util.BoundingBoxE6;
import org.osmdroid.util.GeoPoint;
import org.osmdroid.util.ResourceProxyImpl;
import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.ItemizedIconOverlay;
import org.osmdroid.views.overlay.OverlayItem;
import org.osmdroid.views.overlay.SimpleLocationOverlay;

public class PointsActivity extends Activity implements LocationListener {
	public static final String PROVIDER_KEY_ACTIVITY = "provider";
	public static final String PROVIDERS_KEY_ACTIVITY = "providers";
	/**
	 * Key for a point list already passed in by the launching intent; POINTS_KEY_ACTIVITY below is
	 * the key used when handing points on to the list screen.
	 */
	public static final String POINT_KEY_ACTIVITY = "point";
	public static final String CITY_KEY_ACTIVITY = "city";
	public static final String GPS_ERROR = "gps.error";
	public static final String POINTS_KEY_ACTIVITY = "points";
	public static final String ANOTHER_CITY_KEY_ACTIVITY = "another.city";
	
	/**
	 * Request code for the providers list screen, matched again in onActivityResult.
	 */
	private static final int PROVIDERS_LIST_ACTIVITY = 0;
	
	private ResourceProxy mResourceProxy;
	
	private ProgressDialog waitLoadingProgressDialog = null;

	private String city = null;
	private MapView map = null;
	private ItemizedIconOverlay pointsOverlay;
	
	/**
	 * Full point list for the city; it stays null until the intent or the load task supplies it,
	 * and the menu actions that need it return early while it is null.
	 */
	private ArrayList<Point> points = null;
	/**
	 * Subset for the chosen provider, in the same order as the overlay items; null means the
	 * overlay shows all of points.
	 */
	private ArrayList<Point> pointsForProvider = null;
	/**
	 * Cached provider choices, built on first use from points.
	 */
	private ArrayList<CharSequence> providers = null;
	private static final String TAG = "PointsActivity";
	private LocationManager mlocManager = null;
	/**
	 * Set after the first fix so that only that fix re-centers the map; later fixes just move the
	 * marker.
	 */
	private boolean firstLocation = false;
	private SimpleLocationOverlay mMyLocationOverlay;

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.map);
		Intent intent = getIntent();
		Bundle b = intent.getExtras();
		if (b != null) {
			city = b.getString(CITY_KEY_ACTIVITY);
			points = b.getParcelableArrayList(POINT_KEY_ACTIVITY);
		}
		
		mlocManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
		// Both providers report to this activity with zero minimum time and distance, so fixes
		// arrive as often as each provider delivers them.
		mlocManager.requestLocationUpdates(
				LocationManager.GPS_PROVIDER, 0, 0, this);
		mlocManager.requestLocationUpdates(
				LocationManager.NETWORK_PROVIDER, 0, 0, this);
		// The overlays must exist before any plotting below, since addPointsToMap adds items to
		// pointsOverlay.
		initMapComponents();
		
		if (city != null) {
			setTitle(city);
			// With no city nothing is plotted; without a passed list the points are fetched first.
			if (points == null) {
				loadPoints();
			} else {
				Log.d(TAG, "from points not null: " +points.size());
				addPointsToMap();
			}
		}

		
		
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.map, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Unknown items also return true, so every selection is reported as handled.
		switch (item.getItemId()) {
		case R.id.another_city:
			startMainActivity();
			return true;
		case R.id.cabinet:
			startCabinetActivity();
			return true;
		case R.id.points:
			startPointsListActivity();
			return true;
		case R.id.ps:
			startProvidersListForCityActivity();
			return true;
		default:
			return true;
		}

	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Returns without changes when the list screen sends back no intent.
		if (data == null) {
			return;
		}
		switch (requestCode) {
		case PROVIDERS_LIST_ACTIVITY:
			String provider = data.getStringExtra(PROVIDER_KEY_ACTIVITY);
			if (pointsOverlay != null && map != null) {
				pointsOverlay.removeAllItems();
				pointsForProvider = new ArrayList<Point>();
				for (Point point : points) {
					// A point matches when its provider equals the chosen one, or when the chosen
					// one is the localized "all" entry; e.g. choosing X with points [X, Y, X]
					// keeps the first and third, in that order, both as markers and in
					// pointsForProvider.
					if ((point.ps != null && point.ps.equals(provider))
							|| provider.equals(getString(R.string.all))) {
						GeoPoint gPt = new GeoPoint(point.lat, point.lon);
						OverlayItem pointOverlayItem = new OverlayItem("", "", gPt);
						pointOverlayItem.setMarker(getResources()
								.getDrawable(R.drawable.logo));
						pointsOverlay.addItem(pointOverlayItem);
						pointsForProvider.add(point);
					}
				}
				map.invalidate();
				// Choosing all clears pointsForProvider, so taps and the list screen fall back to
				// the full points list.
				if (provider.equals(getString(R.string.all))) {
					setTitle(city);
					pointsForProvider = null;
				} else {
					setTitle(city + ", " + provider);
				}
			}
			
			Log.d(TAG, "provider = " + provider);
			break;
			
		}
	}
	
	private void initMapComponents() {
		mResourceProxy = new ResourceProxyImpl(this);
		pointsOverlay = new ItemizedIconOverlay<OverlayItem>(new ArrayList<OverlayItem>(),
				new ItemizedIconOverlay.OnItemGestureListener<OverlayItem>() {

			private static final long serialVersionUID = 3610883394745647066L;

			@Override
			public boolean onItemLongPress(int index, OverlayItem item) {
				return true;
			}

			@Override
			public boolean onItemSingleTapUp(int index, OverlayItem item) {
				// The tapped index is an overlay position, so it is looked up in whichever list
				// the overlay was last built from.
				Point point = null;
				if (pointsForProvider != null) {
					point = pointsForProvider.get(index);
				} else {
					point = points.get(index);
				}
				showInfoDialog(point.ps, point.address);
				return true;
			}
			
		}, mResourceProxy);
		
		mMyLocationOverlay = new SimpleLocationOverlay(this, mResourceProxy);
		
		map = (MapView) findViewById(R.id.mapview);
		map.getOverlays().add(pointsOverlay);
		map.getOverlays().add(mMyLocationOverlay);
		map.setMultiTouchControls(true);
	}

	/**
	 * Shows the provider name and address in a dialog that its own button dismisses.
	 */
	private void showInfoDialog(String ps, String address) {
		final Dialog dialog = new Dialog(this);
		dialog.setTitle(R.string.info_title);
		dialog.setContentView(R.layout.info_dialog);
		TextView textPS = (TextView) dialog.findViewById(R.id.ps);
		textPS.setText(ps);
		TextView textAddress = (TextView) dialog.findViewById(R.id.address);
		textAddress.setText(address);
		Button button = (Button) dialog.findViewById(R.id.button_error);
		button.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
		});
		dialog.show();
	}

	private void startMainActivity() {
		Intent intent = new Intent(this, MainActivity.class);
		intent.putExtra(ANOTHER_CITY_KEY_ACTIVITY, true);
		startActivity(intent);
	}

	private void startCabinetActivity() {
		Intent intent = new Intent(this, CabinetActivity.class);
		startActivity(intent);
	}

	private void startPointsListActivity() {
		// Nothing opens before points exist; while a provider filter is active, only its subset is
		// passed on.
		if (points == null) {
			return;
		}
		Intent intent = new Intent(this, PointsListActivity.class);
		if (pointsForProvider != null) {
			intent.putParcelableArrayListExtra(POINTS_KEY_ACTIVITY, pointsForProvider);
		} else {
			intent.putParcelableArrayListExtra(POINTS_KEY_ACTIVITY, points);
		}
		intent.putExtra(CITY_KEY_ACTIVITY, city);
		startActivity(intent);
	}

	private void startProvidersListForCityActivity() {
		// Built once from the loaded points and reused, so nothing opens before they have loaded.
		// "All" comes first, and each provider name appears only once.
		if (points == null) {
			return;
		}
		if (providers == null) {
			providers = new ArrayList<CharSequence>();
			providers.add(getString(R.string.all));
			for (Point point : points) {
				if (!providers.contains(point.ps)) {
					providers.add(point.ps);
				}
			}
		}
		Intent intent = new Intent(this, ProvidersListForCityActivity.class);
		intent.putCharSequenceArrayListExtra(PROVIDERS_KEY_ACTIVITY, providers);
		// The chosen provider comes back through onActivityResult under PROVIDERS_LIST_ACTIVITY.
		startActivityForResult(intent, PROVIDERS_LIST_ACTIVITY);
	}

	private void loadPoints() {
		// Indeterminate and cancelable; onPostExecute dismisses it if it is still showing.
		waitLoadingProgressDialog = ProgressDialog.show(this,
				getString(R.string.cities_loading_dialog_wait_title),
				getString(R.string.points_loading_dialog_wait_text), true);
		waitLoadingProgressDialog.setCancelable(true);
		runTaskForLoadingPoints();
	}
	
	protected void runTaskForLoadingPoints() {
		// The task is started from a new plain thread; on Honeycomb and later, executeOnExecutor
		// runs it on the shared thread pool instead of the serial default executor.
		final AsyncTask<String, Void, Boolean> task = new LoadPointsTask();
		new Thread(new Runnable() {

			@Override
			public void run() {
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
					task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
				} else {
					task.execute();
				}
			}
		}).start();
	}

	protected class LoadPointsTask extends AsyncTask<String, Void, Boolean> {

		private static final String TAG = "LoadPointsTask";
		private static final long serialVersionUID = 2125063844926324291L;
		/**
		 * One-slot array handed to ServerAPI.getPoints; onPostExecute shows an error dialog when
		 * slot 0 holds a message.
		 */
		private String[] error = new String[1];

		@Override
		protected Boolean doInBackground(String... params) {
			// Writes the shared points field on the background thread; onPostExecute then reads it
			// on the UI thread.
			points = ServerAPI.getPoints(city, error);
			return true;
		}

		@Override
		protected void onPostExecute(Boolean result) {
			if (error[0] != null) {
				// Failures while showing the error dialog are swallowed, so plotting and
				// dismissing the loading dialog still happen.
				try {
					Utils.showErrorDialog(PointsActivity.this, -1, error[0]);
				} catch (Exception e) {
					// ignored
				}
			}
			if (result) {
				addPointsToMap();
			}
			// The user may already have cancelled the dialog, hence the isShowing check.
			if (waitLoadingProgressDialog != null && waitLoadingProgressDialog.isShowing()) {
				waitLoadingProgressDialog.dismiss();
			}
		}

		
	}

	/**
	 * Adds one marker per point and tracks the extreme latitudes and longitudes to frame them.
	 */
	private void addPointsToMap() {
		// start outside the valid coordinate ranges so the first point sets the bounds
		double minLat = 91, maxLat = -91;
		double minLon = 181, maxLon = -181;
		for (Point point : points) {
			if (point.lat < minLat) {
				minLat = point.lat;
			}
			if (point.lon < minLon) {
				minLon = point.lon;
			}
			if (point.lat > maxLat) {
				maxLat = point.lat;
			}
			if (point.lon > maxLon) {
				maxLon = point.lon;
			}
			GeoPoint gPt = new GeoPoint(point.lat, point.lon);
			OverlayItem pointOverlayItem = new OverlayItem("", "", gPt);
			pointOverlayItem
					.setMarker(getResources().getDrawable(R.drawable.logo));
			pointsOverlay.addItem(pointOverlayItem);
		}
		// A single point gives a zero-size box, so the map centers on that point at zoom 15
		// instead.
		if (points.size() == 1) {
			if (map != null) {
				map.getController().setZoom(15);
				map.getController().setCenter(new GeoPoint(points.get(0).lat, points.get(0).lon));
				map.invalidate();
			}
			
		} else {
			// Arguments go north, east, south, west; e.g. points at (55.70, 37.50) and (55.80,
			// 37.60) give 55.80, 37.60, 55.70, 37.50.
			final BoundingBoxE6 boundingBox = new BoundingBoxE6(maxLat, maxLon, minLat, minLon);
			if (map != null) {
				map.zoomToBoundingBox(boundingBox);
				// The fixed zoom set afterwards overrides the level chosen by zoomToBoundingBox.
				map.getController().setZoom(13);
				map.invalidate();
			}
		}
	}

	@Override
	public void onLocationChanged(Location location) {
		// The location marker follows every fix, whichever provider sent it.
		mMyLocationOverlay.setLocation(new GeoPoint(location));
		if (!firstLocation) {
			map.getController().setCenter(new GeoPoint(location));
			firstLocation = true;
		}
		Log.d(TAG, "from location");
		map.invalidate();
	}

	@Override
	public void onProviderDisabled(String provider) {}

	@Override
	public void onProviderEnabled(String provider) {}

	@Override
	public void onStatusChanged(String provider, int status, Bundle extras) {}

	@Override
	public void onDestroy() {
		// Stops updates from both providers so the manager no longer calls into the destroyed
		// activity.
		if (mlocManager != null) {
			mlocManager.removeUpdates(this);
			mlocManager = null;
		}
		super.onDestroy();
	}
}
