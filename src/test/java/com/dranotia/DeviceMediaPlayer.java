package com.dranotia;

import android.media.MediaPlayer;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.util.ReflectionHelpers;

/**
 * MediaPlayer as a device runs it (registered in robolectric.properties): a call in the wrong
 * state is reported as an error, and an error that no OnErrorListener handles goes on to the
 * completion listener, which leaves the player in whatever state it puts it in. Robolectric's own
 * shadow by default goes on with such a call, and after an error sets the error state again.
 */
@Implements(MediaPlayer.class)
public class DeviceMediaPlayer extends ShadowMediaPlayer {

	@Override
	@Implementation
	protected void __constructor__() {
		super.__constructor__();
		setInvalidStateBehavior(InvalidStateBehavior.EMULATE);
	}

	@Override
	public void invokeErrorListener(int what, int extra) {
		doStop();
		setState(State.ERROR);
		MediaPlayer.OnErrorListener listener = ReflectionHelpers.getField(this, "errorListener");
		if (listener == null || !listener.onError((MediaPlayer) ReflectionHelpers.getField(this, "player"), what, extra)) {
			invokeCompletionListener();
		}
	}
}
