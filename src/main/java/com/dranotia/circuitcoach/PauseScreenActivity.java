/*
 * Shows a pause screen that returns RESULT_OK with the resume extra set to true. It returns either
 * when the user taps resume or, for an automatic pause, when a countdown runs out. The countdown
 * runs only when the launching intent's AutoPaused extra is true and the stored pausetimeout, in
 * seconds, is above zero; otherwise its label is hidden. Two banner ads are loaded or removed
 * depending on AdsBO.showAds.
 */
package com.dranotia.circuitcoach;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.view.Menu;
import android.view.View;
import android.widget.TextView;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.dranotia.buisnessobjects.AdsBO;

public class PauseScreenActivity extends Activity {
	public static final String RESULT_RESUME = "resume";
	private CountDownTimer pauseResumeTimer;
	static public int TICK_INTERVAL = 1000;
	AdView adView, adView1;
	TextView autoResumeTextView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.pause_screen);
		autoResumeTextView = (TextView) findViewById(R.id.startingItemTextView);
		adView = (AdView) findViewById(R.id.adView);
		adView1 = (AdView) findViewById(R.id.adView1);
		
		boolean autoPaused = getIntent().getExtras().getBoolean("AutoPaused", false);
		SharedPreferences prefs = this.getSharedPreferences("com.dranotia.myfitnesscoach", Context.MODE_PRIVATE);
		int pauseTimeout = prefs.getInt("pausetimeout", 0);

		if (pauseTimeout > 0 && autoPaused) {
			// Seconds become milliseconds: a stored 10 gives a 10000 ms timer ticking each
			// TICK_INTERVAL ms, so the label refreshes about once a second.
			pauseResumeTimer = new CountDownTimer(pauseTimeout * 1000, TICK_INTERVAL) {

				@Override
				public void onTick(long millisUntilFinished) {
					updateMessage(millisUntilFinished);
				}

				@Override
				public void onFinish() {
					updateMessage(0);
					finished();
				}

			};
			pauseResumeTimer.start();
			autoResumeTextView.setVisibility(View.VISIBLE);
		}
		else {
			autoResumeTextView.setVisibility(View.INVISIBLE);			
		}
		
		if (AdsBO.showAds(this)) {
			adView.setVisibility(View.VISIBLE);
			adView1.setVisibility(View.VISIBLE);
			
			//Setup ads
			AdRequest bannerAdRequest = new AdRequest.Builder().build();
			AdRequest bannerAdRequest1 = new AdRequest.Builder().build();
			
			adView.loadAd(bannerAdRequest);
			adView1.loadAd(bannerAdRequest1);
		}
		else {
			adView.setVisibility(View.GONE);
			adView1.setVisibility(View.GONE);
		}

	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Cancelling stops a running countdown from calling finished after the screen is gone.
		if (pauseResumeTimer != null) {
			pauseResumeTimer.cancel();
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.pause_screen, menu);
		return true;
	}

	public void OnResumeClicked(View view) {
		// The timer is cancelled first so its onFinish cannot run finished a second time.
		if (pauseResumeTimer != null) {
			pauseResumeTimer.cancel();
		}
		finished();
	}

	private void updateMessage(long millisUntilFinished) {
		// Adding 1 rounds up: 4999 ms left shows 5, and the final call with 0 shows 1, so the
		// label never reads 0.
		int secondsToFinish = (int) (millisUntilFinished / 1000) + 1;
		String text = String.format(this.getResources().getString(R.string.auto_resume), secondsToFinish);
		autoResumeTextView.setText(text);
	}
	

	private void finished() {
		Intent returnIntent = new Intent();
		returnIntent.putExtra(RESULT_RESUME, true);
		setResult(RESULT_OK, returnIntent);
		finish();
	}
}
