package com.obmetia.utapro;

import android.app.Activity;
import android.os.Bundle;

/**
 * Shows what the app does, its credits and its disclaimer.
 */
public class AboutActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_about);
	}
}
