/*
 * Drives the player end to end under Robolectric. Each test seeds the database through App.db(),
 * opens the main screen and starts a circuit or workout. It then runs the clock with App.idle and
 * checks the text views, spoken prompts, notifications and the shadow media player. Every circuit
 * comes from circuit(), so the timings rest on its 3 s and 2 s steps, and 5 s plays the whole
 * circuit. Music tests call songs() before play() so the media store holds both tracks when the
 * service picks one.
 */
package com.dranotia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.speech.tts.TextToSpeech;
import android.view.KeyEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.Spinner;

import com.dranotia.buisnessobjects.PlayerBO;
import com.dranotia.circuitcoach.PauseScreenActivity;
import com.dranotia.circuitcoach.R;
import com.dranotia.circuitcoach.StartScreenActivity;
import com.dranotia.database.DbAdapter;
import com.dranotia.services.WorkoutPlayerService;

import java.util.Collections;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

/** Playing circuits and workouts. */
@RunWith(RobolectricTestRunner.class)
public class PlayerTest {

	/** Circuit `name`: Squats for 3 s ("Squat down"), then Lunges for 2 s ("Lunge"). */
	private static long circuit(DbAdapter db, String name, long playlist) {
		// The caller chooses the playlist value, so one helper serves external music, a playlist
		// id, random play or no playlist.
		long circuit = db.createCircuit(name, "", playlist, 1, false);
		// The map's 3000 ms and 2000 ms set each step's length, not the exercise's 30000: the
		// tests end Squats after 3 s and the circuit after 5 s. Orders 0 and 1 put Squats first.
		db.createCircuitExerciseMap(0, circuit, db.createExercise("Squats", "Squat", 30000, "General"), 3000, "Squat down");
		db.createCircuitExerciseMap(1, circuit, db.createExercise("Lunges", "Lunge", 30000, "General"), 2000, "Lunge");
		return circuit;
	}

	/** Plays the first circuit from its menu on the main screen. */
	private static PlayerActivity play(long playlist) throws Exception {
		// Menu item 1 on the first circuit row starts the player directly, skipping the start
		// screen that a plain tap opens.
		circuit(App.db(), "Legs", playlist);
		App.menu(App.main(0).circuitsListView, 0, 1);
		return App.player();
	}

	/**
	 * The circuit text view holds the current exercise's name, which is how the tests tell Squats
	 * from Lunges.
	 */
	private static String shown(Activity player) {
		return App.text(player, R.id.currentCircuitTextView);
	}

	/**
	 * Reads the first posted notification; its ticker text moves through Started, Paused and
	 * Finished as the tests below show.
	 */
	private static Notification notification() {
		NotificationManager manager = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
		return shadowOf(manager).getAllNotifications().get(0);
	}

	private static String notified() {
		return notification().tickerText.toString();
	}

	/** The device's media store and its two songs. */
	private static void songs() {
		// The provider is registered before the media info, and each MediaInfo gives the shadow
		// player a length for its path: 180 s and 200 s.
		MediaStoreProvider.register();
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("/music/a.mp3"), new ShadowMediaPlayer.MediaInfo(180000, 0));
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("/music/b.mp3"), new ShadowMediaPlayer.MediaInfo(200000, 0));
	}

	private static ShadowMediaPlayer music() {
		// Reaches the service's own player, so it is used only after play() has started the
		// circuit.
		return shadowOf(App.service.mPlayer);
	}

	@Test
	public void circuitPlaysFromTheStartScreenOrAtOnceFromItsMenu() throws Exception {
		long legs = circuit(App.db(), "Legs", PlayerBO.PLAY_EXTERNAL);
		MainActivity main = App.main(0);
		// Cancel runs first and must start nothing, so after both rounds exactly one player intent
		// waits, the one from Start, as the two checks after the loop prove.
		for (String button : new String[] {"Cancel", "Start"}) {
			App.tap(main.circuitsListView, 0);
			Intent intent = App.started();
			StartScreenActivity start = App.open(intent);
			assertEquals("Starting Legs", App.text(start, R.id.startingItemTextView));
			App.click(start, button);
			// The start screen's result goes back to the main screen, which is where the player is
			// launched.
			App.result(main, intent, start);
		}
		Intent player = App.started();
		assertEquals(PlayerActivity.class.getName(), player.getComponent().getClassName());
		assertEquals(legs, player.getLongExtra("cirId", 0));
		assertNull(App.started());
		// Menu item 1 skips the start screen and launches the player with the same id at once.
		App.menu(main.circuitsListView, 0, 1);
		assertEquals(legs, App.started().getLongExtra("cirId", 0));
	}

	@Test
	public void workoutPlaysAndAnEmptyOneShowsTheError() throws Exception {
		DbAdapter db = App.db();
		long monday = db.createWorkout("Monday", "");
		// Rest day gets no circuits, so tapping its row, index 1, shows the error dialog and
		// starts nothing.
		db.createWorkout("Rest day", "");
		db.createCircuitWorkoutMap(0, circuit(db, "Legs", PlayerBO.PLAY_EXTERNAL), monday);
		MainActivity main = App.main(2);
		App.tap(main.workoutListView, 1);
		assertEquals("Empty Workout", shadowOf(App.dialog()).getTitle());
		assertNull(App.started());
		// Menu item 0 on a workout row starts the player with the id under woid; a tap plays the
		// workout's first exercise.
		App.menu(main.workoutListView, 0, 0);
		assertEquals(monday, App.started().getLongExtra("woid", 0));
		App.tap(main.workoutListView, 0);
		assertEquals("Squats", shown(App.player()));
	}

	@Test
	public void exercisesCountDownInTurnAndThePlayerClosesAtTheEnd() throws Exception {
		PlayerActivity player = play(PlayerBO.PLAY_EXTERNAL);
		assertEquals("Squats", shown(player));
		assertEquals("Squat down", App.tts().getLastSpokenText());
		assertEquals("Exercise Legs Started", notified());
		// One second into the 3 s Squats step, the timers and both bars hold the values asserted
		// below.
		App.idle(1);
		assertEquals("Total: 00:00:02", App.text(player, R.id.playerEXTimeTextView));
		assertEquals("Remaining: 00:00:01", App.text(player, R.id.playerCirTimeTextView));
		assertEquals(2, ((ProgressBar) player.findViewById(R.id.overallProgressBar)).getProgress());
		assertEquals(2000, ((ImageProgressBar) player.findViewById(R.id.circuitProgressBar)).getProgress());
		// 1 + 2 = 3 s ends Squats and Lunges speaks its prompt; 2 more seconds end the 2 s Lunges
		// step, the last one, so the finish is spoken, the notification updates and the player
		// closes.
		App.idle(2);
		assertEquals("Lunges", shown(player));
		assertEquals("Lunge", App.tts().getLastSpokenText());
		assertFalse(player.isFinishing());
		App.idle(2);
		assertEquals("Workout finished", App.tts().getLastSpokenText());
		assertEquals("Exercise Legs Finished", notified());
		assertTrue(player.isFinishing());
	}

	@Test
	public void exercisesAreSkippedByButtonsSwipesAndMenuAndBackStops() throws Exception {
		PlayerActivity player = play(PlayerBO.PLAY_EXTERNAL);
		App.click(player, "Next");
		assertEquals("Lunges", shown(player));
		App.click(player, "Previous");
		assertEquals("Squats", shown(player));
		View layout = player.findViewById(R.id.playerMainLayout);
		// A drag to the left across most of the layout acts like Next, and one to the right like
		// Previous.
		App.drag(layout, 310, 10, -290, 0);
		assertEquals("Lunges", shown(player));
		App.drag(layout, 10, 10, 290, 0);
		assertEquals("Squats", shown(player));
		// A long press on the circuit bar opens a menu; choosing item 1 while on Squats moves to
		// Lunges.
		player.findViewById(R.id.circuitProgressBar).performLongClick();
		App.idle();
		App.pick(1);
		assertEquals("Lunges", shown(player));
		// Back closes the player, and five more seconds, enough to finish the 2 s step, still
		// leave Lunge as the last prompt, so the finish prompt is never spoken.
		player.onBackPressed();
		assertTrue(player.isFinishing());
		App.idle(5);
		assertEquals("Lunge", App.tts().getLastSpokenText());
	}

	@Test
	public void circuitsOfAWorkoutAreSkippedByTheMenuAndQuitCloses() throws Exception {
		DbAdapter db = App.db();
		long monday = db.createWorkout("Monday", "");
		for (String name : new String[] {"Arms", "Core", "Legs"}) {
			long circuit = db.createCircuit(name, "", PlayerBO.PLAY_EXTERNAL, 1, false);
			// Each circuit has one 9 s exercise named after it, so nothing advances by time during
			// the menu steps; all three share order 9 and still play as Arms, Core, Legs.
			db.createCircuitExerciseMap(0, circuit, db.createExercise(name + " drill", name, 30000, "General"), 9000, name);
			db.createCircuitWorkoutMap(9, circuit, monday);
		}
		App.tap(App.main(2).workoutListView, 0);
		PlayerActivity player = App.player();
		View progress = player.findViewById(R.id.circuitProgressBar);
		// Each pair is a menu item and the circuit index expected after it: from Arms, item 3
		// twice reaches Core then Legs, item 4 twice returns to Arms, and item 3 gives Core again.
		for (int[] step : new int[][] {{3, 1}, {3, 2}, {4, 1}, {4, 0}, {3, 1}}) {
			progress.performLongClick();
			App.idle();
			App.pick(step[0]);
			assertEquals(new String[] {"Arms drill", "Core drill", "Legs drill"}[step[1]], shown(player));
		}
		progress.performLongClick();
		App.idle();
		// After item 0, the notification's tap intent names Core, the circuit the last step left
		// current.
		App.pick(0);
		assertEquals(db.getCircuitIdByName("Core"), shadowOf(notification().contentIntent).getSavedIntent().getLongExtra("cirId", 0));
		progress.performLongClick();
		App.idle();
		// Item 5 quits and closes the player.
		App.pick(5);
		assertTrue(player.isFinishing());
	}

	@Test
	public void pauseScreenResumesWhereThePlayerStopped() throws Exception {
		PlayerActivity player = play(PlayerBO.PLAY_EXTERNAL);
		// Pauses one second in and keeps the remaining time to compare after resuming.
		App.idle(1);
		App.click(player, "Pause");
		String remaining = App.text(player, R.id.playerCirTimeTextView);
		Intent intent = App.started();
		PauseScreenActivity pause = App.open(intent);
		assertEquals("Exercise Legs Paused", notified());
		// Without auto-pause, the pause screen's countdown label stays hidden.
		assertEquals(View.INVISIBLE, pause.findViewById(R.id.startingItemTextView).getVisibility());
		// Five seconds pass on the pause screen. The unchanged remaining time afterwards shows
		// they don't count, and the 2 s left of Squats then bring Lunges.
		App.idle(5);
		App.click(pause, "Resume");
		App.result(player, intent, pause);
		assertEquals("Squats", shown(player));
		assertEquals(remaining, App.text(player, R.id.playerCirTimeTextView));
		App.idle(2);
		assertEquals("Lunges", shown(player));
		// A downward drag on the layout opens the pause screen, as the Pause button does.
		App.drag(player.findViewById(R.id.playerMainLayout), 280, 10, 0, 200);
		assertEquals(PauseScreenActivity.class.getName(), App.started().getComponent().getClassName());
	}

	@Test
	public void autoPausePausesBeforeEachExerciseAndResumesAfterTheTimeout() throws Exception {
		PlayerActivity player = play(PlayerBO.PLAY_EXTERNAL);
		// The options panel holds the auto-pause box and the timeout picker; two increments give
		// the 2 s timeout that the pause screen reports.
		App.click(player, "Options");
		((CheckBox) player.findViewById(R.id.autoPauseCheckBox)).setChecked(true);
		View timeout = player.findViewById(R.id.pauseTimeoutPicker);
		timeout.findViewById(R.id.increment).performClick();
		timeout.findViewById(R.id.increment).performClick();
		// After the 3 s Squats step the player pauses before Lunges and says so. The pause screen
		// closes itself after the 2 s timeout, and the 2 s Lunges step then ends the workout.
		App.idle(3);
		assertEquals("Lunge paused", App.tts().getLastSpokenText());
		Intent intent = App.started();
		PauseScreenActivity pause = App.open(intent);
		assertEquals("Resuming in 2 seconds", App.text(pause, R.id.startingItemTextView));
		App.idle(2);
		assertTrue(pause.isFinishing());
		App.result(player, intent, pause);
		App.idle(2);
		assertEquals("Workout finished", App.tts().getLastSpokenText());
		// The auto-pause choice is stored in shared preferences under autopause.
		assertTrue(player.getSharedPreferences(PlayerActivity.APP_PKG_NAME, 0).getBoolean("autopause", false));
	}

	@Test
	public void repeatStartsTheWorkoutOver() throws Exception {
		PlayerActivity player = play(PlayerBO.PLAY_EXTERNAL);
		((CheckBox) player.findViewById(R.id.repeatCheckBox)).setChecked(true);
		// Five seconds cover the whole 3 + 2 s circuit; with repeat checked it starts again at
		// Squats instead of closing.
		App.idle(5);
		assertEquals("Squats", shown(player));
		assertEquals("Squat down", App.tts().getLastSpokenText());
		assertFalse(player.isFinishing());
	}

	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void playlistMusicPlaysWithItsControlsAndDucksForPrompts() throws Exception {
		songs();
		// With playlist 5, a.mp3 loads and plays, and the controls show the playlist title, artist
		// and song the media store gives.
		PlayerActivity player = play(5);
		assertEquals(4, ((ImageProgressBar) player.findViewById(R.id.circuitProgressBar)).bgImage.getWidth());
		assertEquals(DataSource.toDataSource("/music/a.mp3"), music().getDataSource());
		assertTrue(music().isReallyPlaying());
		assertEquals("Workout Mix", App.text(player, R.id.mediaControlPlaylistTitleTextView));
		assertEquals("Artist: Band", App.text(player, R.id.mediaControlArtistTextView));
		assertEquals("Song: A.mp3", App.text(player, R.id.mediaControlSongTextView));
		App.click(player, "Next Track");
		assertEquals("Song: B.mp3", App.text(player, R.id.mediaControlSongTextView));
		App.click(player, "Prev Track");
		assertEquals("Song: A.mp3", App.text(player, R.id.mediaControlSongTextView));
		App.click(player, "Play/Pause");
		assertFalse(music().isReallyPlaying());
		App.click(player, "Play/Pause");
		SeekBar seek = (SeekBar) player.findViewById(R.id.mediaSeekBar);
		// A right key moves the seek bar, and the player's position must follow to within 1000 ms.
		seek.onKeyDown(KeyEvent.KEYCODE_DPAD_RIGHT, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_RIGHT));
		App.idle();
		assertEquals(seek.getProgress(), App.service.mPlayer.getCurrentPosition(), 1000);

		// Both levels come from the service's PlayerBO. Music stays normal when an utterance
		// completes, drops to the duck level while playNext speaks, and returns once the looper
		// runs.
		float duck = App.service.pbo.getDuckVolume();
		float normal = App.service.pbo.restoreVolume();
		App.tts().getUtteranceProgressListener().onDone(WorkoutPlayerService.UTTERANCE_ID);
		assertEquals(normal, music().getLeftVolume(), 0);
		App.service.playNext();
		assertEquals(duck, music().getLeftVolume(), 0);
		App.idle();
		assertEquals(normal, music().getLeftVolume(), 0);
		AudioManager audio = (AudioManager) player.getSystemService(Context.AUDIO_SERVICE);
		AudioManager.OnAudioFocusChangeListener focus = shadowOf(audio).getLastAudioFocusRequest().listener;
		// A transient focus loss that allows ducking lowers the music the same way, and regaining
		// focus restores it.
		focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK);
		assertEquals(duck, music().getLeftVolume(), 0);
		focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
		assertEquals(normal, music().getLeftVolume(), 0);
	}

	@Test
	public void randomMixPlaysSongsLongerThanThirtySeconds() throws Exception {
		songs();
		PlayerActivity player = play(PlayerBO.RANDOM_PLAY);
		// After the first song completes, its id appears exactly once in the cache of played
		// media, so it is recorded but not added twice.
		long first = App.service.pbo.mediaId;
		music().invokeCompletionListener();
		assertEquals(1, Collections.frequency(App.service.pbo.mediaCache, first));
		// Each of six skips through the random mix must leave music playing with no Jingle track
		// shown; the two registered songs run 180 s and 200 s.
		for (int track = 0; track < 6; track++) {
			assertTrue(music().isReallyPlaying());
			assertFalse(App.text(player, R.id.mediaControlSongTextView).contains("Jingle"));
			App.click(player, "Next Track");
		}
	}

	@Test
	public void withoutAPlaylistTheChosenMediaPlaysAndIsRemembered() throws Exception {
		songs();
		PlayerActivity player = play(PlayerBO.NO_PLAYLIST_ID);
		// With no playlist the player asks for media first. Item 2 gives b.mp3, and ticking
		// remember saves playlist 5 to circuit 1, the only one created.
		AlertDialog dialog = App.dialog();
		assertEquals("Choose Media", shadowOf(dialog).getTitle());
		((Spinner) dialog.findViewById(R.id.nomediaDialogPlayListView)).setSelection(2);
		((CheckBox) dialog.findViewById(R.id.nomediaDlgRememberChkBx)).setChecked(true);
		dialog.findViewById(R.id.saveMediaChoiceButton).performClick();
		App.idle();
		assertEquals("Song: B.mp3", App.text(player, R.id.mediaControlSongTextView));
		assertEquals(5, App.db().getCircuitById(1).playlistId);

		// Reopened without remember, item 0 sets random play, checked on the service's circuit
		// object.
		player.assignPlaylistDialog();
		dialog = App.dialog();
		((Spinner) dialog.findViewById(R.id.nomediaDialogPlayListView)).setSelection(0);
		dialog.findViewById(R.id.saveMediaChoiceButton).performClick();
		App.idle();
		assertEquals(PlayerBO.RANDOM_PLAY, App.service.pbo.cirbo.playlistId);
	}

	@Test
	public void playerGoesOnWithoutSpeechOrTheDevicesMusic() throws Exception {
		// The unmounted provider takes the media authority, so the playlist finds no music and a
		// toast says so.
		Robolectric.setupContentProvider(MediaStoreProvider.Unmounted.class, "media");
		PlayerActivity player = play(5);
		assertEquals("No Music in Playlist", ShadowToast.getTextOfLatestToast());
		// A failed speech engine start asks to install voice data in a new task, and three seconds
		// later the player has still moved on to Lunges.
		App.tts().getOnInitListener().onInit(TextToSpeech.ERROR);
		Intent install = App.started();
		assertEquals(TextToSpeech.Engine.ACTION_INSTALL_TTS_DATA, install.getAction());
		assertTrue((install.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
		App.idle(3);
		assertEquals("Lunges", shown(player));
	}

	@Test
	public void circuitThatCannotBeReadPlaysAsAnEmptyOne() throws Exception {
		circuit(App.db(), "Legs", PlayerBO.PLAY_EXTERNAL);
		App.menu(App.main(0).circuitsListView, 0, 1);
		// The database breaks after the launch intent is sent but before the player reads it, so
		// the circuit loads as empty and shows the same alert as one without exercises.
		App.breakDatabase();
		App.player();
		assertEquals("Empty Circuit List", shadowOf(App.dialog()).getTitle());
	}

	@Test
	public void emptyCircuitAlertLeadsToItsEditor() throws Exception {
		long legs = App.db().createCircuit("Legs", "", PlayerBO.PLAY_EXTERNAL, 1, false);
		App.menu(App.main(0).circuitsListView, 0, 1);
		App.player();
		assertEquals("Empty Circuit List", shadowOf(App.dialog()).getTitle());
		// The positive button opens the editor for that circuit, passing its id under cirId.
		App.button(AlertDialog.BUTTON_POSITIVE);
		Intent editor = App.started();
		assertEquals(EditWorkoutActivity.class.getName(), editor.getComponent().getClassName());
		assertEquals(legs, editor.getLongExtra("cirId", 0));
	}
}
