/*
 * Runs a timed circuit workout as a bound Android service, with background music and spoken
 * prompts. A CountDownTimer ticks through the current exercise, updates PlayerBO progress and
 * broadcasts the time left; when it runs out, playNext moves to the next exercise or circuit,
 * repeats the workout, or finishes it. A MediaPlayer plays music from a MediaStore playlist or
 * from random picks with a browsable history. TextToSpeech announces each exercise, lowering the
 * music while it speaks and restoring it when an utterance completes. Clients bind through
 * LocalBinder and must call initPlayerBO first, because most other methods read the pbo, mPlayer,
 * mTts and myHashAlarm it sets up.
 */
package com.dranotia.services;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Binder;
import android.os.CountDownTimer;
import android.os.IBinder;
import android.os.PowerManager;
import android.provider.MediaStore;
import android.speech.tts.TextToSpeech;
import android.util.Log;
import android.widget.Toast;

import com.dranotia.PlayerActivity;
import com.dranotia.buisnessobjects.ExerciseBO;
import com.dranotia.buisnessobjects.PlayerBO;
import com.dranotia.buisnessobjects.WorkoutBO;
import com.dranotia.circuitcoach.R;

import java.util.HashMap;

public class WorkoutPlayerService 
	extends Service 
	implements 
		TextToSpeech.OnUtteranceCompletedListener, MediaPlayer.OnVideoSizeChangedListener,
		MediaPlayer.OnSeekCompleteListener, MediaPlayer.OnPreparedListener   
		{

	/**
	 * Utterance id for exercise prompts; the finish announcement uses EXIT_EVENT_KEY instead, so
	 * onUtteranceCompleted can tell the two apart.
	 */
	public static final String UTTERANCE_ID = "com.ssquarepegventures.workoutplayerservice.uid";	
	public static final String BROADCAST_ACTION = "com.dranotia.workoutmixer.displayevent";
	public static final String MEDIA_BROADCAST_ACTION = "com.dranotia.workoutmixer.mediaevent";
	public static final String CIRCUIT_START_ACTION = "com.dranotia.workoutmixer.startcircuit";
	public static final String NO_MEDIA_ACTION = "com.dranotia.workoutmixer.nomedia";
	public static final String MEDIA_PLAYLIST_ID_KEY = "playlistId";
	/**
	 * These media extra keys reuse MediaStore column names.
	 */
	public static final String MEDIA_SONG_NAME_KEY = MediaStore.Audio.Media.DISPLAY_NAME;
	public static final String MEDIA_ARTIST_NAME_KEY = MediaStore.Audio.Media.ARTIST;
	public static final String MEDIA_ALBUM_ID = MediaStore.Audio.Media.ALBUM_ID;
	public static final String MILLI_REMAINING_KEY = "milliRemaining";
	public static final String FINISH_KEY = "completionevent";
	public static final String TOTAL_TIME_KEY = "TimeRunning";
	public static final String PAUSE_EVENT_KEY = "PauseEvent";
	public static final String EXIT_EVENT_KEY = "ExitEvent";
	public static final String AUTO_PAUSED = "AutoPaused";
	
	/**
	 * Tick length in milliseconds; updatePlayerBO also adds this amount to the playing time on
	 * each tick.
	 */
	public static int TICK_INTERVAL = 1000;
	
	/**
	 * Created only once, in initPlayerBO, and kept for every later call.
	 */
	public PlayerBO pbo;
	public MediaPlayer mPlayer;

	private CountDownTimer cdTimer;	
	/**
	 * Milliseconds left in the current exercise, refreshed on each tick; resume restarts the timer
	 * from this value.
	 */
	long resumeTimeout; 
		
	private ContentResolver mContentResolver;
	private TextToSpeech mTts;
	/**
	 * Speech parameters shared by every speak call; duckAndSpeak overwrites the utterance id in it
	 * each time.
	 */
	private HashMap<String, String> myHashAlarm;
	private NotificationManager notifyManager;
	final int NOTIFICATION_ID = 3640;
	
	private final IBinder mBinder = new LocalBinder();
	private boolean useVoice = true;
	Notification mNotification = null;
	private AudioManager audioManager = null;
	private AudioManager.OnAudioFocusChangeListener afChangeListener = null;
	/**
	 * A prompt whose speak call returned ERROR, held until onInit can speak it.
	 */
	private String messageFailover = "";
	
	public class LocalBinder extends Binder {
        public WorkoutPlayerService getService() {
            return WorkoutPlayerService.this;
        }
    }
	
    @Override
    public void onCreate() {
    	super.onCreate();
		notifyManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
		audioManager = (AudioManager)getSystemService(AUDIO_SERVICE); 
		// On regaining focus the saved volume is restored; on a transient loss that allows
		// ducking, the volume drops to the duck level. Other focus changes leave the volume
		// unchanged.
		afChangeListener = new  AudioManager.OnAudioFocusChangeListener() {
		    public void onAudioFocusChange(int focusChange) {
		        if (focusChange == AudioManager.AUDIOFOCUS_GAIN) {
		            // Audio focus granted again, raise volume to normal
		        	float vol = pbo.restoreVolume();
		        	if(mPlayer != null)
		        	{		        		
		        		mPlayer.setVolume(vol, vol);
		        	}
		        } else if (focusChange == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK
		        		|| focusChange == AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK) {	        		            
		        	// Lower the volume
		        	float vol = pbo.getDuckVolume();
		        	if(mPlayer != null)
		        	{		        		
		        		mPlayer.setVolume(vol, vol);
		        	}
		        }
		    }
		};
    }
	
	@Override    
    public int onStartCommand(Intent intent, int flags, int startId) {
		super.onStartCommand(intent, flags, startId);   
        // START_STICKY asks the system to recreate the service if it is killed; the intent itself
        // is not used.
        return START_STICKY; 
    } 
	
	@Override
	public void onStart (Intent intent, int startId){
		super.onStart(intent, startId);
	}
	
	@Override
	public void onDestroy(){				
		super.onDestroy();						
		// The timer is cancelled before the player is released, so no later tick or onFinish
		// reaches playNext with a released player.
		cancelTimer();
		cdTimer = null;	
		if(mTts != null)
		{
			mTts.stop();
			mTts.shutdown();				
		}
		
		if(mPlayer != null){
			mPlayer.release();
			mPlayer = null;
		}
	}
	
	@Override
	public IBinder onBind(Intent intent) {
		return mBinder;
	}
	
	/**
	 * Step order matters: pbo must exist before sendNotification reads pbo.cirbo, and
	 * initMediaPlayer must run before playNext, whose speech and finish paths use mPlayer. The TTS
	 * engine starts asynchronously, so early prompts may fail and go through messageFailover.
	 */
	public PlayerBO initPlayerBO(long circuitId, long workoutId){
		if(mTts != null){
			mTts.shutdown();
		}
		myHashAlarm = new HashMap<String, String>();		
		// Speech goes to the music stream, so it follows the music volume.
		myHashAlarm.put(TextToSpeech.Engine.KEY_PARAM_STREAM, String.valueOf(AudioManager.STREAM_MUSIC));
		mTts = new TextToSpeech(this, 
				new TextToSpeech.OnInitListener(){
					
			public void onInit(int code) {
				useVoice = true;
				// On init failure, voice is turned off and the TTS data install screen is opened;
				// FLAG_ACTIVITY_NEW_TASK is needed because the activity is started from a Service
				// context.
				if(code == TextToSpeech.ERROR){
					useVoice = false;
					
					Intent installIntent = new Intent();          
					installIntent.setAction(
							TextToSpeech.Engine.ACTION_INSTALL_TTS_DATA);      
					installIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					startActivity(installIntent);				
				}else if(messageFailover != ""){
					mTts.speak(messageFailover, TextToSpeech.QUEUE_FLUSH, myHashAlarm);
					messageFailover = "";
				}
				mTts.setOnUtteranceCompletedListener(WorkoutPlayerService.this);
			}
		});	
		// Later calls keep the existing pbo even if they pass different ids.
		if(pbo == null){
			pbo = new PlayerBO(this, circuitId, workoutId);			
		}
		sendNotification("Exercise " + pbo.cirbo.name + " Started", pbo.cirbo.name + " Started");
		initMediaPlayer();
		resetTimer();
		playNext();
		return pbo;
	}
	
	private void initMediaPlayer()
	{
		// An existing player is reused; only its volume and listeners are set again.
		if(mPlayer == null){
			mPlayer = new MediaPlayer();
		}  		        

		// restore the player volume
		float vol = pbo.restoreVolume();
		mPlayer.setVolume(vol, vol);
		mPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
			public void onCompletion(MediaPlayer mp) {					
				mp.reset();	

				//handle random play
				if(pbo.cirbo.playlistId == PlayerBO.RANDOM_PLAY)
				{
					// Example: while browsing history at index 2, the index stays 2 and
					// playNextAudio steps to 1, the next newer track. A fresh pick at -1 is
					// pushed, set to 0, then stepped to -1, which asks for a new random track.
					if(pbo.mediaCacheIndex == -1)
						pbo.mediaCache.add(0, pbo.mediaId);
					
					// A track just added to the history is at index 0, so playNextAudio steps on
					// to a fresh pick instead of adding it again.
					pbo.mediaCacheIndex = pbo.mediaCacheIndex > -1 ? pbo.mediaCacheIndex : 0;
				}				    			
				
				playNextAudio();
				
			}            
		});
		
		mPlayer.setOnVideoSizeChangedListener(this);
	    mPlayer.setOnSeekCompleteListener(this);
	    mPlayer.setOnPreparedListener(this);

		// Starts music right away when nothing is already playing.
		if(!mPlayer.isPlaying())
			playNextAudio();
	}
	
	/**
	 * When paused, the track is not changed. In random mode, mediaCache is a newest-first history,
	 * and index -1 means the current track is a fresh pick not yet stored. Going forward
	 * decrements the index; reaching -1 runs a new random query. Example: cache [C,B,A] at index 2
	 * (A) moves to 1 and plays B.
	 */
	public void playNextAudio() {

		if(pbo.cirbo.currentState == WorkoutBO.State.PAUSED){
			mPlayer.pause();
		}else{
			mPlayer.reset();
			
			if(pbo.cirbo.playlistId == PlayerBO.RANDOM_PLAY)
			{
				if(pbo.mediaCacheIndex == -1)
					pbo.mediaCache.add(0, pbo.mediaId);
				
				pbo.mediaCacheIndex = pbo.mediaCacheIndex > -1 ? (pbo.mediaCacheIndex - 1) : -1;
			}else{
				pbo.playlistIndex ++;
			}
			
			playAudioFromPlaylist();			
		}
	}
	
	
	/**
	 * Example in random mode: at -1 playing D with cache [C,B,A], D is pushed to give [D,C,B,A]
	 * and the index becomes 0, which replays D. The next press plays C. At the oldest entry the
	 * index stays at size-1. In playlist mode the index goes down and is clamped at 0 below.
	 */
	public void playPrevAudio() {

		if(pbo.cirbo.currentState == WorkoutBO.State.PAUSED){
			mPlayer.pause();			
		}else{					
			mPlayer.reset();
			
			//handle random history
			if(pbo.cirbo.playlistId == PlayerBO.RANDOM_PLAY)
			{
				if(pbo.mediaCacheIndex == -1)
					pbo.mediaCache.add(0, pbo.mediaId);
				
				pbo.mediaCacheIndex = pbo.mediaCacheIndex < (pbo.mediaCache.size() -1) ? (pbo.mediaCacheIndex + 1) : (pbo.mediaCache.size() -1);
			}else{
				pbo.playlistIndex --;
			}
			
			playAudioFromPlaylist();
		}
		
	}
	
	/**
	 * playlistId picks the source: a positive id is read as a MediaStore playlist, RANDOM_PLAY
	 * queries all audio, and anything else shows a warning and plays nothing.
	 */
	private void playAudioFromPlaylist()
	{
		
		long playListId;
		mContentResolver = getContentResolver();
		if (mPlayer != null && mPlayer.isPlaying()){
			mPlayer.reset();
		}	
		
		// Reads below use fixed column positions: 0 _ID, 2 DISPLAY_NAME, 4 ARTIST, 5 DATA, 6
		// ALBUM_ID. Reordering this array breaks those reads.
		String[] fields = new String[] {
				MediaStore.Audio.Media._ID,
				MediaStore.Audio.Media.DATA,
				MediaStore.Audio.Media.DISPLAY_NAME,
				MediaStore.Audio.Media.SIZE,
				MediaStore.Audio.Media.ARTIST,
				MediaStore.Audio.Media.DATA,
				MediaStore.Audio.Media.ALBUM_ID,				
				MediaStore.Audio.Media.DURATION,
				MediaStore.Audio.Media.IS_MUSIC
		};
		
		Cursor c = null;
		String dataStream = "";
		//handle playlist
		if(pbo.cirbo.playlistId > 0){			
			Uri lUri = MediaStore.Audio.Playlists.Members.getContentUri("external", pbo.cirbo.playlistId);
			c = mContentResolver.query(lUri,
					fields,
					null,
					null,
					null);			
			
			if(c == null || c.getCount() == 0){
				if(c != null) c.close();
				Toast.makeText(this, "No Music in Playlist", Toast.LENGTH_LONG).show();
				return;
			}

			// Going past the last track wraps to the first. Going before the first stays at the
			// first rather than wrapping to the last.
			if(pbo.playlistIndex >= c.getCount()){
				pbo.playlistIndex = 0;
			}
			if(pbo.playlistIndex < 0)
			{
				pbo.playlistIndex = 0;
			}
			//get the album art and media
			if (c != null) 
			{
			    c.moveToPosition(pbo.playlistIndex);
			    pbo.songName = c.getString(2);
			    pbo.artist = c.getString(4);			    
			    dataStream = c.getString(5);
			    pbo.albumId = c.getLong(6);
			}			
		
		//Handle Random Mix
		}else if(pbo.cirbo.playlistId == PlayerBO.RANDOM_PLAY){						
			
			// Matches music files longer than 30 seconds. The sort text adds SQLite RANDOM() LIMIT
			// 1 to pick one random row. When browsing history, the query instead selects that
			// exact _ID with no sort.
			String selectClause = MediaStore.Audio.Media.IS_MUSIC + "> 0 AND " + MediaStore.Audio.Media.DURATION + ">30000 ";
			String sortMode = "RANDOM() LIMIT 1";
			
			if(pbo.mediaCacheIndex > -1){
				selectClause += " AND " +  MediaStore.Audio.Media._ID + "=" + pbo.mediaCache.get(pbo.mediaCacheIndex);
				sortMode = null;
			}
			
			c = mContentResolver.query(
					MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
					fields,
					selectClause,
					null,
					sortMode);			
			
			
			
			if(c == null || c.getCount() == 0){				
				if(c != null) c.close();
				Toast.makeText(this, "No Media Files Found.", Toast.LENGTH_LONG).show();
				return;
			}
			
			//get the album art and media
			if (c != null) 
			{
			    c.moveToPosition(0);
			    pbo.mediaId = c.getLong(0);
			    pbo.songName = c.getString(2);
			    pbo.artist = c.getString(4);			    
			    dataStream = c.getString(5);
			    pbo.albumId = c.getLong(6);
			}
		}else{
			
			//No Playlist assigned, warn the user 
			Toast.makeText(this, "No Music Playlist for this Exercise. Assign a playlist in the Exercise Editor screen, or start your Music in another player now.", Toast.LENGTH_LONG).show();
			return;
		}
		
		//get the actual playlist id.
		
		playListId = pbo.cirbo.playlistId;
		
		// Plays and broadcasts track details only when a file path was read.
		if(!dataStream.equals(""))
		{
			playMusic(dataStream);			
			broadcastMediaUpdateEvent(playListId, pbo.songName, pbo.artist, pbo.albumId);
		}
		
		// Early returns above close the cursor themselves; this is the normal exit path.
		if(c != null){
			c.close();
		}
	}

	
	/**
	 * Stops any current track and gives up focus, prepares the new file synchronously, and holds a
	 * partial wake lock so playback continues with the screen off. It starts only if permanent
	 * focus is granted. Any exception is logged and swallowed, so the workout carries on without
	 * music.
	 */
	private void playMusic(String dataStream) {
		try {  
			
			if(dataStream != null) {  
				if(mPlayer.isPlaying()){
					mPlayer.stop();
					audioManager.abandonAudioFocus(afChangeListener);
				}
				mPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
				mPlayer.setDataSource(dataStream);
				mPlayer.prepare();
				mPlayer.setWakeMode(getApplicationContext(), PowerManager.PARTIAL_WAKE_LOCK);					
				int result = audioManager.requestAudioFocus(afChangeListener,
						// Use the music stream.
						AudioManager.STREAM_MUSIC,
						// Request permanent focus.
						AudioManager.AUDIOFOCUS_GAIN);

		           
				if (result == AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
				    mPlayer.start();
				}
			}  
		} catch(Exception ex ) {  
			Log.e("mediaplayer", String.valueOf(ex));
		}  
	}
	
	/**
	 * The fixed NOTIFICATION_ID makes each call replace the previous notification. Tapping it
	 * opens PlayerActivity with the circuit and workout ids, and FLAG_UPDATE_CURRENT refreshes
	 * those extras.
	 */
	private void sendNotification(String tickerText, String contentText)
	{
		Notification notification = new Notification(R.drawable.icon, tickerText, System.currentTimeMillis());
		
		Context context = getApplicationContext();
		Intent notificationIntent = new Intent(context, PlayerActivity.class);
		notificationIntent.putExtra("cirId", pbo.cirbo.id);
		notificationIntent.putExtra("woid", pbo.wobo.id);
		PendingIntent contentIntent = PendingIntent.getActivity(context, 0, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
		notification.setLatestEventInfo(this, getString(R.string.app_name), contentText, contentIntent);
		
		notifyManager.notify(NOTIFICATION_ID, notification);
	}
	

	/**
	 * Advances the circuit
	 */
	public void advanceCircuit(){
		
		if(pbo.wobo == null){			
			return;
		}
		
		// Does nothing on the last circuit. Otherwise it stops the music, loads the next circuit,
		// and lets playNext queue its next exercise.
		if(pbo.wobo.hasNext()){
			if(mPlayer != null && mPlayer.isPlaying()){
				mPlayer.stop();
				audioManager.abandonAudioFocus(afChangeListener);
			}
			pbo.loadNextCircuit(this);			
			playNext();
		}
	}
	
	/**
	 * Regresses the circuit
	 */
	public void regressCircuit(){
		if(pbo.wobo == null){			
			return;
		}
		if(pbo.wobo.hasPrevious()){
			if(mPlayer != null && mPlayer.isPlaying()){
				mPlayer.stop();				
				audioManager.abandonAudioFocus(afChangeListener);
			}
			
			pbo.loadPreviousCircuit(this);
			playNext();
		}
		
	}
	
	/**
	 * resetTimer cancels the countdown, but resumeTimeout keeps the last remaining time for
	 * resume. The autoPaused extra marks a pause made automatically between exercises.
	 */
	public void pause(boolean autoPaused)
	{
		//update the state
		pbo.cirbo.pause();
		resetTimer();
		sendNotification("Exercise " + pbo.cirbo.name + " Paused", pbo.cirbo.name + " Paused");
		if(mPlayer != null && mPlayer.isPlaying())
			mPlayer.pause();
		if(autoPaused){			
			broadcastUIUpdateIntent(true, false, false, 0, true);
		}else{
			broadcastUIUpdateIntent(true, false, false, 0);
		}
	}
	public void pause()
	{	
		pause(false);
	}
	
	/**
	 * The pause nulled the timer, so startTimer builds a new one for the remaining time. Example:
	 * paused after the 30000 tick of a 45000 exercise, it restarts with 30000.
	 */
	public void resume() {
		pbo.cirbo.resume(); 						
    	if(mPlayer != null)
    		mPlayer.start();
		
		sendNotification("Exercise " + pbo.cirbo.name + " Started", pbo.cirbo.name + " Started");
		startTimer(resumeTimeout,TICK_INTERVAL);
	}
	
	public void cancelTimer(){
		if(cdTimer != null)
			cdTimer.cancel();		
	}
	
	/**
	 * Nulling is required because initCountDownTimer builds a new timer only when cdTimer is null;
	 * otherwise the old duration would be reused.
	 */
	public void resetTimer(){		
		cancelTimer();		
		cdTimer = null;			
	}
	private void startTimer(long totalTime, long tickInterval)
	{
		resumeTimeout = totalTime;
		initCountDownTimer(totalTime, tickInterval);
		cdTimer.start();				
	}
	
	private void updatePlayerBO(long timeRemaining)
	{
		// Progress and time are counted only while the circuit is playing.
		if(pbo.cirbo.isPlaying()){
			pbo.cirbo.getCurrentExercise().timeRemaining = timeRemaining;	
			pbo.incrementExerciseProgress();
			pbo.incrementOverallProgress();			
			// Each tick adds one tick interval of playing time.
			pbo.cirbo.getCurrentExercise().timePlaying += TICK_INTERVAL;					
			pbo.cirbo.runningTime += TICK_INTERVAL;
		}
	}
	
	public void playPrevious(){			
		
		resetTimer();
		pbo.cirbo.playPreviousExercise();	
		playQueuedCircuit();		
	}
	
	/**
	 * Tries the next exercise, then the first one of the next circuit, then a reset of the whole
	 * workout if repeat is on. If none is found, the workout ends: music stops, a notification is
	 * posted, and the finish message is spoken under the exit id.
	 */
	public void playNext(){			
		
		resetTimer();
		ExerciseBO ebo = pbo.cirbo.playNextExercise();
		
		if(ebo == null && pbo.wobo != null && pbo.wobo.hasNext())
		{
			pbo.loadNextCircuit(this);
			broadcastCircuitStartEvent();
			ebo = pbo.cirbo.playNextExercise();
		}
		
		// Sent for each exercise whose circuit has no playlist.
		if(pbo.cirbo.playlistId == PlayerBO.NO_PLAYLIST_ID){
			broadcastNoMediaEvent();
		}
		
		if(ebo == null && pbo.repeatWorkout)
		{
			pbo.reset();
			pbo.loadNextCircuit(this);
			ebo = pbo.cirbo.playNextExercise();
		}
			
		if(ebo != null){						
			playQueuedCircuit();
			broadcastUIUpdateIntent(false, true, false, 0);
		}else{
			//the workout is finished
			pbo.finish();
			mPlayer.stop();
			audioManager.abandonAudioFocus(afChangeListener);
			sendNotification("Exercise " + pbo.cirbo.name + " Finished", pbo.cirbo.name + " Finished");
			if(useVoice)
				duckAndSpeak(this.getString(R.string.finished), true);	
		}
	}	
	
	/**
	 * Starts the timer at the exercise's full timeout. With pauseBetween, it speaks the prompt
	 * plus "paused" and pauses at once, leaving resumeTimeout at the full timeout. Example: with
	 * 60000, resume runs the whole 60000. The pause step sits inside the voice check, so with
	 * voice off the exercises run back to back.
	 */
	private void playQueuedCircuit(){	
		pbo.exerciseProgress = 0;
		pbo.circuitProgress = pbo.cirbo.getProgressToCurrentExercise();
		pbo.exerciseMax = pbo.cirbo.getCurrentExercise().timeout;
		startTimer(pbo.cirbo.getCurrentExercise().timeout, TICK_INTERVAL);
		if(useVoice)
		{
			if(pbo.pauseBetween)
			{
				String paused = " " + this.getString(R.string.paused);
				duckAndSpeak(pbo.cirbo.getCurrentExercise().promptValue + paused, false);
				pause(true);
			}else{
				// If speak reports ERROR, the prompt is saved in messageFailover so onInit can
				// speak it once the engine finishes starting.
				if(duckAndSpeak(pbo.cirbo.getCurrentExercise().promptValue, false) == TextToSpeech.ERROR){
					messageFailover = pbo.cirbo.getCurrentExercise().promptValue;
				}
			}
		}
	}
	
	/**
	 * Lowers the music and tags the utterance so onUtteranceCompleted can restore the volume.
	 * QUEUE_FLUSH drops any speech still pending.
	 */
	private int duckAndSpeak(String message, boolean isExiting){
		float vol = pbo.getDuckVolume();
		mPlayer.setVolume(vol, vol);
		if(isExiting)
		{
			myHashAlarm.put(TextToSpeech.Engine.KEY_PARAM_UTTERANCE_ID, EXIT_EVENT_KEY);
		}else{
			
			myHashAlarm.put(TextToSpeech.Engine.KEY_PARAM_UTTERANCE_ID, UTTERANCE_ID);
		}
		
		return mTts.speak(message, TextToSpeech.QUEUE_FLUSH, myHashAlarm);
	}
	
	public void broadcastUIUpdateIntent(boolean pause, boolean updateName, boolean exit,long millisRemaining){
		broadcastUIUpdateIntent(pause, updateName, exit, millisRemaining, false);
	}
	
	/**
	 * Extras mapping: pause goes to PAUSE_EVENT_KEY, updateName to FINISH_KEY, exit to
	 * EXIT_EVENT_KEY. The four-argument overload sends autoPaused as false.
	 */
	public void broadcastUIUpdateIntent(boolean pause, boolean updateName, boolean exit,long millisRemaining, boolean autoPaused)
	{
		Intent intent = new Intent(BROADCAST_ACTION);
		intent.putExtra(MILLI_REMAINING_KEY, millisRemaining);
		intent.putExtra(FINISH_KEY, updateName);
		intent.putExtra(PAUSE_EVENT_KEY, pause);
		intent.putExtra(EXIT_EVENT_KEY, exit);
		intent.putExtra(AUTO_PAUSED, autoPaused);
		sendBroadcast(intent);
		
	}
	
	public void broadcastMediaUpdateEvent(long playListId, String songName, String artist, long albumId)
	{
		Intent intent = new Intent(MEDIA_BROADCAST_ACTION);
		intent.putExtra(MEDIA_PLAYLIST_ID_KEY, playListId);
		intent.putExtra(MEDIA_SONG_NAME_KEY, songName);		
		intent.putExtra(MEDIA_ARTIST_NAME_KEY, artist);		
		intent.putExtra(MEDIA_ALBUM_ID, albumId);		
		sendBroadcast(intent);
	}
	
	public void broadcastCircuitStartEvent(){
		Intent intent = new Intent(CIRCUIT_START_ACTION);
		sendBroadcast(intent);
	}
	
	public void broadcastNoMediaEvent(){
		Intent intent = new Intent(NO_MEDIA_ACTION);
		sendBroadcast(intent);
	}
	
	/**
	 * Builds a timer only when none exists. Each tick records progress, broadcasts the time left
	 * and stores it for resume. On finish it records zero and calls playNext, which resets the
	 * timer and starts the next one.
	 */
	public void initCountDownTimer (final long timeout, long tickInterval){	
		if (cdTimer == null)
		{
			cdTimer = new CountDownTimer(timeout, tickInterval) 
			{	     	
				public void onTick(long millisUntilFinished) 
				{          	
					
					updatePlayerBO(millisUntilFinished); 
					broadcastUIUpdateIntent(false, false, false, millisUntilFinished);	
					
					resumeTimeout = millisUntilFinished;	        		           
				}

				public void onFinish()
				{
					updatePlayerBO(0);
					playNext();
				}	     	

			};	

		}
	}


	/**
	 * After the exit utterance, the broadcast sets both updateName and exit, so listeners can
	 * close the player.
	 */
	public void onUtteranceCompleted(String uttId) {
		float vol = pbo.restoreVolume();
		// Volume is restored after every utterance, undoing the duck applied in duckAndSpeak.
		mPlayer.setVolume(vol, vol);	
		if(uttId.equals(EXIT_EVENT_KEY))
		{				
			broadcastUIUpdateIntent(false, true, true, 0);
		}
	}

	/**
	 * These three listeners are registered in initMediaPlayer but do nothing.
	 */
	@Override
	public void onVideoSizeChanged(MediaPlayer mp, int width, int height) {
		
	}

	@Override
	public void onPrepared(MediaPlayer mp) {
		
	}

	@Override
	public void onSeekComplete(MediaPlayer mp) {
		
	}
}
