/*
 * Shows the city list and remembers the chosen city, so later launches go straight to
 * PointsActivity. onCreate first reads the extras: "another.city" forces a fresh list, and
 * "gps.error" shows a toast. After that, a saved city opens the points screen; otherwise the
 * cities are loaded in the background. LoadCitiesTask fills the shared cities field and sets the
 * adapter. Clicks and search queries work only after that adapter exists.
 */
package com.elnerex;

import android.annotation.SuppressLint;
import android.app.ListActivity;
import android.app.ProgressDialog;
import android.app.SearchManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.SearchView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;

/**
 * Список городов.
 * Lists cities. When a city is already saved in preferences, it goes straight to
 * PointsActivity for that city instead.
 */

@SuppressWarnings("serial")
public class MainActivity extends ListActivity {
	private static final String TAG = "MainActivity";
	public static final String CITY_NAME_KEY = "city.name";
	/**
	 * Written by LoadCitiesTask on a background thread and read by handleQuery; it stays null
	 * until loading finishes.
	 */
	private ArrayList<String> cities;
	/**
	 * A new adapter is built on every load and every search; while it is null, clicks and searches
	 * do nothing.
	 */
	protected CitiesAdapter adapter;
	private ProgressDialog waitLoadingProgressDialog = null;
	private SharedPreferences prefs;
	
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_list);
		
		prefs = PreferenceManager.getDefaultSharedPreferences(this);
		
		Bundle b = getIntent().getExtras();
		if (b != null) {
			// When true, the list is shown even if a city is saved, because the method returns
			// before the saved-city check.
			boolean needCities = b.getBoolean("another.city"); 
			if (needCities) {
				loadCities();
				return;
			}
			// Read only when "another.city" is false.
			boolean gpsError = b.getBoolean("gps.error");
			if (gpsError) {
				Toast.makeText(MainActivity.this, R.string.gps_error, Toast.LENGTH_LONG).show();
			}
		}
		
		// A saved city means the list is skipped and the task is cleared, so Back does not return
		// to this screen.
		String cityName = prefs.getString(CITY_NAME_KEY, null);
		if (cityName != null) {
			// переход сразу на список точек в сохранённом городе
			startPointsActivity(cityName, true);
		} else {
			// загрузим список городов
			loadCities();
		}
	}
	
	@Override
	protected void onListItemClick(ListView list, View view, int position, long id) {
		// Ignores clicks that arrive before the list has loaded.
		if (adapter != null) {
			SharedPreferences.Editor editor = prefs.edit();
			// The city is stored before leaving, so the next start goes straight to it.
			editor.putString(CITY_NAME_KEY, adapter.getItem(position));
			editor.commit();
			// History is kept here, so Back returns to the list.
			startPointsActivity(adapter.getItem(position), false);
		}
	}
	
	private void startPointsActivity(String cityName, boolean cleanHistory) {
		Intent i = new Intent(this, PointsActivity.class);
	    i.putExtra("city", cityName);
	    if (cleanHistory) {
	    	// Used together, NEW_TASK and CLEAR_TASK empty the task so that PointsActivity becomes
	    	// its root.
	    	i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
	    }
	    startActivity(i);
	}
	
	// загрузим список городов
	private void loadCities() {
		waitLoadingProgressDialog = ProgressDialog.show(this, 
				getString(R.string.cities_loading_dialog_wait_title), 
				getString(R.string.cities_loading_dialog_wait_text), 
				true);
		// Cancelling only closes the dialog; the load keeps running.
		waitLoadingProgressDialog.setCancelable(true);
		runTaskForLoadingCities();
	}
	
	// голый поток
	protected void runTaskForLoadingCities() {
		final AsyncTask<String, Void, Boolean> task = new LoadCitiesTask();
		Thread t = new Thread(new Runnable() {
			@SuppressLint("NewApi")
			@Override
			public void run() {
				int sdkVersion = android.os.Build.VERSION.SDK_INT;
			    // From Honeycomb on, plain execute runs tasks one at a time, so the thread pool is
			    // chosen to run in parallel.
			    if (sdkVersion >= android.os.Build.VERSION_CODES.HONEYCOMB) {
			    	task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[0]);
			    } else {
			    	task.execute(new String[0]);
			    }
			}});
		t.start();
	}
	
	// поиск по городам
	@Override
    public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.options_menu, menu);
		int sdkVersion = android.os.Build.VERSION.SDK_INT;
	    // SearchView exists only from Honeycomb on; older systems get the menu without live
	    // search.
	    if (sdkVersion >= android.os.Build.VERSION_CODES.HONEYCOMB) {
	    	SearchView.OnQueryTextListener queryListener = new SearchView.OnQueryTextListener() {
				// Every keystroke filters the list again.
				public boolean onQueryTextChange(String newText) {
					handleQuery(newText);
					return true;
				}
	
				public boolean onQueryTextSubmit(String query) {
					handleQuery(query);
					return true;
				}
			};
			
			SearchManager searchManager = (SearchManager) getSystemService(Context.SEARCH_SERVICE);
			SearchView searchView = (SearchView) menu.findItem(R.id.search).getActionView();
			searchView.setSearchableInfo(searchManager.getSearchableInfo(getComponentName()));
			searchView.setIconifiedByDefault(false);
			searchView.setOnQueryTextListener(queryListener);
	    }
		return true;
	}
	
	private void handleQuery(String query) {
		Log.d(TAG, "query: " + query);
		ArrayList<String> filteredCities = new ArrayList<String>();
		
		// The match ignores case and looks for the query anywhere in the name, e.g. "ber" matches
		// "Berlin". A null or empty query restores the full list.
		if (query != null && query.length() > 0 && cities != null) {
			String lowerQuery = query.toLowerCase();
			for (String city : cities) {
				if (city != null) {
					if (city.toLowerCase().indexOf(lowerQuery) != -1) {
						filteredCities.add(city);
					}
				}
			}
		} else {
			// This is the same list object as cities, not a copy.
			filteredCities = cities;
		}
				
		// No adapter means the cities have not loaded yet, so the query is dropped.
		if (adapter != null && filteredCities != null) {
			ListView elements = getListView(); 
			if (elements != null) {
				// A fresh adapter replaces the old one instead of filtering it in place.
				adapter = new CitiesAdapter(MainActivity.this, R.layout.row_for_city, filteredCities);
				setListAdapter(adapter);
				getListView().invalidateViews();
			}
		}			
	}
	
    protected class LoadCitiesTask extends AsyncTask<String, Void, Boolean> {
		private static final String TAG = "LoadCitiesTask";
		/**
		 * A one-slot output parameter: ServerAPI.getCities can put an error message in error[0],
		 * which onPostExecute then shows.
		 */
		private String[] error = new String[1];
		
		protected LoadCitiesTask() {
			super();
		}
		
		protected Boolean doInBackground(String... arg0) {
			cities = ServerAPI.getCities(error);
			// The result is always true, so the adapter is set after every load, error or not.
			return true;
		}
		
		protected void onPostExecute(Boolean result) {
			if (error[0] != null) {
				try {
					// Any failure to show the dialog is swallowed so that the adapter is still set
					// and the progress dialog is still closed.
					Utils.showErrorDialog(MainActivity.this, -1, error[0]);
				} catch (Exception e) {
				}
			}
			
			if (result) {	        		
	    		adapter = new CitiesAdapter(MainActivity.this, R.layout.row_for_city, cities);
	            setListAdapter(adapter);
			}
			
			// The dialog may already have been closed by the user.
			if (waitLoadingProgressDialog != null && waitLoadingProgressDialog.isShowing()) {
				waitLoadingProgressDialog.dismiss();
			}
		}
    }
			
	class CitiesAdapter extends ArrayAdapter<String> {
		public CitiesAdapter(Context context, int textViewResourceId, List<String> items) {
			super(context, textViewResourceId, items);
		}
		
		public View getView(int position, View convertView, ViewGroup parent) {
			// Reuses recycled rows and inflates a new one only when none is given.
			if (convertView == null) {
				convertView = getLayoutInflater().inflate(R.layout.row_for_city, parent, false);
			}
			bindView(position, convertView);
			return convertView;
		}
		
		private void bindView(int position, View row) {
			String model = getItem(position);
			TextView name = (TextView) row.findViewById(R.id.name);
			name.setText(model);
		}
	}
}
