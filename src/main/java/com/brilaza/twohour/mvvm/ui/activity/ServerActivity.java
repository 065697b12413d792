/*
 * Displays the activity_server layout and closes when the toolbar's navigation icon is tapped,
 * after enabling compat vector drawables for the process when the class loads.
 */
package com.brilaza.twohour.mvvm.ui.activity;

import android.os.Bundle;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.app.AppCompatDelegate;
import androidx.appcompat.widget.Toolbar;

import com.brilaza.twohour.R;

public class ServerActivity extends AppCompatActivity {
	static {
		AppCompatDelegate.setCompatVectorFromResourcesEnabled(true);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_server);
		((Toolbar) findViewById(R.id.toolbar)).setNavigationOnClickListener(this::onNavigateBack);
	}

	private void onNavigateBack(View view) {
		finish();
	}
}
