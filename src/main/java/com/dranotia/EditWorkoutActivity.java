/*
 * Edits one workout: it loads a stored workout, or starts a blank one, when the activity opens,
 * and appends an exercise if its id arrives in the intent extras. The workout's exercises appear
 * in a drag-and-drop list, and a spinner offers three fixed playback choices followed by the media
 * store playlists. On save, the name, description, auto-pause flag and chosen playlist id are
 * copied into the workout, which is saved before the main screen is started. The workout object in
 * cirbo is shared state: the list adapter wraps its exercise list, and the context menu and
 * dialogs also change that list directly. onCreate must set cirbo before it builds the adapter and
 * loads the playlists, because the playlist code reads cirbo.playlistId.
 */
package com.dranotia;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.commonsware.cwac.tlv.TouchListView;
import com.dranotia.buisnessobjects.ExerciseBO;
import com.dranotia.buisnessobjects.PlayerBO;
import com.dranotia.buisnessobjects.WorkoutBO;
import com.dranotia.circuitcoach.R;
import com.dranotia.controls.timepicker.TimePicker;
import com.dranotia.database.DbAdapter;

import java.util.ArrayList;

public class EditWorkoutActivity extends Activity
{	
	/**
	 * Catalogue of every exercise, filled in onCreate; the pick dialog in addCircuitButtonClick
	 * lists names in this order, so a chosen index maps straight back into this list.
	 */
	private ArrayList<ExerciseBO> allExercises;
	
	/**
	 * The workout being edited; it is handed back through onRetainNonConfigurationInstance so
	 * unsaved list changes survive a configuration change.
	 */
	private WorkoutBO cirbo;

	/** exercise listview */
	private TouchListView circuitExerciseListView;
	/** The exercise adapter */
	private ExerciseAdapter exa;
	private EditText circuitEditNameEditText;
	private EditText circuitEditDescriptionEditText;
	private CheckBox defaultAutoPauseCheckBox;
	/**
	 * Created, opened and closed only inside initCircuitBO.
	 */
	private DbAdapter dbAdapter;
	
	private Spinner playlistSpinner;
	/**
	 * playlistIds and playlistNames are parallel: the entry at the same index in each describes
	 * one spinner choice.
	 */
	private ArrayList<Long> playlistIds;
	private ArrayList<String> playlistNames;
	
	/**
	 * Resource labels for the three fixed spinner entries, which always come before any media
	 * store playlist.
	 */
	public String noPlaylist;
	public String randomPlay;
	public String externalPlay;
	
	/**
	 * Called when the activity is first created.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.workout_edit_view);
		
		playlistIds = new ArrayList<Long>();
		playlistNames = new ArrayList<String>();

		circuitExerciseListView = (TouchListView)findViewById(R.id.circuitExerciseListView);
		circuitEditNameEditText = (EditText)findViewById(R.id.circuitEditNameEditText);
		circuitEditDescriptionEditText = (EditText)findViewById(R.id.circuitEditDescriptionEditText);
		
		playlistSpinner = (Spinner)findViewById(R.id.playlistSpinner);
		defaultAutoPauseCheckBox = (CheckBox)findViewById(R.id.defaultAutoPauseCheckBox);
	
		noPlaylist = getString(R.string.none_str);
		randomPlay = getString(R.string.random_str);
		externalPlay = getString(R.string.external_str);
		
		// retrieve any intent data
		Bundle bundle = getIntent().getExtras();            
        // getLong returns 0 when the key is absent, and initCircuitBO treats any id that is not
        // positive as a new workout.
        long cid = bundle.getLong("cirId");
        // -1 means no exercise is appended; an id passed under NEW_KEY is added to the workout by
        // initCircuitBO.
        long addedExId = -1;
        
        if(bundle.containsKey(ExerciseBO.NEW_KEY))
        {
        	addedExId = bundle.getLong(ExerciseBO.NEW_KEY);
        }

		try
		{
			allExercises = ExerciseBO.getAllExercises(this);
		}
		catch (Exception e)
		{
			Alert.showError(getApplicationContext(), "Db Error","Failed to get circuits from DB, please try again.");
		}
		
		// After recreation, the text fields are restored from the saved bundle, and the retained
		// workout below skips initCircuitBO, so these values are not overwritten.
		if (savedInstanceState != null)
		{
			circuitEditNameEditText.setText(savedInstanceState.getString("circuitEditNameEditText"));
			circuitEditDescriptionEditText.setText(savedInstanceState.getString("circuitEditDescriptionEditText"));				
		}
		
		// Returns what onRetainNonConfigurationInstance handed back during a configuration change,
		// and is null on a fresh launch, which triggers loading from the database.
		cirbo = (WorkoutBO)getLastNonConfigurationInstance();
		
		if(cirbo == null) //init step
		{
			initCircuitBO(cid, addedExId);
		}
		
		// add the list adapter
		exa = new ExerciseAdapter(this, R.id.circuitExerciseListView, cirbo.exercises);
		circuitExerciseListView.setAdapter(exa);
		circuitExerciseListView.setDropListener(onDrop);
		circuitExerciseListView.setRemoveListener(onRemove);
		
		// Must run after cirbo is set, because the spinner's initial selection is looked up from
		// cirbo.playlistId.
		loadPlaylists();
		
		registerForContextMenu(circuitExerciseListView);
	}
	
	private void initCircuitBO(long cid, long addedExId)
	{
		dbAdapter = new DbAdapter(this);
							
		try
		{
			dbAdapter.open();
		}
		catch(Exception e)
		{
			// If the database will not open, the screen falls back to a blank workout and ignores
			// addedExId; the text fields keep whatever they already held.
			Alert.showError(this, "Db Error","Error occurred opening the database, please restart app and try again.");
			cirbo = new WorkoutBO();
			return;
		}	
		
		// A positive id loads that workout and fills the fields from it; otherwise the fields are
		// cleared and a new workout is created.
		if (cid > 0) //cid exists use that
		{	
			cirbo = dbAdapter.getCircuitById(cid);
			
			circuitEditNameEditText.setText(cirbo.name);
			circuitEditDescriptionEditText.setText(cirbo.description);
			defaultAutoPauseCheckBox.setChecked(cirbo.autoPause);
		}
		else  //no cid create empty
		{
			circuitEditNameEditText.setText("");
			circuitEditDescriptionEditText.setText("");
			defaultAutoPauseCheckBox.setChecked(false);
			
			cirbo = new WorkoutBO();
		}
		
		// Runs while the database is still open, on whichever workout was just loaded or created.
		if(addedExId > 0)
		{
			ExerciseBO newExercise = dbAdapter.getExerciseById(addedExId);
			cirbo.addExercise(newExercise);
		}
		
		dbAdapter.close();		
	}
	
	@Override
	public Object onRetainNonConfigurationInstance()
	{
		// Returns the in-memory workout, with its unsaved exercise list, so onCreate can pick it
		// up again.
		super.onRetainNonConfigurationInstance();
		return cirbo;
	}					
	
	@Override
	protected void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);
	    // Only the two text fields are written here; the exercise list travels in the retained
	    // workout instead.
	    outState.putString("circuitEditNameEditText", circuitEditNameEditText.getText().toString());
	    outState.putString("circuitEditDescriptionEditText", circuitEditDescriptionEditText.getText().toString());
	}
		
	private void loadPlaylists()
	{
	    // Projection with the playlist name and id; both columns are read by name in the loop
	    // below.
	    String[] item = new String[] {MediaStore.Audio.Playlists.NAME, MediaStore.Audio.Playlists._ID};
	    Cursor pliCursor = null;
	    try
	    {
	    	pliCursor = getContentResolver().query(MediaStore.Audio.Playlists.EXTERNAL_CONTENT_URI, item, null, null, null);
	    }
	    catch(Exception e)
	    {
	    	// On a query failure the cursor stays null, and the spinner still gets the three fixed
	    	// entries.
	    	Alert.showError(this, "Error", e.getMessage());
	    }
	    
	    // The fixed entries go first, so spinner positions 0 to 2 map to the PlayerBO constants
	    // and media playlists start at 3. Example: a single playlist "Gym" with id 42 gives names
	    // [none, random, external, Gym] and ids [NO_PLAYLIST_ID, RANDOM_PLAY, PLAY_EXTERNAL, 42].
	    playlistNames.add(noPlaylist);
	    playlistNames.add(randomPlay);
	    playlistNames.add(externalPlay);
	    
	    playlistIds.add(PlayerBO.NO_PLAYLIST_ID);
	    playlistIds.add(PlayerBO.RANDOM_PLAY);
	    playlistIds.add(PlayerBO.PLAY_EXTERNAL);
		
		if(pliCursor != null)
		{
		    while (pliCursor.moveToNext())
		    {
		    	String plName = pliCursor.getString(pliCursor.getColumnIndex(MediaStore.Audio.Playlists.NAME));
		    	playlistNames.add(plName);
			    long plId = pliCursor.getLong(pliCursor.getColumnIndex(MediaStore.Audio.Playlists._ID));
			    playlistIds.add(plId);
		    }
		    
		    pliCursor.close();		
		}
		
		ArrayAdapter<String> spinnerArrayAdapter = new ArrayAdapter<String>(this,
		        android.R.layout.simple_spinner_item, playlistNames);
		spinnerArrayAdapter.setDropDownViewResource(android.R.layout.simple_spinner_item);
		playlistSpinner.setAdapter(spinnerArrayAdapter); 		
		// Finds the saved playlist id's position in playlistIds; because the two lists are
		// parallel, that position selects the matching name.
		playlistSpinner.setSelection(playlistIds.indexOf(cirbo.playlistId));
		
		// The listener does nothing; the selection is only read when saveExerciseButtonClick runs.
		playlistSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
		{
			@Override
			public void onItemSelected(AdapterView<?> parentView, View selectedItemView, int position, long id)
			{
			}

			@Override
			public void onNothingSelected(AdapterView<?> parentView)
			{
			}		    
		});
	}
	
	/** Called when the activity is destroyed. */
	@Override
	protected void onDestroy()
	{
		super.onDestroy();
	}
		
	/** The onDrop method fires from the TouchListView when a dragged item is dropped */
	private TouchListView.DropListener onDrop = new TouchListView.DropListener() {
		@Override
		public void drop(int from, int to)
		{
			// Moves an entry by removing it and inserting it at the target index. Example: [A, B,
			// C] with from 0 and to 2 becomes [B, C] and then [B, C, A].
			ExerciseBO item = exa.getItem(from);

			exa.remove(item);
			exa.insert(item, to);
		}};
		
	/** The onRemove method fires from the TouchListViews every time the item is deleted */
	private TouchListView.RemoveListener onRemove = new TouchListView.RemoveListener() {
		@Override
		public void remove(int which)
		{
			// Removes through the adapter, so the workout's list and the view update together.
			exa.remove(exa.getItem(which));
		}};
		
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo)
	{
		// The exercise list is the only view registered for a context menu, so this check selects
		// it.
		if(v.getId() == R.id.circuitExerciseListView)
		{
	        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo)menuInfo;
	        // The header shows the pressed row's exercise, and each item id is that item's index
	        // in the ex_cir_menu array, which the switch in onContextItemSelected relies on.
	        menu.setHeaderTitle(cirbo.exercises.get(info.position).name);
	        String[] menuItems = getResources().getStringArray(R.array.ex_cir_menu);
	        for(int i = 0; i<menuItems.length; i++)
	        {
	                menu.add(Menu.NONE, i, i, menuItems[i]);
	        }
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
	        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo)item.getMenuInfo();
	        int menuItemIndex = item.getItemId();
	        
        	// Index 0 opens the duration dialog with the row's position, so OK replaces that row;
        	// index 1 removes the row. The order of the resource array must match these cases.
        	switch(menuItemIndex)
        	{
        		case 0: //edit
        			confirmCircuit(cirbo.exercises.get(info.position), info.position);
        				break;
        		case 1: // delete
        				cirbo.removeExercise(info.position);
        				break;
        	}
	        
	        // For the edit case the dialog has not closed yet, so the replacement refreshes the
	        // list later through the dialog's own notifyDataSetChanged.
	        exa.notifyDataSetChanged();
	        return true;
	}
	
		/** Called when user clicks cancel button */
		public void cancelButtonClick(View view)
		{
			navigateTo(MainActivity.class);
		}
		
		/** Called when user clicks save button */
		public void saveExerciseButtonClick(View v)
		{	
			// Rejects a name equal to the R.string.name text, ignoring case, and stays on the
			// screen; no other check is made on the name.
			if (circuitEditNameEditText.getText().toString().equalsIgnoreCase(getString(R.string.name)))
			{
				Alert.showError(this, "Warning - Name Violation", "Not saved. Please enter a unique name for this workout.");
			} 
			else
			{
				cirbo.name = circuitEditNameEditText.getText().toString();
				cirbo.description = circuitEditDescriptionEditText.getText().toString();
				cirbo.autoPause = defaultAutoPauseCheckBox.isChecked();
				
				// Maps the shown name back to an id through playlistNames, so when two playlists
				// share a name the first one's id is used.
				String playlistName = (String) playlistSpinner.getSelectedItem();
				int plIndex = playlistNames.indexOf(playlistName);
				if(plIndex >= 0)
				{
					cirbo.playlistId = playlistIds.get(plIndex);
				}
				else
				{
					// -1 is stored when the selected name is not found, for example when nothing
					// is selected.
					cirbo.playlistId = -1;
				}
			
				try
				{
					// On failure the method returns early, so the user stays here with all edits
					// intact.
					cirbo.save(this);
				}
				catch (Exception e)
				{
					Alert.showError(this, "Db Error" ,"Error 2001 occurred saving to the database, please try again.");
					return;
				}
		
				navigateTo(MainActivity.class);
			}
		}

	/**
	 * @param activity an activity class to navigate to.
	 */
	private void navigateTo(Class<?> activity)
	{
		Intent myIntent = new Intent(this.getBaseContext(),
		activity);
		// Starts the target activity; this activity is not finished here.
		startActivityForResult(myIntent, 0);
	}
	
	public void confirmCircuitAdd(ExerciseBO exercise)
	{
		// An index of -1 tells confirmCircuit to append the result instead of replacing an entry.
		confirmCircuit(exercise, -1);
	}
	
	/**
	 * Shows a dialog to adjust the duration and prompt of one exercise. With index below 0 the
	 * result is appended. Otherwise it replaces the entry at that index.
	 */
	public void confirmCircuit(ExerciseBO exercise, int index)
	{		
		AlertDialog.Builder alert = new AlertDialog.Builder(this);

		alert.setTitle(getString(R.string.customize_circuit));
		alert.setMessage(getString(R.string.customize_circuit_prompt));

		View confirmView  = LayoutInflater.from(getApplicationContext()).inflate(R.layout.confirm_circuit_dialog_view, null);
		alert.setView(confirmView);
		TimePicker circuitInstanceDurationPicker = (TimePicker)confirmView.findViewById(R.id.circuitInstanceDurationPicker);
		final EditText customCircuitPromptEditText = (EditText)confirmView.findViewById(R.id.customCircuitPromptEditText);
		
		//Setup inital value in UI
		int hours = (int) (exercise.timeout / 1000 / 3600);
		int min  = (int) (exercise.timeout - (hours * 1000 * 3600)) / 1000 / 60;
		int sec  = (int) (exercise.timeout - (hours * 1000 * 3600) - (min * 1000 * 60)) / 1000;
		
		circuitInstanceDurationPicker.setTime(hours, min, sec);
		customCircuitPromptEditText.setText(exercise.promptValue);
		// The dialog's values are written into the object returned by deepCopy, and that object is
		// what the OK button adds or places; Cancel adds nothing.
		final ExerciseBO exerciseToAdd = exercise.deepCopy();		

		alert.setPositiveButton("Ok", new DialogInterface.OnClickListener()
		{
			public void onClick(DialogInterface dialog, int whichButton)
			{	
				exerciseToAdd.timeout = circuitInstanceDurationPicker.getTimeInMilliseconds();
				exerciseToAdd.promptValue = customCircuitPromptEditText.getText().toString();
				
				// Replacing uses remove and then add at the same index, so the edited entry keeps
				// its position in the list.
				if(index < 0)
				{
					cirbo.exercises.add(exerciseToAdd);
				}
				else
				{
					cirbo.exercises.remove(index);
					cirbo.exercises.add(index,exerciseToAdd);
				}
				
				// Needed because the list was changed directly rather than through the adapter.
				exa.notifyDataSetChanged();
			}
		});

		alert.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
		public void onClick(DialogInterface dialog, int whichButton){}
		});
		
		alert.show();
	}

	
	public void addCircuitButtonClick(View view)
	{
		// Names are built in allExercises order, so the clicked index selects the same exercise in
		// the click handler.
		String[] exerciseNames = new String[allExercises.size()];
		
		for(int i = 0; i < allExercises.size(); i++)
		{
			exerciseNames[i] = allExercises.get(i).name;
		}
		
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle("Choose An Exercise...");
		
		builder.setCancelable(true);
		builder.setItems(exerciseNames, new DialogInterface.OnClickListener() {
		    public void onClick(DialogInterface dialog, int which) {
		        if (which > -1)
		        {
					confirmCircuitAdd(allExercises.get(which));
		        }
		    }
		});
		
		builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
		    public void onClick(DialogInterface dialog, int which) {
		         dialog.cancel();
		    }
		});
		
		// Opens the exercise editor with this workout's id, a KEY of -1 and this activity's class
		// name as extras.
		builder.setNeutralButton("New Exercise", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
								
				Intent myIntent = new Intent(EditWorkoutActivity.this.getBaseContext(), EditExerciseActivity.class);
				myIntent.putExtra("cirId", cirbo.id);
				myIntent.putExtra(ExerciseBO.KEY, -1);
				myIntent.putExtra("calling_activity", EditWorkoutActivity.class.getName());
				startActivityForResult(myIntent, 0);
			}
		});		
		
		final AlertDialog alert = builder.create();
		alert.show();
	}
	
	/** 
	 * Used by the exercise listview 
	 * */
	public class ExerciseAdapter extends ArrayAdapter<ExerciseBO> {
		/**
		 * The same list the superclass holds, which is cirbo.exercises; getView reads rows from it
		 * directly.
		 */
		private ArrayList<ExerciseBO> exercises;
		
		
		/** Constructor */
		public ExerciseAdapter(Context context, int textViewResourceId,
				ArrayList<ExerciseBO> objects) {
			super(context, textViewResourceId, objects);
			this.exercises = objects;
		}

		/**
		 * Render single rows in the list
		 * The layout contains: itemNameTextView, listItemDurrationTextView, sequenceTextView
		 * */
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View v = convertView;
			if (v == null) {
				// Reuses the recycled row when one is given and inflates a new one only when it is
				// not.
				LayoutInflater vi = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				v = vi.inflate(R.layout.sequenced_movable_row, null);
			}
			ExerciseBO exercise = exercises.get(position);
			if (exercise != null) {
				
				TextView resSeq = (TextView) v.findViewById(R.id.sequenceTextView);
				TextView resName = (TextView) v.findViewById(R.id.itemNameTextView);
				TextView resDurr = (TextView) v.findViewById(R.id.listItemDurrationTextView);
				
				if (resSeq != null) {
					// The sequence number is the zero-based list position, so it changes as rows
					// are dragged.
					resSeq.setText(position + "");
				}								
				
				if (resName != null) {
					resName.setText(exercise.name);
				}		
				
				if (resDurr != null) {
					// Integer division truncates to whole minutes: 90,000 ms shows "1min", and
					// anything under 60,000 ms shows "0min".
					resDurr.setText((exercise.timeout / 60 / 1000) + "min");
					}
				}
				
				return v;
			}
		}
	}
