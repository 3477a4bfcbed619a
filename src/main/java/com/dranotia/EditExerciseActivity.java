/*
 * Edits one exercise through a form. On create it reads the exercise id, caller class name and
 * optional circuit id from the intent extras; an id above 0 loads that exercise from the database
 * into the form, while any other id starts a blank one. The save handler copies the form back into
 * the shared exbo object, persists it, and then opens the caller activity with the saved id and
 * the circuit id.
 */
package com.dranotia;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;

import com.dranotia.buisnessobjects.ExerciseBO;
import com.dranotia.circuitcoach.R;
import com.dranotia.controls.timepicker.TimePicker;
import com.dranotia.database.DbAdapter;

public class EditExerciseActivity extends Activity {
	
	/**
	 * Circuit id from the "cirId" extra, or 0 when absent; always sent back to the caller.
	 */
	private long callingCid;
	/**
	 * Fully qualified class name, resolved with Class.forName when returning.
	 */
	private String callingActivity;
	private String[] categoryItems = {};
	private ExerciseBO exbo;

	private EditText exerciseEditNameEditText;
	private EditText exerciseEditViewPromptEditText;
	private Spinner categorySpinner;
	private TimePicker exerciseEditTimePicker;
	
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.exercise_edit_view);
        
        exerciseEditNameEditText			= (EditText) 	findViewById(R.id.exerciseEditNameEditText);
		exerciseEditViewPromptEditText		= (EditText) 	findViewById(R.id.exerciseEditViewPromptEditText);
		categorySpinner						= (Spinner) 	findViewById(R.id.categorySpinner);
		exerciseEditTimePicker				= (TimePicker) 	findViewById(R.id.exerciseEditTimePicker);
		
		Bundle bundle = this.getIntent().getExtras();
		
		long exid = bundle.getLong(ExerciseBO.KEY);
		callingActivity = bundle.getString("calling_activity");
		
		if(bundle.containsKey("cirId")) {
			callingCid = bundle.getLong("cirId");
		} else {
			callingCid = 0;
		}
		
		
		if(exid > 0)
		{			
			DbAdapter dba = new DbAdapter(this);
		
			try
			{
				dba.open();
				exbo = dba.getExerciseById(exid);
				
				exerciseEditNameEditText.setText(exbo.name);
				exerciseEditViewPromptEditText.setText(exbo.promptValue);
				
				categoryItems = getResources().getStringArray(R.array.exercise_categories);
				// Selects the spinner entry equal to the stored category; with no match the
				// spinner keeps its default, and with duplicates the last match wins.
				for (int i=0; i<categoryItems.length; i++)
				{
					if(categoryItems[i].equals(exbo.category))
					{
						categorySpinner.setSelection(i);
					}
				}
				
				// split the timeout in milliseconds into hours, minutes and seconds
				int hours = (int) (exbo.timeout/1000/3600);
				// For example, 3725000 ms gives 1 hour, then (3725000 - 3600000)/1000/60 = 2
				// minutes, then (125000 - 120000)/1000 = 5 seconds.
				int min = (((int)exbo.timeout) - (((hours*1000)*3600)))/1000/60;
				int sec = ((int)exbo.timeout - (((hours*1000)*3600)) - (((min)*1000)*60))/1000;
				
				exerciseEditTimePicker.setTime(hours, min, sec);
			} catch(Exception e) {
				Alert.showError(this, "Db Error", "Error occurred opening the database, please try again.");
				// A blank exercise replaces the failed load, so the save button still has an
				// object to fill.
				exbo = new ExerciseBO();
			} finally {
				dba.close();
			}
		} else {
			exbo = new ExerciseBO();
		}
    }
    
    /**
     * Keeps the loaded exercise across a configuration change.
     */
    public Object onRetainNonConfigurationInstance() {
    	super.onRetainNonConfigurationInstance();
    	// return data model
    	return exbo;
    }
    
    protected void onSaveInstanceState(Bundle outState) 
	{
        super.onSaveInstanceState(outState);
	}

    /**
     * Blank name or prompt fields leave the previous values in place, but timeout and category are
     * always overwritten.
     */
    public void circuitEditViewSaveButtonClick(View view)
	{
    	// Load the view contents into the bean and update
    	if(!exerciseEditNameEditText.getText().toString().equalsIgnoreCase(""))
    	{
    		exbo.name = exerciseEditNameEditText.getText().toString();
    	}
    	
    	if(!exerciseEditViewPromptEditText.getText().toString().equalsIgnoreCase(""))
    	{
    		exbo.promptValue = exerciseEditViewPromptEditText.getText().toString();
    	}
    	
    	exbo.timeout = exerciseEditTimePicker.getTimeInMilliseconds();
    	
    	exbo.category = (String) categorySpinner.getSelectedItem();
    	
    	try {
			exbo.saveExercise(getBaseContext());
		} catch (Exception e) {
			Alert.showError(this, "Db Error", "Error occurred opening the database, please try again.");
			// After a failed save the user stays on this screen with the entered values intact.
			return;
		}
		returnToCaller(exbo.id);
		
	}
    
    public void circuitEditViewCancelButtonClick(View view) 
	{
    	// Cancelling reports 0 as the id.
    	returnToCaller(0);
	}
    
    private void returnToCaller(long cid)
	{
		Intent myIntent;
		
		try {
			// A null or unknown class name throws here, and control then returns to MainActivity.
			myIntent = new Intent(getBaseContext(), Class.forName(callingActivity));
		} catch (Exception e) {
			myIntent = new Intent(getBaseContext(), MainActivity.class);
		}
		
		myIntent.putExtra(ExerciseBO.NEW_KEY, cid);
		myIntent.putExtra("cirId", callingCid);
		startActivityForResult(myIntent, 0);
	}
    
}
