/*
 * Checks the app's SQLite database directly, by opening the file in the app's database path with
 * SQLiteDatabase. It covers creation on first start, the upgrade from version 1 and duplicate
 * exercise names. It also covers the sequence that appended circuits get and the
 * hours:minutes:seconds time format.
 */
package com.dranotia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.database.sqlite.SQLiteDatabase;

import com.dranotia.database.DbAdapter;
import com.dranotia.database.DbHelper;

import java.io.File;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The database, and the rules that the lists rest on. */
@RunWith(RobolectricTestRunner.class)
public class DatabaseTest {

	private static File file() {
		return RuntimeEnvironment.getApplication().getDatabasePath(DbHelper.DB_NAME);
	}

	private static String schema(SQLiteDatabase db, String table) {
		// Returns the CREATE statement that sqlite_master holds for the named table, so a test can
		// check for a column by its text.
		return android.database.DatabaseUtils.stringForQuery(db, "SELECT sql FROM sqlite_master WHERE name = ?", new String[] {table});
	}

	@Test
	public void firstStartCopiesTheBundledDatabase() {
		// The test starts with no database file, so opening the main screen is what creates it.
		assertTrue(!file().exists());
		App.main();
		SQLiteDatabase db = SQLiteDatabase.openDatabase(file().getPath(), null, SQLiteDatabase.OPEN_READONLY);
		assertEquals(2, db.getVersion());
		assertTrue(schema(db, "circuit_workout_map").contains("sequence"));
		db.close();
	}

	@Test
	public void versionOneDatabaseIsUpgradedOnceWhateverItHolds() throws Exception {
		// Two version-1 layouts: one without and one with a timeout_type column on exercise.
		for (String exercise : new String[] {"name TEXT", "name TEXT, timeout_type VARCHAR"}) {
			file().getParentFile().mkdirs();
			// Each round replaces the file, so the second layout never meets the first one's
			// result.
			file().delete();
			SQLiteDatabase old = SQLiteDatabase.openOrCreateDatabase(file(), null);
			old.execSQL("CREATE TABLE exercise (_id INTEGER PRIMARY KEY, " + exercise + ")");
			old.execSQL("CREATE TABLE circuit_exercise_map (_id INTEGER PRIMARY KEY, timeout INTEGER)");
			old.setVersion(1);
			old.close();
			// Opening through DbAdapter is what runs the upgrade to version 2.
			App.db().close();
			SQLiteDatabase db = SQLiteDatabase.openDatabase(file().getPath(), null, SQLiteDatabase.OPEN_READONLY);
			assertEquals(2, db.getVersion());
			assertTrue(schema(db, "exercise").contains("timeout_type"));
			// circuit_exercise_map gains timeout_type only when exercise lacked it before the
			// upgrade.
			assertEquals(exercise.contains("timeout_type"), !schema(db, "circuit_exercise_map").contains("timeout_type"));
			db.close();
		}
	}

	@Test
	public void exerciseNamesAreUniqueAndANewOneTakesTheStoredId() throws Exception {
		DbAdapter db = App.db();
		long squats = db.createExercise("Squats", "Squat", 30000, "General");
		// A second exercise with an existing name returns the stored id and leaves the stored
		// prompt as it was.
		assertEquals(squats, db.createExercise("Squats", "Other", 1000, "Cardio"));
		assertEquals("Squat", db.getExerciseById(squats).promptValue);
	}

	@Test
	public void enqueuedCircuitsFollowTheOnesAlreadyThere() throws Exception {
		DbAdapter db = App.db();
		long monday = db.createWorkout("Monday", "");
		for (String name : new String[] {"Arms", "Core", "Legs", "Back"}) {
			// Integer.MAX_VALUE is passed as the sequence, yet the rows are stored as 1 to 4 in
			// insertion order.
			db.createCircuitWorkoutMap(Integer.MAX_VALUE, db.createCircuit(name, "", -1, 1, false), monday);
		}
		assertEquals(List.of("Arms", "Core", "Legs", "Back"), db.getWorkoutById(monday).circuitNames);
		SQLiteDatabase stored = SQLiteDatabase.openDatabase(file().getPath(), null, SQLiteDatabase.OPEN_READONLY);
		assertEquals("1,2,3,4", android.database.DatabaseUtils.stringForQuery(stored, "SELECT group_concat(sequence) FROM circuit_workout_map", null));
		stored.close();
	}

	@Test
	public void timesShowHoursMinutesAndSeconds() {
		// 3723999 ms is 3723 whole seconds, which is 1 h 2 min 3 s; the leftover 999 ms are
		// dropped.
		assertEquals("01:02:03", DbAdapter.parseLongToTimeString(3723999));
		// 360000000 ms is 100 hours, so the hours field grows past two digits.
		assertEquals("100:00:00", DbAdapter.parseLongToTimeString(360000000));
	}
}
