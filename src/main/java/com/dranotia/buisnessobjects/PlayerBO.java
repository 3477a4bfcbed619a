/*
 * Tracks playback state for either a single circuit or a workout queue of circuits, holding the
 * current circuit, the queue and progress counters. Circuits are read from the database as the
 * queue advances, each load resetting circuit progress, and volume helpers map fixed steps onto a
 * 0 to 1 scale.
 */
package com.dranotia.buisnessobjects;

import android.content.Context;

import com.dranotia.Alert;
import com.dranotia.database.DbAdapter;

import java.util.ArrayList;

public class PlayerBO {
	public static long NO_PLAYLIST_ID = -1;
	public static long RANDOM_PLAY = -2;
	public static long PLAY_EXTERNAL = -3;
	public static final String PREF_PAUSE_TIMEOUT_KEY = "pausetimeout";
	public static final String AUTO_PAUSE_CHECK_KEY = "autopause";
	public static final String MUTE_PAUSE_BEEP_KEY = "mutepausebeep";
	
	public int pauseTimeout;
	public int pauseCounter;
	public String songName;
	public String artist;
	public long albumId;
	public long mediaId;
	public long totalCircuitRuntime;
	public long totalWorkoutRuntime;
	public int MAX_VOLUME;
	public int playlistIndex;
	public WorkoutBO cirbo;
	public WorkoutQueueBO wobo;
	public long exerciseProgress;
	public long exerciseMax;
	public long circuitProgress;
	public long circuitMax;
	public boolean repeatWorkout;
	public boolean pauseBetween;
	public ArrayList<Long> mediaCache;
	public int mediaCacheIndex;
	
	public PlayerBO(Context context, long circuitId, long workoutId){
		pauseTimeout = 0;
		pauseCounter = 0;
		songName = "";
		artist = "";
		albumId = 0;
		mediaId = 0;
		MAX_VOLUME = 50; 
		playlistIndex = -1;
		cirbo = null;
		wobo = null;
		exerciseProgress = 0;
		exerciseMax = 0;
		circuitProgress = 0;
		circuitMax = 0;
		repeatWorkout = false;
		pauseBetween = false;
		mediaCache = new ArrayList<Long>();
		mediaCacheIndex = -1;
		
		// A non-positive workout id plays the given circuit alone, wrapped in a new one-entry
		// queue already positioned at index 0.
		if(workoutId <= 0){
			wobo = new WorkoutQueueBO();
			this.loadCircuit(context, circuitId);
			wobo.currentCircuitId = circuitId;
			wobo.circuitIds.add(circuitId);
			wobo.circuitNames.add(cirbo.name);
			wobo.exIndex = 0;
		}else{
			// If loading the workout fails, wobo stays null, so the next call loads nothing and
			// cirbo remains null.
			this.loadWorkout(context, workoutId);
			this.loadNextCircuit(context);
		}
	}
	public float getDuckVolume() {
		return getVolumeScalar(24);
	}
	public float restoreVolume(){		
		return getVolumeScalar(49);
	}

	// maps a volume step onto a logarithmic 0..1 scale
	private float getVolumeScalar(int soundVolume) {
		// Clamping to MAX_VOLUME - 1 keeps the log argument at 1 or more, so the result stays in
		// 0..1. Example with MAX_VOLUME 50: step 24 gives 1 - ln 26 / ln 50, about 0.17; step 49
		// gives 1 - ln 1 / ln 50 = 1.
		if (soundVolume >= MAX_VOLUME - 1) {
			soundVolume = MAX_VOLUME - 1;
		}
		double logVBase = 
			1 - Math.log(MAX_VOLUME - soundVolume)
				/ Math.log(MAX_VOLUME);
		return (float)logVBase;
	}
	
	public void incrementExerciseProgress(){
		// Exercise progress moves in steps of 1000 and never passes exerciseMax.
		this.exerciseProgress = this.exerciseProgress + 1000;
		if(this.exerciseProgress > this.exerciseMax){
			this.exerciseProgress = this.exerciseMax;
		}
	}
	public void incrementOverallProgress(){
		// Circuit progress counts whole seconds, capped at circuitMax.
		this.circuitProgress = this.circuitProgress + 1;
		if(this.circuitProgress > this.circuitMax){
			this.circuitProgress = this.circuitMax;
		}
	}
	public void reset(){
		// With a queue, the index goes back to -1 so the next loadNextCircuit starts again at the
		// first circuit; without one, only the circuit's exercise index rewinds.
		this.playlistIndex = -1;
		if(wobo != null){
			this.wobo.currentCircuitId = 0;
			this.wobo.exIndex = -1;
			this.cirbo = null;
		}
		if(wobo == null && cirbo != null){
			cirbo.exerciseIndex = -1;
		}
		
	}
	public void loadNextCircuit(Context context){
		if(this.wobo != null){
			long circuitId = this.wobo.getNextCircuit();
			this.loadCircuit(context, circuitId);
		}
	}
	public void loadPreviousCircuit(Context context){
		if(this.wobo != null){
			long circuitId = this.wobo.getPreviousCircuit();
			this.loadCircuit(context, circuitId);
		}
	}
	private void loadCircuit(Context context, long circuitId){
		DbAdapter dbAdapter = new DbAdapter(context);
		try{
			dbAdapter.open();
			this.cirbo = dbAdapter.getCircuitById(circuitId);

			// Duration is divided by 1000 so it counts in the same whole-second steps as
			// incrementOverallProgress; for example 90000 gives a circuitMax of 90.
			this.circuitMax = cirbo.durration / 1000;
			this.circuitProgress = 0;
		}catch(Exception e){
			// On failure, the progress fields keep their previous values, and a circuit that
			// could not be read is played as an empty one.
			if(this.cirbo == null) this.cirbo = new WorkoutBO();
			Alert.showError(context, "Db Error", "DB Error 1001, please restart app and try again.");
		}finally{
			dbAdapter.close();
		}
	}
	public void loadWorkout(Context context, long workoutId){
		DbAdapter dba = new DbAdapter(context);
		try{
			dba.open();
			this.wobo = dba.getWorkoutById(workoutId);
			
		}catch(Exception e){
			Alert.showError(context, "Db Error", "Error loading queue to play, check your queue, reload and try again.");
		}finally{
			dba.close();
		}
	}
	public void finish(){
		// Both the circuit and the queue are marked ENDED, whichever of them exist.
		if(this.cirbo != null){
			this.cirbo.currentState = WorkoutBO.State.ENDED;
		}
		if(this.wobo != null){
			this.wobo.currentState = WorkoutQueueBO.State.ENDED;
		}
	}
}
