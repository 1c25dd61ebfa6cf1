/*
 * A music-stream audio service for a soundboard that turns incoming intents into playback commands
 * on the AudioService base class. onStartCommand matches the intent action against fixed action
 * strings and calls play, pause, skip, stop, rewind or the URL and conditional handlers. Returning
 * START_NOT_STICKY means the system does not recreate the service with a null intent after killing
 * it. play restarts a sound that is already playing by seeking to zero before handing over to the
 * base class. Once the player is prepared, the state becomes Playing, the notification shows the
 * current title and applyState runs. The playback, source and time hooks are left empty.
 */
package com.mivorio.dev598876.app709455;

import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.IBinder;

public class SoundboardService extends AudioService {

	/*
	 Overridden Methods
	*/
    @Override
	public IBinder onBind(Intent intent) {
		// Each bind returns a new ServiceBinder built with this service instance.
		return new ServiceBinder<>(this);
	}
    @Override
	public void onPrepared(MediaPlayer mp) {
		// The state is set first, so the notification text and applyState both come after the
		// player is marked Playing.
		setState(PlayerState.Playing);
        updateNotification(getCurrentTitle() + " (" + getString(R.string.audio_notification_playing) + ")");
        applyState();
	}
	@Override
	final
	protected void onPlaybackComplete () {

	}
	@Override
	protected final void onSourceChanged (String source) {

	}
	@Override
	protected final void onTimeUpdate (String url, long currentTime) {

	}
	@Override
	final int getErrorId() {
		// Kept distinct from the notification id 1 returned below.
		return 2;
	}
	@Override
	final int getNotificationId() {
		return 1;
	}
	@Override
	public final String getPlayAction () {
		return "com.mivorio.dev598876.app709455.soundboard.action.PLAY";
	}
	@Override
	public final String getPauseAction () {
		return "com.mivorio.dev598876.app709455.soundboard.action.PAUSE";
	}
	@Override
	public final String getStopAction () {
		return "com.mivorio.dev598876.app709455.soundboard.action.STOP";
	}
	@Override
	public final String getNextAction () {
		return "com.mivorio.dev598876.app709455.soundboard.action.SKIP";
	}
	@Override
	public final String getPreviousAction () {
		return "com.mivorio.dev598876.app709455.soundboard.action.REWIND";
	}
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// A null intent is ignored, and the service still returns START_NOT_STICKY.
		if (intent != null) {
			String action = intent.getAction();
			// These strings must match the get*Action values; the URL, PAUSE_IF_PLAYING and
			// PLAY_IF_PAUSED actions have no getter.
			if ("com.mivorio.dev598876.app709455.soundboard.action.PLAY".equals(action)) {
				play(intent);
			} else if ("com.mivorio.dev598876.app709455.soundboard.action.PAUSE".equals(action)) {
				pause(true);
			} else if ("com.mivorio.dev598876.app709455.soundboard.action.SKIP".equals(action)) {
				skip();
			} else if ("com.mivorio.dev598876.app709455.soundboard.action.STOP".equals(action)) {
				stop();
			} else if ("com.mivorio.dev598876.app709455.soundboard.action.REWIND".equals(action)) {
				rewind();
			} else if ("com.mivorio.dev598876.app709455.soundboard.action.URL".equals(action)) {
				handleUrl(intent);
			} else if ("com.mivorio.dev598876.app709455.soundboard.action.PAUSE_IF_PLAYING".equals(action)) {
				pauseIfPlaying();
			} else if ("com.mivorio.dev598876.app709455.soundboard.action.PLAY_IF_PAUSED".equals(action)) {
				playIfPaused(intent);
			}
		}
		return START_NOT_STICKY;
	}
	@Override
    final
	void play (Intent intent) {
		// Restart the current sound from the beginning if it is already playing
		if (state == PlayerState.Playing) {
    		if (player != null) {
                // The seek runs only when the managed player reports that SEEK_TO is allowed in
                // its current state. Otherwise play continues without rewinding.
                if (player.canPerform(ManagedMediaPlayer.Operation.SEEK_TO)) {
                    player.seekTo(0);
                }
            }
		}
		super.play(intent);
	}
	@Override
	protected final void onPlaybackPause () {

	}
	@Override
	protected final void onPlaybackStop() {

	}
	@Override
	protected final void onPlaybackStart() {

	}
	@Override
    final
	void requestAudioFocus () {
        // Returns early when focus is already held, so repeated calls do not request it again.
        if (audioFocus == AudioFocus.Focused) {
            return;
        }
        // With no helper, focus is never requested and audioFocus keeps its current value.
        if (audioFocusHelper != null) {
            if (audioFocusHelper.requestFocus(AudioManager.STREAM_MUSIC)) {
                // Focus is recorded only on success; after a refusal the request is retried on the
                // next requestAudioFocus call.
                audioFocus = AudioFocus.Focused;
            }
        }
	}
}
