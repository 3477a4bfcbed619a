/*
 * Wraps one SQLite database for workouts, circuits, exercises and images. open() must run first,
 * since it builds the DbHelper, has it create the database and then opens it read-write into the
 * field every other method uses. Writes go through ContentValues inserts and updates keyed by _id.
 * Reads either return raw cursors the caller must close or fill WorkoutQueueBO, WorkoutBO and
 * ExerciseBO objects from joined queries. Circuits link to exercises through circuit_exercise_map
 * and to workouts through circuit_workout_map, and each delete clears the matching map rows before
 * the main row.
 */
package com.dranotia.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.dranotia.Alert;
import com.dranotia.buisnessobjects.ExerciseBO;
import com.dranotia.buisnessobjects.WorkoutBO;
import com.dranotia.buisnessobjects.WorkoutQueueBO;

public class DbAdapter {
    private Context context;
    private SQLiteDatabase database;

    private DbHelper dbHelper;

    public DbAdapter(Context context) {
        this.context = context;
    }

    public DbAdapter open() throws Exception {
        // Order matters: initDb uses dbHelper, so the helper is built before it, and the database
        // is opened only after createDataBase has run.
        dbHelper = new DbHelper(context);
        initDb();
        database = dbHelper.openDbReadWrite();
        return this;
    }

    /**
     * Relies on dbHelper, which only open() sets; called on its own before open() it meets a null
     * helper.
     */
    public void initDb() throws Exception {
        dbHelper.createDataBase();
    }

    public void close() {
        // Any exception from closing the helper is swallowed, so close() never throws.
        try {
            dbHelper.close();
        }
        catch (Exception e) {

        }

    }

    /**
     * Returns the new row id from SQLiteDatabase.insert, or -1 if the insert failed.
     */
    public long createWorkout(String name, String description) {
        ContentValues initialValues = new ContentValues();
        initialValues.put("name", name);
        initialValues.put("description", description);

        long createdId = database.insert("workout", null,
                initialValues);
        return createdId;
    }

    public void updateWorkout(long id, String name, String description) {
        ContentValues editedValues = new ContentValues();
        editedValues.put("name", name);
        editedValues.put("description", description);

        database.update("workout", editedValues, "_id=" + id, null);
    }

    public void deleteWorkout(long woid) {
        // The guard skips -1, the value the lookup methods return for no match; map rows go first
        // so none point at the removed workout.
        if (woid > -1) {
            delCircuitMapForWorkout(woid);
            database.delete("workout", "_id=" + woid, null);
        }
    }

    /**
     * Links a circuit into a workout at the given position and returns the map row id, or -1 if
     * the insert failed.
     */
    public long createCircuitWorkoutMap(int sequence, long circuitId, long workoutId) {
        ContentValues initialValues = new ContentValues();
        initialValues.put("workout_id", workoutId);
        initialValues.put("circuit_id", circuitId);
        // Integer.MAX_VALUE means append. The new row takes the next sequence after the current
        // highest, for example 3 gives 4. With no rows, MAX yields NULL, which reads as 0.
        if (sequence == Integer.MAX_VALUE) {
            String _sql = "SELECT MAX(sequence) AS max FROM circuit_workout_map WHERE workout_id=?";
            Cursor c = database.rawQuery(_sql, new String[]{"" + workoutId});

            if (c.moveToFirst()) {
                sequence = c.getInt(0) + 1;
            }
            c.close();
        }
        initialValues.put("sequence", sequence);

        long insertedId = database.insert("circuit_workout_map", null,
                initialValues);
        return insertedId;
    }

    /**
     * autoPause is stored through ContentValues as a boolean; getCircuitById reads it back as an
     * int above zero.
     */
    public long createCircuit(String name, String description, long playlistId, long imageId, boolean autoPause) {
        ContentValues initialValues = new ContentValues();
        initialValues.put("name", name);
        initialValues.put("description", description);
        initialValues.put("playlist_id", playlistId);
        initialValues.put("image_id", imageId);
        initialValues.put("auto_pause", autoPause);

        long createdId = database.insert("circuit", null,
                initialValues);
        return createdId;
    }

    public void deleteExercise(long exid) {
        if (exid > -1) {
            delCircuitMapForExercise(exid);
            database.delete("exercise", "_id=" + exid, null);
        }
    }

    public void updateCircuit(long id, String name, String description, long playlistId, boolean autoPause) {
        ContentValues editedValues = new ContentValues();
        editedValues.put("name", name);
        editedValues.put("description", description);
        editedValues.put("playlist_id", playlistId);
        editedValues.put("auto_pause", autoPause);

        database.update("circuit", editedValues, "_id=" + id, null);
    }

    public void deleteCircuit(long cid) {
        if (cid > -1) {
            // Removes the circuit's exercise links and workout links before the circuit itself, so
            // neither map table keeps rows for the deleted id.
            delCircuitMapForCircuit(cid);
            delWorkoutMapForCircuit(cid);
            database.delete("circuit", "_id=" + cid, null);
        }
    }

    /**
     * Returns the new id, or when the insert fails, the id of an exercise with the same name, or
     * -1 when none exists either.
     */
    public long createExercise(String name, String prompt, long timeout, String category) {
        ContentValues initialValues = new ContentValues();
        initialValues.put("name", name);
        initialValues.put("prompt", prompt);
        initialValues.put("timeout", timeout);
        initialValues.put("category", category);

        long id = database.insert("exercise", null,
                initialValues);

        // Insert failed (e.g. name already exists), look up the existing exercise
        if (id == -1) {
            id = getExerciseIdByName(name);
        }

        return id;
    }

    public void updateExercise(long id, String name, String prompt, long timeout, String category) {
        ContentValues editedValues = new ContentValues();
        editedValues.put("prompt", prompt);
        editedValues.put("timeout", timeout);
        editedValues.put("name", name);
        editedValues.put("category", category);

        database.update("exercise", editedValues, "_id=" + id, null);
    }


    /**
     * Each map row carries its own timeout and prompt, which getCircuitById reads in place of the
     * exercise table's values, so one exercise can differ per circuit.
     */
    public long createCircuitExerciseMap(int sequence, long circuitId, long exerciseId, long timeout, String prompt) {
        ContentValues initialValues = new ContentValues();
        initialValues.put("exercise_id", exerciseId);
        initialValues.put("circuit_id", circuitId);
        initialValues.put("sequence", sequence);
        initialValues.put("timeout", timeout);
        initialValues.put("prompt", prompt);


        long insertedId = database.insert("circuit_exercise_map", null,
                initialValues);
        return insertedId;
    }

    public void delCircuitMapForExercise(long exerciseId) {
        database.delete("circuit_exercise_map", "exercise_id=" + exerciseId, null);
    }

    public void delCircuitMapForCircuit(long circuitId) {
        database.delete("circuit_exercise_map", "circuit_id=" + circuitId, null);
    }

    public void delWorkoutMapForCircuit(long circuitId) {
        database.delete("circuit_workout_map", "circuit_id=" + circuitId, null);
    }

    public void delCircuitMapForWorkout(long workoutId) {
        database.delete("circuit_workout_map", "workout_id=" + workoutId, null);
    }

    /**
     * Splits a millisecond count into hours, minutes and seconds, dropping leftover milliseconds:
     * 3725000 gives 1 hour, the 125000 ms left is 2 minutes, the 5000 ms left is 5 seconds, so
     * "01:02:05".
     */
    public static String parseLongToTimeString(long value) {
        int hours = (int)(value/1000/3600);
        int min = ((int)(value-(hours * 1000 * 3600))/1000)/60;
        int sec = (int)(value-(hours * 1000 * 3600)-(min * 1000 * 60))/1000;
        return String.format("%02d:%02d:%02d", hours, min, sec);
    }

	/**
	 * Reads the first matching row into an ExerciseBO with the exercise table's own prompt and
	 * timeout.
	 */
	public ExerciseBO getExerciseById(long exid){
		String [] columns = {"_id", "name", "prompt", "timeout", "category"};
		Cursor cursor = database.query("exercise", columns, "_id=" + exid, null, null, null, null);
		ExerciseBO exbo = null;
		
		if (cursor != null) {
			exbo = new ExerciseBO();
			cursor.moveToFirst();

			exbo.id = cursor.getLong(cursor.getColumnIndex("_id"));
			exbo.name = cursor.getString(cursor.getColumnIndex("name"));
			exbo.promptValue = cursor.getString(cursor.getColumnIndex("prompt"));
			exbo.timeout = cursor.getLong(cursor.getColumnIndex("timeout"));
            exbo.category = cursor.getString(cursor.getColumnIndex("category"));
			cursor.close();
		}
		
		return exbo;
	}
	
	public long getCircuitIdByName(String circuitName) {
		return getId("name=?", new String[]{circuitName}, "circuit");
	}
	
	public long getExerciseIdByName(String exerciseName) {
		return getId("name=?", new String[]{exerciseName}, "exercise");
		
	}

	/**
	 * Runs a DISTINCT query for _id and returns the first one found, or -1 when the query throws
	 * or matches nothing.
	 */
	private long getId(String query, String[] args, String table) {
		String [] columns = {"_id"};
		Cursor mCursor = null;

		try {
			mCursor = database.query(true, table, columns, query,
					args, null, null, // no grouping
					null, // no sort order
					null // no limit
					);

		} catch (Exception e) {
		}

		if (mCursor != null && mCursor.getCount() != 0) {
			mCursor.moveToFirst();
			long id = mCursor.getLong(0);
			mCursor.close();
			return id;
		}
		if (mCursor != null) mCursor.close();

		return -1;
	}

	public byte[] getImage(long id){
		byte[] image = null;
		String sql = "SELECT image_blob FROM image WHERE _id=?";
		
		Cursor mCursor = null;
		
		mCursor = database.rawQuery(sql, new String [] {""+id});
		
		// Each row overwrites image, so the last blob found is returned; with no row for the id
		// the result stays null.
		while(mCursor.moveToNext()) {
			image = mCursor.getBlob(0);
		}
		mCursor.close();
		return image;
	}
	
	/**
	 * Lists every workout in no set order; the cursor is left open for the caller to close.
	 */
	public Cursor getWorkoutListCursor(){
		String sql = "SELECT _id, name, description from workout";
		return database.rawQuery(sql, null);
	}
	
	public Cursor getCircuitListCursor(){
		// Gives one row per circuit, ordered by name, with timeout as the total of its exercise
		// map timeouts; the outer join keeps circuits with no exercises, whose SUM comes back
		// NULL.
		String sql = "SELECT c._id AS _id, c.name AS name, c.description AS description, SUM(cem.timeout) as timeout, c.auto_pause AS auto_pause FROM circuit c "
				+ "LEFT OUTER JOIN circuit_exercise_map cem ON cem.circuit_id=c._id GROUP BY c._id ORDER BY c.name";
		return database.rawQuery(sql, null);
	}

	public Cursor getExerciseListCursor(){
		String sql = "SELECT _id, name, timeout, prompt from exercise ORDER BY name";
		return database.rawQuery(sql, null);
	}

	public WorkoutQueueBO getWorkoutById(long id){
		Cursor mCursor = null;
		WorkoutQueueBO wobo = new WorkoutQueueBO();
		wobo.id = id;
		
		// Any id of -1 or below returns a WorkoutQueueBO holding only that id, with nothing loaded
		// from the database.
		if (id <= -1) return wobo;
		
		// The outer joins yield at least one row for an existing workout even with no circuits,
		// carrying its name and description; GROUP BY m._id gives one row per map entry, ordered
		// by sequence.
		String _sql = "SELECT  m.sequence as sequence, wo.name as wo_name, wo.description as wo_description, c._id as cid, c.name as c_name FROM workout wo " +
				"LEFT OUTER JOIN circuit_workout_map m ON m.workout_id=wo._id " +
				"LEFT OUTER JOIN circuit c ON c._id = m.circuit_id " +
				"WHERE wo._id=? GROUP BY m._id ORDER BY m.sequence";

		try {
			mCursor = database.rawQuery(_sql,new String [] {""+id});
			
			if (mCursor == null) return null;
	
			while (mCursor.moveToNext()) {
				// Workout fields are the same on every row, so they are read once from the first.
				if (mCursor.isFirst()) {
					wobo.name = mCursor.getString(mCursor.getColumnIndexOrThrow("wo_name"));
					wobo.description = mCursor.getString(mCursor.getColumnIndexOrThrow("wo_description"));
				}
				
				// Rows without a mapped circuit read as 0 and are skipped
				Long circuitId = mCursor.getLong(mCursor.getColumnIndexOrThrow("cid"));
				if (circuitId != null && circuitId > 0) {
					wobo.circuitIds.add(circuitId);
					wobo.circuitNames.add(mCursor.getString(mCursor.getColumnIndexOrThrow("c_name")));
				}
			}
			mCursor.close();
		}
		catch (Exception e) {
			// On a query or column error an alert is shown and the partly filled object is still
			// returned.
			Alert.showError(context, "Db Error", "DB Error 1004, please restart app and try again.");
		}
		return wobo;		
	}
	
	public WorkoutBO getCircuitById(long id){
		Cursor mCursor = null;
		
		WorkoutBO bo = new WorkoutBO();
		bo.id = id;
		
		String sql = "SELECT c._id as cid, c.name as c_name, c.auto_pause as auto_pause, c.description as c_description, c.playlist_id as plid, c.image_id as image_id, " +
						"m.sequence as m_sequence, m.timeout as m_timeout, m.prompt as m_prompt, " +
						"ex._id as exid, ex.name as ex_name " +
				"FROM circuit c " +
				"LEFT OUTER JOIN circuit_exercise_map m ON m.circuit_id=c._id " +
				"LEFT OUTER JOIN exercise ex ON m.exercise_id=ex._id " +
				"WHERE c._id=? GROUP BY m._id ORDER BY m.sequence";
		
		String [] selectionArgs = new String [] {""+id};
		
		try {
			mCursor = database.rawQuery(sql, selectionArgs);
		}
		catch (Exception e) {
			Alert.showError(context, "Db Error", "DB Error 1003, please restart app and try again.");
		}
		
		// A query that threw leaves mCursor null, so the caller gets null after the alert; a
		// missing id gives no rows and an object with only the id and zero durration.
		if (mCursor == null) return null;
		
		bo.durration = 0;
		while (mCursor.moveToNext()) {
			if (mCursor.isFirst()) {
                bo.name = mCursor.getString(mCursor.getColumnIndexOrThrow("c_name"));
                bo.description = mCursor.getString(mCursor.getColumnIndexOrThrow("c_description"));
                bo.id = mCursor.getLong(mCursor.getColumnIndexOrThrow("cid"));
                bo.playlistId = mCursor.getLong(mCursor.getColumnIndexOrThrow("plid"));
                bo.image_id = mCursor.getLong(mCursor.getColumnIndexOrThrow("image_id"));
                bo.autoPause = mCursor.getInt(mCursor.getColumnIndexOrThrow("auto_pause")) > 0;
			}

			// An exid of NULL marks the single row of a circuit with no exercises; only real rows
			// add an exercise and its map timeout to durration, e.g. timeouts 30000 and 45000 give
			// 75000.
			if (!mCursor.isNull(mCursor.getColumnIndexOrThrow("exid"))) {
				ExerciseBO ebo = new ExerciseBO();
				ebo.id = mCursor.getLong(mCursor.getColumnIndexOrThrow("exid"));
                ebo.name = mCursor.getString(mCursor.getColumnIndexOrThrow("ex_name"));
                ebo.promptValue = mCursor.getString(mCursor.getColumnIndexOrThrow("m_prompt"));
                ebo.timeout = mCursor.getLong(mCursor.getColumnIndexOrThrow("m_timeout"));
                bo.durration += ebo.timeout;
                bo.addExercise(ebo);
			}
		}
        mCursor.close();
		return bo;
	}

    public Cursor getAllExercisesCursor() {
        // The constant 0 as selected gives every row a selected column starting at zero.
        String sql = "select _id, name, prompt, timeout, 0 as selected from exercise order by name";

        Cursor mCursor = database.rawQuery(sql, new String[]{});

        return mCursor;
    }

    public Cursor getAllCircuitIdsNamesCursor() {
        String sql = "select _id, name from circuit";

        Cursor mCursor = database.rawQuery(sql, new String[]{});

        return mCursor;
    }


}
