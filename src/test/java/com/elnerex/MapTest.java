package com.elnerex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Point;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.widget.ListView;
import android.widget.TextView;

import java.lang.reflect.Method;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.osmdroid.api.IGeoPoint;
import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.ItemizedIconOverlay;
import org.osmdroid.views.overlay.ItemizedOverlay;
import org.osmdroid.views.overlay.SimpleLocationOverlay;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

@RunWith(RobolectricTestRunner.class)
public class MapTest {

	@BeforeClass
	public static void service() throws Exception {
		Screens.startService();
	}

	private static PointsActivity open(String city) throws Exception {
		PointsActivity map = Robolectric.buildActivity(PointsActivity.class,
				new Intent().putExtra("city", city)).setup().get();
		Screens.waitFor(() -> Screens.markers(map) > 0);
		return map;
	}

	private static MapView view(PointsActivity map) {
		return (MapView) map.findViewById(R.id.mapview);
	}

	@Test
	public void cityMapFitsItsPoints() throws Exception {
		PointsActivity minsk = open("Minsk");
		assertEquals(4, Screens.markers(minsk));
		IGeoPoint center = view(minsk).getMapCenter();
		assertTrue(center.getLatitude() > 53.89 && center.getLatitude() < 53.91);
		assertTrue(center.getLongitude() > 27.55 && center.getLongitude() < 27.57);

		MapView gomel = view(open("Gomel"));
		assertEquals(15, gomel.getZoomLevel());
		assertEquals(52.4345, gomel.getMapCenter().getLatitude(), 1e-4);
		assertEquals(30.9754, gomel.getMapCenter().getLongitude(), 1e-4);
	}

	@Test
	public void unknownCityShowsTheServiceError() throws Exception {
		PointsActivity map = Robolectric.buildActivity(PointsActivity.class,
				new Intent().putExtra("city", "Atlantis & Co")).setup().get();
		Screens.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null
				&& !(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog));
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("ERROR: unknown city: Atlantis & Co", shadowOf(dialog).getMessage().toString());
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(dialog.isShowing());
		assertEquals(0, Screens.markers(map));
	}

	@Test
	public void tapOnMarkerShowsItsPoint() throws Exception {
		PointsActivity map = open("Gomel");
		MapView mapView = view(map);
		ItemizedIconOverlay<?> overlay = (ItemizedIconOverlay<?>) mapView.getOverlays().get(0);
		// one frame of the points overlay alone (tiles are not drawn), which places the markers
		Method draw = ItemizedOverlay.class.getDeclaredMethod("draw", Canvas.class, MapView.class, boolean.class);
		draw.setAccessible(true);
		draw.invoke(overlay, new Canvas(Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888)), mapView, false);
		Point at = mapView.getProjection().toPixels(new GeoPoint(52.4345, 30.9754), null);
		long now = SystemClock.uptimeMillis();
		overlay.onSingleTapConfirmed(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, at.x, at.y - 5, 0), mapView);
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertEquals("QIWI", ((TextView) dialog.findViewById(R.id.ps)).getText().toString());
		assertEquals("Sovetskaya St 1", ((TextView) dialog.findViewById(R.id.address)).getText().toString());
		dialog.findViewById(R.id.button_error).performClick();
		assertFalse(dialog.isShowing());
	}

	@Test
	public void anotherCityListsCitiesDespiteTheSavedOne() throws Exception {
		PointsActivity map = open("Minsk");
		PreferenceManager.getDefaultSharedPreferences(map).edit()
				.putString(MainActivity.CITY_NAME_KEY, "Minsk").commit();
		shadowOf(map).clickMenuItem(R.id.another_city);
		assertEquals(3, Screens.rows(Screens.next()));
	}

	private static void pickProvider(PointsActivity map, int position) throws Exception {
		shadowOf(map).clickMenuItem(R.id.ps);
		ProvidersListForCityActivity providers = Screens.next();
		ListView list = providers.getListView();
		list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
		assertTrue(providers.isFinishing());
		shadowOf(map).receiveResult(providers.getIntent(), shadowOf(providers).getResultCode(),
				shadowOf(providers).getResultIntent());
	}

	@Test
	public void providerPickFiltersMarkersAndPointsList() throws Exception {
		PointsActivity map = open("Minsk");
		shadowOf(map).clickMenuItem(R.id.ps);
		assertEquals(4, Screens.rows(Screens.next()));

		pickProvider(map, 2);
		assertEquals("Minsk, QIWI", map.getTitle());
		assertEquals(2, Screens.markers(map));
		shadowOf(map).clickMenuItem(R.id.points);
		PointsListActivity list = Screens.next();
		assertEquals("Minsk", list.getTitle());
		assertEquals(2, Screens.rows(list));
		TextView ps = (TextView) list.getListAdapter().getView(1, null, list.getListView()).findViewById(R.id.ps);
		assertEquals("QIWI", ps.getText().toString());

		pickProvider(map, 0);
		assertEquals("Minsk", map.getTitle());
		assertEquals(4, Screens.markers(map));
		shadowOf(map).clickMenuItem(R.id.points);
		assertEquals(4, Screens.rows(Screens.next()));

		// while the points are still loading, neither list opens
		ShadowPausedAsyncTask.overrideExecutor(task -> { });
		PointsActivity loading = Robolectric.buildActivity(PointsActivity.class,
				new Intent().putExtra("city", "Minsk")).setup().get();
		shadowOf(loading).clickMenuItem(R.id.ps);
		shadowOf(loading).clickMenuItem(R.id.points);
		assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
	}

	@Test
	public void cabinetOpens() throws Exception {
		PointsActivity map = open("Minsk");
		shadowOf(map).clickMenuItem(R.id.cabinet);
		CabinetActivity cabinet = Screens.next();
		assertEquals(cabinet.getString(R.string.cabinet), cabinet.getTitle());
	}

	@Test
	public void locationMarkerFollowsFixesAndFirstCentres() throws Exception {
		PointsActivity map = open("Minsk");
		SimpleLocationOverlay me = (SimpleLocationOverlay) view(map).getOverlays().get(1);
		for (double lat : new double[] { 53.95, 53.85 }) {
			Screens.giveFix(lat, 27.6);
			assertEquals(lat, me.getMyLocation().getLatitude(), 1e-6);
		}
		assertEquals(53.95, view(map).getMapCenter().getLatitude(), 1e-3);
	}
}
