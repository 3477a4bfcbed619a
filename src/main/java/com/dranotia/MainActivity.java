/*
 * Shows the app's main screen, with three tabs that list circuits, exercises and workout queues
 * read through DbAdapter. Each list is a cursor bound to a SimpleCursorAdapter, and buildLists
 * copies each cursor into parallel name and id lists so that a row position can be turned into a
 * database id. Those lists must be rebuilt after every requery, or the click and menu handlers
 * read the wrong rows. Taps, context menu choices and buttons are routed by the current tab tag to
 * handlers that write through dbAdapter or open editor, player and start screens through
 * navigateTo. Banner and interstitial ads are used only when AdsBO.showAds allows them.
 */
package com.dranotia;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SimpleCursorAdapter;
import android.widget.TabHost;
import android.widget.TextView;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.dranotia.buisnessobjects.AdsBO;
import com.dranotia.buisnessobjects.ExerciseBO;
import com.dranotia.buisnessobjects.WorkoutQueueBO;
import com.dranotia.circuitcoach.R;
import com.dranotia.circuitcoach.StartScreenActivity;
import com.dranotia.controls.timepicker.TimePicker;
import com.dranotia.database.DbAdapter;

import java.util.ArrayList;

public class MainActivity extends Activity {
	
	/**
	 * Request code for the start screen; onActivityResult matches it and then starts the player
	 * for the circuit held in cid.
	 */
	public static int START_DIALOG_REQUEST_CODE = 111;
	/**
	 * Ad unit id given to the interstitial when it is created in onCreate.
	 */
	public static String AD_UNIT_ID = "YOUR_AD_UNIT_ID";
	
	ListView exerciseListView;
	ListView circuitsListView;
	ListView workoutListView;
	TabHost mainTabhost;
	/**
	 * Index i of exerciseNames and exerciseIds describes row i of exerciseCursor; buildLists
	 * refills both lists together.
	 */
	private ArrayList<String> exerciseNames;
	private ArrayList<Long> exerciseIds;
	/**
	 * Index i of circuitNames and circuitIds describes row i of circuitCursor, and so position i
	 * of circuitsListView.
	 */
	private ArrayList<String> circuitNames;
	private ArrayList<Long> circuitIds;
	/**
	 * Index i of workoutNames and workoutIds describes row i of workoutCursor; the enqueue dialog
	 * relies on this to map a picked item to an id.
	 */
	private ArrayList<String> workoutNames;
	private ArrayList<Long> workoutIds;
	private SimpleCursorAdapter exerciseAdapter;
	private SimpleCursorAdapter circuitAdapter;
	private SimpleCursorAdapter workoutAdapter;
	/**
	 * The activity owns these cursors: the adapters keep them open, onResume and the delete
	 * methods requery them, and onDestroy closes them.
	 */
	private Cursor exerciseCursor;
	private Cursor circuitCursor;
	private Cursor workoutCursor;
	/**
	 * Opened in onCreate and closed in onDestroy, after the cursors built from it.
	 */
	private DbAdapter dbAdapter;
	private InterstitialAd interstitial;
	long selectedId=0;
	/**
	 * Circuit id from the last circuit tap or circuit menu choice; onActivityResult and the delete
	 * confirmation read it later, after the dialog or screen returns.
	 */
	public long cid = 0;
	/**
	 * Exercise id from the last exercise menu choice, read by the delete confirmation callback.
	 */
	public long exid = 0;
	AdView adview;
	/**
	 * Set once in onCreate; when false, interstitial stays null, and onResume and
	 * openInterstitialAd check this flag before using it.
	 */
	private boolean showAds = false;
	
	
	
    /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.main);
        
        Eula.show(this);
        
        exerciseListView = (ListView)findViewById(R.id.exerciseListView);
        circuitsListView = (ListView)findViewById(R.id.circuitsListView);
        workoutListView = (ListView)findViewById(R.id.workoutListView);
        mainTabhost = (TabHost)findViewById(R.id.mainTabhost);
        adview = (AdView) findViewById(R.id.adView);
        
        // Only the branch below creates the interstitial; the banner request is sent at once,
        // while the interstitial is loaded later in onResume.
        showAds = AdsBO.showAds(this);
        if(showAds){
        	adview.setVisibility(View.VISIBLE);
        	interstitial = new InterstitialAd(this);
        	interstitial.setAdUnitId(AD_UNIT_ID);
        	AdRequest bannerAdRequest = new AdRequest.Builder().build();
        	adview.loadAd(bannerAdRequest);
        }else{
        	adview.setVisibility(View.GONE);
        }
        
        loadTabs();
        
        // If open throws, the error is reported through Alert and onCreate carries on with the
        // list setup below.
        dbAdapter = new DbAdapter(this);
        try
        {
        	dbAdapter.open();
        }
        catch(Exception ex)
        {
        	Alert.showError(getApplicationContext(), "Db Error", "Error occurred opening the database, please try again.");
        }
        
        // initWorkoutQueueListView creates workoutCursor and initWorkoutListView creates
        // circuitCursor; buildLists reads all three cursors, so it must run after these three
        // calls.
        initExerciseListView();
        initWorkoutQueueListView();
        initWorkoutListView();
    	
        buildLists();
        
        // Registering sends long presses to onCreateContextMenu, which picks the menu by the
        // view's id.
        registerForContextMenu(exerciseListView);
        registerForContextMenu(workoutListView);
        registerForContextMenu(circuitsListView);
        
    }
    
    
    /*** Initilizes the circuits/workout tab list view UI. */
	private void initWorkoutListView() {
		
		// The columns name, description and timeout feed the left, sub and right text views; the
		// timeout value is formatted because it lands in rightTitleTextView.
		circuitCursor = dbAdapter.getCircuitListCursor();
		circuitCursor.moveToFirst();
 		
 		circuitAdapter= new SimpleCursorAdapter(this, R.layout.name_desc_time_row, circuitCursor, 
 				new String[] { 
                "name",
                "description",
                "timeout",
                 }, 
            new int[] { 
                R.id.leftTitleTextView,
                R.id.subTitleTextView,
                R.id.rightTitleTextView,
                }){
				@Override 
 				public void setViewText(TextView v, String text) 
 				{ 
					// Every bound value passes through formatText, which changes only the right
					// title view.
					super.setViewText(v, formatText(v, text)); 
	 			} 
 		}; 	
       
 		circuitsListView.setAdapter(circuitAdapter);
 		
		circuitsListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
					
				// The position is mapped through circuitIds, so buildLists must have run since the
				// last requery; cid is kept as a field for onActivityResult.
				cid = circuitIds.get(position);

				// Opens the start screen with woid 0 plus the circuit id and name; its result
				// returns through onActivityResult under START_DIALOG_REQUEST_CODE.
				navigateTo(
						new Object[] {
							0L,
							cid,
							circuitNames.get(position)},
						new String[] { 
							"woid",
							"cirId",
							StartScreenActivity.START_ITEM_NAME_KEY},
						StartScreenActivity.class,
						START_DIALOG_REQUEST_CODE);
				
				// The interstitial, if one has loaded, is shown right after the start screen is
				// launched.
				openInterstitialAd();
			}
        });
	} 
    
    private void initExerciseListView(){
    	exerciseCursor = dbAdapter.getExerciseListCursor();
    	exerciseCursor.moveToFirst();

    	// Here timeout is bound to the right title, so it is formatted as a time, and prompt is
    	// bound to the subtitle.
    	exerciseAdapter = new SimpleCursorAdapter(this, R.layout.name_desc_time_row, 
    		exerciseCursor, new String[] { 
                "name",
                "timeout",
                "prompt"}, 
             new int[] { 
                R.id.leftTitleTextView,
                R.id.rightTitleTextView,
                R.id.subTitleTextView
                }){
			@Override 
				public void setViewText(TextView v, String text) 
				{ 
				super.setViewText(v, formatText(v, text)); 
			}; 		
		}; 	
        
        exerciseListView.setAdapter(exerciseAdapter);
        exerciseListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View v, int position,
					long id) {

				// This local variable, not the exid field, holds the tapped exercise's id.
				long exid  = exerciseIds.get(position);
				Intent myIntent = new Intent(getBaseContext(), EditExerciseActivity.class);
				myIntent.putExtra(ExerciseBO.KEY, exid);
				// Request code 0 makes onActivityResult ignore the result; the list refreshes
				// through the requery in onResume.
				startActivityForResult(myIntent, 0);
				
			} 
		 	});
    }
    
    /*** Initilizes the workout list view UI. */
	 private void initWorkoutQueueListView() {

			workoutCursor = dbAdapter.getWorkoutListCursor();
			workoutCursor.moveToFirst();
	 		// Neither target view is rightTitleTextView, so formatText returns workout names and
	 		// descriptions unchanged.
	 		workoutAdapter = new SimpleCursorAdapter(this, R.layout.name_dscripption_row, 
	                 workoutCursor, new String[] {
	                     "name",
	                     "description",
	                     },
	                 new int[] {
	                     R.id.woNameTextView,
	                     R.id.woDescriptionTextView
	                     }){
			@Override 
		 		public void setViewText(TextView v, String text) 
		 		{ 
		 		super.setViewText(v, formatText(v, text)); 
			}; 		
	  
	         };
	         
  		  workoutListView.setAdapter(workoutAdapter);
  		  workoutListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View v, int position,
					long id) {
				
				long woid  = workoutIds.get(position);
				// A tap plays the queue at once; playQueue first checks that the queue is valid.
				playQueue(woid);
				
				
			} 
		 	});
 		
 	}
	 
	 /**
	  * The tab tags tab1 (circuits), tab2 (exercises) and tab3 (workouts) are compared in
	  * onContextItemSelected, newItemButtonOnClick and helpButtonOnClick, so renaming a tag means
	  * changing those checks too.
	  */
	 private void loadTabs(){
		 //Tabs and Indicators are here...
         Resources res = getResources(); // Resources object to get Drawables
         // A TabHost found with findViewById needs setup before tabs can be added.
         mainTabhost.setup();  // Call TabHost.setup
         TabHost.TabSpec spec;  // Resusable TabSpec for each tab
         
         // Create and add the 1st tab to the TabHost to represent the circuits tab.
         spec = mainTabhost.newTabSpec("tab1") ;
         spec.setContent(R.id.tab1); // View for tab indicator 1
         spec.setIndicator(getString(R.string.circuit_title), res.getDrawable(R.drawable.tab_main_circuit));

         // Add the 1st tab to the TabHost
         mainTabhost.addTab(spec);
         
         // Create and add the 2nd tab to the TabHost to represent the exercises tab.
         spec = mainTabhost.newTabSpec("tab2") ;
         spec.setContent(R.id.tab2); // View for tab indicator 
         spec.setIndicator(getString(R.string.exercise_title),  res.getDrawable(R.drawable.tab_main_ex));
         // Add the 2nd tab to the TabHost
         mainTabhost.addTab(spec);
         
         // Create and add the 3rd tab to the TabHost to represent the workouts tab.
         spec = mainTabhost.newTabSpec("tab3") ;
         spec.setContent(R.id.tab3); // View for tab indicator 
         spec.setIndicator(getString(R.string.workout_title),  res.getDrawable(R.drawable.tab_main_wo));
         // Add the 3rd tab to the TabHost
         mainTabhost.addTab(spec);
          
	 }
    
    /**
     * Walks each cursor from first row to after-last, copying name and _id into new lists so that
     * list index equals adapter position. An empty cursor leaves isAfterLast true after
     * moveToFirst, so its lists stay empty. Because it builds new lists instead of appending,
     * calling it again after a requery never duplicates entries.
     */
    private void buildLists(){
    	
    	this.exerciseNames = new ArrayList<String>();
        this.exerciseIds = new ArrayList<Long>();
        exerciseCursor.moveToFirst();
        
        while(!exerciseCursor.isAfterLast()){
        	exerciseNames.add(exerciseCursor.getString(exerciseCursor.getColumnIndex("name")));
        	exerciseIds.add(exerciseCursor.getLong(exerciseCursor.getColumnIndex("_id")));
        	exerciseCursor.moveToNext();
        }
        
        this.circuitIds = new ArrayList<Long>();
        this.circuitNames = new ArrayList<String>();
        circuitCursor.moveToFirst();
        
        while(!circuitCursor.isAfterLast()){
        	circuitIds.add(circuitCursor.getLong(circuitCursor.getColumnIndex("_id")));
        	circuitNames.add(circuitCursor.getString(circuitCursor.getColumnIndex("name")));
        	circuitCursor.moveToNext();
        }
        this.workoutNames = new ArrayList<String>();
        this.workoutIds = new ArrayList<Long>();
        workoutCursor.moveToFirst();
        
        while(!workoutCursor.isAfterLast()){
        	workoutNames.add(workoutCursor.getString(workoutCursor.getColumnIndex("name")));
        	workoutIds.add(workoutCursor.getLong(workoutCursor.getColumnIndex("_id")));
        	workoutCursor.moveToNext();
        }
    	
    }
    
    /**
     * The dialog lists the current workouts, and picking one maps the circuit into it.
     */
    private void enqueueCircuit(final long circuitId, final String circuitName){
    	// Items come from workoutNames in order, so the picked index which also indexes
    	// workoutIds.
    	String[] workoutArray = new String[workoutNames.size()];

    	for (int i = 0; i < workoutNames.size(); i++){
    		workoutArray[i] = workoutNames.get(i);
    	}
    	
    	 AlertDialog.Builder builder = new AlertDialog.Builder(this);
    	    builder.setTitle("Choose Workout Queue...");
    	    builder.setCancelable(true);
    	    builder.setItems(workoutArray, 
    	    	 new DialogInterface.OnClickListener() {
    	    	
    	                public void onClick(DialogInterface dialog, int which) {
    	                	if (which >= 0)
    	                	{
    	                    	long workoutId = workoutIds.get(which);
    	                    	// Writes the mapping of the circuit to the picked workout, passing
    	                    	// Integer.MAX_VALUE as the first argument, then closes the dialog.
    	                    	dbAdapter.createCircuitWorkoutMap(Integer.MAX_VALUE, circuitId, workoutId);
    	                        dialog.cancel();
    	                       
    	                	}
    	            	
    	                }
    	                
	    	 });
    	       
    	    builder.setNegativeButton("Cancel", 
    	                new DialogInterface.OnClickListener() { 
    	                       public void onClick(DialogInterface dialog, int id) {
    	                           dialog.cancel();
    	                       }
    	                   });
    	    
    	    // New Workout opens the queue editor with woid 0 and hands it the circuit id and name.
    	    builder.setNeutralButton("New Workout", 
	                new DialogInterface.OnClickListener() { 
	                       public void onClick(DialogInterface dialog, int id) {
	            				
	            	            	navigateTo(
	            	            			new Object[] { 
	            	            			 circuitId,
	            	            			 0L,
	            	            			 circuitName},
	            	            			new String[] { 
	            	    						"cirId",
	            	    						"woid",
	            	    						"cirName"},
	            	    					EditWorkoutQueueActivity.class);
	            	                   
	                       }
	                   });
    	    
    	    AlertDialog alert = builder.create();
    	    alert.show();
    
    }
    
    /**
     * Only text bound to rightTitleTextView is changed: it is parsed as a long and formatted by
     * DbAdapter.parseLongToTimeString. Text that is null or not numeric makes parseLong throw
     * NumberFormatException, so the formatted value of 0 is shown instead. Any other exception
     * keeps the raw text, and other views pass through unchanged.
     */
    private String formatText(TextView v, String text){
        
    	switch(v.getId()){
    	case R.id.rightTitleTextView:
    		try{
        		long numValue = Long.parseLong(text);
        		text = DbAdapter.parseLongToTimeString(numValue);
        	}catch(NumberFormatException e){
        		text = DbAdapter.parseLongToTimeString(0L);
    		}catch(Exception ex){
    			// leave the text unchanged
    		}
    		break;
    	}
    	
    	return text;
    }
    
    /* (non-Javadoc)
	 * @see android.app.Activity#onResume()
	 */
   @Override
	protected void onResume() {
		// onResume also runs right after onCreate, so on first start these requeries repeat the
		// queries just made.
		super.onResume();
		
        // Another screen may have changed the lists, so the cursors are requeried and the id
        // lists rebuilt.
        exerciseCursor.requery();
        circuitCursor.requery();
        workoutCursor.requery();
        // Must follow the requeries so that the id lists match the refreshed cursors.
        buildLists();
        
        // A new interstitial is requested on every resume, so one may be ready for the next
        // circuit tap.
        if(showAds){
        	//Reload unit ...
        	AdRequest adRequest = new AdRequest.Builder().build();
        	// Load the interstitial ad
        	interstitial.loadAd(adRequest);
        }
	}

   @Override
		    public boolean onContextItemSelected(MenuItem item) {
		        // Item ids are array indexes set in onCreateContextMenu, and info.position is the
		        // long-pressed row.
		        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
		        int menuItemIndex = item.getItemId();
		        
		        // The handler is chosen by the current tab tag, not by the view that opened the
		        // menu; every choice returns true, which marks the event as handled.
		        if(mainTabhost.getCurrentTabTag().equalsIgnoreCase("tab1")){
		        	handleCircuitMenuChoice(info, menuItemIndex);
		        } else if (mainTabhost.getCurrentTabTag().equalsIgnoreCase("tab2")){
		        	handleExerciseMenuChoice(info, menuItemIndex);
		        } else if (mainTabhost.getCurrentTabTag().equalsIgnoreCase("tab3")){
		        	handleWorkoutMenuChoice(info, menuItemIndex);
		        }

		     return true;

		    }
   
   private void playQueue(long woid){
   	
   		// Only queues whose WorkoutQueueBO reports valid reach PlayerActivity; others get the
   		// empty-queue error.
   		WorkoutQueueBO wobo = dbAdapter.getWorkoutById(woid);
   		
   		if(wobo.isValid()){
	   		navigateTo(
					new Long[] { 
						woid
							},
					new String[] { 
							"woid"
							},
							PlayerActivity.class);
   		}else{
   			Alert.showError(this, getString(R.string.empty_queue_title), getString(R.string.empty_queue_msg));
   		}
   }
   
   private void openInterstitialAd(){
   	// Shows nothing unless ads are on, the interstitial exists and it has finished loading; it
   	// never waits for a load.
   	if(showAds){
   		if(interstitial != null){
               if (interstitial.isLoaded()) {
               	interstitial.show();
               }
           }
   	}
   }
   
   private void handleWorkoutMenuChoice(AdapterView.AdapterContextMenuInfo info, int menuItemIndex){
	   
	   // The case numbers below must follow the order of R.array.wo_menu, since item ids are
	   // indexes into that array.
	   final long woid = workoutIds.get(info.position);
   	
   	switch(menuItemIndex){
   		case 0: //Play Queue
   			
   			playQueue(woid);

   			break;
   		case 1: //Edit Queue
   			
   			navigateTo(
					new Long[] { 
							woid
							},
					new String[] { 
							"woid"
							},
							EditWorkoutQueueActivity.class);
   			
   			break;
   		case 2: //Delete Queue
   			new AlertDialog.Builder(this)
   			.setTitle(getString(R.string.delete_workout))
   			.setCancelable(false)
   			.setMessage(getString(R.string.workout_delete_confirm))
   			.setIcon(android.R.drawable.ic_dialog_alert)
   			.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
   				public void onClick(DialogInterface dialog, int whichButton) {
			    		
					// The callback captures the final woid, so a later menu choice cannot change
					// which workout is deleted.
					deleteWorkout(woid);
						
			    	}
   			})
   			.setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
   				public void onClick(DialogInterface dialog, int id) {
   					dialog.cancel();
   				}
   			})
   			.show();
   			
   		break;
   		
   		case 3: //Add Workout
   			
   			// Id 0 is what every create path in this class passes in place of an existing row id.
   			navigateTo(
					new Long[] { 
								0L
							},
					new String[] { 
							"woid"
							},
							EditWorkoutQueueActivity.class);
   			
   			break;
   		
   	}
   }
   
   /**
    * Shows the exercise's timeout and prompt in a dialog for editing. On Ok it copies the edited
    * values back onto the passed ExerciseBO and saves a circuit-to-exercise mapping with them,
    * using Integer.MAX_VALUE as the first argument. Cancel writes nothing.
    */
   public void confirmExerciseAdd(final ExerciseBO exercise, final long cirId){
   	
   	AlertDialog.Builder alert = new AlertDialog.Builder(this);

       alert.setTitle(getString(R.string.customize_circuit));
       alert.setMessage(getString(R.string.customize_circuit_prompt));
       
       View confirmView = LayoutInflater.from(getApplicationContext())
				.inflate(R.layout.confirm_circuit_dialog_view, null);
       
       alert.setView(confirmView); 
       
       final TimePicker circuitInstanceDurationPicker = (TimePicker) confirmView.findViewById(R.id.circuitInstanceDurationPicker);
       final EditText customCircuitPromptEditText = (EditText) confirmView.findViewById(R.id.customCircuitPromptEditText);
       
       //Lets set the timeout in the Picker
       
       
       
       int hours = (int) (exercise.timeout / 1000 / 60 / 60);
       int min = (int) (exercise.timeout - (hours * 1000 * 60 * 60)) / 1000 / 60;
       int sec = (int) (exercise.timeout - (hours * 1000 * 60 * 60) - (min * 1000 * 60)) / 1000;
       
       
       circuitInstanceDurationPicker.setTime(hours, min, sec);
       customCircuitPromptEditText.setText(exercise.promptValue);
       
       alert.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
       public void onClick(DialogInterface dialog, int whichButton) {
         
       	// The picker's value replaces the exercise's timeout before the save, so the mapping
       	// stores the edited duration, not the stored one.
       	exercise.timeout = circuitInstanceDurationPicker.getTimeInMilliseconds();
       	exercise.promptValue = customCircuitPromptEditText.getText().toString();
       	
       	dbAdapter.createCircuitExerciseMap(Integer.MAX_VALUE, cirId, exercise.id, exercise.timeout, exercise.promptValue);
       	
       }
       });

       alert.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
       public void onClick(DialogInterface dialog, int whichButton) {
           // Canceled.
       }
       });

       alert.show();
   }
   
   private void addExerciseToCircuit(final long exid){
	   	// Items come from circuitNames in order, so the picked index also indexes circuitIds.
	   	String[] cirArray = new String[circuitNames.size()];
	   	
	   	for (int i = 0; i < circuitNames.size(); i++){
	   		cirArray[i] = circuitNames.get(i);
	   	}
	   	
	   	 AlertDialog.Builder builder = new AlertDialog.Builder(this);
	   	    builder.setTitle("Choose Circuit...");
	   	    builder.setCancelable(true);
	   	    builder.setItems(cirArray, 
	   	 new DialogInterface.OnClickListener() {
	   	
	                public void onClick(DialogInterface dialog, int which) {
	                	if (which >= 0)
	                	{
	                    	long cid = circuitIds.get(which);

	                    	// The exercise is read again from the database so the confirmation
	                    	// starts from its stored timeout and prompt.
	                    	ExerciseBO exbo = dbAdapter.getExerciseById(exid);
	                    	
	                    	confirmExerciseAdd(exbo, cid);
	                       
	                        // Closes only the list dialog; the confirmation dialog shown just
	                        // before stays open.
	                        dialog.cancel();
	                       
	                	}
	            	
	                }
	                
	        });
	   	    
	   	    builder.setNegativeButton("Cancel", 
	                new DialogInterface.OnClickListener() { 
	                       public void onClick(DialogInterface dialog, int id) {
	                           dialog.cancel();
	                       }
	                   });
	   	    
	   	    builder.setNeutralButton("New Circuit", 
	                new DialogInterface.OnClickListener() { 
	                       public void onClick(DialogInterface dialog, int id) {
	            				
	            	            	// New Circuit opens the circuit editor with cirId 0 and passes
	            	            	// the exercise id under ExerciseBO.NEW_KEY.
	            	            	navigateTo(
											new Object[] { 
														0L,
														exid},
											new String[] { 
														"cirId", 
														ExerciseBO.NEW_KEY},
							EditWorkoutActivity.class);
	            	                   
	                       }
	                   });
	   	    
	   	    AlertDialog alert = builder.create();
	   	    alert.show();
   }
   
  
   
   private void handleCircuitMenuChoice(AdapterView.AdapterContextMenuInfo info, int menuItemIndex){
   	// cid is stored as a field because the delete confirmation reads it when the user answers. The
   	// cases follow the order of R.array.cir_menu.
   	cid = circuitIds.get(info.position);
   	String circuitName = circuitNames.get(info.position);
   	
   	switch(menuItemIndex){
   		
   		case 0: //Enqueue
   			enqueueCircuit(cid, circuitName);
   			break;
   			
   		case 1: //Play
   			
   			// Play starts the player directly with cirId, skipping the start screen that a plain
   			// tap opens.
   			navigateTo(
					new Long[] { 
							cid
							},
					new String[] { 
							"cirId"
							},
							PlayerActivity.class);
   			break;
   			
   		case 2: //Edit
   			navigateTo(
					new Long[] { 
							cid
							},
					new String[] { 
							"cirId"
							},
							EditWorkoutActivity.class);
   			
   			break;
   		case 3: //Delete
   			
   			new AlertDialog.Builder(this)
   			.setTitle("Delete Circuit")
   			.setCancelable(false)
   			.setMessage("Do you really want to delete the Circuit?")
   			.setIcon(android.R.drawable.ic_dialog_alert)
   			.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
   				public void onClick(DialogInterface dialog, int whichButton) {
			    		
   					deleteCircuit(cid);
					
		    	}
		    })
		    .setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
		    	public void onClick(DialogInterface dialog, int id) {
		    		dialog.cancel();
		    	}
		    })
		    .show();
   			
   			break;
   			
   		case 4: //Add
   			navigateTo(new Object[] { 0L },  new String[] {	"cirId"}, EditWorkoutActivity.class);
   			break;
   			
   	}
   	
   }
   
	private void handleExerciseMenuChoice(
			AdapterView.AdapterContextMenuInfo info, int menuItemIndex) {

		// The cases follow the order of R.array.ex_menu; exid stays in the field for the delete
		// callback.
		exid = exerciseIds.get(info.position);

		switch (menuItemIndex) {
		case 0: // Add To Circuit
			addExerciseToCircuit(exid);
			break;
		case 1: // Edit
			navigateTo(new Long[] { exid },
					new String[] { ExerciseBO.KEY },
					EditExerciseActivity.class);
			break;

		case 2: // Delete
			new AlertDialog.Builder(this)
					.setTitle("Delete Exercise")
					.setCancelable(false)
					.setMessage("Do you really want to delete the Exercise?")
					.setIcon(android.R.drawable.ic_dialog_alert)
					.setPositiveButton(android.R.string.yes,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int whichButton) {

									deleteExercise(exid);

								}
							})
					.setNegativeButton(android.R.string.no,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int id) {
									dialog.cancel();
								}
							}).show();
			break;
		
		case 3:// Add Exercise
			navigateTo(new Long[] { 0L },
					new String[] { ExerciseBO.KEY },
					EditExerciseActivity.class);

			break;
		}
	}
    
    public void deleteExercise(long exerciseId){
    	// After the delete, the exercise cursor is requeried and the lists are rebuilt so that
    	// positions still map to live rows.
    	dbAdapter.deleteExercise(exerciseId);
		
		exerciseCursor.requery();
        buildLists();
        
        //refresh the circuit list view
        circuitCursor.requery();
		
    } 	
    
    public void deleteWorkout(long workoutId){
    	dbAdapter.deleteWorkout(workoutId);
		
		
		// Requery, then rebuild, then notify, so the adapter and the workout id lists agree before
		// the list redraws.
		workoutCursor.requery();
        buildLists();
        workoutAdapter.notifyDataSetChanged();
		
    }
    
    public void deleteCircuit(long circuitId){  	
    	// Deletes the circuit, clears exid, then requeries and rebuilds so circuit positions match
    	// the remaining rows.
    	dbAdapter.deleteCircuit(circuitId);
		
    	exid = 0;
		circuitCursor.requery();
        buildLists();
        
        exerciseAdapter.notifyDataSetChanged();
        
    }
    
    @Override
    protected void onDestroy() {       
       super.onDestroy();

       // Each cursor is checked for null before it is closed, since each is created only in its
       // init method.
       if(circuitCursor!=null){
    	   circuitCursor.close();
       }
       if(exerciseCursor!=null){
    	   exerciseCursor.close();
       }
       if(workoutCursor!=null){
    	   workoutCursor.close();
       }
       // Closed after the cursors that were built from it.
       dbAdapter.close();
    }
    
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) { 
        // Each menu item's id and order are its index in the string array, so getItemId in
        // onContextItemSelected equals that index; the header shows the row's name from the
        // matching names list.
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
        
        //These position values correspond to the indexes of the arrays referenced below.
        
        if(v.getId() == R.id.exerciseListView){
	         menu.setHeaderTitle(exerciseNames.get(info.position));
		     
		     String[] menuItems = getResources().getStringArray(R.array.ex_menu);
		     
		     for (int i = 0; i<menuItems.length; i++) {
		     menu.add(0, i, i, menuItems[i]);
		     }
        }
        
        if(v.getId() == R.id.workoutListView){
	         menu.setHeaderTitle(workoutNames.get(info.position));
		     
		     String[] menuItems = getResources().getStringArray(R.array.wo_menu);
		     
		     for (int i = 0; i<menuItems.length; i++) {
		     menu.add(0, i, i, menuItems[i]);
		     }
        }
        
        if(v.getId() == R.id.circuitsListView){
	         menu.setHeaderTitle(circuitNames.get(info.position));
		     
		     String[] menuItems = getResources().getStringArray(R.array.cir_menu);
		     
		     for (int i = 0; i<menuItems.length; i++) {
		     menu.add(0, i, i, menuItems[i]);
		     }
        }
     }
    
    /** Called when the user clicks the review button */
    public void reviewButtonOnClick(View view) {
    	
       // The package name is used as the store listing id; when Build.MANUFACTURER matches the
       // checked value exactly, a web store link is used instead.
       String appName = this.getPackageName();

       Uri marketUri = Uri.parse("market://details?id=" + appName);
       if (Build.MANUFACTURER.equals("Amazon")) {
    	   marketUri = Uri.parse("http://www.amazon.com/gp/mas/dl/android?p=" + appName);
    	}
       Intent gotoReview =
         new Intent(Intent.ACTION_VIEW).setData(marketUri);
       // NEW_TASK makes the store or browser open in its own task.
       gotoReview.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
       startActivity(gotoReview);
    }
 
    /** Called when the user clicks the new item button */
    public void newItemButtonOnClick(View view) {
            
    	// Any tab other than tab1 or tab2 falls to the workout branch; each branch opens its
    	// editor with id 0 to create a new item.
    	if(mainTabhost.getCurrentTabTag().equalsIgnoreCase("tab1")){
    	        navigateTo(
    						new Object[] { 
    									0L},
    						new String[] { 
    								"cirId"},
    						EditWorkoutActivity.class);
    	        
        
    	} else if (mainTabhost.getCurrentTabTag().equalsIgnoreCase("tab2")){
    		navigateTo(new Object[] { 0L },  new String[] {	ExerciseBO.KEY}, EditExerciseActivity.class);
    	}else{
    		//workout tab
    		navigateTo(new Object[] { 0L },  new String[] {	"woid"}, EditWorkoutQueueActivity.class);
    	}
        
    }
    
    /** Called when the user clicks the help button */
    public void helpButtonOnClick(View view) {
            
    	String videoId = "";
    	
    	// Picks one of three fixed video ids by tab and opens its watch page with ACTION_VIEW.
    	if(mainTabhost.getCurrentTabTag().equalsIgnoreCase("tab1")){
    		videoId = "bbSuU0Y68T8";
    	} else if (mainTabhost.getCurrentTabTag().equalsIgnoreCase("tab2")){
    		videoId = "ZUNy0m5Ifx4";
    	}else{
    		videoId = "k-uyUTlnaA4"; 
    	}
    	
    	Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.youtube.com/watch?v=" + videoId));
    	startActivity(intent);
    }
    
    /**
     * Values and keys go to NavigationHelper.navigateToIntent as parallel arrays; every caller
     * here passes them with the same length and order.
     */
    private void navigateTo(Object[] _values, String[] keys, Class<?> activity, int requestCode){
    	Context baseContext = getBaseContext();
    	startActivityForResult(NavigationHelper.navigateToIntent(_values, keys, activity, baseContext), requestCode);
    }
	
	/**
	 * Request code 0 marks results that onActivityResult ignores.
	 */
	private void navigateTo(Object[] _values, String[] keys, Class<?> activity){
		navigateTo(_values, keys, activity, 0);
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data){
		super.onActivityResult(requestCode, resultCode, data);
		// Only a start screen that returns RESULT_OK leads on to the player, with woid 0 and the
		// cid saved when the circuit was tapped; any other result does nothing.
		if(requestCode == START_DIALOG_REQUEST_CODE){
			if(resultCode == RESULT_OK){
				navigateTo(
						new Object[] { 
										0L,
										cid},
						new String[] { 
								"woid",
								"cirId"},
								PlayerActivity.class);	
			}
		}
	}
}
