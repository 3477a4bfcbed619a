package com.dranotia.circuitcoach;

import android.app.Activity;
import android.os.Bundle;
import android.text.Html;
import android.view.Menu;
import android.view.View;
import android.widget.TextView;

public class StartScreenActivity extends Activity {
	
	public static String START_ITEM_NAME_KEY = "startingitembundlekey";
	TextView startingItemTextView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.start_screen);
		
		startingItemTextView = (TextView) findViewById(R.id.startingItemTextView);

		//This will pass from either a circuit or a workout
		//so make sure that bundle has an entry
		Bundle bundle = getIntent().getExtras();
		String playingItem = "";
		// The extras bundle itself must be present. A missing name key leaves the item name empty.
		if (bundle.containsKey(START_ITEM_NAME_KEY)) {
			playingItem = bundle.getString(START_ITEM_NAME_KEY);
		}

		// The formatted text is parsed as HTML, so markup inside the item name is rendered too.
		startingItemTextView.setText(
				Html.fromHtml(
				String.format(this.getString(R.string.starting_item), playingItem))
				);
		
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.start_screen, menu);
		return true;
	}

	/**
	 * The caller tells a start from a cancel only by the result code.
	 */
	public void startButtonClick(View view) {
		setResult(RESULT_OK);
		finish();
	}

	public void cancelButtonClick(View view) {
		setResult(RESULT_CANCELED);
		finish();
	}
	
}
