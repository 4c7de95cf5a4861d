package com.elnerex;

import static org.junit.Assert.assertEquals;

import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.SearchView;
import android.widget.TextView;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CitiesTest {

	@BeforeClass
	public static void service() throws Exception {
		Screens.startService();
	}

	private static SearchView find(View view) {
		if (view instanceof SearchView) {
			return (SearchView) view;
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				SearchView found = find(((ViewGroup) view).getChildAt(i));
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}

	private static String row(ListView list, int position) {
		View row = list.getAdapter().getView(position, null, list);
		return ((TextView) row.findViewById(R.id.name)).getText().toString();
	}

	@Test
	public void listsTheServiceCities() throws Exception {
		MainActivity cities = Robolectric.buildActivity(MainActivity.class).setup().get();
		assertEquals(3, Screens.rows(cities));
		assertEquals("Nizhny Novgorod", row(cities.getListView(), 2));
	}

	@Test
	public void searchNarrowsIgnoringCase() throws Exception {
		MainActivity cities = Robolectric.buildActivity(MainActivity.class).setup().get();
		Screens.rows(cities);
		SearchView search = find(cities.getWindow().getDecorView());
		search.setQuery("NOV", false);
		assertEquals(1, cities.getListView().getAdapter().getCount());
		assertEquals("Nizhny Novgorod", row(cities.getListView(), 0));
		search.setQuery("", false);
		assertEquals(3, cities.getListView().getAdapter().getCount());
	}

	@Test
	public void choosingACitySavesItAndOpensItsMap() throws Exception {
		MainActivity cities = Robolectric.buildActivity(MainActivity.class).setup().get();
		Screens.rows(cities);
		ListView list = cities.getListView();
		list.performItemClick(list.getAdapter().getView(2, null, list), 2, 2);
		assertEquals("Nizhny Novgorod", PreferenceManager.getDefaultSharedPreferences(cities)
				.getString(MainActivity.CITY_NAME_KEY, null));
		PointsActivity map = Screens.next();
		assertEquals("Nizhny Novgorod", map.getTitle());
		Screens.waitFor(() -> Screens.markers(map) > 0);
		assertEquals(2, Screens.markers(map));
	}
}
