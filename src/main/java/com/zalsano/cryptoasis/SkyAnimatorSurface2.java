/*
 * Animates a sky on a SurfaceView. Each render() call draws the caller's background stretched to
 * the display, tinted by a brightness that cycles slowly between day and night, and a moon that
 * fades in and arcs across the top while it is dark. A RenderingThread created with a 16 ms delay
 * drives the frames. It is started or resumed only when three flags agree: the surface exists, it
 * has dimensions, and resume() has been called. Surface callbacks and pause()/resume() set those
 * flags, and destroy() stops the thread, unregisters the callback and releases the moon bitmap.
 */
package com.zalsano.cryptoasis;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.LightingColorFilter;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.DisplayMetrics;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.zalsano.cryptoasis.main.SettingsEditor;

public class SkyAnimatorSurface2 implements SurfaceHolder.Callback,
		IPeriodicRenderer {
	protected final Object LOCK = new Object();
	private static final long TASK_DELAY = 16L;
	private static final String TAG = "Crypto.Sky2";
	private SurfaceView _surface;
	private DisplayMetrics _dm;
	private RenderingThread _thread;
	private Context _context;
	private volatile boolean _hasSurface;
	private boolean _hasDimensions;
	private boolean _canResume;
	private Bitmap _day;
	private static final int MOON_WIDTH = 40;
	private static final int OFFSET = 80;
	private static final float X_SHIFT = 90F;
	private static final int TOP = -100;
	private static final int START = 100;
	private static final double ALPHA_INCREMENT = .1;
	private static final double SCROLL_INCREMENT = .3d;
	private Bitmap _moon;
	/**
	 * _alpha is the truncated copy of _dalpha, the day level. 254 is full day and 0 full night;
	 * the moon's opacity is 255 minus this value.
	 */
	private int _alpha = 254;
	private double _dalpha = 254;
	private int _scrollPos;
	private double _dscrollPos;
	/**
	 * True while the level falls (darkening), false while it climbs back.
	 */
	private boolean _dayPart = true;

	private long _lastMeasure = 0;
	private int _frames;
	int framecounter;

	private int prevColorFilter;
	private ColorFilter prevFilter;
	private Rect noScrollSrc, noScrollDst;

	private final boolean _drawClouds = true;
	private final boolean scrollClouds = false;

	public SkyAnimatorSurface2(Context context, SurfaceView surface,
			Bitmap background) {
		_surface = surface;
		_context = context;
		paint = new Paint();
		Runtime.getRuntime().gc();
		_day = background;
		_moon = BitmapFactory.decodeResource(_context.getResources(),
				R.drawable.moon);
		_dm = new DisplayMetrics();
		((Activity) _context).getWindowManager().getDefaultDisplay()
				.getMetrics(_dm);
		paint.setAlpha(255);
		paint.setDither(true);
		paint.setFilterBitmap(true);

		_surface.getHolder().setType(SurfaceHolder.SURFACE_TYPE_NORMAL);

		// The surface may already exist when this object is built, so the flags are seeded from
		// the holder's current state as well as from the callbacks.
		_hasSurface = !_surface.getHolder().isCreating();
		_hasDimensions = _surface.getHolder().getSurfaceFrame() != null
				&& _surface.getHolder().getSurfaceFrame().width() > 0;
		_surface.getHolder().addCallback(this);
		init();
	}

	/**
	 * Nothing starts until resume() has set _canResume, because doResume checks that flag too.
	 */
	private void init() {
		if (_hasDimensions && _hasSurface) {
			_frames = 0;
			doResume();
		}
	}

	private Paint paint, moonPaint = new Paint();

	public void render() {

		if (_context == null) {
			return;
		}
		if (_day == null || _moon == null) {
			return;
		}

		SurfaceHolder holder = _surface.getHolder();

		Canvas canvas = holder.lockCanvas();
		// lockCanvas returns null when the surface is unavailable; the frame is skipped and there
		// is nothing to unlock.
		if (canvas == null) {
			return;
		}
		try {

			// brightness goes from 32 (night) to 255 (day)
			int colorFilter = (int) ((8128d + (_dalpha * 223d)) / 254d);

			// The formula maps the level linearly, e.g. 254 gives (8128 + 56642) / 254 = 255 and
			// 127 gives 36449 / 254 = 143. The level moves 0.1 per frame, so most frames reuse the
			// cached filter and a new one is built only when the integer changes.
			if (prevFilter == null || colorFilter != prevColorFilter) {

				ColorFilter filter = new LightingColorFilter(Color.argb(255,
						colorFilter, colorFilter, colorFilter), 0);
				prevColorFilter = colorFilter;
				prevFilter = filter;
				paint.setColorFilter(filter);
			}
			moonPaint.setAlpha(255 - _alpha);
			if (isDrawClouds()) {
				// Both rectangles are built once, so the background always fills the display size
				// read at construction, not the current surface frame.
				if (noScrollSrc == null) {
					noScrollSrc = new Rect(0, 0, _day.getWidth(),
							_day.getHeight());
				}
				if (noScrollDst == null) {
					noScrollDst = new Rect(0, 0, _dm.widthPixels,
							_dm.heightPixels);
				}

				canvas.drawBitmap(_day, noScrollSrc, noScrollDst, paint);
			}
			_dscrollPos += SCROLL_INCREMENT;
			_scrollPos = (int) (_dscrollPos);
			if (_scrollPos >= _dm.heightPixels) {
				_scrollPos = 0;
			}

			// The moon shows only while the day level is below 155, so the shifted nightAlpha runs
			// 1..155.
			int nightAlpha = 255 - _alpha;
			if (nightAlpha > START) {

				nightAlpha -= START;

				// While darkening, percent is shifted/155 and rises 0 to 1. While brightening, it
				// is (310 - shifted)/155 and rises from 1 toward 2, so the moon keeps moving the
				// same way instead of retracing its path.
				float percent = _dayPart ? nightAlpha : (255 - (nightAlpha + START)) + (255 - START);
				percent /= 255 - START;

				// Percent 0, 1 and 2 give angles PI, PI/2 and 0, which moves the moon from left to
				// right.
				double rad = Math.PI * (2f - percent) / 2f;

				// On a 1080-pixel-wide display, percent 1 gives x = (1040 / 2) * 1 - 90 = 430 and
				// y = 80 - 100 = -20, the top of the arc. At the ends x is -90 or 950 and y is 80.
				float x = (float) (((_dm.widthPixels - MOON_WIDTH) / 2) * (1d + Math
						.cos(rad))) - X_SHIFT;
				float y = (float) (OFFSET + (TOP * Math.sin(rad)));

				if (scrollClouds) {
					canvas.drawBitmap(_moon, x, y - _scrollPos, moonPaint);
				} else {
					canvas.drawBitmap(_moon, x, y, moonPaint);
				}
			}
			adjustAlpha();

		} finally {
			// Posting in finally keeps the canvas from staying locked if drawing throws.
			holder.unlockCanvasAndPost(canvas);
		}

		// doPause stops the thread but leaves _canResume set, so a later surface callback starts
		// it again.
		if (SettingsEditor.getDisableAnimations(_context)) {
			// just render one frame and pause, essentially
			doPause();
		}

	}

	private boolean isDrawClouds() {
		return true;
	}

	/**
	 * Moves the level by 0.1 per call. From 254 it falls until truncation reaches -1, about 2550
	 * frames, then clamps to 0 and climbs back to 254, flipping _dayPart at each end.
	 */
	private void adjustAlpha() {
		if (_dayPart) {
			_dalpha -= ALPHA_INCREMENT;
			_alpha = (int) _dalpha;
			if (_alpha <= -1) {
				_dayPart = false;
				_alpha = 0;
				_dalpha = 0;
			}
		} else {
			_dalpha += ALPHA_INCREMENT;
			_alpha = (int) _dalpha;
			if (_alpha >= 254) {
				_dayPart = true;
				_alpha = 254;
				_dalpha = 254;
			}
		}
	}

	private void checkFPS() {
		if (_lastMeasure == 0) {
			_lastMeasure = System.currentTimeMillis();
		} else {
			_frames++;
			long ticks = System.currentTimeMillis();
			if (ticks - _lastMeasure > 1000L) {
				int fps = (int) (_frames * 1000 / (ticks - _lastMeasure));
				_lastMeasure = ticks;
				_frames = 0;
			}

		}
	}

	public void stop() {
		pause();
	}

	public void pause() {
		_canResume = false;
		doPause();
	}

	private void doPause() {
		onPause();
	}

	public void resume() {
		_canResume = true;
		doResume();
	}

	/**
	 * Every flag setter leads here, so whichever of the three conditions becomes true last starts
	 * rendering.
	 */
	private void doResume() {
		if (_hasSurface && _hasDimensions && _canResume) {
			onResume();
		}
	}

	public void surfaceChanged(SurfaceHolder holder, int format, int width,
			int height) {
		_hasDimensions = true;
		init();
	}

	public void surfaceCreated(SurfaceHolder holder) {
		_hasSurface = true;
		init();
	}

	public void surfaceDestroyed(SurfaceHolder holder) {
		// The thread is paused but kept, so onResume reuses it once the surface returns.
		onPause();
		_hasSurface = false;
	}

	private void onPause() {
		if (_thread != null) {
			_thread.pause();
		}
	}

	private void onResume() {
		if (_hasSurface) {
			// Only one thread is created lazily and then reused; later resumes only call Resume on
			// it.
			if (_thread == null) {
				_thread = new RenderingThread(this, TASK_DELAY);
				_thread.start();
			}
			_thread.Resume();
		}
	}

	/**
	 * Clearing the thread reference lets a later onResume create a fresh thread. The background
	 * was passed in and is only dereferenced, while the moon decoded here is recycled.
	 */
	public void destroy() {
		stop();
		if (_thread != null) {
			_thread.interrupt();
			_thread = null;
		}
		if (_surface != null) {
			try {
				SurfaceHolder holder = _surface.getHolder();
				if (holder != null) {
					holder.removeCallback(this);
				}
			} catch (Exception e) {
			}
		}
		_context = null;
		if (_day != null) {
			_day = null;
		}

		if (_moon != null) {
			_moon.recycle();
			_moon = null;
		}
	}
}
