package com.dranotia;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.SystemClock;
import android.speech.tts.TextToSpeech;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.dranotia.circuitcoach.R;
import com.dranotia.database.DbAdapter;
import com.dranotia.database.DbHelper;
import com.dranotia.services.WorkoutPlayerService;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowTextToSpeech;

/** Uses the app as a user does, and does the host's part: it builds what the app starts. */
final class App {

	/** The main screen, with the licence accepted. */
	static MainActivity main() {
		controller = Robolectric.buildActivity(MainActivity.class).setup();
		MainActivity main = controller.get();
		button(AlertDialog.BUTTON_POSITIVE);
		return main;
	}

	/** The main screen on the given tab (0 circuits, 1 exercises, 2 workouts). */
	static MainActivity main(int tab) {
		return tab(main(), tab);
	}

	static MainActivity tab(MainActivity main, int tab) {
		main.mainTabhost.getTabWidget().getChildTabViewAt(tab).performClick();
		idle();
		return main;
	}

	/** Builds the activity that the app started last, from its intent. */
	static <T extends Activity> T next() {
		return open(started());
	}

	@SuppressWarnings("unchecked")
	static <T extends Activity> T open(Intent intent) {
		try {
			Class<T> type = (Class<T>) Class.forName(intent.getComponent().getClassName());
			T activity = Robolectric.buildActivity(type, intent).setup().get();
			idle();
			return activity;
		} catch (ClassNotFoundException e) {
			throw new AssertionError(e);
		}
	}

	static Intent started() {
		return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
	}

	/** Hands the result of `done`, started with `intent`, back to `caller`. */
	static void result(Activity caller, Intent intent, Activity done) {
		shadowOf(caller).receiveResult(intent, shadowOf(done).getResultCode(), shadowOf(done).getResultIntent());
		idle();
	}

	/** The player that the app started last, bound to its service, with speech ready. */
	static PlayerActivity player() {
		Application app = RuntimeEnvironment.getApplication();
		service = Robolectric.buildService(WorkoutPlayerService.class).create().get();
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, WorkoutPlayerService.class), service.onBind(null));
		PlayerActivity player = next();
		tts().getOnInitListener().onInit(TextToSpeech.SUCCESS);
		idle();
		return player;
	}

	static WorkoutPlayerService service;

	/** The last main screen built, to stop and restart it as the host does when another covers it. */
	static ActivityController<MainActivity> controller;

	/** The database can no longer be opened: a folder stands where its file was. */
	static void breakDatabase() {
		File file = RuntimeEnvironment.getApplication().getDatabasePath(DbHelper.DB_NAME);
		file.delete();
		file.mkdirs();
	}

	static ShadowTextToSpeech tts() {
		return shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance());
	}

	static void idle(int seconds) {
		ShadowLooper.idleMainLooper(seconds, TimeUnit.SECONDS);
	}

	static String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	static DbAdapter db() throws Exception {
		return new DbAdapter(RuntimeEnvironment.getApplication()).open();
	}

	static void idle() {
		ShadowLooper.idleMainLooper();
	}

	static AlertDialog dialog() {
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	static void button(int which) {
		dialog().getButton(which).performClick();
		idle();
	}

	/** Taps entry `index` of the latest dialog's list. */
	static void pick(int index) {
		ListView list = dialog().getListView();
		list.performItemClick(list.getAdapter().getView(index, null, list), index, list.getItemIdAtPosition(index));
		idle();
	}

	/** Long-presses row `position` and takes entry `item` of its context menu. */
	static void menu(ListView list, int position, int item) {
		idle();
		list.getChildAt(position - list.getFirstVisiblePosition()).performLongClick();
		idle();
		pick(item);
	}

	static void tap(ListView list, int position) {
		idle();
		list.performItemClick(list.getChildAt(position), position, list.getItemIdAtPosition(position));
		idle();
	}

	/** Clicks the view that shows `text`. */
	static void click(Activity activity, String text) {
		find(activity.getWindow().getDecorView(), text).performClick();
		idle();
	}

	static View find(View view, String text) {
		if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) {
			return view;
		}
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
			View found = find(((ViewGroup) view).getChildAt(i), text);
			if (found != null) {
				return found;
			}
		}
		return null;
	}

	static void type(View root, int id, String text) {
		((EditText) root.findViewById(id)).setText(text);
	}

	static void type(Activity activity, int id, String text) {
		type(activity.getWindow().getDecorView(), id, text);
	}

	/** Types a duration into a TimePicker. */
	static void duration(View timePicker, int minutes, int seconds) {
		type(timePicker.findViewById(R.id.minutePicker), R.id.timepicker_input, "" + minutes);
		type(timePicker.findViewById(R.id.secondPicker), R.id.timepicker_input, "" + seconds);
	}

	/** The texts that row `position` of a list shows. */
	static List<String> row(ListView list, int position) {
		idle();
		return StartTest.texts(list.getChildAt(position), new ArrayList<String>());
	}

	/** Presses at (x, y), moves by (dx, dy) and lets go. */
	static void drag(View view, float x, float y, float dx, float dy) {
		long t = SystemClock.uptimeMillis();
		view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, x + dx / 2, y + dy / 2, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, x + dx, y + dy, 0));
		idle();
	}

	/** Drags row `from` of a list onto row `to`. */
	static void dragRow(ListView list, int from, int to) {
		idle();
		View row = list.getChildAt(from);
		drag(list, row.getWidth() / 2f, row.getTop() + row.getHeight() / 2f, 0, list.getChildAt(to).getTop() - row.getTop());
	}

	/** Swipes row `position` of a list sideways. */
	static void swipeRow(ListView list, int position) {
		idle();
		View row = list.getChildAt(position);
		drag(list, 10, row.getTop() + row.getHeight() / 2f, row.getWidth() - 20, 0);
	}
}
