package com.dranotia;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.view.Window;

import com.dranotia.circuitcoach.R;

/**
 * Splash screen shown for a few seconds before the main screen is loaded.
 */

public class SplashScreenActivity extends Activity {
	private CountDownTimer lTimer;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.splash_screen);
		// Five-second countdown. Ticks are ignored; only onFinish acts.
		lTimer = new CountDownTimer(5000, 1000) {

	     public void onTick(long millisUntilFinished) {
	     }

	     public void onFinish() {
	    	 closeScreen();
	     }
	  };
	  lTimer.start();
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Leaving before the countdown ends opens no main screen.
		lTimer.cancel();
	}
	
	private void closeScreen(){
		Intent lIntent = new Intent(getBaseContext(), MainActivity.class);
		
		startActivity(lIntent);
		// Finishing removes the splash from the back stack, so Back does not return to it.
		finish();
	}
}
