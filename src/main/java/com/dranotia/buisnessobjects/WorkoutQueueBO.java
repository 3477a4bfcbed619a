package com.dranotia.buisnessobjects;

import android.content.Context;

import com.dranotia.database.DbAdapter;

import java.util.ArrayList;

public class WorkoutQueueBO {
	public static final String KEY = "woid";
	public long id;
	public String name;
	public String description;
	public long currentCircuitId;
	/**
	 * circuitIds and circuitNames are parallel and must stay aligned.
	 */
	public ArrayList<Long> circuitIds;
	public ArrayList<String> circuitNames;
	public int exIndex;
	public State currentState;
	
	public WorkoutQueueBO(){
		id = 0;
		name = "";
		description = "";
		currentCircuitId = 0;
		circuitIds = new ArrayList<Long>();
		circuitNames = new ArrayList<String>();
		exIndex = -1;
		currentState = State.INPROGRESS;
	}
	public long getNextCircuit(){
		// Callers check hasNext first: at the last index this steps to size, and get throws
		// IndexOutOfBoundsException.
		if(exIndex < circuitIds.size()){
			exIndex++;
		}
		currentCircuitId = circuitIds.get(exIndex);
		return currentCircuitId;
	}
	public long getPreviousCircuit(){
		if(exIndex > 0){
			// Moves back, then returns the id there. Example: exIndex 2 leaves exIndex 1 and
			// returns circuitIds[1].
			currentCircuitId = circuitIds.get(--exIndex);
		}
		return currentCircuitId;
	}
	public boolean hasNext(){
		return (exIndex + 1 < circuitIds.size());
	}
	public boolean hasPrevious(){
		return exIndex > 0;
	}
	public void save(Context context) throws Exception{
		DbAdapter dba = new DbAdapter(context);
		try{
			dba.open();
			if(this.id <= 0){
				this.id = dba.createWorkout(this.name, this.description);
			}else{
				dba.updateWorkout(this.id, this.name, this.description);
			}
			// Existing mappings are replaced with rows in list order. Any error reaches the caller
			// after the adapter closes.
			dba.delCircuitMapForWorkout(this.id);
			
			for(int i = 0; i < this.circuitIds.size(); i++){
				dba.createCircuitWorkoutMap(i, this.circuitIds.get(i), this.id);
			}
		}finally{
			dba.close();
		}
	}
	public boolean isValid(){
		return this.circuitIds.size() != 0;
	}
	public boolean removeCircuit(int index){
		boolean removed = false;
		// Removal is allowed only in EDIT state, and removes from both lists to keep them aligned.
		if(this.currentState == State.EDIT){
			this.circuitIds.remove(index);
			this.circuitNames.remove(index);
			removed = true;
		}
		return removed;
	}
	public enum State{
		INPROGRESS,
		ENDED,
		EDIT
	}
}
