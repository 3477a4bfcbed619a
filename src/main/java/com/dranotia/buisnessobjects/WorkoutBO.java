/*
 * Represents a circuit: an ordered list of exercises, a play cursor into it and a playback state.
 * The play methods move the cursor and set the state, the edit methods reorder or remove list
 * entries, and save writes the circuit row and then rewrites its exercise mapping rows from the
 * list order.
 */
package com.dranotia.buisnessobjects;

import android.content.Context;
import android.database.Cursor;

import com.dranotia.Alert;
import com.dranotia.database.DbAdapter;

import java.util.ArrayList;

public class WorkoutBO {
	public static final String KEY = "cirId";
	public static final String NAME_KEY = "cirName";
	public long id;
	public String name;
	public String description;
	public long playlistId;
	public long durration;
	public long runningTime;
	public long image_id;
	public boolean autoPause;
	public int exerciseIndex;
	public State currentState;
	public ArrayList<ExerciseBO> exercises;
	
	
	public WorkoutBO(){
		exerciseIndex = -1;
		id = 0;
		name = "";
		description = "";
		exercises = new ArrayList<ExerciseBO>();
		runningTime = 0;
		playlistId = 0;
		image_id = 1;
		autoPause = false;
		currentState = State.STOPPED;
	}
	public ExerciseBO playNextExercise(){
		// Stepping past the last exercise ends the circuit, returns null and puts the index back
		// to -1, so the next call starts again at 0; with three exercises, index 2 becomes 3 and
		// ends.
		exerciseIndex++;
		ExerciseBO nextExercise = null;
		if(exerciseIndex >= exercises.size()){
			currentState = State.ENDED;
			exerciseIndex = -1;
		}else{
			currentState = State.PLAYING;
			nextExercise = exercises.get(exerciseIndex);
		}
		return nextExercise;
	}
	public ExerciseBO playPreviousExercise(){
		// The index never goes below 0: 2 becomes 1, and 1 and 0 both become 0. An empty list
		// makes get throw.
		exerciseIndex = (exerciseIndex - 1) > 0 ? exerciseIndex - 1 : 0;
		currentState = State.PLAYING;
		return exercises.get(exerciseIndex);
	}
	
	public ExerciseBO getCurrentExercise(){
		// Only valid while exerciseIndex is in range; at -1, before play or after the end, get
		// throws.
		return exercises.get(exerciseIndex);
	}
	public void addExercise(ExerciseBO exercise){
		exercises.add(exercise);
	}
	public boolean isExerciseComplete(){
		return currentState == State.ENDED;
	}
	public boolean isPlaying(){
		return currentState == State.PLAYING;
	}
	public void pause(){
		currentState = State.PAUSED;
	}
	public void resume(){
		// An ENDED circuit is not restarted by resume.
		if(currentState == State.PAUSED || currentState == State.STOPPED){
			currentState = State.PLAYING;
		}
	}
	public void moveExerciseUp(int index){
		if(index > 0){
			ExerciseBO exbo = exercises.get(index);
			exercises.remove(index);
			exercises.add(index-1, exbo);
		}
	}
	public void moveExerciseDown(int index){
		if(index < exercises.size() - 1){
			ExerciseBO exbo = exercises.get(index);
			exercises.remove(index);
			exercises.add(index+1, exbo);
		}
		
	}
	public void removeExercise(int index){
		if(index < exercises.size() && index >= 0){
			exercises.remove(index);
		}
	}
	public void save(Context context) throws Exception{
		DbAdapter dba = new DbAdapter(context);
		try{
			dba.open();
			if(this.id != 0){
				dba.updateCircuit(this.id, this.name, this.description, this.playlistId, this.autoPause);
			}else{
				this.id = dba.createCircuit(this.name, this.description, this.playlistId, 1, this.autoPause);
			}
			// Mapping rows are deleted and recreated in list order, storing each exercise's
			// position, timeout and prompt with the circuit.
			if(this.id > -1){
				dba.delCircuitMapForCircuit(id);
				for(int i=0; i < exercises.size(); i++){
					dba.createCircuitExerciseMap(i, id, exercises.get(i).id, exercises.get(i).timeout, exercises.get(i).promptValue);
				}
			}
		}finally{
			dba.close();
		}
	}
	
	public int getProgressToCurrentExercise(){
		// Sums the timeouts of the exercises before the current one and truncates to whole units
		// of 1000: timeouts 30000 and 45000 with index 2 give 75.
		if(exerciseIndex > 0){ //if there are any exercises after the initial state calculate this
			long time = 0;
			for(int i = 0; i < exerciseIndex; i++){
				time += exercises.get(i).timeout;
			}
			return (int)(time/1000);
		}
		return 0;
	}
	
	public enum State{
		PLAYING,
		PAUSED, 
		STOPPED, 
		ENDED 
	}
	
	
	public static void getAllCircuitNamesIds(Context context, ArrayList<Long> cirIds, ArrayList<String> cirNames){
		DbAdapter dba = new DbAdapter(context);
		Cursor c = null;
		try{
			dba.open();
			c = dba.getAllCircuitIdsNamesCursor();
			while(c.moveToNext()){
				cirIds.add(c.getLong(c.getColumnIndex("_id")));
				cirNames.add(c.getString(c.getColumnIndex("name"))); 
			}
		}catch(Exception e){
			Alert.showError(context, "Error", "Error reading exercises from the database restart and try again");
		}finally{
			if(c != null) c.close();
			dba.close();
		}
		
	}
}
