package com.elnerex;

import android.app.ListActivity;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.List;

/**
 * Список точек, показанных на карте.
 */
public class PointsListActivity extends ListActivity {

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_list);
		Bundle b = getIntent().getExtras();
		setTitle(b.getString(PointsActivity.CITY_KEY_ACTIVITY));
		List<Point> points = b.getParcelableArrayList(PointsActivity.POINTS_KEY_ACTIVITY);
		setListAdapter(new PointsAdapter(this, points));
	}

	class PointsAdapter extends ArrayAdapter<Point> {
		public PointsAdapter(Context context, List<Point> items) {
			super(context, R.layout.row_for_point, items);
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			if (convertView == null) {
				convertView = getLayoutInflater().inflate(R.layout.row_for_point, parent, false);
			}
			Point point = getItem(position);
			((TextView) convertView.findViewById(R.id.address)).setText(point.address);
			((TextView) convertView.findViewById(R.id.ps)).setText(point.ps);
			return convertView;
		}
	}
}
