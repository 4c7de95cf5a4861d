/*
 * Decides where the app opens. If a city is stored in the default shared preferences, the user
 * goes straight to PointsActivity; otherwise the activity listens to the GPS and network location
 * providers and loads points near the current position. The listener callback stores each fix in a
 * volatile field, which LoadPointsTask reads from a background thread, waiting up to about ten
 * seconds for the first one. When the task finishes, it opens PointsActivity with the fetched
 * points, or opens MainActivity flagged with a GPS error if an error message was recorded.
 * Location updates are removed in onDestroy.
 */
package com.elnerex;

import android.app.ListActivity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

public class StartActivity extends ListActivity implements LocationListener {
	private static final long serialVersionUID = 6407556796296178566L;
	private static final String TAG = "StartActivity";

	protected MenuAdapter adapter;

	private SharedPreferences prefs;

	private ProgressDialog waitLoadingProgressDialog = null;

	/**
	 * Volatile because onLocationChanged writes it on the main thread while doInBackground polls
	 * it on a worker thread.
	 */
	private volatile Location lastLoc = null;

	/**
	 * Stays null unless location updates were requested; onDestroy uses this to decide whether to
	 * unregister.
	 */
	private LocationManager mlocManager = null;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_list);

		// restore saved city
		prefs = PreferenceManager.getDefaultSharedPreferences(this);
		String cityName = prefs.getString("city.name", null);

		// A saved city skips the location lookup entirely, so no listener is registered in that
		// branch.
		if (cityName != null) {
			startPointsActivity(cityName, true);
		} else {
			mlocManager = (LocationManager) this
					.getSystemService(Context.LOCATION_SERVICE);
			// Zero minimum time and distance deliver every fix, and the latest fix from either
			// provider overwrites lastLoc.
			mlocManager.requestLocationUpdates(
					LocationManager.GPS_PROVIDER, 0, 0, this);
			mlocManager.requestLocationUpdates(
					LocationManager.NETWORK_PROVIDER, 0, 0, this);
			loadPoints();
		}
	}

	private void startPointsActivity(final String cityName, boolean taskRoot) {
		Intent intent = new Intent(StartActivity.this, PointsActivity.class);
		intent.putExtra("city", cityName);

		// As the task root, the new activity clears the existing task, so Back does not return
		// here.
		if (taskRoot) {
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
					| Intent.FLAG_ACTIVITY_NEW_TASK
					| Intent.FLAG_ACTIVITY_CLEAR_TASK);
		}

		startActivity(intent);
	}

	private void startMainActivity() {
		Intent intent = new Intent(StartActivity.this, MainActivity.class);
		intent.putExtra("gps.error", true);
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
				| Intent.FLAG_ACTIVITY_NEW_TASK
				| Intent.FLAG_ACTIVITY_CLEAR_TASK);
		startActivity(intent);
	}

	@Override
	public void onLocationChanged(Location location) {
		// Called when a new location is found by a location provider.
		lastLoc = location;
	}

	@Override
	public void onProviderDisabled(String provider) {
	}

	@Override
	public void onProviderEnabled(String provider) {
	}

	@Override
	public void onStatusChanged(String provider, int status, Bundle extras) {
	}

	private void loadPoints() {
		this.waitLoadingProgressDialog = ProgressDialog.show(this,
				getString(R.string.cities_loading_dialog_wait_title),
				getString(R.string.points_loading_dialog_wait_text), true);
		this.waitLoadingProgressDialog.setCancelable(true);
		runTaskForLoadingPoints();
	}

	protected class LoadPointsTask extends AsyncTask<String, Void, Boolean> {
		private static final long serialVersionUID = 917577913823382169L;
		private static final String TAG = "LoadPointsTask";
		/**
		 * A one-slot array lets both this task and ServerAPI.getNearPoints record a message. Any
		 * non-null entry sends the user to MainActivity, whatever the returned result.
		 */
		private String[] error = new String[1];

		private ArrayList<Point> points = null;

		@Override
		protected Boolean doInBackground(String... arg0) {
			Log.d(TAG, "lastLoc:" + lastLoc);
			// Polls once per second, up to ten times. For example, a fix arriving after 3.5
			// seconds is first seen on the fourth check.
			if (lastLoc == null) {
				// wait up to ten seconds for a first location fix
				for (int i = 0; i < 10; i++) {
					Log.d(TAG, "lastLoc:" + lastLoc);
					try {
						Thread.sleep(1000);
					} catch (InterruptedException e) {
						Thread.currentThread().interrupt();
					}
					if (lastLoc != null) {
						break;
					}
				}
				if (lastLoc == null) {
					error[0] = getString(R.string.gps_error);
					return false;
				}
			}
			points = ServerAPI.getNearPoints(lastLoc, error);
			return true;
		}

		@Override
		protected void onPostExecute(Boolean result) {
			// The dialog is cancelable, so the user may already have closed it.
			if (waitLoadingProgressDialog != null
					&& waitLoadingProgressDialog.isShowing()) {
				waitLoadingProgressDialog.dismiss();
			}
			if (error[0] != null) {
				startMainActivity();
			} else if (result) {
				Intent intent = new Intent(StartActivity.this, PointsActivity.class);
				intent.putParcelableArrayListExtra("point", points);
				intent.putExtra("city", getString(R.string.near_points));
				intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
						| Intent.FLAG_ACTIVITY_NEW_TASK
						| Intent.FLAG_ACTIVITY_CLEAR_TASK);
				startActivity(intent);
			}
		}
	}

	class MenuAdapter extends ArrayAdapter<String> {

		private static final long serialVersionUID = -5651279048541115838L;

		public MenuAdapter(Context context, int textViewResourceId,
				List<String> items) {
			super(context, textViewResourceId, items);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Reuses a recycled row when one is given and inflates row_for_menu only otherwise.
			if (convertView == null) {
				convertView = getLayoutInflater().inflate(
						R.layout.row_for_menu, parent, false);
			}
			bindView(position, convertView);

			return convertView;
		}

		private void bindView(int position, View row) {
			String label = getItem(position);
			TextView text = (TextView) row.findViewById(R.id.menu_item);
			text.setText(label);
		}
	}

	protected void runTaskForLoadingPoints() {
		final AsyncTask<String, Void, Boolean> task = new LoadPointsTask();
		new Thread(new Runnable() {
			@Override
			public void run() {
				// Uses the thread pool executor from Honeycomb on; older API levels fall back to
				// plain execute().
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
					task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
				} else {
					task.execute();
				}
			}
		}).start();
	}

	@Override
	public void onDestroy() {
		// Only the location branch of onCreate registered this activity as a listener.
		if (mlocManager != null) {
			mlocManager.removeUpdates(this);
			mlocManager = null;
		}

		super.onDestroy();
	}
}
