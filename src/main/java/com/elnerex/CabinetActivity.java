package com.elnerex;

import android.app.Activity;
import android.os.Bundle;

public class CabinetActivity extends Activity {

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setTitle(R.string.cabinet);
	}
}
