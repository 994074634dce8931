/*
 * Plays soundboard audio on top of AudioService, fixing the attributes to media usage and music
 * content and supplying the action strings the base class uses. Commands reach onStartCommand
 * either as service start intents or from noisyReceiver, which calls it directly with a pause
 * action when audio becomes noisy. onStartCommand matches the action against those strings and
 * calls the matching base playback method. Audio focus goes through focusListener: the
 * AudioFocusRequest API on Android O and later, the legacy call below that. focusState records the
 * result, so a second request or abandon is skipped.
 */
package com.selrovik.ahmad;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioAttributes;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.IBinder;

/**
 * Implements an audio player for the soundboard. 
 */
public class SoundboardService extends AudioService {
	/**
	 * Built lazily and cached, so the request used to abandon focus is the same object that
	 * requested it.
	 */
	protected AudioFocusRequest focusRequest = null;
	/**
	 * Returns the audio's usage
	 */
	@Override
	final int getUsage() {
		return AudioAttributes.USAGE_MEDIA;
	}
	/**
	 * Returns the audio's content type
	 */
	@Override
	final int getContentType() {
		return AudioAttributes.CONTENT_TYPE_MUSIC;
	}
	/** Returns the audio focus request, building it on first use */
	@Override
	final AudioFocusRequest getAudioFocusRequest() {
		// Transient focus that allows ducking. It accepts delayed gain, and because it pauses when
		// ducked, focus changes go to focusListener instead of the system lowering the volume.
		if (focusRequest == null)
			focusRequest = new AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK)
                .setAudioAttributes(this.getAudioAttributes())
                .setAcceptsDelayedFocusGain(true)
                .setWillPauseWhenDucked(true)
                .setOnAudioFocusChangeListener(focusListener)
                .build();
		return focusRequest;
	}
	/** Restarts the current sound if it is already playing, then plays */
	@Override
	final void play(Intent intent) {
		// When a sound is already playing and the player reports seeking is available, it jumps
		// back to the start before the base play handles the intent.
		if (playbackState == PlaybackState.Playing && player != null && player.isCommandAvailable(Player.PlayerCommands.SEEK_TO)) {
			player.seekTo(0);
		}	
		super.play(intent);
	}
	/** Implementations of the base service's hooks **/
	@Override
	public final String getPauseAction() { return "com.example.soundapp.soundboard.action.PAUSE";}
	@Override
	public final String getStopAction() { return "com.example.soundapp.soundboard.action.STOP"; }
	@Override
	public final String getPlayAction() { return "com.example.soundapp.soundboard.action.PLAY"; }
	@Override
	public final String getSkipAction() { return "com.example.soundapp.soundboard.action.SKIP";  }
	@Override
	public final String getRewindAction() { return "com.example.soundapp.soundboard.action.REWIND"; }
	@Override
	protected final void onMessage(String msg) {}
	@Override
	protected final void onProgressUpdate(String path, long progress) {}
	@Override
	protected final void onPlaybackStopped() {}
	@Override
	protected final void onPlaybackPaused() {}
	@Override
	protected final void onPlaybackCompleted() {}
	@Override
	protected final void onPlaybackError() {}
	/** Listen to noisy audio events */
	private BroadcastReceiver noisyReceiver = new BroadcastReceiver() {
		@Override
		public final void onReceive(Context context, Intent intent) {
			// Pauses when audio becomes noisy, such as when headphones are unplugged.
			if (intent.getAction().equals(AudioManager.ACTION_AUDIO_BECOMING_NOISY)) {
				// The intent is passed straight to onStartCommand below, which dispatches only on
				// its action string.
				var i = new Intent (getPauseAction(), null, context, AudioService.class); 
				i.putExtra("com.example.soundapp.extra.IGNORE_PAUSE_IF_STOPPED", true);
				onStartCommand(i, 0, 0);
			}
		}
	};
	/** Handles intent-commands 
	 * (from intent-receivers)
	*/
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// A null intent is ignored.
		if (intent != null) {
			String action = intent.getAction();
			// Comparing the constant against the action lets a null action fall through; unknown
			// actions do nothing.
			if(getPlayAction() .equals(action)) 	 play(intent);
			else if(getPauseAction().equals(action)) pause(true);
			else if(getSkipAction() .equals(action))  skip();
			else if(getStopAction() .equals(action))  stop();
			else if(getRewindAction().equals(action)) rewind();
			else if("com.example.soundapp.soundboard.action.URL".equals(action)) 	 playUrl(intent);
			else if("com.example.soundapp.soundboard.action.PAUSE_IF_PLAYING".equals(action)) pauseIfPlaying();
			else if("com.example.soundapp.soundboard.action.PLAY_IF_PAUSED".equals  (action)) playIfPaused(intent);
		}
		// The system does not recreate the service after killing it unless a start is still
		// pending.
		return START_NOT_STICKY;
	}
	/** Requests audio focus */
	@SuppressWarnings("deprecation")
	@Override
	final void requestAudioFocus() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			// Focus is requested only when not already held and a listener exists; focusState
			// changes only if the request is granted.
			if (this.focusState != FocusState.Focused && this.focusListener != null) {
				if (this.focusListener.requestFocus(getAudioFocusRequest())) {
					this.focusState = FocusState.Focused;
				}
			}
		}
		else {
			if (this.focusState != FocusState.Focused && this.focusListener != null) {
				if (this.focusListener.requestLegacyFocus(AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK)) {
					this.focusState = FocusState.Focused;
				}
			}
		}
	}
	/**Removes audio focus*/
	@SuppressWarnings("deprecation")
	@Override
	final void abandonAudioFocus() {
		// Abandons with the cached request from getAudioFocusRequest, matching the one that gained
		// focus.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			if (this.focusState == FocusState.Focused && this.focusListener != null) {
				if (this.focusListener.abandonFocus(getAudioFocusRequest())) {
					this.focusState = FocusState.NoFocus;
				}
			}
		}
		else {
			if (this.focusState == FocusState.Focused && this.focusListener != null) {
				if (this.focusListener.abandonLegacyFocus()) {
					this.focusState = FocusState.NoFocus;					
				}
			}
		}		
	}
	@Override
	public IBinder onBind(Intent intent) {
	    // Each bind returns a new binder wrapping this service.
	    return new LocalBinder<SoundboardService>(this);
	}	
	@Override
	public void onDestroy() {
		super.onDestroy();
		// Exceptions are swallowed, for example when registration in onCreate failed and the
		// receiver was never registered.
		try {
			var context = getApplicationContext();
			context.unregisterReceiver(noisyReceiver);
		} catch (Exception ignored) {
		}
	}
	@Override
	public void onCreate() {
		super.onCreate();
		try {
			var context = getApplicationContext();
			// Registered on the application context, the same context onDestroy unregisters from.
			context.registerReceiver(noisyReceiver, new IntentFilter(AudioManager.ACTION_AUDIO_BECOMING_NOISY));
		}
		catch(Exception ignored) { }
	}
	@Override
	public void onPrepared(MediaPlayer mp) {
		// Once the MediaPlayer is prepared, the service marks itself playing, labels the
		// notification with the title plus the localized playing text, and starts the timer.
		this.setPlaybackState(PlaybackState.Playing);
		this.setNotificationText(getTitle() + " (" + getString(R.string.audio_notification_playing) + ")");
		this.startTimer();
	}
}
