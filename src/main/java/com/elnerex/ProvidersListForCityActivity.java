package com.elnerex;

import android.app.ListActivity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;

/**
 * Список поставщиков: "All" и каждый поставщик города. Выбор возвращается в PointsActivity.
 */
public class ProvidersListForCityActivity extends ListActivity {

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_list);
		setListAdapter(new ArrayAdapter<CharSequence>(this, R.layout.row_for_city, R.id.name,
				getIntent().getCharSequenceArrayListExtra(PointsActivity.PROVIDERS_KEY_ACTIVITY)));
	}

	@Override
	protected void onListItemClick(ListView list, View view, int position, long id) {
		Intent data = new Intent();
		data.putExtra(PointsActivity.PROVIDER_KEY_ACTIVITY,
				getListAdapter().getItem(position).toString());
		setResult(RESULT_OK, data);
		finish();
	}
}
