package com.dranotia;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;

import com.dranotia.circuitcoach.R;

/**
 * Licence agreement shown on the first start. It can't be cancelled: Accept records the acceptance
 * in shared preferences so the dialog doesn't show again, and Refuse finishes the activity.
 */
public class Eula {
	private static final String PREFERENCES_EULA = "eula";
	private static final String PREFERENCE_EULA_ACCEPTED = "eula.accepted";

	/**
	 * Shows the licence dialog unless it was accepted before.
	 */
	public static void show(final Activity activity) {
		final SharedPreferences preferences = activity.getSharedPreferences(PREFERENCES_EULA, Context.MODE_PRIVATE);
		if (preferences.getBoolean(PREFERENCE_EULA_ACCEPTED, false)) {
			return;
		}

		new AlertDialog.Builder(activity)
			.setTitle(R.string.eula_title)
			.setMessage(R.string.eula_text)
			.setCancelable(false)
			.setPositiveButton(R.string.eula_accept, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					preferences.edit().putBoolean(PREFERENCE_EULA_ACCEPTED, true).commit();
				}
			})
			.setNegativeButton(R.string.eula_refuse, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					activity.finish();
				}
			})
			.show();
	}
}
