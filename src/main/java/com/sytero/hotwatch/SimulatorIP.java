package com.sytero.hotwatch;

import android.app.Activity;
import android.os.Bundle;
import android.view.Menu;

/**
 * Shows only its layout and menu. No other behaviour lives here.
 */
public class SimulatorIP extends Activity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_simulator_ip);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.activity_simulator_ip, menu);
		return true;
	}


}
