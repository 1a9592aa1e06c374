/*
 * Ties a MediaPlayer's playback to the life of a SurfaceView's surface and to two user settings.
 * The surface callbacks track whether a surface exists and release the player whenever the surface
 * is created, changed or destroyed. pause, resume and stop record whether playback may go on.
 * Playback starts only once the player is prepared, a surface exists, animations are not disabled
 * and video is enabled.
 */
package com.zalsano.cryptoasis;

import android.content.Context;
import android.media.MediaPlayer;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.zalsano.cryptoasis.main.SettingsEditor;

public class CloudsSurface implements SurfaceHolder.Callback, MediaPlayer.OnPreparedListener {
	private static final String TAG = "Clouds";
	/**
	 * True from surfaceCreated until surfaceDestroyed, and every path that starts playback checks
	 * it.
	 */
	private volatile boolean _hasSurface;
	private MediaPlayer _player;
	private SurfaceView _surface;
	private Context _context;
	private volatile boolean _prepared;
	/**
	 * Set by resume() and cleared by pause() and stop(); doResume needs it together with a
	 * surface.
	 */
	private boolean _canResume;
	
	public CloudsSurface(Context context, SurfaceView target) {
		this._context = context;
		this._surface = target;
		this._surface.getHolder().addCallback(this);
		// Legacy surface type for video output into a SurfaceView; newer platform versions pick it
		// automatically.
		this._surface.getHolder().setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
	}
	
	public void stop() {
		// Only blocks a later doResume; unlike pause() it does not pause the player.
		this._canResume = false;
	}
	
	public void pause() {
		this._canResume = false;
		doPause();
	}
	
	private void doPause() {
		onPause();
	}
	
	public void resume() {
		this._canResume = true;
		doResume();
	}
	
	private void doResume() {
		if (this._hasSurface && this._canResume) { 
			onResume();
		}
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width,
			int height) {	
		init();
	}
	
	/**
	 * Drops any existing player once a surface is present, so after surfaceCreated or
	 * surfaceChanged the field is null.
	 */
	private void init() {
		if (this._hasSurface && this._player != null) {
			this._player.release();
			this._player = null;
		}
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		this._hasSurface = true;
		init();
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		onPause();
		if (this._player != null) {
			this._player.release();
			this._player = null;
		}
		this._hasSurface = false;
	}

	private void onPause() {
		if (this._player != null) {
			this._player.pause();
		}
	}
	
	private void onResume() {
		if (this._hasSurface) {
			if (this._player != null) {
				if (this._prepared) {
					// Settings are read on every call, so a changed setting takes effect at the
					// next resume.
					if (!SettingsEditor.getDisableAnimations(_context) && SettingsEditor.getVideoEnabled(_context)) {
						this._player.start();
					}
				}
			}
		}
	}
	
	public void destroy() {
		if (this._player != null) {
			this._player.release();
			this._player = null;
		}
	}

	@Override
	public void onPrepared(MediaPlayer mp) {
		// Recorded even without a surface, so a later resume can still start the prepared player.
		this._prepared = true;
		if (this._player != null && this._hasSurface) {
			if (!SettingsEditor.getDisableAnimations(_context) && SettingsEditor.getVideoEnabled(_context)) {
				this._player.start();
			}
		}
	}
}
