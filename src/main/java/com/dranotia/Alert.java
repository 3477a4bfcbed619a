package com.dranotia;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.Spinner;

import com.dranotia.buisnessobjects.PlayerBO;
import com.dranotia.buisnessobjects.WorkoutBO;
import com.dranotia.circuitcoach.R;
import com.dranotia.services.WorkoutPlayerService;

import java.util.ArrayList;

/**
 * Static helpers for dialogs. The plain OK dialog reports its close through a broadcast, so the
 * caller does not need a listener object.
 */
public class Alert {

	/**
	 * Receivers register for this action and then read BROADCAST_ID_KEY to tell which dialog was
	 * closed.
	 */
	public static final String BROADCAST_ACTION = "com.dranotia.workoutmixer.closedialogevent";
	public static final String BROADCAST_ID_KEY = "com.dranotia.workoutmixer.Alert.id";
	public static boolean response = false;
	
	public static void showError(final Context context, String title, String message) {		
		showDialog(context, title, context.getText(R.string.ok).toString(), message);
	}
	
	/**
	 * Show a dialog with just an ok button.
	 * 
	 * @param context
	 * @param title
	 * @param button text to put on the OK/Confirm button
	 * @param message
	 */
	public static void showDialog(final Context context, String title, String button, String message) {
		// Untagged calls all share the id "general_alert", so a receiver cannot tell them apart.
		showDialog(context, title, button, message, "general_alert");
	}
	
	/**
	 * Show a dialog with just an ok button.
	 * 
	 * @param context
	 * @param title
	 * @param button text to put on the OK/Confirm button
	 * @param message
	 * @param callIdentifier id sent with the close broadcast
	 */
	public static void showDialog(final Context context, String title, String button, String message, final String callIdentifier) {
		AlertDialog alertDialog = new AlertDialog.Builder(context).create();
		alertDialog.setTitle(title);
		alertDialog.setMessage(message);
		// The close broadcast is sent only from this button. Dismissing the dialog any other way
		// sends nothing.
		alertDialog.setButton(button, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				// create a new intent from the closedialogevent action
				Intent dialogIntent = new Intent(BROADCAST_ACTION);

				/*
				 * Add some extra data to the intent. This data is a unique id
				 * passed to Alert.showDialog to differentiate calls that some
				 * else may have made.
				 */
				dialogIntent.putExtra(BROADCAST_ID_KEY, callIdentifier);

				// broadcast the event so listeners know the dialog was closed
				context.sendBroadcast(dialogIntent);

				// The broadcast goes out before the dialog is cancelled.
				dialog.cancel();
			}
		});
		alertDialog.show();
	}
	
	/**
	 * This dialog is shown from the activity when the music player cannot find any media to
	 * play.
	 * Show a dialog with a spinner, you can choose media to play or play by default, 
	 * @param context
	 * @param cirbo workout the chosen playlist is assigned to
	 * @param boundTimerService service that plays the next track
	 */
	public static void assignPlaylistDialog(final Activity context, final WorkoutBO cirbo, final WorkoutPlayerService boundTimerService) {
		AlertDialog.Builder alert = new AlertDialog.Builder(context);
		alert.setTitle("Choose Media");
		alert.setMessage("Humm dilly dilly doo");
		
		LayoutInflater li = LayoutInflater.from(context);
		View confirmView = li.inflate(R.layout.no_media_dialog_view, null);
		alert.setView(confirmView);
		
		final Spinner nomediaDialogPlayListView = (Spinner) confirmView.findViewById(R.id.nomediaDialogPlayListView);
		final CheckBox nomediaDlgRememberChkBx = (CheckBox) confirmView.findViewById(R.id.nomediaDlgRememberChkBx);
		Button saveMediaChoiceButton = (Button) confirmView.findViewById(R.id.saveMediaChoiceButton);
		
		String randomPlay = context.getString(R.string.random_str);
		String externalPlay = context.getString(R.string.external_str);
		
		// These two lists are parallel: a spinner position indexes both of them. Position 0 is
		// random play, position 1 is external play, and device playlists start at position 2.
		final ArrayList<Long> playlistIds = new ArrayList<Long>();		// array to hold playlist ids
		ArrayList<String> playlistNames = new ArrayList<String>();		// array to hold playlist names
		playlistNames.add(randomPlay);
		playlistNames.add(externalPlay);
		playlistIds.add(PlayerBO.RANDOM_PLAY);
		playlistIds.add(PlayerBO.PLAY_EXTERNAL);
		
		/* 
		 * get a cursor of any playlists that are stored on the
		 * device, iterate through the result and add the name
		 * to playlist names and it's associated id to the playlist ids
		 * array. We use the same index in these arrays so as to associate
		 * the two more easily.
		 */
		Cursor pliCursor = null;
		try {
			String columns[]={ "name", "_id" };
			// If the query throws, the error is shown and the spinner still offers the two
			// built-in choices.
			pliCursor = context.getContentResolver().query(MediaStore.Audio.Playlists.EXTERNAL_CONTENT_URI, columns, null, null, null);
		} catch(Exception e) {
			Alert.showError(context, "Error", e.getMessage());
		}
		if(pliCursor != null) {
			while(pliCursor.moveToNext())
			{
				// A null cursor skips this loop, which leaves only the built-in entries.
				String plName = pliCursor.getString(pliCursor.getColumnIndex("name"));
				playlistNames.add(plName);
				playlistIds.add(pliCursor.getLong(pliCursor.getColumnIndex("_id")));
			}

			pliCursor.close();
		}
		
		// build the array adapter for the spinner and put in choice of playlists
		ArrayAdapter<String> spinnerArrayAdapter = new ArrayAdapter<String>(context, android.R.layout.simple_spinner_item, playlistNames);
		spinnerArrayAdapter.setDropDownViewResource(android.R.layout.simple_spinner_item);
		nomediaDialogPlayListView.setAdapter(spinnerArrayAdapter);
		
		
		// The dialog is created before the listener is attached so that the listener can cancel
		// it.
		final AlertDialog alertDialog = alert.create();
		
		/*
		 * handle the button click for the 'ok' button on the dialog, runs the following
		 * code, get the selection from the playlist spinner and set that on the workout,
		 * save the option if the checkbox is checked, play the next track, close
		 * the dialog.
		 */
		saveMediaChoiceButton.setOnClickListener(new View.OnClickListener() { 
			public void onClick(View v) {
				// This lookup depends on the names and ids having been added in the same order.
				cirbo.playlistId = playlistIds.get(nomediaDialogPlayListView.getSelectedItemPosition());
				
				// The choice is stored only when the box is checked. Otherwise it lives only on
				// this workout object.
				if(nomediaDlgRememberChkBx.isChecked()) {
					try {
						cirbo.save(context);
					} catch (Exception e) {
						// A failed save still plays the next track and closes the dialog.
						Alert.showError(context, "Failed to save", "Failed to save playlist option to the workout.");
					}
				}
				// Playback starts after playlistId is set, so the next track uses the chosen
				// source.
				boundTimerService.playNextAudio();
				alertDialog.cancel();
			} 
		});
		
		alertDialog.show();
	}
}
