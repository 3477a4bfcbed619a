/*
 * Holds one exercise in memory and moves it to and from the database through DbAdapter. A static
 * loader builds an object from each row of the exercise cursor, saving inserts or updates
 * depending on the id, and a copy method duplicates an instance field by field.
 */
package com.dranotia.buisnessobjects;

import android.content.Context;
import android.database.Cursor;

import com.dranotia.Alert;
import com.dranotia.database.DbAdapter;

import java.util.ArrayList;

public class ExerciseBO {
	public static String KEY = "exid";
	public static String NEW_KEY = "added_exid";
	
	public long id;
	public String name;
	public String promptValue;
	public long timeRemaining;
	public long timePlaying;
	public long timeout;
	public String category;

	public ExerciseBO(){
		id = 0;
		name = "";
		promptValue = "";
		timeRemaining = 0;
		timePlaying = 0;
		category = "General";
	}
	
	/**
	 * Gets an array of all the exercises in the database.
	 * 
	 * @param context
	 * @return array of exercises.
	 * @throws Exception
	 */
	public static ArrayList<ExerciseBO> getAllExercises(Context context) throws Exception{
		// On a database error the alert is shown and the list gathered so far is returned instead
		// of the exception reaching the caller; the cursor and adapter are closed either way.
		ArrayList<ExerciseBO> exerciseArray = new ArrayList<ExerciseBO>();
		
		DbAdapter db = new DbAdapter(context);
		Cursor exC = null;
		try{
			db.open();
			
			exC = db.getAllExercisesCursor();
			while(exC.moveToNext()){
				ExerciseBO exercise = new ExerciseBO();
				exercise.id = exC.getLong(exC.getColumnIndex("_id"));
				exercise.name = exC.getString(exC.getColumnIndex("name"));
				exercise.promptValue = exC.getString(exC.getColumnIndex("prompt"));
				exercise.timeout = exC.getLong(exC.getColumnIndex("timeout"));
				
				exerciseArray.add(exercise);
			}
		}catch(Exception e){
			e.printStackTrace();
			Alert.showError(context, "DB Error", "Failed to load exercise from database please try again.");
		}finally{
			if(exC != null) exC.close();
			db.close();
		}
		return exerciseArray;
	}
	public void saveExercise(Context context) throws Exception{
		DbAdapter db = new DbAdapter(context);
		try{
			db.open();
			//create
			if(id <= 0){
				// Storing the new row id means a second save of the same object updates instead of
				// inserting again.
				this.id = db.createExercise(name, promptValue, timeout, category);
			//update
			}else{
				db.updateExercise(this.id, this.name, this.promptValue, this.timeout, this.category);
			}
		}finally{
			// Errors from open, create or update reach the caller after the adapter closes.
			db.close();
		}
	}

	public ExerciseBO deepCopy(){
		ExerciseBO ebo = new ExerciseBO();
		ebo.id = this.id;
		ebo.name = this.name;
		ebo.promptValue = this.promptValue;
		ebo.timeout = this.timeout;
		ebo.timeRemaining = this.timeRemaining;
		ebo.timePlaying = this.timePlaying;
		
		return ebo;
	}
}
