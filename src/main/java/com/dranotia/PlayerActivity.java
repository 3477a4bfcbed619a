/*
 * Runs the on-screen workout player by binding to WorkoutPlayerService, obtaining a PlayerBO from
 * it once connected, and redrawing the progress bars, timers and track details whenever the
 * service sends one of the five local broadcasts registered in onResume. Swipes, a context menu on
 * the circuit progress bar and the navigation buttons all lead to the same advance, regress and
 * pause calls on the bound service. A dim-screen wake lock is taken in onCreate and released
 * together with the service binding on quit, back, exit broadcast, ended workout or destroy. pbo
 * and boundTimerService stay null until the binding callback runs; onResume and handleStartCircuit
 * check for that, while other handlers call through directly.
 */
package com.dranotia;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.os.ParcelFileDescriptor;
import android.os.PowerManager;
import android.provider.MediaStore;
import android.text.Html;
import android.text.TextUtils;
import android.util.Log;
import android.view.ContextMenu;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.dranotia.buisnessobjects.AdsBO;
import com.dranotia.buisnessobjects.PlayerBO;
import com.dranotia.buisnessobjects.WorkoutQueueBO;
import com.dranotia.circuitcoach.PauseScreenActivity;
import com.dranotia.circuitcoach.R;
import com.dranotia.controls.numberpicker.NumberPicker;
import com.dranotia.database.DbAdapter;
import com.dranotia.services.WorkoutPlayerService;

import java.io.FileDescriptor;
import java.util.ArrayList;

/**
 * Besides the bound service, the activity talks to the workout state through the PlayerBO fields
 * it reads (cirbo, wobo, progress values) and writes (pauseBetween, repeatWorkout,
 * circuitProgress).
 */
public class PlayerActivity extends Activity {

	/**
	 * Used as the SharedPreferences file name for the autopause and pausetimeout settings.
	 */
	public static final String APP_PKG_NAME = "com.dranotia.myfitnesscoach";
	/**
	 * Id passed to Alert.showDialog for the empty-circuit alert; the closedialogevent branch of
	 * the receiver compares the incoming alert id against it before opening the editor.
	 */
	private static final String EMPTY_CIRCUIT_ALERT_ID = "empty_circuits";
	
	private static final String TAG = "WorkoutMixer";
	/**
	 * Request code for the pause screen; onActivityResult resumes the timer only when this code
	 * comes back.
	 */
	private static final int PAUSE_INTENT_REQUEST_CODE = 111;

    /**
     * Player state handed out by the service in onServiceConnected; null until then.
     */
    PlayerBO pbo;
    /**
     * Both ids default to 0 when the launching intent lacks the extra; a workoutId of 0 or less
     * switches the context menu to the reduced item array.
     */
    private long playingCircuitId = 0;
    private long workoutId=0;
    /**
     * Set on connect, cleared on unexpected disconnect.
     */
    private WorkoutPlayerService boundTimerService;
    ImageProgressBar circuitProgress;
    ProgressBar overallProgressBar;
    RelativeLayout playerMainLayout;

    TextView currentCircuitTextView;
    
    TextView playerEXTimeTextView;
    TextView playerCirTimeTextView;

    TextView mediaControlsPlaylistTextView;
    TextView mediaControlsArtistTextView;
    TextView mediaControlsSongTextView;
    SeekBar mediaSeekBar;

    Button revButton;
    Button queButton;
    Button playButton;
    
    /**
     * Format strings with one placeholder, filled with the time string for total running time and
     * for time left in the current exercise.
     */
    private String totalFormat;
    private String nextFormat;

    Button showOptionsButton;
    LinearLayout playOptionsLinearlayout;
    CheckBox repeatCheckBox;
    CheckBox autoPauseCheckBox;
    NumberPicker pauseTimeoutPicker;

    AdView adview;

    /**
     * Held from onCreate until releaseServiceAndWakeLock, which may run several times; the isHeld
     * check there keeps later calls from releasing twice.
     */
    PowerManager.WakeLock wakeLock;

    //Detects swipes and long presses on the player
    private GestureDetector gestureDetector;
    
    /**
     * Distances are in MotionEvent pixel coordinates and the velocity threshold is in pixels per
     * second, as GestureDetector reports it to onFling.
     */
    private static final int SWIPE_MIN_DISTANCE = 120;
    private static final int SWIPE_MAX_OFF_PATH = 250;
    private static final int SWIPE_THRESHOLD_VELOCITY = 200;
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Hardware volume keys then adjust the music stream the service plays through rather than
        // the ringer.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Keep the screen on
        PowerManager pMgr = (PowerManager)getSystemService(Context.POWER_SERVICE);
        // SCREEN_DIM keeps the screen on (dimmed) during the workout; the isHeld guard avoids
        // acquiring a lock that is already held.
        wakeLock = pMgr.newWakeLock(PowerManager.SCREEN_DIM_WAKE_LOCK,
        "playerActivity");
        if ((wakeLock != null) && (wakeLock.isHeld() == false)) {
            wakeLock.acquire();
        }

        setContentView(R.layout.player);

        // Must run before doBindService: onServiceConnected reads autoPauseCheckBox, which
        // initViews creates and restores from preferences.
        initViews();

        //Grab intent extras
        Bundle extras = getIntent().getExtras();
        // The ids are read before binding because onServiceConnected passes them to initPlayerBO.
        if (extras.containsKey("cirId")) {
            playingCircuitId = extras.getLong("cirId");
        }
        if (extras.containsKey("woid")) {
            workoutId = extras.getLong("woid");
        }
        
        //Route touches on the main layout to the gesture detector
        gestureDetector = new GestureDetector(new circuitGestureDetector());
        // Returning the detector's result matters: onDown returns true, so the layout claims the
        // down event and keeps receiving the rest of the gesture for fling and long-press
        // detection.
        playerMainLayout.setOnTouchListener(new View.OnTouchListener() {
            public boolean onTouch(View v, MotionEvent event) {
                return gestureDetector.onTouchEvent(event);
            }
        });
        
        // Defines callbacks for service binding, passed to bindService()
        mConnection = new ServiceConnection() {

            // Only clears the reference; pbo keeps whatever the service last handed over.
            public void onServiceDisconnected(ComponentName className) {
                // This is called when the connection with the service has been
                // unexpectedly disconnected.
                boundTimerService = null;
            }

            // Runs asynchronously after bindService; it is the first point where pbo and
            // boundTimerService are usable.
            public void onServiceConnected(ComponentName className, IBinder binder) {
                // This is called when the connection with the service has been
                // established, giving us the service object we can use to
                // interact with the service.
                boundTimerService = ((WorkoutPlayerService.LocalBinder)binder).getService();
                pbo = boundTimerService.initPlayerBO(playingCircuitId,workoutId);
                // Copies the checkbox state (restored from the autopause preference) into the
                // freshly created PlayerBO so the service starts with the user's setting.
                pbo.pauseBetween = autoPauseCheckBox.isChecked();

                //Show an alert if this Exercise has no Circuits added
                if (pbo.cirbo.exercises == null ||
                        pbo.cirbo.exercises.size() == 0) {
                    // Shown when the circuit's exercise list is null or empty; when the dialog's
                    // close broadcast carries this alert id, the receiver opens
                    // EditWorkoutActivity for the circuit.
                    Alert.showDialog(PlayerActivity.this, "Empty Circuit List",
                            getString(R.string.ok),
                            "There are no Circuits assigned to this Exercise you are being taken to the editor to add some.",
                            EMPTY_CIRCUIT_ALERT_ID);
                }
            }
        };
        // Binding with BIND_AUTO_CREATE creates the service if it is not running; failures are
        // only logged, leaving pbo null.
        doBindService();

        //Do extra setup
        registerForContextMenu(circuitProgress);
        
        // Lets swipes over the progress bar drive the same detector as the main layout.
        View.OnTouchListener touchListener = new View.OnTouchListener() {
            public boolean onTouch(View v, MotionEvent event) {
                //Cancel the touch when it was a swipe
                if (gestureDetector.onTouchEvent(event)){
                    // When the detector reports the event handled, the event is rewritten to a
                    // cancel before the progress bar itself sees it.
                    event.setAction(MotionEvent.ACTION_CANCEL);
                }
                // Returning false lets the progress bar's own touch handling, including the
                // long-press context menu, still run.
                return false;
            }
        };
        
        circuitProgress.setOnTouchListener(touchListener);            
        
        //Set ads
        if (AdsBO.showAds(PlayerActivity.this)) {
    		AdRequest adRequest = new AdRequest.Builder().build();
    		adview.loadAd(adRequest);
        }
    }

    /**
     * Builds a playlist picker whose spinner positions map one-to-one onto playlistIds, then
     * stores the chosen id on the current circuit.
     */
    public void assignPlaylistDialog() {
        AlertDialog.Builder alert = new AlertDialog.Builder(PlayerActivity.this);

        alert.setTitle("Choose Media");
        alert.setMessage("Humm dilly dilly doo");

        // Inflate the dialog view layout
        View confirmView = LayoutInflater.from(getApplicationContext()).inflate(
                R.layout.no_media_dialog_view, null);
        alert.setView(confirmView);

        // Grab references to the views in the dialog layout
        final Spinner nomediaDialogPlayListView = (Spinner)confirmView.findViewById(R.id.nomediaDialogPlayListView);
        final CheckBox nomediaDlgRememberChkBx = (CheckBox)confirmView.findViewById(R.id.nomediaDlgRememberChkBx);

        String randomPlay = getString(R.string.random_str);
        String externalPlay = getString(R.string.external_str);
        // The two lists are filled in lockstep so a spinner position indexes the matching id; the
        // first two slots are always the random and external choices.
        final ArrayList<Long> playlistIds = new ArrayList<Long>();
        final ArrayList<String> playlistNames = new ArrayList<String>();
        playlistNames.add(randomPlay);
        playlistNames.add(externalPlay);
        // For example, if the device has a single playlist with _ID 7, it lands at position 2, and
        // choosing it sets playlistId to 7.
        playlistIds.add(PlayerBO.RANDOM_PLAY);
        playlistIds.add(PlayerBO.PLAY_EXTERNAL);

        Cursor pliCursor = null;
        // get all playlists
        try {
            String[] projection = {MediaStore.Audio.Playlists.NAME,
                    MediaStore.Audio.Playlists._ID};
            pliCursor = getContentResolver().query(MediaStore.Audio.Playlists.EXTERNAL_CONTENT_URI, projection,
                    null, null, null);

        } catch (Exception e) {
            Alert.showError(this, "Error", e.getMessage());
        }

        // If the query threw or returned null, the dialog still opens with only the two fixed
        // choices.
        if (pliCursor != null) {
            // fill an array to create an adapter to fill a spinner.
            while (pliCursor.moveToNext()) {
                String plName = pliCursor.getString(pliCursor
                        .getColumnIndex(MediaStore.Audio.Playlists.NAME));
                playlistNames.add(plName);
                playlistIds.add(pliCursor.getLong(pliCursor
                        .getColumnIndex(MediaStore.Audio.Playlists._ID)));
            }
            pliCursor.close();
        }
        // fill playlist spinner.
        ArrayAdapter<String> spinnerArrayAdapter = new ArrayAdapter<String>(this,
                android.R.layout.simple_spinner_item, playlistNames);

        spinnerArrayAdapter.setDropDownViewResource(android.R.layout.simple_spinner_item);

        nomediaDialogPlayListView.setAdapter(spinnerArrayAdapter);

        final AlertDialog alertDialog = alert.create();

        // The custom save button in the inflated view closes the dialog itself, so no positive
        // button is set on the builder.
        confirmView.findViewById(R.id.saveMediaChoiceButton).setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                // The choice always applies to the in-memory circuit; it is written to the
                // database only when the remember box is checked.
                pbo.cirbo.playlistId = playlistIds.get(nomediaDialogPlayListView.getSelectedItemPosition());
                if (nomediaDlgRememberChkBx.isChecked()) {
                    try {
                        pbo.cirbo.save(PlayerActivity.this);
                    } catch (Exception e) {
                        Alert.showError(PlayerActivity.this, "Failed to save",
                                "Failed to save playlist option to the workout.");
                    }
                }
                // Cancel runs after any save error dialog is shown, so the picker closes either
                // way.
                alertDialog.cancel();
            }
        });
        alertDialog.show();
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        if (v.getId()==R.id.circuitProgressBar) {
            String[] menuItems = getResources().getStringArray(R.array.player_menu);
            // Picks the reduced item array when no workout id was passed in.
            if (workoutId <= 0) {
                menuItems = getResources().getStringArray(R.array.player_menu_no_ex);
            }
            // Each item's id equals its position in the loaded array, which onContextItemSelected
            // uses as the switch key.
            for (int i = 0; i<menuItems.length; i++) menu.add(Menu.NONE, i, i, menuItems[i]);
        }
        else return;
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int menuItemIndex = item.getItemId();
        // Dispatch is by position only, whichever array was loaded for the menu.
        switch (menuItemIndex) {
            case 0: //Pause
                boundTimerService.pause();
                break;
            // Positions 1 and 2 step between exercises inside the current circuit.
            case 1:
                advanceExercise();
                break;
            case 2:
                regressExercise();
                break;
            // Positions 3 and 4 move between circuits and do nothing unless a workout queue
            // exists.
            case 3:
                if (pbo.wobo != null) {
                    boundTimerService.advanceCircuit();
                }
                break;
            case 4:
                if (pbo.wobo != null) {
                    boundTimerService.regressCircuit();
                }
                break;
            // Quit releases the binding and wake lock before finishing so the screen lock is not
            // left held.
            case 5: //Quit
                releaseServiceAndWakeLock();
                finish();
                break;
        }
        return true;
    }

    private void initViews() {
        circuitProgress = (ImageProgressBar)findViewById(R.id.circuitProgressBar);
        overallProgressBar = (ProgressBar)findViewById(R.id.overallProgressBar);
        playerMainLayout = (RelativeLayout)findViewById(R.id.playerMainLayout);

        currentCircuitTextView = (TextView)findViewById(R.id.currentCircuitTextView);

        mediaControlsPlaylistTextView = (TextView)findViewById(R.id.mediaControlPlaylistTitleTextView);
        mediaControlsArtistTextView = (TextView)findViewById(R.id.mediaControlArtistTextView);
        mediaControlsSongTextView = (TextView)findViewById(R.id.mediaControlSongTextView);
        mediaSeekBar = (SeekBar)findViewById(R.id.mediaSeekBar);
        revButton = (Button)findViewById(R.id.revButton);
        queButton = (Button)findViewById(R.id.queButton);
        playButton = (Button)findViewById(R.id.playButton);
        
        playerEXTimeTextView=(TextView)findViewById(R.id.playerEXTimeTextView);
        playerCirTimeTextView=(TextView)findViewById(R.id.playerCirTimeTextView);

        showOptionsButton = (Button)findViewById(R.id.showOptionsButton);
        playOptionsLinearlayout = (LinearLayout)findViewById(R.id.playOptionsLinearlayout);
        
        totalFormat = getString(R.string.player_time_total);
        nextFormat = getString(R.string.player_time_next);

        // Timer labels start at 00:00 until the first display broadcast arrives.
        playerEXTimeTextView.setText(String.format(totalFormat,"00:00"));
        playerCirTimeTextView.setText(String.format(nextFormat, "00:00"));
        
        mediaControlsArtistTextView.setText("");
        mediaControlsSongTextView.setText("");

        // Get settings
        final SharedPreferences prefs = getSharedPreferences(APP_PKG_NAME, Context.MODE_PRIVATE);

        // The seek bar's scale is the player's duration in milliseconds, set in updateMediaUI.
        mediaSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            public void onStopTrackingTouch(SeekBar seekBar) { }
            public void onStartTrackingTouch(SeekBar seekBar) { }
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Only user drags seek; the programmatic setProgress calls in updateTimerUI arrive
                // with fromUser false and leave playback alone.
                if (fromUser) {
                    boundTimerService.mPlayer.seekTo(progress);
                }
            }
        });

        repeatCheckBox = (CheckBox)findViewById(R.id.repeatCheckBox);
        repeatCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                pbo.repeatWorkout = isChecked;
            }
        });

        autoPauseCheckBox = (CheckBox)findViewById(R.id.autoPauseCheckBox);
        // Restoring the checked state before attaching the listener keeps the restore from writing
        // back to pbo, which is still null here.
        final boolean checked = prefs.getBoolean("autopause", false);
        autoPauseCheckBox.setChecked(checked);
        autoPauseCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                pbo.pauseBetween = isChecked;
                // Each toggle updates the running player and persists the value for the next
                // launch.
                prefs.edit().putBoolean("autopause", isChecked).commit();
            }
        });

        pauseTimeoutPicker = (NumberPicker) findViewById(R.id.pauseTimeoutPicker);
        // The timeout can be set from 0 to 99 and is saved under pausetimeout on every change.
        pauseTimeoutPicker.setRange(0,99);
        final int pauseTimeout = prefs.getInt("pausetimeout", 0);
        pauseTimeoutPicker.setCurrent(pauseTimeout);
        pauseTimeoutPicker.setOnChangeListener(new NumberPicker.OnChangedListener() {
            public void onChanged(NumberPicker picker, int oldVal, int newVal) {
                prefs.edit().putInt("pausetimeout", newVal).commit();
            }
        });

        // The ad view is hidden entirely when AdsBO.showAds says no ads apply; onCreate loads a
        // request only in the same case.
        adview = (AdView)findViewById(R.id.adView);
        if (AdsBO.showAds(PlayerActivity.this)) {
            adview.setVisibility(View.VISIBLE);
        } else {
            adview.setVisibility(View.GONE);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Check if the workout has ended
        if (pbo != null && pbo.wobo != null && pbo.wobo.currentState == WorkoutQueueBO.State.ENDED) {
            // If the workout ended while the activity was in the background, it closes instead of
            // re-registering for updates.
            releaseServiceAndWakeLock();
            finish();
        } else { // not ended
            // The same receiver object is registered once per action; onPause's single
            // unregisterReceiver call removes it from all five filters.
            registerAppReceiver(new IntentFilter(
                    "com.dranotia.workoutmixer.displayevent"));
            registerAppReceiver(new IntentFilter(
                    "com.dranotia.workoutmixer.closedialogevent"));
            registerAppReceiver(new IntentFilter(
                    "com.dranotia.workoutmixer.mediaevent"));
            registerAppReceiver(new IntentFilter(
                    "com.dranotia.workoutmixer.startcircuit"));
            registerAppReceiver(new IntentFilter(
                    "com.dranotia.workoutmixer.nomedia"));
        }
    }

    private void registerAppReceiver(IntentFilter filter) {
        // From Android 13 on, RECEIVER_NOT_EXPORTED keeps other apps' broadcasts from reaching
        // this receiver.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(broadcastReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(broadcastReceiver, filter);
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // Cancels the service timer before unbinding, so backing out stops the workout rather than
        // leaving it running.
        if (boundTimerService != null) {
        	boundTimerService.cancelTimer();
        }
    	releaseServiceAndWakeLock();
        finish();
    }

    @Override
    public void onDestroy() {
    	super.onDestroy();
    	// A final release for any path that did not already unbind; the wake lock and unbind steps
    	// each tolerate repeat calls.
    	releaseServiceAndWakeLock();
    }

    private void releaseServiceAndWakeLock() {
        doUnbindService();
        // isHeld is checked because this method can be reached from several exits in one lifetime.
        if (wakeLock != null) {
            if (wakeLock.isHeld()) {
                wakeLock.release();
            }
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        try {
            // unregisterReceiver throws IllegalArgumentException when the receiver is not
            // registered, for example when onResume took the ended branch and finished without
            // registering.
            unregisterReceiver(broadcastReceiver);
        } catch (IllegalArgumentException e) {
            // we've already unregistered it
        }
    }

    private void handleStartCircuit() {
        if (pbo != null) {
            if (pbo.cirbo != null) {
                // setChecked fires the autoPause listener when the state changes, so starting a
                // circuit also updates pbo.pauseBetween and the saved autopause preference.
                autoPauseCheckBox.setChecked(pbo.cirbo.autoPause);
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == PAUSE_INTENT_REQUEST_CODE) {
            // Resumes the timer whenever the pause screen returns, whatever result code it set.
            boundTimerService.resume();
        }
    }
    
    private void updateTimerUI(Intent i) {
        boolean isComplete = i.getBooleanExtra("completionevent", false);
        boolean isExit = i.getBooleanExtra("ExitEvent", false);
        boolean isPaused = i.getBooleanExtra("PauseEvent", false);
        boolean isAutoPaused = i.getBooleanExtra("AutoPaused", false);

        // A pause event opens PauseScreenActivity for a result instead of redrawing; the timer
        // restarts in onActivityResult.
        if (isPaused) {
            Intent pauseDialogIntent = new Intent(this, PauseScreenActivity.class);
            pauseDialogIntent.putExtra("AutoPaused", isAutoPaused);
            startActivityForResult(pauseDialogIntent, PAUSE_INTENT_REQUEST_CODE);
        } else {
            // Progress and time labels refresh only while the circuit reports itself playing.
            if (pbo.cirbo.isPlaying()) { 
            
            	circuitProgress.setMax(pbo.exerciseMax);
                circuitProgress.setProgress(pbo.exerciseProgress);
                // The circuit-level values are longs, cast to int for the ProgressBar API.
                overallProgressBar.setMax((int)pbo.circuitMax);
                overallProgressBar.setProgress((int)pbo.circuitProgress);
                currentCircuitTextView.setText(pbo.cirbo.getCurrentExercise().name);
                
                long timePlaying = pbo.cirbo.runningTime;
                long exTimeRemaining = pbo.cirbo.getCurrentExercise().timeRemaining;
                
                String allTime = DbAdapter.parseLongToTimeString(timePlaying);
                String cRemaining = DbAdapter.parseLongToTimeString(exTimeRemaining);
                
                playerEXTimeTextView.setText(String.format(totalFormat,allTime));
                playerCirTimeTextView.setText(String.format(nextFormat, cRemaining));
            }
            // Completion fills the exercise bar to its maximum even if the last tick stopped
            // short.
            if (isComplete) {
                circuitProgress.setProgress(pbo.exerciseMax);
            }
            // An exit event tears down and finishes, but the media check below still runs in this
            // call.
            if (isExit) {
                releaseServiceAndWakeLock();
                finish();
            }

            // Track position is pushed to the seek bar only while audio plays; the fromUser check
            // in its listener prevents this from seeking.
            if (boundTimerService.mPlayer != null) {
                if (boundTimerService.mPlayer.isPlaying()) {
                    mediaSeekBar.setProgress(boundTimerService.mPlayer.getCurrentPosition()); 
                }
            }
        }
    }

    // Broadcast receiver for receiving status updates from the service
    private BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Actions are matched with independent if statements, though each broadcast carries
            // only one action.
            if (intent.getAction().equals("com.dranotia.workoutmixer.displayevent")) {
                updateTimerUI(intent);
            }
            if (intent.getAction().equals("com.dranotia.workoutmixer.mediaevent")) {
                updateMediaUI(intent);
            }
            if (intent.getAction().equals("com.dranotia.workoutmixer.startcircuit")) {
                handleStartCircuit();
            }
            if (intent.getAction().equals("com.dranotia.workoutmixer.nomedia")) {
                // A nomedia broadcast opens Alert's playlist picker for the current circuit and
                // service.
                Alert.assignPlaylistDialog(PlayerActivity.this, pbo.cirbo, boundTimerService);
            }
            if (intent.getAction().equals("com.dranotia.workoutmixer.closedialogevent")) {
	            //Check if we are handling the right alert id
	            Bundle extras = intent.getExtras();
	            // Only the empty-circuit alert id leads anywhere; other alert ids are ignored.
	            String alertId = extras.getString("com.dranotia.workoutmixer.Alert.id");
	            if (alertId.equals(EMPTY_CIRCUIT_ALERT_ID)) {
	                Intent myIntent = new Intent(getApplicationContext(), EditWorkoutActivity.class);
	                myIntent.putExtra("cirId", pbo.cirbo.id);
	                startActivity(myIntent);
	            }
	        }
        }
    };

    private void updateMediaUI(Intent intent) {
        // Missing numeric extras default to 0; missing text extras arrive as null.
        Long plid = intent.getLongExtra("playlistId", 0);
        Long album_id = intent.getLongExtra(MediaStore.Audio.AudioColumns.ALBUM_ID, 0);
        String artist = intent.getStringExtra(MediaStore.Audio.AudioColumns.ARTIST);
        String songName = intent.getStringExtra(MediaStore.MediaColumns.DISPLAY_NAME);

        setAlbumartAsBarImage(album_id);
        mediaControlsPlaylistTextView.setText(getPlaylistName(plid));
        // Tags are HTML-encoded before Html.fromHtml parses the format, so an artist such as A&B
        // becomes A&amp;B and displays as A&B rather than being read as markup.
        mediaControlsArtistTextView.setText(Html.fromHtml(String.format(getString(R.string.media_controls_artist), encodeText(artist))));
        mediaControlsSongTextView.setText(Html.fromHtml(String.format(getString(R.string.media_controls_song), encodeText(songName))));
        // Sets the seek bar scale to the track length in milliseconds so later getCurrentPosition
        // values line up with it.
        mediaSeekBar.setMax(boundTimerService.mPlayer.getDuration());
        playButton.setBackgroundDrawable(getResources().getDrawable(R.drawable.pausebutton));
    }

    private static String encodeText(String text) {
        // Null passes through unchanged, and String.format then renders it as the text null.
        return text == null ? null : TextUtils.htmlEncode(text);
    }

    private ServiceConnection mConnection;

    private void doUnbindService() {
        try {
            // Exceptions from unbinding, such as unbinding twice, are swallowed so repeat teardown
            // calls do not crash.
            unbindService(mConnection);
        } catch (Exception e) {
        }
    }

    //Bind the player service to this activity
    private void doBindService() {
        // Binding is asynchronous; success is seen only when onServiceConnected runs.
        try {
            // Establish a connection with the service.
            bindService(new Intent(this,
                    WorkoutPlayerService.class), mConnection, Context.BIND_AUTO_CREATE);
        } catch (Exception e) {
            Log.e(TAG, String.valueOf(e));
        }
    }
    
    public void showOptionsButtonClick(View v) {
        // The same button toggles the options panel and swaps its own icon between expand and
        // collapse.
        if (playOptionsLinearlayout.getVisibility() == View.VISIBLE) {
            // Fade out and hide the options layout
            AlphaAnimation aa = new AlphaAnimation(1.0f, 0.0f);
            aa.setDuration(500);
            playOptionsLinearlayout.startAnimation(aa);
            // The fade-out still plays after the view is set invisible because the animation was
            // already started on it.
            playOptionsLinearlayout.setVisibility(View.INVISIBLE);
            showOptionsButton.setBackgroundDrawable(getResources().getDrawable(R.drawable.expand_toggle));
        } else {
            // Make the detail layout visible and fade in
            AlphaAnimation aa = new AlphaAnimation(0.0f, 1.0f);
            aa.setDuration(500);
            // The view is made visible first so the fade-in is drawn.
            playOptionsLinearlayout.setVisibility(View.VISIBLE);
            playOptionsLinearlayout.startAnimation(aa);
            showOptionsButton.setBackgroundDrawable(getResources().getDrawable(R.drawable.collapse_toggle));
        }
    }
    
    public void playButtonClick(View v) {
    	// Toggles the service's media player directly and keeps the button icon opposite to the
    	// playback state.
    	if (boundTimerService.mPlayer.isPlaying()) {
    		boundTimerService.mPlayer.pause();
    		playButton.setBackgroundDrawable(getResources().getDrawable(R.drawable.playbutton));
    	} else {
    		boundTimerService.mPlayer.start();
	    	playButton.setBackgroundDrawable(getResources().getDrawable(R.drawable.pausebutton));
    	}
    }

    public void revButtonCLick(View v) {
    	boundTimerService.playPrevAudio();
    }

    public void queButtonClick(View v) {
    	boundTimerService.playNextAudio();
    }

    private String getPlaylistName(long plid) {
        // Default label used when no playlist row matches plid.
        String plName = getString(R.string.media_controls_playlist);
        // look up the playlist by id
        String[] projection = {
                MediaStore.Audio.Playlists.NAME, MediaStore.Audio.Playlists._ID
        };

        // The selection is a plain SQLite equality on _ID built from the numeric id.
        Cursor pliCursor = getContentResolver().query(MediaStore.Audio.Playlists.EXTERNAL_CONTENT_URI,
                projection, MediaStore.Audio.Playlists._ID + "==" + plid, null, null);

        if (pliCursor != null) {
            if (pliCursor.moveToFirst()) {
                // Column 0 is NAME, the first entry in the projection.
                plName = pliCursor.getString(0);
            }
            pliCursor.close();
        }
        return plName;
    }

    public void setAlbumartAsBarImage(Long album_id) {
        Bitmap bitmap = null;
        try {
            final Uri sArtworkUri = Uri.parse("content://media/external/audio/albumart");
            Uri uri = ContentUris.withAppendedId(sArtworkUri, album_id);
            ParcelFileDescriptor pfd = this.getApplicationContext().getContentResolver()
                    .openFileDescriptor(uri, "r");
            // A null descriptor leaves bitmap null, and setBarImage receives null.
            if (pfd != null) {
                FileDescriptor fd = pfd.getFileDescriptor();
                bitmap = BitmapFactory.decodeFileDescriptor(fd);
                pfd.close();
            }
            circuitProgress.setBarImage(bitmap);
        } catch (Exception e) {
            // Any exception, such as the resolver failing to open art for the album, falls back to
            // the circuit's own image.
            circuitProgress.setBarImage(pbo.cirbo.image_id);
        }
    }

    public void advanceExercise() {
        // start next circuit animation
        circuitProgress.startAnimation(AnimationUtils.loadAnimation(this, R.anim.push_left_in));
        // The service moves to the next exercise first, so getProgressToCurrentExercise reflects
        // the new position.
        boundTimerService.playNext();
        // Recomputed here because skipping jumps the circuit progress rather than letting it tick
        // forward.
        pbo.circuitProgress = pbo.cirbo.getProgressToCurrentExercise();
        overallProgressBar.setProgress((int)pbo.circuitProgress);
    }

    public void regressExercise() {
        // start previous circuit animation
        circuitProgress.startAnimation(AnimationUtils.loadAnimation(this, R.anim.push_right_in));
        boundTimerService.playPrevious();
        pbo.circuitProgress = pbo.cirbo.getProgressToCurrentExercise();
        overallProgressBar.setProgress((int)pbo.circuitProgress);
    }
    
    public void onWorkoutNavigation(View view) {

        // Handles the three navigation image buttons with the same calls the gestures and context
        // menu use.
        switch (view.getId()) {
            case R.id.prevImageButton:
                regressExercise();
                break;
            case R.id.pauseImageButton:
                boundTimerService.pause();
                break;
            case R.id.nextImageButton:
                advanceExercise();
                break;
            default:
                break;
        }
    }
    
    class circuitGestureDetector extends GestureDetector.SimpleOnGestureListener {
        @Override
        public boolean onDown(MotionEvent e) {
            // Claiming every down event is what lets the detector go on to report flings and long
            // presses.
            return true;
        }
        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
            boolean result = false;

            // Classifies the fling by its extents: both X and Y travel over 250 are ignored, X
            // travel up to 250 counts as vertical, and otherwise the fling is horizontal if Y
            // travel stays within 250.
            float diffAbs = Math.abs(e1.getY() - e2.getY());
            // For example, a drag from (400,300) to (100,340) has X travel 300 and Y travel 40, so
            // it skips this branch and the vertical one and becomes a horizontal swipe.
            if (diffAbs > SWIPE_MAX_OFF_PATH && Math.abs(e1.getX() - e2.getX()) > SWIPE_MAX_OFF_PATH) {
                // Invalid!
            } else if (Math.abs(e1.getX() - e2.getX()) <= SWIPE_MAX_OFF_PATH) {//Fling Vertical
                // A vertical fling of at least 120 px at 200 px/s or faster pauses the workout;
                // this branch still returns false.
                if (Math.abs(e1.getY() - e2.getY()) >= SWIPE_MIN_DISTANCE 
                        && Math.abs(velocityY) >= SWIPE_THRESHOLD_VELOCITY) {
                    boundTimerService.pause();
                }
            } else if (Math.abs(e1.getY() - e2.getY()) <= SWIPE_MAX_OFF_PATH) {//Fling Horizontal
                // With the example above, X from 400 to 100 gives 300 ≥ 120, so a fast enough
                // right-to-left swipe advances the exercise.
                if (e1.getX() - e2.getX() >= SWIPE_MIN_DISTANCE 
                        && Math.abs(velocityX) >= SWIPE_THRESHOLD_VELOCITY) {
                    //Swiping from right to left
                    advanceExercise();
                } else if (e2.getX() - e1.getX() >= SWIPE_MIN_DISTANCE 
                        && Math.abs(velocityX) >= SWIPE_THRESHOLD_VELOCITY) {
                    //Swiping from left to right
                    regressExercise();
                }
                // Every fling classified as horizontal reports handled, even when it was too short
                // or slow to move.
                result = true;
            }
            return result;
        }
        @Override
        public void onLongPress(MotionEvent e) {
            super.onLongPress(e);
            // A long press anywhere on the player opens the same context menu that was registered
            // for the circuit progress bar.
            openContextMenu(circuitProgress);
        }
    }
    
}
