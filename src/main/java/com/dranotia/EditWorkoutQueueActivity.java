package com.dranotia;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.commonsware.cwac.tlv.TouchListView;
import com.dranotia.buisnessobjects.WorkoutBO;
import com.dranotia.buisnessobjects.WorkoutQueueBO;
import com.dranotia.circuitcoach.R;
import com.dranotia.database.DbAdapter;

import java.util.ArrayList;

/**
 * Screen for editing a workout queue. The queue keeps circuit ids and names in two parallel
 * lists, and every change must touch both at the same index.
 */
public class EditWorkoutQueueActivity extends Activity
{
	// UI Elements
	EditText workoutNameEditText;
	EditText workoutDescriptionEditText;
	TouchListView woExListView;
	/** returns exercises adapter */
	private ExerciseAdapter exa;
	Button addExerciseButton;
	
	// Model
	private long woid = 0; //editing existing workout?
	private WorkoutQueueBO wobo = null; //workout queue object
	private ArrayList<Long> allCircuitIds;
	private ArrayList<String> allCircuitNames;

	/**
	 * Called when the activity is first created.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.workout_queue_edit_view);

		workoutNameEditText = (EditText)findViewById(R.id.workoutNameEditText);
		workoutDescriptionEditText = (EditText)findViewById(R.id.workoutDescriptionEditText);
		woExListView = (TouchListView)findViewById(R.id.woExListView);
		addExerciseButton = (Button)findViewById(R.id.addExerciseButton);
		
		// retrieve any intent data
		Bundle bundle = getIntent().getExtras();
        // A missing "woid" reads as 0, which loadWobo treats as an existing queue because only
        // negative values create a new one.
        woid = bundle.getLong("woid"); //-1 for new queue,
        
        loadWobo(woid);
        
        if(bundle.containsKey("cirId")) //a circuit has been enqueued
        {
            // The added id and name are appended together so the parallel lists stay aligned.
            long circuitId = bundle.getLong("cirId");
            String circuitName = bundle.getString("cirName");
            wobo.circuitIds.add(circuitId);
            wobo.circuitNames.add(circuitName);
        }

		// add the list adapter
		exa = new ExerciseAdapter(this, R.id.woExListView, wobo.circuitNames);
		woExListView.setAdapter(exa);
		woExListView.setDropListener(onDrop);
		woExListView.setRemoveListener(onRemove);
		
		allCircuitIds = new ArrayList<Long>();
		allCircuitNames = new ArrayList<String>();
		// Fills both lists in matching order. A dialog choice index is used in both of them.
		WorkoutBO.getAllCircuitNamesIds(getBaseContext(), allCircuitIds, allCircuitNames);
		
		registerForContextMenu(woExListView);	
	}
	
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo)
	{
		    AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo)menuInfo;
	        menu.setHeaderTitle(wobo.circuitNames.get(info.position));
	        String[] menuItems = getResources().getStringArray(R.array.wo_ex_menu);
	        for(int i = 0; i<menuItems.length; i++)
	        {
	                // The item id is the index in R.array.wo_ex_menu. Index 0 is handled as
	                // delete.
	                menu.add(Menu.NONE, i, i, menuItems[i]);
	        }
		
	}

	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
	        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo)item.getMenuInfo();
	        int menuItemIndex = item.getItemId();
	        
        	switch(menuItemIndex)
        	{
        		case 0: // delete
        				wobo.removeCircuit(info.position);
        				exa.notifyDataSetChanged();
        				break;
        	}
	        
	        return true;
	}

	/** Called when the activity is destroyed. */
	@Override
	protected void onDestroy()
	{
		super.onDestroy();
	}

	/** Called when user clicks save button */
	public void saveWorkoutButtonClick(View v)
	{	
		wobo.name = workoutNameEditText.getText().toString();
		// Only an exactly empty name is refused. Whitespace passes.
		if(wobo.name.equals(""))
		{
			Alert.showError(this, "Invalid Name", "Please enter a valid name for the workout queue.");
			return;
		}
		wobo.description = workoutDescriptionEditText.getText().toString();
		
		try
		{
			wobo.save(this);
		}
		catch (Exception e)
		{
			Alert.showError(this, "Db Error","Error saving queue to the database, please try again.");
			return;
		}

		navigateTo(MainActivity.class);
	}

	/** Called when user clicks cancel button */
	public void cancelButtonClick(View view)
	{
		// Drops the edited queue without saving it.
		this.wobo = null;
		navigateTo(MainActivity.class);
	}
		
	/**
	 * Called when AddExerciseButton is clicked.
	 * Displays a list of circuits to add.
	 */
	public void addExerciseButtonClick(View v)
	{
		//TODO: add a 'create exercise' button
		//Spawn the 'add exercise' dialog (that lists all available circuits)
		final String[] circuitNames = allCircuitNames.toArray(new String[0]); 
		
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle("Choose Exercise...");
		
		builder.setCancelable(true);
		builder.setItems(circuitNames, new DialogInterface.OnClickListener() {
		    public void onClick(DialogInterface dialog, int which) {
		        if (which > -1)
		        {
		        	// The same index is used in both lists so the name and id added belong
		        	// together.
		        	wobo.circuitNames.add(allCircuitNames.get(which));
		        	wobo.circuitIds.add(allCircuitIds.get(which));
		        	
		        	exa.notifyDataSetChanged();
		        }
		    }
		});
		
		builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
		    public void onClick(DialogInterface dialog, int which) {
		         dialog.cancel();
		    }
		});
		
		final AlertDialog alert = builder.create();
		alert.show();		
	}	

	/**
	 * @param activity an activity class to navigate to.
	 */
	private void navigateTo(Class<?> activity)
	{
		Intent myIntent = new Intent(this.getBaseContext(),
		activity);
		startActivityForResult(myIntent, 0);
	}		
	
	/**
	 * Sets the Model for this instance of the Activity.
	 * @param woid the workout queue identifier for the object
	 * in the model; a negative value creates a new queue.
	 */
	public void loadWobo(long woid)
	{
		DbAdapter dbAdapter = new DbAdapter(this);
		
		if(woid >= 0)
		{		
			try
			{
				dbAdapter.open();
				wobo = dbAdapter.getWorkoutById(woid);
				workoutNameEditText.setText(wobo.name);
				workoutDescriptionEditText.setText(wobo.description);
			}
			catch (Exception e)
			{
				Alert.showError(this,"Db Error","Error occurred loading the queue from database.");
				wobo = new WorkoutQueueBO();
			}
			
			dbAdapter.close();
		}
		else{
			wobo = new WorkoutQueueBO();
		}
		
		wobo.currentState = WorkoutQueueBO.State.EDIT;
	}

	/** The onDrop method fires from the TouchListView when a dragged item is dropped */
	private TouchListView.DropListener onDrop = new TouchListView.DropListener() {
		@Override
		public void drop(int from, int to)
		{
			String item = exa.getItem(from);
			long circuitId = wobo.circuitIds.get(from);
			
			// Both lists drop the entry at its position, so an equal entry elsewhere stays, and
			// they end up in the same new order.
			wobo.circuitNames.remove(from);
			wobo.circuitIds.remove(from);
			wobo.circuitIds.add(to, circuitId);
			exa.insert(item, to);
		}};
	
	/** The onRemove method fires from the TouchListViews every time the item is deleted */
	private TouchListView.RemoveListener onRemove = new TouchListView.RemoveListener() {
		@Override
		public void remove(int which)
		{
			wobo.removeCircuit(which);
			exa.notifyDataSetChanged();
		}};
		
	/** 
	 * Used by the exercise listview 
	 * */
	public class ExerciseAdapter extends ArrayAdapter<String> {
			private ArrayList<String> exNames;

			/** Constructor */
			public ExerciseAdapter(Context context, int textViewResourceId,
					ArrayList<String> objects) {
				super(context, textViewResourceId, objects);
				this.exNames = objects;
			}

			/**
			 * Render single rows in the list
			 * The layout contains: itemNameTextView, listItemDurrationTextView, sequenceTextView 
			 * */
			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				View v = convertView;
				if (v == null) {
					LayoutInflater vi = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
					v = vi.inflate(R.layout.sequenced_movable_row, null);
				}
				
				String exName = exNames.get(position);	
				
				if (exName != null) {
					
					TextView resSeq = (TextView) v.findViewById(R.id.sequenceTextView);
					TextView resName = (TextView) v.findViewById(R.id.itemNameTextView);					
					
					if (resSeq != null) {
						resSeq.setText(position + "");
					}								
					
					if (resName != null) {
						resName.setText(exName);
					}				
				}
				
				return v;
			}
		}
}
