/*
 * Runs a repeating day-to-night cross-fade driven by a Handler. Every _delay ms the _updater
 * runnable calls update(). update() sets the opacity of the day and night pyramid images, the moon
 * and a dark overlay from _alpha, moves the moon along an arc, and steps _alpha from 255 down to 0
 * and back. The runnable reposts itself until it is stopped or animations are disabled, and
 * resume() restarts it.
 */
package com.zalsano.cryptoasis;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.widget.AbsoluteLayout;
import android.widget.ImageView;

import com.zalsano.cryptoasis.main.SettingsEditor;

public class DayNight {
	private static final String TAG = "Crypto.Sky2";
	private ImageView _pyramidDay;
	private ImageView _pyramidNight;
	private ImageView _blackScreen;
	private ImageView _moon;
	/**
	 * Opacity of the day image, where 255 is full day; _dalpha holds the fractional value so that
	 * the 0.3 steps add up.
	 */
	private int _alpha = 255;
	private double _dalpha = 255;
	private boolean _dayPart = true;
	private Context _context;
	private volatile boolean _stopped;
	protected final Object LOCK = new Object();
	
	private Runnable _updater = new Runnable() {

		@Override
		public void run() {
			try {
				// Exceptions from update() are swallowed so that one bad frame does not end the
				// cycle.
				update();
			} catch (Exception e) {
			}
			if (!_stopped && !SettingsEditor.getDisableAnimations(_context)) {
				_handler.postDelayed(_updater, _delay);
			} else {
				// Marks the loop as stopped so that resume() knows to post it again.
				_stopped = true;
			}
		}
	};
	
	private DisplayMetrics _dm;
	private static final int OFFSET = 80;
	private static final int MOON_WIDTH = 40;
	private static final double ALPHA_INCREMENT = 0.3;
	private static final float X_SHIFT = 90;
	private static final int TOP = -100;
	private static final int START = 100;
	private long _delay = 500;
	private Handler _handler = new Handler();

	public DayNight(Context context, ImageView pyramidDay, ImageView pyramidNight, ImageView blackScreen, ImageView moon) {
		this._context = context;
		this._pyramidDay = pyramidDay;
		this._pyramidNight = pyramidNight;
		this._blackScreen = blackScreen;
		this._moon = moon;
		init();
	}

	private void init() {
		this._dm = new DisplayMetrics();
		((Activity) this._context).getWindowManager().getDefaultDisplay().getMetrics(_dm);
		
		// Night layers start invisible, and the moon is parked off-screen at minus its own size.
		this._blackScreen.setAlpha(0);
		this._pyramidNight.setAlpha(0);
		this._moon.setAlpha(0);
		_moon.setLayoutParams(new AbsoluteLayout.LayoutParams(AbsoluteLayout.LayoutParams.WRAP_CONTENT, AbsoluteLayout.LayoutParams.WRAP_CONTENT, -_moon.getWidth(), -_moon.getHeight()));
		
		this._handler.postDelayed(_updater, _delay);
	}

	private void update() {
		this._pyramidDay.setAlpha(this._alpha);
		this._pyramidNight.setAlpha(255 - this._alpha);
		this._moon.setAlpha(255 - this._alpha);
		// The overlay follows night opacity but is capped at 220, so _alpha 0 gives 220, not 255.
		this._blackScreen.setAlpha(255 - this._alpha < 220 ? 255 - this._alpha : 220);
		int alpha = 255 - this._alpha;
		// The moon moves only while night opacity is above 100.
		if (alpha > 100) {
			// Moon moves along an arc as the night deepens and fades
			float beta = 0;
			if (this._dayPart) {
				beta = alpha - 100;
			} else {
				beta = 255 - alpha + 155;
			}
			// beta runs 0 to 2 over a night: at dusk night opacity 100 to 255 gives 0 to 1, and at
			// dawn 255 down to 101 gives 410 minus opacity over 155, so about 1 to 1.99. The angle
			// then runs from pi to 0.
			beta = beta / 155;
			double moonAngle = (2 - beta) * Math.PI / 2;
			
			// At angle pi, x is minus 90 and y is 80; at pi/2, x is the half width minus 90 and y
			// is minus 20, the top of the arc.
			float x = (float)(((this._dm.widthPixels - MOON_WIDTH)/2) * (1 + Math.cos(moonAngle)) - X_SHIFT);
			float y = (float)(OFFSET + TOP * Math.sin(moonAngle));
			_moon.setLayoutParams(new AbsoluteLayout.LayoutParams(AbsoluteLayout.LayoutParams.WRAP_CONTENT, AbsoluteLayout.LayoutParams.WRAP_CONTENT, (int)x, (int)y));
		}
		adjustAlpha();
	}
	
	/**
	 * Each direction takes about 850 ticks of 0.3, roughly seven minutes at 500 ms per tick.
	 */
	private void adjustAlpha() {
		if (this._dayPart) {
			this._dalpha -= ALPHA_INCREMENT;
			this._alpha = (int)this._dalpha;
			if (this._alpha < 0) {
				this._dayPart = false;
				this._alpha = 0;
				this._dalpha = 0;
			}
		} else {
			this._dalpha += ALPHA_INCREMENT;
			this._alpha = (int)this._dalpha;
			if (this._alpha > 255) {
				this._dayPart = true;
				this._alpha = 255;
				this._dalpha = 255;
			}
		}
	}

	public void stop() {
		this._stopped = true;
	}
	
	public void pause() {
		// Same as stop(): a callback already posted still runs one update and then does not
		// repost.
		this._stopped = true;
	}
	
	public void resume() {
		// Restarts only if stopped and both settings allow it; a running cycle stops only when they
		// no longer do. A callback still pending from before the pause is dropped first.
		boolean allowed = !SettingsEditor.getDisableAnimations(_context) && SettingsEditor.getVideoEnabled(_context);
		if (_stopped && allowed) {
			_stopped = false;
			_handler.removeCallbacks(_updater);
			_handler.postDelayed(_updater, _delay);
		} else if (!_stopped && !allowed) {
			this._stopped  = true;
		}
			
	}
}
