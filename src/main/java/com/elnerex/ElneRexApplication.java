/*
 * Starts crash reporting and, when a city name is already saved under MainActivity.CITY_NAME_KEY,
 * opens the points screen for that city straight from application startup. The launch goes through
 * a PendingIntent sent from the application context, so no activity has to be running first.
 */
package com.elnerex;

import android.app.Application;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;

import org.acra.ACRA;
import org.acra.ReportField;
import org.acra.ReportingInteractionMode;
import org.acra.annotation.ReportsCrashes;

/**
 * Reports are sent silently, with no prompt to the user, and hold only the listed fields.
 */
@ReportsCrashes(formKey = "",
		mode = ReportingInteractionMode.SILENT,
		customReportContent = { ReportField.APP_VERSION_CODE,
								ReportField.APP_VERSION_NAME,
								ReportField.ANDROID_VERSION,
								ReportField.PHONE_MODEL,
								ReportField.DEVICE_ID,
								ReportField.STACK_TRACE
								},
		formUri = "http://crashlog.example/map/errs/er_log.php")
public class ElneRexApplication extends Application {
	private static final String TAG = "Application";
	
	@Override
	public void onCreate() {
	super.onCreate();

	// The following line triggers the initialization of ACRA
	ACRA.init(this);
	
	SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
	// A null result means no city has been saved yet; then nothing is launched and the normal
	// launcher activity runs.
	String cityName = prefs.getString(MainActivity.CITY_NAME_KEY, null);
	Log.d(TAG, "cityName " + cityName);
	
	Context context = getApplicationContext();
	if (cityName != null) {
		final Intent intent = new Intent("com.elnerex.PointsActivity");
		intent.putExtra("city", cityName);
		// NEW_TASK is needed because the start comes from the application context, not from an
		// activity.
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		
		int requestCode = 22;
		PendingIntent pendingIntent = PendingIntent.getActivity(context, requestCode, intent, 0);
		
		try {
			pendingIntent.send();
		} catch (PendingIntent.CanceledException e) {
			e.printStackTrace();
		}
	}
	}
}
