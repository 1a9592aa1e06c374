package com.zalsano.cryptoasis.audio;

import android.content.Context;
import android.media.MediaPlayer;
import android.net.Uri;
import android.util.Log;

import com.zalsano.cryptoasis.R;
import com.zalsano.cryptoasis.main.SettingsEditor;

import java.io.IOException;

/**
 * Plays the theme's looped tracks while music is enabled in the settings.
 */
public class AudioManager {
	private static final String TAG = "Crypto.Audio";
	private static final int[] TRACKS = { R.raw.camels_caravan_with_bells, R.raw.winds };

	private final Context _context;
	/**
	 * One player per TRACKS entry, at the same index. A null slot means not made yet, or released.
	 */
	private final MediaPlayer[] _players = new MediaPlayer[TRACKS.length];

	public AudioManager(Context context) {
		_context = context;
	}

	/**
	 * Starts the tracks that are not playing yet, or stops them all when music is off. A track
	 * whose player can't be made stays silent.
	 */
	public void checkSettings() {
		if (SettingsEditor.getDisableMusic(_context)) {
			stop();
			return;
		}
		for (int i = 0; i < TRACKS.length; i++) {
			try {
				// Made once and kept, so repeated calls don't stack players. A failed creation
				// leaves the slot null, and the next call tries again.
				if (_players[i] == null) _players[i] = createPlayer(TRACKS[i]);
				if (!_players[i].isPlaying()) _players[i].start();
			} catch (Exception e) {
				Log.w(TAG, "Can't play track " + i, e);
			}
		}
	}

	private MediaPlayer createPlayer(int track) throws IOException {
		MediaPlayer player = new MediaPlayer();
		try {
			player.setDataSource(_context, Uri.parse("android.resource://" + _context.getPackageName() + "/" + track));
			player.setLooping(true);
			player.prepare();
			return player;
		} catch (IOException | RuntimeException e) {
			// Frees the half-made player before rethrowing, so a failure leaves nothing held.
			player.release();
			throw e;
		}
	}

	public void stop() {
		for (int i = 0; i < _players.length; i++) {
			if (_players[i] != null) {
				_players[i].stop();
				_players[i].release();
				// A released MediaPlayer can't be started again, so the slot is cleared for
				// checkSettings to make a new one.
				_players[i] = null;
			}
		}
	}
}
