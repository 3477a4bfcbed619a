/*
 * Drives the main screen and its editors through the App helper, as a user would, and checks what
 * ends up in the database through DbAdapter. Editors return by starting a new main screen, so each
 * test builds it from the started intent and selects the tab again. A database error, dialogs,
 * drag-and-drop, swipes and context menus are covered, along with the review and help buttons and
 * the ads.
 */
package com.dranotia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.Spinner;

import com.dranotia.buisnessobjects.ExerciseBO;
import com.dranotia.buisnessobjects.WorkoutBO;
import com.dranotia.buisnessobjects.WorkoutQueueBO;
import com.dranotia.circuitcoach.R;
import com.dranotia.database.DbAdapter;
import com.google.android.gms.ads.InterstitialAd;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

/** Exercises, circuits and workouts, kept from the main screen; its review and help buttons and ads. */
@RunWith(RobolectricTestRunner.class)
public class LibraryTest {

	/**
	 * Pairs each exercise's name with its timeout in milliseconds, so one assertion checks both
	 * order and per-entry duration, as in "Squats 45000".
	 */
	private static List<String> names(WorkoutBO circuit) {
		List<String> names = new ArrayList<String>();
		for (ExerciseBO exercise : circuit.exercises) {
			names.add(exercise.name + " " + exercise.timeout);
		}
		return names;
	}

	@Test
	public void newExerciseIsSavedAndEditedCancelStoresNothing() throws Exception {
		// Tab 1 holds the exercise list.
		MainActivity main = App.main(1);
		App.click(main, "New");
		EditExerciseActivity editor = App.next();
		App.type(editor, R.id.exerciseEditNameEditText, "Squats");
		App.click(editor, "Cancel");
		// Cancel still returns through a new main screen; its empty list shows nothing was stored.
		main = App.tab(App.<MainActivity>next(), 1);
		assertEquals(0, main.exerciseListView.getCount());

		App.click(main, "New");
		editor = App.next();
		App.type(editor, R.id.exerciseEditNameEditText, "Squats");
		App.type(editor, R.id.exerciseEditViewPromptEditText, "Squat down");
		((Spinner) editor.findViewById(R.id.categorySpinner)).setSelection(2);
		App.duration(editor.findViewById(R.id.exerciseEditTimePicker), 1, 30);
		App.click(editor, "Save");
		main = App.tab(App.<MainActivity>next(), 1);
		// A row shows duration, name and prompt, in that order; 1 min 30 s appears as 00:01:30.
		assertEquals(List.of("00:01:30", "Squats", "Squat down"), App.row(main.exerciseListView, 0));

		App.tap(main.exerciseListView, 0);
		editor = App.next();
		assertEquals("Strength", ((Spinner) editor.findViewById(R.id.categorySpinner)).getSelectedItem());
		App.type(editor, R.id.exerciseEditViewPromptEditText, "Lower");
		App.click(editor, "Save");
		main = App.tab(App.<MainActivity>next(), 1);
		assertEquals(List.of("00:01:30", "Squats", "Lower"), App.row(main.exerciseListView, 0));
		// Saving an exercise that already exists updates its row instead of adding a second one.
		assertEquals(1, main.exerciseListView.getCount());
	}

	@Test
	public void mainScreenShowsWhatAnotherScreenSavedWhenTheUserComesBack() throws Exception {
		MainActivity main = App.main(1);
		// Keeps the first main screen so it can be resumed instead of the one that the editor
		// starts.
		ActivityController<MainActivity> first = App.controller;
		App.click(main, "New");
		EditExerciseActivity editor = App.next();
		App.type(editor, R.id.exerciseEditNameEditText, "Squats");
		App.click(editor, "Save");
		// Discards the editor's start of a new main screen, so the next started intent is the one
		// from the tap.
		App.started();
		// Stops and resumes the screen as the host does while another screen covers it.
		first.pause().stop().restart().start().resume();
		assertEquals("Squats", App.row(main.exerciseListView, 0).get(1));
		App.tap(main.exerciseListView, 0);
		// The tapped row opens the stored exercise, so the reloaded list's ids match the database.
		assertEquals("Squats", App.text(App.<EditExerciseActivity>next(), R.id.exerciseEditNameEditText));
	}

	@Test
	public void editorsOpenEmptyWhenTheDatabaseFailsToOpen() throws Exception {
		MainActivity main = App.main(0);
		App.click(main, "New");
		// The intents are taken while the database still works; the editors are built from them
		// after it breaks.
		Intent circuit = App.started();
		App.tab(main, 2);
		App.click(main, "New");
		Intent workout = App.started();
		App.breakDatabase();
		EditWorkoutActivity circuitEditor = App.open(circuit);
		// The circuit editor reports the failure in a dialog and still opens with an empty list.
		assertEquals("Db Error", shadowOf(App.dialog()).getTitle());
		assertEquals(0, ((ListView) circuitEditor.findViewById(R.id.circuitExerciseListView)).getCount());
		EditWorkoutQueueActivity workoutEditor = App.open(workout);
		assertEquals(0, ((ListView) workoutEditor.findViewById(R.id.woExListView)).getCount());
	}

	@Test
	public void deletedExerciseLeavesTheListAndEveryCircuit() throws Exception {
		DbAdapter db = App.db();
		long squats = db.createExercise("Squats", "Squat", 30000, "General");
		long lunges = db.createExercise("Lunges", "Lunge", 20000, "General");
		long legs = db.createCircuit("Legs", "", -1, 1, false);
		db.createCircuitExerciseMap(0, legs, squats, 30000, "Squat");
		db.createCircuitExerciseMap(1, legs, lunges, 20000, "Lunge");
		MainActivity main = App.main(1);
		// Row 1 is Squats, and context-menu entry 2 asks for deletion; the negative button keeps
		// both rows.
		App.menu(main.exerciseListView, 1, 2);
		App.button(AlertDialog.BUTTON_NEGATIVE);
		assertEquals(2, main.exerciseListView.getCount());

		App.menu(main.exerciseListView, 1, 2);
		App.button(AlertDialog.BUTTON_POSITIVE);
		assertEquals(1, main.exerciseListView.getCount());
		assertEquals("Lunges", App.row(main.exerciseListView, 0).get(1));
		assertEquals(List.of("Lunges 20000"), names(db.getCircuitById(legs)));
		// With Squats removed, the circuit's total time is Lunges' 20 s alone.
		assertEquals(List.of("00:00:20", "Legs"), App.row(App.tab(main, 0).circuitsListView, 0));
	}

	@Test
	public void exerciseIsAddedToACircuitWithItsOwnDurationAndPrompt() throws Exception {
		DbAdapter db = App.db();
		db.createExercise("Squats", "Squat", 30000, "General");
		long legs = db.createCircuit("Legs", "", -1, 1, false);
		MainActivity main = App.main(1);
		App.menu(main.exerciseListView, 0, 0);
		// Entry 0 of the context menu lists circuits; picking Legs opens a dialog for this entry's
		// own duration and prompt.
		App.pick(0);
		View dialog = App.dialog().getWindow().getDecorView();
		App.duration(dialog.findViewById(R.id.circuitInstanceDurationPicker), 0, 45);
		App.type(dialog, R.id.customCircuitPromptEditText, "Deep squat");
		App.button(AlertDialog.BUTTON_POSITIVE);
		WorkoutBO circuit = db.getCircuitById(legs);
		// The circuit entry keeps 45 s instead of the exercise's own 30 s.
		assertEquals(List.of("Squats 45000"), names(circuit));
		assertEquals("Deep squat", circuit.exercises.get(0).promptValue);

		App.menu(main.exerciseListView, 0, 0);
		// The neutral button opens a new circuit editor that already holds the exercise.
		App.button(AlertDialog.BUTTON_NEUTRAL);
		EditWorkoutActivity editor = App.next();
		// The row shows a position, the name and whole minutes, so 30 s appears as "0min".
		assertEquals(List.of("0", "Squats", "0min"), App.row((ListView) editor.findViewById(R.id.circuitExerciseListView), 0));
	}

	@Test
	public void newCircuitIsBuiltReorderedAndSaved() throws Exception {
		DbAdapter db = App.db();
		db.createExercise("Lunges", "Lunge", 20000, "General");
		db.createExercise("Squats", "Squat", 30000, "General");
		MainActivity main = App.main(0);
		App.click(main, "New");
		EditWorkoutActivity editor = App.next();
		ListView list = (ListView) editor.findViewById(R.id.circuitExerciseListView);
		App.type(editor, R.id.circuitEditNameEditText, "Legs");
		App.type(editor, R.id.circuitEditDescriptionEditText, "Leg day");
		((CheckBox) editor.findViewById(R.id.defaultAutoPauseCheckBox)).setChecked(true);
		for (int exercise = 0; exercise < 2; exercise++) {
			App.click(editor, "Add Exercise");
			App.pick(exercise);
			// The first exercise picked gets 1 min 0 s and the second 1 min 1 s.
			App.duration(App.dialog().findViewById(R.id.circuitInstanceDurationPicker), 1, exercise);
			App.button(AlertDialog.BUTTON_POSITIVE);
		}
		// Dragging row 1 onto row 0 puts Squats (61 s) first; 61 s appears as "1min".
		App.dragRow(list, 1, 0);
		assertEquals(List.of("0", "Squats", "1min"), App.row(list, 0));
		App.click(editor, "Save");
		main = App.next();
		// The circuit's total is 60 s + 61 s, which shows as 00:02:01.
		assertEquals(List.of("00:02:01", "Legs", "Leg day"), App.row(main.circuitsListView, 0));
		WorkoutBO legs = db.getCircuitById(db.getCircuitIdByName("Legs"));
		assertEquals(List.of("Squats 61000", "Lunges 60000"), names(legs));
		assertTrue(legs.autoPause);
		// The circuit's playlist id is -1 because the editor chose none.
		assertEquals(-1, legs.playlistId);
	}

	@Test
	public void circuitEntriesAreEditedDeletedAndRemoved() throws Exception {
		DbAdapter db = App.db();
		long squats = db.createExercise("Squats", "Squat", 30000, "General");
		long legs = db.createCircuit("Legs", "", -1, 1, false);
		for (int i = 0; i < 3; i++) {
			// Three entries of the same exercise, lasting 10 s, 20 s and 30 s.
			db.createCircuitExerciseMap(i, legs, squats, 10000 * (i + 1), "Squat");
		}
		MainActivity main = App.main(0);
		App.menu(main.circuitsListView, 0, 2);
		EditWorkoutActivity editor = App.next();
		ListView list = (ListView) editor.findViewById(R.id.circuitExerciseListView);
		// Entry 0 of an entry's context menu edits its duration, which becomes 2 min.
		App.menu(list, 0, 0);
		App.duration(App.dialog().findViewById(R.id.circuitInstanceDurationPicker), 2, 0);
		App.button(AlertDialog.BUTTON_POSITIVE);
		App.menu(list, 1, 1);
		// After menu entry 1 deletes the second entry, the swipe removes the third, which now sits
		// at row 1; the first entry alone is saved, at 120000 ms.
		App.swipeRow(list, 1);
		App.click(editor, "Save");
		assertEquals(List.of("Squats 120000"), names(db.getCircuitById(legs)));
	}

	@Test
	public void newExerciseFromTheCircuitEditorComesBackAppended() throws Exception {
		DbAdapter db = App.db();
		long legs = db.createCircuit("Legs", "", -1, 1, false);
		MainActivity main = App.main(0);
		App.menu(main.circuitsListView, 0, 2);
		EditWorkoutActivity editor = App.next();
		App.click(editor, "Add Exercise");
		// The neutral button of the exercise list dialog opens a new exercise editor.
		App.button(AlertDialog.BUTTON_NEUTRAL);
		EditExerciseActivity exerciseEditor = App.next();
		App.type(exerciseEditor, R.id.exerciseEditNameEditText, "Plank");
		App.duration(exerciseEditor.findViewById(R.id.exerciseEditTimePicker), 1, 0);
		App.click(exerciseEditor, "Save");
		// Saving the exercise returns to the circuit editor with the new exercise appended.
		editor = App.next();
		assertEquals(List.of("0", "Plank", "1min"), App.row((ListView) editor.findViewById(R.id.circuitExerciseListView), 0));
		App.click(editor, "Save");
		assertEquals(List.of("Plank 60000"), names(db.getCircuitById(legs)));
	}

	@Test
	public void circuitNamedNameIsRefused() throws Exception {
		MainActivity main = App.main(0);
		App.click(main, "New");
		EditWorkoutActivity editor = App.next();
		// "name" is refused as a circuit name.
		App.type(editor, R.id.circuitEditNameEditText, "name");
		App.click(editor, "Save");
		assertEquals("Warning - Name Violation", shadowOf(App.dialog()).getTitle());
		// After a refusal no screen starts, and getCircuitIdByName answers -1 because nothing was
		// stored.
		assertEquals(null, App.started());
		assertEquals(-1, App.db().getCircuitIdByName("name"));
	}

	@Test
	public void deletedCircuitLeavesTheListAndItsWorkouts() throws Exception {
		DbAdapter db = App.db();
		long legs = db.createCircuit("Legs", "", -1, 1, false);
		long wo = db.createWorkout("Monday", "");
		db.createCircuitWorkoutMap(0, legs, wo);
		MainActivity main = App.main(0);
		App.menu(main.circuitsListView, 0, 3);
		App.button(AlertDialog.BUTTON_POSITIVE);
		assertEquals(0, main.circuitsListView.getCount());
		// Deleting a circuit leaves the workout that held it not valid.
		assertFalse(db.getWorkoutById(wo).isValid());
	}

	@Test
	public void circuitIsEnqueuedIntoAWorkoutOrANewOne() throws Exception {
		DbAdapter db = App.db();
		long legs = db.createCircuit("Legs", "", -1, 1, false);
		long monday = db.createWorkout("Monday", "");
		MainActivity main = App.main(0);
		App.menu(main.circuitsListView, 0, 0);
		// Picking entry 0 enqueues the circuit into the first workout listed, Monday.
		App.pick(0);
		assertEquals(List.of(legs), db.getWorkoutById(monday).circuitIds);

		App.menu(main.circuitsListView, 0, 0);
		App.button(AlertDialog.BUTTON_NEUTRAL);
		EditWorkoutQueueActivity editor = App.next();
		App.type(editor, R.id.workoutNameEditText, "Tuesday");
		App.click(editor, "Save");
		// The new workout is expected to take the id right after Monday's.
		WorkoutQueueBO tuesday = db.getWorkoutById(monday + 1);
		assertEquals("Tuesday", tuesday.name);
		assertEquals(List.of(legs), tuesday.circuitIds);
	}

	@Test
	public void newWorkoutIsBuiltReorderedAndSaved() throws Exception {
		DbAdapter db = App.db();
		long[] circuits = {db.createCircuit("Arms", "", -1, 1, false), db.createCircuit("Core", "", -1, 1, false), db.createCircuit("Legs", "", -1, 1, false)};
		MainActivity main = App.main(2);
		App.click(main, "New");
		EditWorkoutQueueActivity editor = App.next();
		ListView list = (ListView) editor.findViewById(R.id.woExListView);
		for (int circuit = 0; circuit < 3; circuit++) {
			App.click(editor, "Add Circuit");
			App.pick(circuit);
		}
		App.click(editor, "Save");
		// A workout without a name is refused with an "Invalid Name" dialog before anything is
		// stored.
		assertEquals("Invalid Name", shadowOf(App.dialog()).getTitle());
		App.dragRow(list, 2, 0);
		// After the drag the order is Legs, Arms, Core; menu entry 0 on row 1 removes Arms.
		App.menu(list, 1, 0);
		App.type(editor, R.id.workoutNameEditText, "Monday");
		App.type(editor, R.id.workoutDescriptionEditText, "Start of the week");
		App.click(editor, "Save");
		main = App.tab(App.<MainActivity>next(), 2);
		assertEquals(List.of("Monday", "Start of the week"), App.row(main.workoutListView, 0));
		// Only Legs and Core remain, in that order, under workout id 1.
		assertEquals(List.of(circuits[2], circuits[1]), db.getWorkoutById(1).circuitIds);

		App.menu(main.workoutListView, 0, 1);
		editor = App.next();
		// Context-menu entry 1 reopens the workout in its editor, where swiping row 0 removes
		// Legs.
		App.swipeRow((ListView) editor.findViewById(R.id.woExListView), 0);
		App.click(editor, "Save");
		assertEquals(List.of(circuits[1]), db.getWorkoutById(1).circuitIds);
	}

	@Test
	public void deletedWorkoutLeavesTheList() throws Exception {
		DbAdapter db = App.db();
		db.createWorkout("Monday", "");
		db.createWorkout("Tuesday", "");
		MainActivity main = App.main(2);
		// Entry 2 of a workout's menu deletes it once the positive button confirms.
		App.menu(main.workoutListView, 0, 2);
		App.button(AlertDialog.BUTTON_POSITIVE);
		assertEquals(List.of("Tuesday"), App.row(main.workoutListView, 0));
		assertEquals(1, db.getWorkoutListCursor().getCount());
	}

	@Test
	public void reviewOpensTheStorePageAndHelpTheTabsVideo() {
		MainActivity main = App.main(1);
		App.click(main, "Review");
		// Review starts an intent whose data names the app's own store page.
		assertEquals("market://details?id=com.dranotia.circuitcoach", App.started().getDataString());
		App.click(main, "Help");
		Intent video = App.started();
		// Help starts a view intent for the current tab's video.
		assertEquals(Intent.ACTION_VIEW, video.getAction());
		assertEquals("http://www.youtube.com/watch?v=ZUNy0m5Ifx4", video.getDataString());
	}

	@Test
	public void bannerShowsAndInterstitialIsShownOnACircuitTap() throws Exception {
		App.db().createCircuit("Legs", "", -1, 1, false);
		MainActivity main = App.main(0);
		assertEquals(View.VISIBLE, main.findViewById(R.id.adView).getVisibility());
		InterstitialAd interstitial = ReflectionHelpers.getField(main, "interstitial");
		// The interstitial is loaded before the tap and no longer loaded after it, so the tap
		// shows it.
		assertTrue(interstitial.isLoaded());
		App.tap(main.circuitsListView, 0);
		assertFalse(interstitial.isLoaded());
	}
}
