package com.zalsano.cryptoasis;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.graphics.Point;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.PowerManager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.ContextMenu;
import android.view.Display;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.ScaleAnimation;
import android.view.animation.TranslateAnimation;
import android.widget.AbsoluteLayout;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.TextView;

import com.google.ads.AdSize;
import com.google.ads.AdView;
import com.google.android.apps.analytics.GoogleAnalyticsTracker;
import com.zalsano.cryptoasis.ad.AdConfigurator;
import com.zalsano.cryptoasis.audio.AudioManager;
import com.zalsano.cryptoasis.dialog.DialogOwnerActivity;
import com.zalsano.cryptoasis.main.MainScreen;
import com.zalsano.cryptoasis.main.SettingsEditor;
import com.zalsano.cryptoasis.quotes.CryptoSolution;
import com.zalsano.cryptoasis.quotes.Quote;
import com.zalsano.cryptoasis.quotes.QuoteCollection;
import com.zalsano.cryptoasis.tutorial.DoNothingTutorial;
import com.zalsano.cryptoasis.tutorial.ITutorial;
import com.zalsano.cryptoasis.tutorial.InitialTutorial2;
import com.zalsano.cryptoasis.tutorial.UIFeedback;
import com.zalsano.cryptoasis.undo.AssignKeyOperation;
import com.zalsano.cryptoasis.undo.UnassignKeyOperation;
import com.zalsano.cryptoasis.undo.UndoManager;
import com.zalsano.cryptoasis.undo.UndoOperationCollection;

import java.io.InputStream;
import java.util.HashMap;

/**
 * Undo operations are built with this activity, and its public assignKey and clearAssignment call
 * assignKeyChar with undo off, so replaying an undo or redo step never records a new one.
 */
public class Intro extends DialogOwnerActivity implements IKeyOperations, View.OnClickListener, UIFeedback {
	private static final String TAG = "Crypt";
	public static final int HELP_DIALOG = 0;
	private ITutorial _tutorial;
	/**
	 * Added to a character's index in the quote text to form the view id of its symbol button, so
	 * focus links can name it; the symbol at index 3 gets id 903.
	 */
	private static final int LETTER_BASE = 900;
	
	private static final int MATCHED = Color.rgb(0, 170, 0);
	/**
	 * One slot per character of the quote text, indexed by letter index; only letter positions
	 * hold a Button, while spaces, punctuation and skipped characters leave null slots, which is
	 * why the loops and isAssigned check for null.
	 */
	private Button[] _uiElements;
	/**
	 * True from the start of a fly animation until postAllAnimations; while set, dispatchKeyEvent
	 * and dispatchTouchEvent swallow every event and both key and click listeners return early.
	 */
	private boolean _inputDisabled;
	/**
	 * Written into the saved Bundle; restore rebuilds the solution only when the saved flag is
	 * true, and save writes the solution only while this is true.
	 */
	private boolean _initialised;
	private AudioManager audioManager;
	private GoogleAnalyticsTracker tracker;
	/**
	 * Created once in updateKeyboard and shared by every used key; mutate keeps the reduced alpha
	 * on this copy instead of on the drawable loaded from resources elsewhere.
	 */
	private Drawable alphaNormal;
	
	/**
	 * Receives one AssignKeyOperation or UnassignKeyOperation per user assignment and one
	 * UndoOperationCollection per reset, so a single undo can restore a whole board.
	 */
	private UndoManager _undoManager = new UndoManager();
	/**
	 * Focus moves between symbol buttons repaint the focused button together with every other
	 * button that shows the same symbol.
	 */
	private final View.OnFocusChangeListener _focusListener = new View.OnFocusChangeListener() {

		@Override
		public void onFocusChange(View v, boolean hasFocus) {
			updateRelated((Button) v, hasFocus);
		}
	};
	
	/**
	 * Started by animateScroller only when the symbols overflow the scroll view; it scrolls down
	 * and then hands over to a ScrollUpTimer.
	 */
	private CountDownTimer _scrollDownTimer;

	/**
	 * Hardware keys typed on a focused symbol button; only key-down events while input is enabled
	 * reach assignKey, and any exception is swallowed so the event is reported unhandled and
	 * passes on to default handling.
	 */
	private final View.OnKeyListener _keyListener = new View.OnKeyListener() {
		@Override
		public boolean onKey(View v, int keyCode, KeyEvent event) {
			if (event.getAction() == KeyEvent.ACTION_DOWN)
				if (!_inputDisabled)
					try {
						return assignKey(v, keyCode, event);
					}
					catch (Exception ex) { }

			return false;
		}
	};

	/**
	 * Paused, resumed and stopped with the other animations, but never assigned in this activity,
	 * so those calls only act when it is set.
	 */
	private CloudsSurface _skyVideo;
	private DayNight _dayNight;

	
	/**
	 * The wake lock is only created here; onResume acquires it and onPause releases it, so every
	 * visible period keeps the screen from dimming.
	 */
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getWindow().setFormat(PixelFormat.TRANSPARENT);
		wakeLock = ((PowerManager)getSystemService(Context.POWER_SERVICE)).newWakeLock(PowerManager.FULL_WAKE_LOCK, "DoNotDimScreen");
		
		// After a rotation that ends in portrait with an initialised saved state, the full
		// initialisation is skipped; the views are set and the saved game kept for the next one.
		if (savedInstanceState != null && savedInstanceState.getBoolean("Initialised", false) && isInPortrait()) {
			// The same layout is set as in a full start, but the quote, keyboard, menu, animation
			// and music set up in doInitialize are not built on this path.
			setContentView(R.layout.main);
			restore(savedInstanceState);
			_initialised = true;
		}
		else
			doInitialize(savedInstanceState);
	}

	/**
	 * Compares raw display width and height, so a square display counts as landscape.
	 */
	private boolean isInPortrait() {
		Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		return display.getWidth() < display.getHeight();
	}

	/**
	 * Each stage sits in its own try block so a failure does not stop the later stages. Order
	 * matters: restore must create _solution before showQuote, which only picks a fresh quote when
	 * _solution is null; layoutLetters inside showQuote sets symbolsHeight before displayKeyboard
	 * uses it in positionAd and updateScrolling; and updateDisplay needs the keyboard buttons to
	 * exist.
	 */
	private void doInitialize(Bundle savedInstanceState) {
        try {
	        setContentView(R.layout.main);
	        restore(savedInstanceState);
        }
        catch (Exception ex) {
        }
        
        try {
	        showQuote();
        }
        catch (Exception ex) {
        }
        
        try {
	        loadTheme();
	        prepareMenu();
	        displayKeyboard();
        }
        catch (Exception ex) {
        }
        
        try {
	        updateDisplay();
	        startSkyAnimation();
	        startMusic();
	        updateClouds();
        }
        catch (Exception ex) {
        }
        
        try {
			// Runs after layout so the scroll view and symbol layout sizes are already set.
			animateScroller();
		} catch (Exception e) {
		}
        
        // Outside any try, so startTime is always set before play time is first counted.
        setupTracker();
        hintAboutHinting();

	    _initialised = true;
	}

	/**
	 * Shown at most twice across games, counted in the "HintedColorHinting" preference: the
	 * counter rises for every Hard quote while below 2, even when the hint setting is off and no
	 * dialog appears. Starting at 0, the first Hard game moves it to 1, the second to 2, and from
	 * then on nothing happens.
	 */
	private void hintAboutHinting() {
        SharedPreferences settings = getSharedPreferences("Crypt", MODE_PRIVATE);
		if (_quote != null && _quote.getDifficulty() == Quote.Difficulty.Hard && settings.getInt("HintedColorHinting", 0) < 2) {
	        settings.edit().putInt("HintedColorHinting", settings.getInt("HintedColorHinting", 0) + 1).commit();
			if (SettingsEditor.getShowHint(this))
				new AlertDialog.Builder(this)
					.setMessage("If the game feels too simple for you try disabling \"Display color hint on correct matches\" in Settings")
					.setPositiveButton("Close", null)
					.setNegativeButton("Open Settings", new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							// Opening Settings this way goes through the same request code, so
							// closing Settings still triggers onSettingsChanged.
							showSettings();
						}
					})
					.create().show();			
		}
	}

	/**
	 * Tracker failures are ignored; the tutorial and normal games report their start under
	 * different categories.
	 */
	private void setupTracker() {
		try {
			tracker = MainScreen.getTracker(this);
			if (!isTutorial()) {
				tracker.trackEvent("GameResult", "Start", "", 0);
			}
			else tracker.trackEvent("Tutorial", "Start", "", 0);
		} catch (Exception ex) {
		}

		startTime = System.currentTimeMillis();
	}

	/**
	 * The AudioManager is created on the first call and reused; later calls from onResume and
	 * after Settings only ask it to check the settings again.
	 */
	private void startMusic() {
		if (audioManager == null) audioManager = new AudioManager(this);
		audioManager.checkSettings();
	}

	/**
	 * The day bitmap is decoded only when missing, because onPause recycles and clears it. The
	 * animator is built only when animations are enabled, video is off and no animator exists yet;
	 * a missing surface or holder is reported to the tracker instead of failing.
	 */
	private void startSkyAnimation() {
		if (cloudsDayBitmap == null) {
			BitmapFactory.Options options = new BitmapFactory.Options();
			// Declaring the resource as high density with inScaled on lets the decoder scale it to
			// the device's density.
			options.inDensity = DisplayMetrics.DENSITY_HIGH;
			options.inDither = true;
			options.inScaled = true;
			options.inPreferredConfig = Bitmap.Config.ARGB_8888;
			options.outHeight = getResources().getDisplayMetrics().heightPixels;
			options.outWidth = getResources().getDisplayMetrics().widthPixels;
			cloudsDayBitmap  = BitmapFactory.decodeResource(getResources(), R.drawable.background_day_320, options);
		}
		
		// _animator is null after every pause, so each resume rebuilds it here.
		if (!SettingsEditor.getDisableAnimations(this) && !SettingsEditor.getVideoEnabled(this) && (_animator == null ))
		{
			SurfaceView surface = (SurfaceView) findViewById(R.id.drawing_surface);
			try {
				if (surface != null && surface.getHolder() != null)
					_animator = new SkyAnimatorSurface2(this, surface, cloudsDayBitmap);
				else try {
					if (surface == null) tracker.trackEvent("InternalState", "Surface", "NULL", 0);
					if (surface != null && surface.getHolder() == null) tracker.trackEvent("InternalState", "SurfaceHolder", "NULL", 0);
				}
				catch (Exception ex) {}
			}
			catch (Throwable th) {
				Log.e(TAG, "Exception resuming animator", th);
			}
		}
	}

	/**
	 * When the symbol grid is taller than its scroll view, it scrolls down over 2 seconds in about
	 * ten 200 ms ticks of one tenth of the overflow each, then a ScrollUpTimer scrolls back; an
	 * overflow of 300 px moves 30 px per tick.
	 */
	private void animateScroller() {		
		final ScrollView scroll = (ScrollView) findViewById(R.id.symbolScroll);
		final ViewGroup.LayoutParams scrollParams = scroll.getLayoutParams();
		View layout = findViewById(R.id.AbsoluteLayout02);
		final FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) layout.getLayoutParams();
		if (params.height > scrollParams.height) {
			// The timer and its scroll-up follower capture scroll and both layout params, so sizes
			// are read on each tick.
			_scrollDownTimer = new CountDownTimer(2000, 200) {
				private ScrollUpTimer _scrollUp;

				@Override
				public void onFinish() {
					_scrollUp = new ScrollUpTimer(scroll, params.height - scrollParams.height);
					_scrollUp.start();
				}
				
				@Override
				public void onTick(long millisUntilFinished) {
					scroll.smoothScrollBy(0, (params.height - scrollParams.height) / 10);
				}
			};
			_scrollDownTimer.start();
		}
	}

	/**
	 * Mirror of the downward scroll: the same 2-second, 200 ms schedule with a negative step, so
	 * the view returns roughly to the top.
	 */
	private class ScrollUpTimer extends CountDownTimer {
		private final ScrollView _scroll;
		private final int _distance;

		public ScrollUpTimer(ScrollView scroll, int distance) {
			super(2000, 200);
			_scroll = scroll;
			_distance = distance;
		}

		@Override
		public void onFinish() {
		}

		@Override
		public void onTick(long millisUntilFinished) {
			// Java integer division truncates toward zero: a distance of 305 gives a step of -30
			// px.
			_scroll.smoothScrollBy(0, -_distance / 10);
		}
	}
	
	/**
	 * Holds the cipher map and the current letter assignments; null until restore or showQuote
	 * creates it, and every display method relies on it being set.
	 */
	private CryptoSolution _solution;
	/**
	 * Shared by the static clouds image and the sky animator; recycled and cleared in onPause and
	 * decoded again in startSkyAnimation.
	 */
	private Bitmap cloudsDayBitmap;
	private Quote _quote;
	private QuoteCollection _quotes;

	/**
	 * Non-null only while an animation runs; destroyed and cleared on pause and destroy, and
	 * isAnimationDisabled treats null as animations off.
	 */
	private SkyAnimatorSurface2 _animator;

	/**
	 * Keyboard keys are not focusable, so focus stays on the symbol button the player chose; the
	 * focused button's tag gives the symbol, and the tapped key's tag gives the letter ord turned
	 * into a character by Quote.ordChar. With no tagged button focused the tap does nothing.
	 */
	private final View.OnClickListener keyboardListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			if (_inputDisabled) return;
			
			try {
				View focus = getCurrentFocus();
				int ord = -1;
				if (focus instanceof Button) {
				Button bn = (Button) focus;
				if (bn.getTag() instanceof Integer) ord = ((Integer) bn.getTag()).intValue();
				}
				if (ord != -1) {
					// The tutorial hears of the letter before the assignment, with or without
					// success.
					_tutorial.letterSelected((Integer) v.getTag());
					assignKeyChar(ord, Quote.ordChar((Integer)v.getTag()), true);
				}
			}
			catch (Exception ex) {
			}
		}
	};
	
	private int getIndex(Button v) {
	for (int i = 0; i < _uiElements.length; i++)
		if (_uiElements[i] == v)
			return i;
	return -1;
	}
	
	/**
	 * Picks the background for one symbol button: hasFocus tells whether the group's currently
	 * focused button has focus, while selfFocused tells whether this button is the focused one.
	 * For an assigned, wrong symbol with hints on that is not itself focused, hasFocus true gives
	 * symbol_assigned_related_red and false gives symbol_assigned_red_unfocused; with hints off
	 * every assigned symbol gets the no-hint back.
	 */
	private int getBack(Button alpha, boolean hasFocus) {
	boolean selfFocused = alpha.isFocused();

	int back;
	if (isAssigned(alpha))
		{
		int assigned = _solution.getAssigned(getOrd(alpha));
		boolean correct = isCorrect(alpha, assigned);
		if (SettingsEditor.getShowHint(this)) {
			if (correct)
				back = R.drawable.symbol_assigned_correct_back;
			else if (selfFocused)
				back = R.drawable.symbol_assigned_back;
			else
				if (hasFocus)
					back = R.drawable.symbol_assigned_related_red;
				else
					back = R.drawable.symbol_assigned_red_unfocused;
			}
		else
			back = R.drawable.symbol_assigned_back_nohint;
	}
	else
		if (selfFocused) {
			back = R.drawable.symbol_back;
	}
		else
			back = R.drawable.symbol_focused_primary;
	return back;
	}

	private boolean isCorrect(Button alpha, Button keyboard) {
		return isCorrect(alpha, ((Integer) keyboard.getTag()).intValue());
	}

	/**
	 * The tag is the symbol's crypt ord; the assignment is correct when the assigned letter ord
	 * equals the solution's correct ord for it.
	 */
	private boolean isCorrect(Button alpha, int assignedOrd) {
		int cryptOrd = ((Integer) alpha.getTag()).intValue();
		int correctOrd = _solution.getCorrectOrd(cryptOrd);
		return assignedOrd == correctOrd;
	}

	/**
	 * An unknown button leaves index at -1, so the search then starts from the first symbol.
	 */
	private void findNextSymbol(Button alpha) {
	int index = -1;
	for (int i = 0; i < _uiElements.length; i++) {
		if (alpha == _uiElements[i]) {
	  		index = i;
	  		break;
		}
	}

	focusSymbolFrom(index);
	}

	/**
	 * Focuses the first unassigned, tagged symbol after index; if every later symbol is assigned,
	 * focus stays where it is.
	 */
	private void focusSymbolFrom(int index) {
		for (int i = index + 1; i < _uiElements.length; i++)
			if (_uiElements[i] != null && !isAssigned(_uiElements[i]))
				if (_uiElements[i] != null && _uiElements[i].getTag() != null) {
					_uiElements[i].requestFocus();
					break;
				}
	}

	/**
	 * Repaints the button and all others with the same tag. For unassigned symbols, icon mode
	 * builds layered icon drawables (current on the focused one, selected on the others) and
	 * letter mode uses plain resources; assigned symbols always go through getBack. Losing focus
	 * resets unassigned groups to their plain bases.
	 */
	protected void updateRelated(Button v, boolean hasFocus) {
		if (hasFocus) {
			if (!isAssigned(v)) {
				_tutorial.symbolSelected(getOrd(v));
				if (!SettingsEditor.getUseLetters(this)) {
					for (int i = 0; i < _uiElements.length; i++)
						if (sameSymbols(v, _uiElements[i]) && v != _uiElements[i]) {
								_uiElements[i].setBackgroundDrawable(getLayer(R.drawable.iconbaseselected, _symbolImages[getOrd(_uiElements[i])]));
					}
					v.setBackgroundDrawable(getLayer(R.drawable.iconbasecurrent, _symbolImages[getOrd(v)]));
				}
				else {
					v.setBackgroundResource(R.drawable.symbol_back);
					for (int i = 0; i < _uiElements.length; i++)
						if (sameSymbols(v, _uiElements[i]) && v != _uiElements[i]) {
							_uiElements[i].setBackgroundResource(R.drawable.symbol_focused_primary);
						}
				}
			}
			else {
				v.setBackgroundResource(getBack(v, hasFocus));
				for (int i = 0; i < _uiElements.length; i++)
					if (sameSymbols(v, _uiElements[i]) && v != _uiElements[i]) {
						_uiElements[i].setBackgroundResource(getBack(_uiElements[i], hasFocus));
			}
		}
		}
		else {
			if (!isAssigned(v)) {
				if (!SettingsEditor.getUseLetters(this)) {
					for (int i = 0; i < _uiElements.length; i++)
						if (sameSymbols(v, _uiElements[i]) && v != _uiElements[i]) {
								_uiElements[i].setBackgroundDrawable(getLayer(R.drawable.iconbase, _symbolImages[getOrd(_uiElements[i])]));
						}
					v.setBackgroundDrawable(getLayer(R.drawable.iconbase, _symbolImages[getOrd(v)]));
			}
				else {
					v.setBackgroundResource(R.drawable.symbol_back);
					for (int i = 0; i < _uiElements.length; i++)
						if (sameSymbols(v, _uiElements[i]) && v != _uiElements[i]) {
							_uiElements[i].setBackgroundResource(R.drawable.symbol_back);
		}
	}
			}
			else {
				v.setBackgroundResource(getBack(v, hasFocus));
				for (int i = 0; i < _uiElements.length; i++)
					if (sameSymbols(v, _uiElements[i]) && v != _uiElements[i]) {
						_uiElements[i].setBackgroundResource(getBack(_uiElements[i], hasFocus));
			}
		}
	}
	}

	/**
	 * Indexed by the symbol's position in the crypto map, 0 to 25, so each of the 26 positions has
	 * its own icon.
	 */
	private static final int[] _symbolImages = new int[] {
					R.drawable.icon_01,
					R.drawable.icon_02,
					R.drawable.icon_03,
					R.drawable.icon_04,
					R.drawable.icon_05,
					R.drawable.icon_06,
					R.drawable.icon_07,
					R.drawable.icon_08,
					R.drawable.icon_09,
					R.drawable.icon_10,
					R.drawable.icon_11,
					R.drawable.icon_12,
					R.drawable.icon_13,
					R.drawable.icon_14,
					R.drawable.icon_15,
					R.drawable.icon_16,
					R.drawable.icon_17,
					R.drawable.icon_18,
					R.drawable.icon_19,
					R.drawable.icon_20,
					R.drawable.icon_21,
					R.drawable.icon_22,
					R.drawable.icon_23,
					R.drawable.icon_24,
					R.drawable.icon_25,
					R.drawable.icon_26,
	};

	private Drawable loadDrawable(int resource) {
		return getResources().getDrawable(resource);
	}

	/**
	 * Throws if the button has no Integer tag; callers only pass symbol buttons, which always get
	 * one in displayLetter.
	 */
	private int getOrd(Button alpha) {
		return ((Integer) alpha.getTag()).intValue();
	}

	/**
	 * equals compares the boxed tag values, so two buttons match whenever they show the same
	 * symbol; a null second button never matches.
	 */
	private boolean sameSymbols(Button alpha, Button alpha2) {
		return alpha2 == null ? false : alpha.getTag().equals(alpha2.getTag());
	}

	/**
	 * Null or untagged buttons count as unassigned; otherwise the solution reports -1 for a symbol
	 * with no letter.
	 */
	private boolean isAssigned(Button v) {
		return v == null || v.getTag() == null ? false : _solution.getAssigned(((Integer) v.getTag()).intValue()) != -1;
	}

	/**
	 * Releases the ad first, then stops the animator, day-night effect and music that may still
	 * hold resources.
	 */
	protected void onDestroy() {
		if (adView != null) adView.destroy();
		super.onDestroy();
		if (_animator != null) {
			_animator.destroy();
			_animator = null;
		}
		if (_dayNight != null) _dayNight.stop();
		if (audioManager != null) audioManager.stop();
	}

	/**
	 * The animator is destroyed rather than paused and rebuilt in onResume through resumeAnimator.
	 * The clouds view is cleared before the bitmap is recycled, because drawing a recycled bitmap
	 * throws.
	 */
	protected void onPause() {
		super.onPause();
		// Pairs with the acquire in onResume; each pause releases the hold taken by the matching
		// resume.
		wakeLock.release();
		if (_animator != null) {
			_animator.destroy();
			_animator = null;
		}

		if (cloudsDayBitmap != null) {
			ImageView im = (ImageView) findViewById(R.id.clouds);
			im.setImageBitmap(null);
			cloudsDayBitmap.recycle();
			cloudsDayBitmap = null;
		}

		if (_skyVideo != null) _skyVideo.stop();
		if (_dayNight != null) _dayNight.stop();
		if (audioManager != null) audioManager.stop();
		if (tracker != null) tracker.dispatch();
		
		// Whole seconds since the last start or resume are added, and counting starts again so a
		// save after the pause does not add them twice; onResume resets startTime.
		duration += (System.currentTimeMillis() - startTime) / 1000;
		startTime = System.currentTimeMillis();
	}

	protected void onRestart() {
		super.onRestart();
	}

	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	/**
	 * Only a Bundle saved after full initialisation restores anything: the solution's assignments
	 * and the play time in seconds.
	 */
	private void restore(Bundle savedInstanceState) {
		if (savedInstanceState != null) {
			boolean initialised = savedInstanceState.getBoolean("Initialised", false);
			if (initialised) {
				if (_solution == null) _solution = new CryptoSolution();
				_solution.restore(savedInstanceState);

				duration = savedInstanceState.getInt("Duration");
			}
		}

	}

	private PowerManager.WakeLock wakeLock;
	/**
	 * Whole seconds of play accumulated over earlier visible periods; the running period since
	 * startTime is added on pause and save.
	 */
	private int duration;
	private AdView adView;
	/**
	 * Pixel height taken by the ad and its top border; stays 0 until positionAd places an ad, so
	 * layout code then reserves no room for it.
	 */
	private int adHeight;
	/**
	 * Start of the current counted period in milliseconds; reset on start, resume and after each
	 * pause adds to duration.
	 */
	private long startTime;
	private final AdConfigurator adder = new AdConfigurator();

	/**
	 * displayKeyboard runs again so a keyboard visibility change made in Settings takes effect;
	 * resumeAnimator rebuilds the animator destroyed in onPause.
	 */
	protected void onResume() {
		super.onResume();
		wakeLock.acquire();
		try {
			displayKeyboard();
		}
		catch (Exception ex) { }
		
		resumeAnimator();
		startMusic();
		updateClouds();
		startTime = System.currentTimeMillis();
	}

	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		save(outState);
	}

	/**
	 * The running period is added only to the saved value, not to the field: with duration 120 and
	 * 45 seconds since startTime, 165 is saved.
	 */
	private void save(Bundle outState) {
		outState.putBoolean("Initialised", _initialised);
		outState.putInt("Duration", duration + (int) ((System.currentTimeMillis() - startTime) / 1000));

		// Skipped before initialisation finishes, when _solution may still be null.
		if (_initialised) _solution.save(outState);
	}

	@Override
	protected void onStart() {
		super.onStart();
	}

	protected void onStop() {
		super.onStop();
	}

	public void onWindowAttributesChanged(WindowManager.LayoutParams params) {
		super.onWindowAttributesChanged(params);
	}

	/**
	 * All eight menu buttons send clicks to onClick, which switches on the view id.
	 */
	private void prepareMenu() {
		View item;
		item = findViewById(R.id.bnReset);
		item.setOnClickListener(this);

		item = findViewById(R.id.bnRedo);
		item.setOnClickListener(this);

		item = findViewById(R.id.bnUnassign);
		item.setOnClickListener(this);

		item = findViewById(R.id.bnUndo);
		item.setOnClickListener(this);

		item = findViewById(R.id.bnHelp);
		item.setOnClickListener(this);

		item = findViewById(R.id.bnShowHint);
		item.setOnClickListener(this);

		item = findViewById(R.id.bnSettings);
		item.setOnClickListener(this);

		item = findViewById(R.id.bnExit);
		item.setOnClickListener(this);
	}

	/**
	 * Menu key-down toggles the in-game menu. Back key-down closes the menu if it is open and
	 * otherwise undoes the last move, so the Back key is consumed and never leaves this screen;
	 * leaving goes through the menu's Exit.
	 */
	public boolean dispatchKeyEvent(KeyEvent event) {
		if (_inputDisabled) return true;
		try {
			if (event.getKeyCode() == KeyEvent.KEYCODE_MENU) {
		if (event.getAction() == KeyEvent.ACTION_DOWN) {
			showHideMenu();
  			return true;
		}
			}
			else if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
				if (event.getAction() == KeyEvent.ACTION_DOWN) {
					View menu = findViewById(R.id.menu);
					if (menu != null && menu.getVisibility() == View.VISIBLE)
						hideMenu();
					else {
						try {
						tracker.trackEvent("GameAction", "Undo", "FromBack", 0);
						} catch (Exception ex) { }
						performUndo();
					}
  	  				return true;					
				}
			}
		}
		catch (Throwable ex) { }
		return super.dispatchKeyEvent(event);
	}

	private void showHideMenu() {
	View menu = findViewById(R.id.menu);
	if (menu != null) {
		if (menu.getVisibility() == View.VISIBLE) {
			hideMenu();
		} else {
			showMenu();
		}
	}
	}

	/**
	 * Touches are dropped while a letter animation runs, so the board cannot change mid-animation.
	 */
	public boolean dispatchTouchEvent(MotionEvent ev) {
		if (_inputDisabled) return true;
		return super.dispatchTouchEvent(ev);
	}

	/**
	 * The ad is hidden while the menu shows, and the menu is raised above its siblings so nothing
	 * covers it.
	 */
	private void showMenu() {
		try {
			tracker.trackEvent("Menu", "Select", "GameField", 0);
		}
		catch (Exception ex) {}
		
		View menu = findViewById(R.id.menu);
		if (menu != null) {
			if (adView != null) adView.setVisibility(View.INVISIBLE);
			menu.setVisibility(View.VISIBLE);
			menu.getParent().bringChildToFront(menu);
		}
	}

	private void hideMenu() {
	  View menu = findViewById(R.id.menu);
	  if (menu != null) {
		  if (adView != null) adView.setVisibility(View.VISIBLE);
		  menu.setVisibility(View.GONE);
	  }
	}

	private void loadTheme() {
		MainScreen.Theme theme = (MainScreen.Theme) getIntent().getExtras().get("Theme");
	}

	/**
	 * Puts the correct letter on the focused symbol without recording an undo step, so undo cannot
	 * remove a hint; a symbol already holding its correct letter is left alone.
	 */
	private void showHint() {
	View focus = getCurrentFocus();
	int ord = -1;
	if (focus instanceof Button) {
		Button bn = (Button) focus;
		if (bn.getTag() instanceof Integer)
			ord = ((Integer) bn.getTag()).intValue();
	}
	if (ord != -1)
	  if (_solution.getAssigned(ord) != _solution
	      .getCorrectOrd(ord))
		assignKeyChar(ord, Quote.ordChar(_solution
	    .getCorrectOrd(ord)), false);
	}

	/**
	 * A space character means unassign in assignKeyChar; symbols with no letter are skipped.
	 */
	private void unassignFocused() {
	View focus = getCurrentFocus();
	int ord = -1;
	if (focus instanceof Button) {
		Button bn = (Button) focus;
		if (bn.getTag() instanceof Integer)
			ord = ((Integer) bn.getTag()).intValue();
	}
	if (ord != -1)
	  if (_solution.getAssigned(ord) != -1)
		assignKeyChar(ord, ' ', true);
	}

	/**
	 * Static so any Activity can show help; only when called from this activity are the animations
	 * paused and then resumed when the dialog closes.
	 */
	public static void showHelp(final Activity context) {
		try {
			if (context instanceof Intro)
				((Intro) context).pauseAnimator();

			ThemedDialog2 dialog = new ThemedDialog2(context, ThemedDialog.Size.Big, "Help", new ThemedDialog2.AssetWrapper("help.txt"));
			dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
				public void onDismiss(DialogInterface dialog) {
					if (context instanceof Intro)
						((Intro) context).resumeAnimator();
				}
			});
			dialog.show();
		}
		catch (Exception ex) { }
	}

	/**
	 * startSkyAnimation runs first so an animator destroyed by onPause is rebuilt before it is
	 * resumed.
	 */
	protected void resumeAnimator() {
		startSkyAnimation();

		if (!SettingsEditor.getDisableAnimations(this)) {
			if (_animator != null) _animator.resume();
			if (_skyVideo != null) _skyVideo.resume();
			if (_dayNight != null) _dayNight.resume();
		}
	}

	private void pauseAnimator() {
		if (_animator != null) _animator.pause();
		if (_skyVideo != null) _skyVideo.pause();
		if (_dayNight != null) _dayNight.pause();
	}

	/**
	 * Every current assignment is recorded as one UnassignKeyOperation inside a single collection,
	 * so one undo brings the whole board back. Keys are then re-enabled, the display refreshed and
	 * focus set on the first unassigned symbol.
	 */
	private void performReset() {
	UndoOperationCollection col = new UndoOperationCollection();

	for (Integer ord : _solution.getAssignments()) {
	    int val = _solution.getAssigned(ord);
	    col.add(new UnassignKeyOperation(ord, Quote.ordChar(val),
	    		this));
	}
	_undoManager.recordOperation(col);

		_solution.clearAssignments();
	for (Button bn : _keyboardButtons) {
	    bn.setEnabled(true);
	    bn.setBackgroundResource(R.drawable.alpha_background);
	    bn.setFocusable(false);
	    bn.setFocusableInTouchMode(false);
	    bn.setClickable(true);
	}
	
	updateDisplay();
	focusSymbolFrom(-1);

	_tutorial.reset();
	}

	/**
	 * Redo and undo replay through assignKey and clearAssignment, so the display is refreshed
	 * afterwards.
	 */
	private void performRedo() {
		_undoManager.redo();
		updateDisplay();
	}

	private void performUndo() {
	_undoManager.undo();
		updateDisplay();
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
		onCreateOptionsMenu(menu);
	}
	
	private AbsoluteLayout _keyboard;
	private Button[] _keyboardButtons;
	private int _keyboardHeight;

	/**
	 * Layered icon drawables kept per base kind and read by icon resource id in getLayer.
	 */
	private HashMap<Integer, Drawable> _baseSelectedDrawables = new HashMap<Integer, Drawable>();
	private HashMap<Integer, Drawable> _baseRelatedDrawables = new HashMap<Integer, Drawable>();
	private HashMap<Integer, Drawable> _baseDrawables = new HashMap<Integer, Drawable>();
	private int symbolsHeight;

	/**
	 * The keyboard is built only on the first call; later calls, such as from onResume, only
	 * reapply its visibility, the ad placement and the scrolling area.
	 */
	private void displayKeyboard() {
		if (_keyboard == null) {
			_keyboard = new AbsoluteLayout(this);

			DisplayMetrics dm = new DisplayMetrics();
			getWindowManager().getDefaultDisplay().getMetrics(dm);

			dm.heightPixels = screenHeight();
			
			_keyboardButtons = new Button[26];

			// At most 13 keys a row, fewer when the screen is narrow: a 480 px width with 36 px
			// keys gives min(13, 470 / 36) = 13, and 320 px gives 310 / 36 = 8.
			int buttonsInARow = Math.min(13, (dm.widthPixels - 10) / keyLetterWidth());
			// Rounds 26 / buttonsInARow up: with 8 per row, (7 + 26) / 8 = 4 rows; the extra 6 px
			// pad the bottom.
			_keyboardHeight = keyLetterHeight()
					* ((buttonsInARow - 1 + 26) / buttonsInARow) + 6;
			for (int i = 0; i < 26; i++) {

				Button bn = new Button(this);
				_keyboardButtons[i] = bn;
				bn.setText("" + Quote.ordChar(i));
				bn.setFocusable(false);

				bn.setLayoutParams(new AbsoluteLayout.LayoutParams(keyLetterWidth(), keyLetterHeight(), keyLetterWidth()
						* (i % buttonsInARow), keyLetterHeight() * (i / buttonsInARow)));
						bn.setTag(i);

				bn.setBackgroundResource(R.drawable.alpha_background);
				bn.setPadding(0, 0, 0, 0);
				_keyboard.addView(bn);
				bn.setOnClickListener(keyboardListener);
				bn.setTextSize(TypedValue.COMPLEX_UNIT_PX, lettersTextSize());
			}

			AbsoluteLayout layout = (AbsoluteLayout) findViewById(R.id.alKeyboard);
			// Centred horizontally and placed flush with the bottom of screenHeight;
			// adjustKeyboard may move it up above an ad.
			_keyboard.setLayoutParams(new AbsoluteLayout.LayoutParams(keyLetterWidth() * buttonsInARow,
					_keyboardHeight, (dm.widthPixels - keyLetterWidth() * buttonsInARow) / 2, dm.heightPixels
					- _keyboardHeight));

			_keyboard.setVisibility(SettingsEditor.getShowKeyboard(this) ? View.VISIBLE : View.INVISIBLE);
			layout.addView(_keyboard);
			positionAd();
			updateScrolling();
		}
		else {
			_keyboard.setVisibility(SettingsEditor.getShowKeyboard(this) ? View.VISIBLE : View.INVISIBLE);
			positionAd();
			updateScrolling();
		}
	}

	/**
	 * Skipped in the tutorial. An ad is created once, and only when the symbols, keyboard, banner
	 * and border fit the screen with the keyboard showing, or when the keyboard is hidden. Wider
	 * screens get bigger formats: over 800 dp with enough room gives a leaderboard, over 500 dp
	 * with room gives an IAB banner, otherwise a standard banner.
	 */
	private void positionAd() {
		if (!isTutorial()) {
			int scrHeight = screenHeight();
			int borderHeight = getResources().getDimensionPixelSize(R.dimen.game_ad_m_top);
			float density = getResources().getDisplayMetrics().density;
			// Reads as (fits and keyboard visible) or keyboard hidden.
			if (symbolsHeight + _keyboardHeight < scrHeight  - (int) (AdSize.BANNER.getHeight() * density) - borderHeight && isKeyboardVisible()
					|| !isKeyboardVisible())
			if (adView == null) {
				int heightDelta = isKeyboardVisible() ? _keyboardHeight : 0;
				// Free height left for the ad, converted from pixels to dp so it compares with
				// AdSize heights.
				int rest = (int) ((scrHeight - (symbolsHeight + heightDelta + borderHeight)) / density);
				int widthDp = (int) (getResources().getDisplayMetrics().widthPixels / density); 
				AdSize adSize;
				if (widthDp > 500) {
					if (widthDp > 800 && rest > AdSize.IAB_LEADERBOARD.getHeight()) adSize = AdSize.IAB_LEADERBOARD;
					else if (rest > AdSize.IAB_BANNER.getHeight()) adSize = AdSize.IAB_BANNER;
					else adSize = AdSize.BANNER;
				}
				else adSize = AdSize.BANNER;
				
				AbsoluteLayout layout = (AbsoluteLayout) findViewById(R.id.alKeyboard);
				adView = new AdView(this, adSize, "YOUR_AD_UNIT_ID");
				
				AbsoluteLayout.LayoutParams params = new AbsoluteLayout.LayoutParams(
						ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT,
						(int) (getResources().getDisplayMetrics().widthPixels - adSize.getWidth() * density)
						/ 2, scrHeight - (int) (adSize.getHeight() * density));
				adView.setLayoutParams(params);
				layout.addView(adView);
				adder.requestAd(adView, adSize, "554534","FFFFFF", "CCCCCC");
				// Recorded so adjustKeyboard and updateScrolling reserve the ad's height plus its
				// border.
				adHeight = (int) (adSize.getHeight() * density) + borderHeight;
			}
			
			adjustKeyboard();
		}
	}

	/**
	 * Moves the keyboard up to sit right above the ad: with screenHeight 800, adHeight 80 and
	 * keyboard height 110 it lands at y = 610.
	 */
	private void adjustKeyboard() {
		if (adHeight != 0 && isKeyboardVisible()) {
			AbsoluteLayout.LayoutParams params = (AbsoluteLayout.LayoutParams) _keyboard
					.getLayoutParams();
			params.y = screenHeight() - adHeight - _keyboardHeight;
			_keyboard.setLayoutParams(params);
		}
	}

	private boolean isKeyboardVisible() {
		return _keyboard.getVisibility() == View.VISIBLE;
	}

	/**
	 * On API 11 and later, 50 px are taken off the display height before any layout uses it.
	 */
	private int screenHeight() {
		int res = getResources().getDisplayMetrics().heightPixels;
		if (isHoneycomb()) res -= 50;
		return res;
	}

	private boolean isHoneycomb() {
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB;
	}

	private int keyLetterHeight() {
		if (SettingsEditor.getLettersSmall(this)) return (int) getResources().getDimension(R.dimen.key_letter_height_s);
		else return (int) getResources().getDimension(R.dimen.key_letter_height_l);
	}

	private int keyLetterWidth() {
		if (SettingsEditor.getLettersSmall(this)) return (int) getResources().getDimension(R.dimen.key_letter_width_s);
		else return (int) getResources().getDimension(R.dimen.key_letter_width_l);
	}

	/**
	 * When the symbols fit above keyboard and ad, on releases after API 10 and outside the
	 * tutorial, the scroll view is sized to the symbols and centred with equal margins; otherwise
	 * it fills the remaining height less 3 px. The letters layout is then raised so the keyboard
	 * is drawn over the symbols.
	 */
	private void updateScrolling() {
		final ScrollView scroll = (ScrollView) findViewById(R.id.symbolScroll);
		int delta = isKeyboardVisible() ? _keyboardHeight : 0;
		if (!isTutorial() && symbolsHeight < screenHeight() - adHeight - delta && Build.VERSION.SDK_INT > Build.VERSION_CODES.GINGERBREAD_MR1) {
			FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
					ViewGroup.LayoutParams.MATCH_PARENT, symbolsHeight);
			// With screenHeight 800, no ad, keyboard 110 and symbols 400, each margin is (800 - 0
			// - 110 - 400) / 2 = 145.
			int margin = (screenHeight() - adHeight - delta - symbolsHeight) / 2;
			params.topMargin = margin;
			params.bottomMargin = margin;
			scroll.setLayoutParams(params);
		}
		else {
			FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
					ViewGroup.LayoutParams.MATCH_PARENT, screenHeight() - (delta + 3) - adHeight);
			scroll.setLayoutParams(params);

		}
		
		View lettersLayout = findViewById(R.id.alKeyboard);
		if (lettersLayout != null)
			if (lettersLayout.getParent() != null)
			lettersLayout.getParent().bringChildToFront(lettersLayout);
	}

	/**
	 * The "Quote" extra of 0 marks the tutorial; the Intent must carry extras.
	 */
	private boolean isTutorial() {
		return getIntent().getExtras().getInt("Quote") == 0;
	}

	/**
	 * A restored solution supplies its own quote; otherwise a quote is picked from the Intent.
	 * Without hyphenation the quote is adjusted to the number of symbols that fit a row, with
	 * hyphenation it is restored to its stored form, and a new solution is built from it.
	 */
	private void showQuote() {
	_quotes = QuoteCollection.getInstance(this);
	if (_solution == null) {
		_quote = pickAQuote(_quotes);

			if (!SettingsEditor.getHyphenation(this)) {
				DisplayMetrics dm = new DisplayMetrics();
				getWindowManager().getDefaultDisplay().getMetrics(dm);

				int widthInSymbols = (dm.widthPixels - 5)
						/ letterWidthWithBorder();
				_quote.adjustQuoteWithoutHyphenation(widthInSymbols);
		} else _quote.restoreQuote();
			_solution = new CryptoSolution(_quote);
	}
	else _quote = _solution.getQuote();

	int[] ords = _solution.cryptoMap();

	// Sets symbolsHeight and fills _uiElements, which showTutorial and later layout rely on.
	layoutLetters(_quote, ords);
	
		if (isTutorial())
		showTutorial();
		else _tutorial = new DoNothingTutorial();
	}

	/**
	 * The tutorial starts on the first symbol and only begins when the intro dialog closes; the
	 * intro text is whatever one read of up to 1024 bytes returns, decoded as ASCII.
	 */
	private void showTutorial() {
		_tutorial = new InitialTutorial2(this, _solution, getOrd(_uiElements[0]));

		findViewById(R.id.tutorialHint).setVisibility(View.VISIBLE);
		try {
			InputStream st = getAssets().open("intro.txt");
			byte[] buf = new byte[1024];
			int n;
			try {
				n = st.read(buf, 0, buf.length);
			} finally {
				st.close();
			}
			String text = new String(buf, 0, n, "ASCII");

			ThemedDialog2 dialog = new ThemedDialog2(this, ThemedDialog.Size.Big,
					"Introduction", text);
			dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
				public void onDismiss(DialogInterface dialog) {
					_tutorial.start();
				}
			});
			dialog.show();
		}
		catch (Exception ex) { }
	}

	/**
	 * letterIndex walks every character and indexes _uiElements, while posIndex counts only
	 * positions placed on the grid. With 10 symbols a row and a space at index 10 skipped,
	 * posIndex stays one behind letterIndex from then on.
	 */
	private void layoutLetters(Quote quote, int[] ords) {

	DisplayMetrics dm = new DisplayMetrics();
	getWindowManager().getDefaultDisplay().getMetrics(dm);
	dm.heightPixels = screenHeight();
	// The 5 px left over for the borders match the left offset in getLetterLocation.
	int limitSymbolsInRow = (dm.widthPixels - 5) / letterWidthWithBorder();

	String text = quote.getText();
	Button prev = null;
	// Sized to the whole text so letter index maps straight to a slot; non-letter slots remain
	// null.
	_uiElements = new Button[text.length()];

	int posIndex = 0;
	for (int letterIndex = 0; letterIndex < text.length(); letterIndex++) {
		char ch = text.charAt(letterIndex);
		// without hyphenation a space at the start of a row is skipped
		if (letterIndex % limitSymbolsInRow == 0 && ch == ' ' && !SettingsEditor.getHyphenation(this))
	    continue;

		// -1 for characters without a cipher symbol, which are drawn as plain text tiles.
		int lookup = lookup(ords, text.charAt(letterIndex));

		// The last character counts as having space to its right, so a hyphen is never drawn after
		// it.
		boolean hasRightSpace = true;
	if (letterIndex < text.length() - 1
		&& text.charAt(letterIndex + 1) != ' ')
	    hasRightSpace = false;

		if (lookup != -1) {
				prev = displayLetter(prev, letterIndex, posIndex, lookup, hasRightSpace);
			}
		else {

				displayExplicit(letterIndex, posIndex, text.charAt(letterIndex), hasRightSpace);
			}

		posIndex++;
	}

	View layout = findViewById(R.id.AbsoluteLayout02);

		// Rows are the text length divided by symbols per row, rounded up: 45 characters at 10 a
		// row give 5 rows, plus 6 px.
		symbolsHeight = letterHeightWithBorder()
				* ((text.length() + limitSymbolsInRow - 1) / limitSymbolsInRow)
				+ 6;
		FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
				dm.widthPixels, symbolsHeight);
	layout.setLayoutParams(params);
	}

	private void debugDump(int[] ords) {
		StringBuilder str = new StringBuilder();
		for (int i = 0; i < ords.length; i++) {
			int val = ords[i];
			if (val < 10 && val >= 0) str.append(val)
					.append(' ');
			else
				str.append(val);
			str.append(' ');
		}
	}

	/**
	 * Non-letter characters are fixed, non-focusable text tiles; a space draws nothing but still
	 * took its grid position.
	 */
	private void displayExplicit(int letterIndex, int posIndex, char ch, boolean hasRightSpace) {
		if (ch != ' ') {
			Point p = getLetterLocation(posIndex, hasRightSpace);
			TextView bn = new TextView(this);
			bn.setTextSize(TypedValue.COMPLEX_UNIT_PX, lettersTextSize());
			bn.setTextColor(Color.BLACK);
			bn.setTypeface(Typeface.DEFAULT_BOLD);
			bn.setText("" + ch);
			bn.setGravity(Gravity.CENTER);
			bn.setBackgroundResource(SettingsEditor.getShowHint(this) ? R.drawable.rightselected_alphabet_base : R.drawable.symbol_assigned);

			AbsoluteLayout.LayoutParams layoutParams = new AbsoluteLayout.LayoutParams(letterWidth(),
					letterHeight(), p.x, p.y);

			bn.setLayoutParams(layoutParams);
			AbsoluteLayout layout = (AbsoluteLayout) findViewById(R.id.AbsoluteLayout02);
			layout.addView(bn);

			produceHyphen(hasRightSpace, p, bn, layout, letterIndex);
		}
	}

	/**
	 * Linear search returning the position in ords that holds the character's ord: if ords[4]
	 * holds it, the result is 4, which becomes the button tag and the index into _symbolImages.
	 */
	private int lookup(int[] ords, char ch) {
		int ord = Quote.charOrd(ch);
		if (ord != -1)
			for (int i = 0; i < ords.length; i++) {
	    if (ords[i] == ord) return i;
		} else
			return -1;
	return -1;
	}

	/**
	 * prev is the symbol button before this one; their left and right focus links are chained
	 * through the ids, and the new button is returned to become the next prev.
	 */
	private Button displayLetter(Button prev, int letterIndex, int i, int lookup, boolean hasRightSpace) {

	Point p = getLetterLocation(i, hasRightSpace);

	Button bn = new Button(this);
		bn.setId(letterIndex + LETTER_BASE);

	AbsoluteLayout.LayoutParams layoutParams = new AbsoluteLayout.LayoutParams(letterWidth(), letterHeight(),
			p.x, p.y);

	bn.setLayoutParams(layoutParams);
	AbsoluteLayout layoutLetters = (AbsoluteLayout) findViewById(R.id.AbsoluteLayout02);
	layoutLetters.addView(bn);
	_uiElements[letterIndex] = bn;
	bn.setFocusable(true);
	bn.setFocusableInTouchMode(true);
	bn.setClickable(true);
	bn.setTextSize(TypedValue.COMPLEX_UNIT_PX, lettersTextSize());

	bn.setOnKeyListener(_keyListener);
	bn.setOnFocusChangeListener(_focusListener);

	// The tag is the crypto-map position every other method reads back through getOrd.
	bn.setTag(lookup);

	    if (!SettingsEditor.getUseLetters(this)) bn.setBackgroundDrawable(getLayer(R.drawable.iconbase, _symbolImages[lookup]));
	else {
		bn.setBackgroundResource(R.drawable.symbol_back);
		// Letter mode shows the cipher letter for the symbol in white; once a letter is assigned
		// updateLetter shows it in black.
		bn.setText(""+(char)('A' + lookup));
		bn.setTextColor(Color.WHITE);
		bn.setTypeface(Typeface.DEFAULT_BOLD);
	}
	if (prev != null) {
	    prev.setNextFocusRightId(bn.getId());
	    bn.setNextFocusLeftId(prev.getId());
	}

	    produceHyphen(hasRightSpace, p, bn, layoutLetters, letterIndex);
	return bn;
	}

	private int letterWidth() {
		if (SettingsEditor.getLettersSmall(this)) return (int) getResources().getDimension(R.dimen.letter_width_s);
		else return (int) getResources().getDimension(R.dimen.letter_width_l);
	}

	private float lettersTextSize() {
		return getResources().getDimension(R.dimen.letters_text_size);
	}

	/**
	 * Builds a two-layer drawable, base image below and symbol icon on top; a base other than the
	 * three known ones throws.
	 */
	private Drawable getLayer(int base, int iconId) {
		Drawable drawable = null;
		if (base == R.drawable.iconbase) {
			drawable = _baseDrawables.get(iconId);
			if (drawable == null)
				drawable = new LayerDrawable(new Drawable[] {
			loadDrawable(R.drawable.symbol_default),
			loadDrawable(iconId) });
			_baseDrawables.put(base, drawable);
		}
		else if (base == R.drawable.iconbaseselected) {
			drawable = _baseSelectedDrawables.get(iconId);
			if (drawable == null)
				drawable = new LayerDrawable(new Drawable[] {
			loadDrawable(R.drawable.iconbaseselected4),
			loadDrawable(iconId) });
			_baseSelectedDrawables.put(base, drawable);
		}
		else if (base == R.drawable.iconbasecurrent) {
			drawable = _baseRelatedDrawables.get(iconId);
			if (drawable == null)
				drawable = new LayerDrawable(new Drawable[] {
			loadDrawable(R.drawable.iconbasecurrent4),
			loadDrawable(iconId) });
			_baseRelatedDrawables.put(base, drawable);
		}
		else throw new RuntimeException("Wrong base");
		return drawable;
	}

	/**
	 * A hyphen is drawn just right of the last symbol in a row when the word goes on and
	 * hyphenation is on. Characters are only skipped without hyphenation, so letterIndex equals
	 * the grid position whenever a hyphen can appear.
	 */
	private void produceHyphen(boolean hasRightSpace, Point p, View bn, AbsoluteLayout layoutLetters,
		int letterIndex) {
	if (!hasRightSpace && SettingsEditor.getHyphenation(this))
		if (isLastSymbolInRow(bn, letterIndex)) {
	    AbsoluteLayout.LayoutParams hyphenParams = new AbsoluteLayout.LayoutParams(hyphenWidth(),
                letterHeight(), p.x + letterWidthWithBorder(), p.y + 3);
	    TextView hy = new TextView(this);
	    hy.setText("-");
	    hy.setTypeface(Typeface.DEFAULT_BOLD);
	    hy.setTextSize(TypedValue.COMPLEX_UNIT_PX, lettersTextSize());
	    hy.setTextColor(Color.WHITE);

	    hy.setLayoutParams(hyphenParams);
	    layoutLetters.addView(hy);
	    hy.setFocusable(false);
	    hy.setEnabled(false);
		}
	}

	/**
	 * Adds 5% for the gap between symbols: a 40 px symbol takes 42 px.
	 */
	private int letterWidthWithBorder() {
		return letterWidth() * 105 / 100;
	}

	private int letterHeight() {
		if (SettingsEditor.getLettersSmall(this)) return (int) getResources().getDimension(R.dimen.letter_height_s);
		else return (int) getResources().getDimension(R.dimen.letter_height_l);
	}

	private int hyphenWidth() {
		return (int) getResources().getDimension(R.dimen.hyphen_width);
	}

	/**
	 * True for the last column: with 10 symbols a row, index 19 gives 19 % 10 = 9, the last slot.
	 */
	private boolean isLastSymbolInRow(View v, int alphaIndex) {
	DisplayMetrics dm = new DisplayMetrics();
	getWindowManager().getDefaultDisplay().getMetrics(dm);
	int limitSymbolsInRow = (dm.widthPixels - 5) / letterWidthWithBorder();
	return (alphaIndex % limitSymbolsInRow == limitSymbolsInRow - 1);
	}

	/**
	 * The symbol comes from the focused button's tag and the letter from the key's Unicode
	 * character; the tutorial is told of the letter before assignKeyChar runs.
	 */
	private boolean assignKey(View v, int keyCode, KeyEvent event) {
	int ord = ((Integer) ((Button) v).getTag()).intValue();

	char c = (char) event.getUnicodeChar();
	_tutorial.letterSelected(Quote.charOrd(c));
	
	return assignKeyChar(ord, c, true);
	}

	public void assignKey(int ord, char c) {
	assignKeyChar(ord, c, false);
	}
	
	/**
	 * The character argument is ignored: a space always goes to assignKeyChar, which unassigns the
	 * symbol without recording undo.
	 */
	public void clearAssignment(int ord, char c) {
		_tutorial.letterSelected(Quote.charOrd(' '));
		assignKeyChar(ord, ' ', false);
	}

	/**
	 * A letter is held by at most one symbol: if it already sits on another symbol, that symbol is
	 * cleared first without an undo record. When the solution accepts the assignment, the fly
	 * animation starts, the key of the letter this symbol held before is enabled again and, if
	 * asked, an undo step is recorded. A space unassigns; a symbol holding 'E' that gets 'T' from
	 * another symbol frees 'E' and empties the other.
	 */
	private boolean assignKeyChar(int ord, char c, boolean undo) {
		int code = Quote.charOrd(c);
	    int assigned = _solution.getAssigned(ord);

		if (code != -1) {
			if (_solution.isAssigned(code)) {
				int previousOrd = _solution.getSymbolForLetter(code);
				clearAssignment(previousOrd, c);
			}
			if (_solution.assign(ord, c))
				{
					// The display is not refreshed here; postLetterAnimation does that once the
					// fly animation ends.
					showAnimation(_keyboardButtons[code]);
			
					if (assigned != -1) {
			    _keyboardButtons[assigned].setEnabled(true);
			    _keyboardButtons[assigned].setClickable(true);
						_keyboardButtons[assigned].setBackgroundResource(R.drawable.alpha_background);
					}

					if (undo) _undoManager.recordOperation(new AssignKeyOperation(ord, c,
								this));

					return true;
				}
		}
		else if (c == ' ') {

			// Unassigning a symbol that has no letter changes nothing, yet the call still reports
			// success.
			if (assigned != -1) {
		    _keyboardButtons[assigned].setEnabled(true);
		    _keyboardButtons[assigned].setClickable(true);
				_keyboardButtons[assigned].setBackgroundResource(R.drawable.alpha_background);
				_solution.unassign(ord);
		    updateDisplay();

				if (undo)
		    _undoManager
							.recordOperation(new UnassignKeyOperation(
			    ord, Quote.ordChar(assigned), this));
			}
			return true;
		}

		// Reached for a character with no ord other than a space, or when the solution refuses the
		// assignment.
		return false;
	}

	/**
	 * Input stays blocked from here until postAllAnimations runs, either at once when the fly
	 * animation is skipped or at the end of the animation chain. If focus is not on a Button,
	 * there is nothing to animate and input is enabled again at once.
	 */
	private void showAnimation(Button keyboard) {
	// Set before anything else so no touch or key can arrive until the chain ends in
	// postAllAnimations.
	_inputDisabled = true;
	View alpha = getCurrentFocus();
		if (alpha instanceof Button) {
			// Background animations stop while the letter flies; postAllAnimations resumes them.
			pauseAnimator();

		    if (SettingsEditor.getShowKeyboard(this) && !SettingsEditor.getDisableAnimations(this))
			{
		    	int[] from = new int[2];
		    	alpha.getLocationOnScreen(from);
		    	int[] to = new int[2];
		    	keyboard.getLocationOnScreen(to);
		    	// The key is raised within the keyboard and the keyboard within its parent so the
		    	// flying key is drawn over the other views.
		    	keyboard.getParent().bringChildToFront(keyboard);
		    	keyboard.getParent().getParent().bringChildToFront((View) keyboard.getParent());
				View lettersLayout = findViewById(R.id.AbsoluteLayout02);
				lettersLayout.getParent().bringChildToFront(lettersLayout);
			
		    	// Moves the key from its own screen position onto the symbol: a symbol at (100,
		    	// 200) and key at (300, 700) give a shift of (-200, -500).
		    	TranslateAnimation ani = new TranslateAnimation(0, -(to[0] - from[0]), 0, -(to[1] - from[1]));
		    	ani.setDuration(1000);
		    	ani.setZAdjustment(TranslateAnimation.ZORDER_TOP);
				ani.setInterpolator(new AccelerateDecelerateInterpolator());
				ani.setAnimationListener(new Animation.AnimationListener() {
					@Override
					public void onAnimationStart(Animation animation) {
					}
					
					@Override
					public void onAnimationRepeat(Animation animation) {
					}
					
					@Override
					public void onAnimationEnd(Animation animation) {
						try {
							postLetterAnimation(keyboard, alpha);
						}
						catch (Exception ex) {}
					}
				});
		    	keyboard.startAnimation(ani);
			}
			else {
				// Input is enabled again before the display refresh, since no fly animation runs;
				// a correct-match pulse may still follow.
				_inputDisabled = false;
				postLetterAnimation(keyboard, alpha);
			}
		}
		else _inputDisabled = false;
	}

	/**
	 * A correct match, with hints and animations on, gets a 1.5-to-1 scale pulse around the
	 * symbol's centre and returns true, so postAllAnimations runs when the pulse ends; otherwise
	 * it returns false and the caller runs it at once.
	 */
	protected boolean checkCorrectSolution(final Button alpha, final Button keyboard) {
		int token = ((Integer) keyboard.getTag()).intValue();
		int cryptOrd = ((Integer) alpha.getTag()).intValue();
		int correctOrd = _solution.getCorrectOrd(cryptOrd);
		
		if (token == correctOrd && SettingsEditor.getShowHint(this) && !SettingsEditor.getDisableAnimations(this)) {
			ScaleAnimation move = new ScaleAnimation(1.5f, 1f, 1.5f, 1f, alpha.getWidth() / 2, alpha.getHeight() / 2);
			move.setDuration(1000);
			move.setInterpolator(new AccelerateDecelerateInterpolator());
			move.setAnimationListener(new Animation.AnimationListener() {
				@Override
				public void onAnimationStart(Animation animation) {
				}
				
				@Override
				public void onAnimationRepeat(Animation animation) {
				}
				
				@Override
				public void onAnimationEnd(Animation animation) {
					postAllAnimations();
				}
			});
			alpha.startAnimation(move);
			return true;
		}
		else return false;
	}

	/**
	 * The one end point of every letter animation: input comes back, background animations resume
	 * and the puzzle is checked.
	 */
	private void postAllAnimations() {
		_inputDisabled = false;
		resumeAnimator();
		checkSolved();					
	}

	/**
	 * On a solved board a dialog shows the quote and its author as HTML; closing it reports the
	 * play time outside the tutorial and then saves the result and closes this screen.
	 */
	private void checkSolved() {
	if (_solution.isSolved()) {
			
			ThemedDialog2 dialog = new ThemedDialog2(this, R.layout.solved, "Puzzle solved!", 
					"<b>Quote:</b> \""+_solution.getQuote().getText()+"\"<br/><b>Author:</b> "+_solution.getQuote().getAuthor());
				dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
					public void onDismiss(DialogInterface dialog) {
						try {
							if (!isTutorial()) {
								tracker.trackEvent("GameResult", "Solved", "", duration);
										}
											} catch (Exception ex) {

									}
									puzzleSolved();				
									}
									});
									dialog.show();
									}
									}

									private void puzzleSolved() {
									saveResult();
									finish();
									}

									/**
									 * Marks the quote as solved under the key "Quote" followed by
									 * its index in the shared "Crypt" preferences.
									 */
									private void saveResult() {
									SharedPreferences settings = getSharedPreferences("Crypt", MODE_PRIVATE);
									settings.edit().putBoolean("Quote" + getQuoteIndex(), true).commit();
									}

				/**
				 * Each call adds one to "TutorialReminderCount". The result is true once "Quote0"
				 * was saved as solved, or from the fourth call on: reads of 0, 1 and 2 return
				 * false and the read of 3 returns true.
				 */
				public static boolean triedTutorial(Context context) {
			SharedPreferences settings = context.getSharedPreferences("Crypt", MODE_PRIVATE);
			boolean result = settings.getBoolean("Quote0", false);
			result = result || settings.getInt("TutorialReminderCount", 0) >= 3;
			settings.edit().putInt("TutorialReminderCount", settings.getInt("TutorialReminderCount", 0) + 1).commit();

			return result;
				}

			private int getQuoteIndex() {
			return _quote.getIndex();
				}

				/**
				 * Walks every character of the quote; each letter updates its symbol button and
				 * dims the key of any letter assigned to it, and the focus highlight is then
				 * applied again.
				 */
				private void updateDisplay() {
			String text = _solution.getQuote().getText();

			for (int i = 0; i < text.length(); i++) {
				int lookup = lookup(_solution.cryptoMap(), text.charAt(i));

			if (lookup != -1) {
				updateLetter(i, lookup);
				updateKeyboard(lookup);
			}
			}
			updateFocus();
				}

				/**
				 * The focused symbol's group is repainted so highlights match the new assignments.
				 */
				private void updateFocus() {
			View layout = findViewById(R.id.AbsoluteLayout02);
			if (layout != null) {
				View focused = layout.findFocus();
				if (focused instanceof Button) {
					if (((Button) focused).getTag() != null)
						updateRelated((Button) focused, true);
					}
				}
				}

				/**
				 * Only dims keys of letters already used; keys are enabled again in assignKeyChar
				 * and performReset.
				 */
				private void updateKeyboard(int lookup) {
				int assigned = _solution.getAssigned(lookup);

				{
			if (assigned != -1) {
				if (alphaNormal == null) {
					alphaNormal = getResources().getDrawable(R.drawable.alpha_normal).mutate();
					// The alpha value is on the 0 to 255 scale, so 100 leaves used keys well
					// faded.
					alphaNormal.setAlpha(100);
				}
				_keyboardButtons[assigned].setBackgroundDrawable(alphaNormal);
			}
				}
				}

				/**
				 * An assigned symbol shows its letter in black; with hints on, a correct one is
				 * disabled and made unfocusable, after moving focus on if it held it. An
				 * unassigned symbol gets its icon or cipher letter back and becomes interactive
				 * again.
				 */
				private void updateLetter(int i, int lookup) {
			Button bn = getLetterUI(i);
			if (bn != null && _solution != null) {
			int assigned = _solution.getAssigned(lookup);
			if (assigned != -1) {
				boolean correct = isCorrect(bn, assigned);
				bn.setText(""+(char)('A' + assigned)); 
				bn.setTextColor(Color.BLACK);
				bn.setBackgroundResource(getBack(bn, false));
				if (correct && SettingsEditor.getShowHint(this)) {
					// Focus has to move before the button is disabled, or it would be stuck on a
					// disabled view.
					if (bn.isFocused()) findNextSymbol(bn);
					bn.setEnabled(false);
					bn.setFocusable(false);
				}
				else {
					bn.setEnabled(true);
					bn.setFocusable(true);
					bn.setClickable(true);
					bn.setFocusableInTouchMode(true);
				}
			}
			else {
					if (!SettingsEditor.getUseLetters(this)) {
						bn.setText(null);
						bn.setBackgroundDrawable(getLayer(R.drawable.iconbase, _symbolImages[lookup]));
				}
				else {
					bn.setTextColor(Color.WHITE);
					bn.setText(""+(char)('A' + lookup));
					bn.setBackgroundResource(R.drawable.symbol_back);
				}
				bn.setEnabled(true);
				bn.setFocusable(true);
				bn.setClickable(true);
				bn.setFocusableInTouchMode(true);
			}
			}
				}

				private Button getLetterUI(int alphaIndex) {
			return _uiElements[alphaIndex];
				}

			/**
			 * Grid position from a placement index: with 480 px width and 42 px symbols, (480 - 5)
			 * / 42 = 11 a row, so index 14 sits in column 3 and row 1, at x = 5 + 3 * 42 = 131
			 * with hyphenation on.
			 */
			private Point getLetterLocation(int i, boolean hasRightSpace) {
		int x, y;
		DisplayMetrics dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);
		dm.heightPixels = screenHeight();
		// The left border is 5 px with hyphenation and 7 px without.
		int leftBorder = SettingsEditor.getHyphenation(this) ? 5 : 7;
		int limitSymbolsInRow = (dm.widthPixels - 5) / letterWidthWithBorder();

		x = leftBorder + (i % limitSymbolsInRow) * letterWidthWithBorder();
		y = 6 + (i / limitSymbolsInRow) * letterHeightWithBorder();

		return new Point(x, y);
			}

			/**
			 * Adds 10% between rows: a 50 px symbol takes 55 px.
			 */
			private int letterHeightWithBorder() {
			return letterHeight() * 11 / 10;
			}

						private Quote pickAQuote(QuoteCollection quotes) {
						return quotes.get(getIntent().getExtras().getInt(
							"Quote"));
			}

	/**
	 * Each action is reported to the tracker with errors ignored, then run; the menu is hidden
	 * after every click, Settings included.
	 */
	@Override
	public void onClick(View v) {
	switch (v.getId()) {
	case R.id.bnExit:
		try
		{
			tracker.trackEvent("GameAction", "Exit", "FromMenu", 0);
		} catch (Throwable ex) {}
	    confirmExit();
	    break;
	case R.id.bnReset:
	    try {
				tracker.trackEvent("GameAction", "Reset", "FromMenu", 0);
	    } catch (Throwable ex) {
	    }
	    performReset();
	    break;
	case R.id.bnHelp:
	    try {
				tracker.trackPageView("/game/help");
	    } catch (Throwable ex) {
	    }
	    showHelp(this);
	    break;
	case R.id.bnRedo:
	    try {
				tracker.trackEvent("GameAction", "Redo", "FromMenu", 0);
	    } catch (Throwable ex) {
	    }
	    performRedo();
	    break;
	case R.id.bnUndo:
	    try {
				tracker.trackEvent("GameAction", "Undo", "FromMenu", 0);

	    } catch (Throwable ex) {
	    }
	    performUndo();
	    break;
	case R.id.bnUnassign:
	    try {
				tracker.trackEvent("GameAction", "Unassign", "FromMenu", 0);
	    } catch (Throwable ex) {
	    }
	    unassignFocused();
	    break;
	case R.id.bnShowHint:
	    try {
				tracker.trackEvent("GameAction", "ShowHint", "FromMenu", 0);
	    } catch (Throwable ex) {
	    }
	    showHint();
	    break;
	case R.id.bnSettings:
	    showSettings();
	    break;
	default:
	}
	hideMenu();
	}

	/**
	 * Animations are paused while Settings is open; onSettingsChanged resumes them on return
	 * whatever the result code.
	 */
	private void showSettings() {
	pauseAnimator();
	try {
		tracker.trackPageView("/game/settings");
	} catch (Throwable ex) {
	}
	startActivityForResult(new Intent(this, SettingsEditor.class), SETTINGS_RESULT);
	}

	private static final int SETTINGS_RESULT = 1;
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
	super.onActivityResult(requestCode, resultCode, data);
	if (requestCode == SETTINGS_RESULT) {
		onSettingsChanged();
	}
	}

	/**
	 * Repaints the board for hint and icon settings and restarts animation, clouds and music;
	 * keyboard visibility is reapplied by displayKeyboard in onResume, which follows the return.
	 */
	private void onSettingsChanged() {
	updateDisplay();
	resumeAnimator();

	updateClouds();
	startMusic();
	}

	/**
	 * Treats a missing animator as animation off, so the static clouds image stands in whenever no
	 * animator runs.
	 */
	private boolean isAnimationDisabled() {
	return SettingsEditor.getDisableAnimations(this) || _animator == null;
	}

	/**
	 * The static clouds image shows when animation is off; the drawing surface shows only when an
	 * animator runs and video is off.
	 */
	private void updateClouds() {
	View clouds = findViewById(R.id.clouds);
		if (isAnimationDisabled())
		((ImageView)clouds).setImageBitmap(cloudsDayBitmap);
	clouds.setVisibility(isAnimationDisabled() ? View.VISIBLE : View.GONE);
	clouds = findViewById(R.id.drawing_surface);
	clouds.setVisibility(isAnimationDisabled() || SettingsEditor.getVideoEnabled(this) ? View.GONE : View.VISIBLE);
	}

	/**
	 * The play time is reported under the tutorial or game category only when Exit was pressed;
	 * closing the dialog any other way keeps the game open.
	 */
	private void confirmExit() {
	    final ThemedDialog2 dialog = new ThemedDialog2(this, ThemedDialog.Size.TwoButtons, "Confirm exit", "Are you sure you want to exit?", "Exit", "Don't Exit");
	    
	    dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
			
			@Override
			public void onDismiss(DialogInterface dlg) {
				if (dialog.getClickedButton() == 0) { // Exit pressed
				    	try {
				    		if (!isTutorial() ) {
				    			tracker.trackEvent("GameResult", "Exit", "", duration);
				    		}
				    		else {
				    			tracker.trackEvent("Tutorial", "Finished", "Exit", duration);
				    		}
				    	} catch (Exception ex) {
				    	}
				finish();
				}
			}
		});
	    
	    dialog.show();
	}

	/**
	 * Clears the finished animations so both views draw in place, raises the symbol over its
	 * neighbours and shows the new assignment; without a correct-match pulse the chain ends here.
	 */
	private void postLetterAnimation(Button keyboard, View alpha) {
			keyboard.setAnimation(null);
			alpha.setAnimation(null);
			alpha.getParent().bringChildToFront(alpha);
			updateDisplay();
			if (!checkCorrectSolution((Button)alpha, keyboard))
		    postAllAnimations();
	}

	/**
	 * Called by the tutorial to set the hint text view made visible in showTutorial.
	 */
	public void showTooltip(String hint) {
		TextView tut = (TextView) findViewById(R.id.tutorialHint);
		tut.setText(hint);
	}

	/**
	 * Called by the tutorial on success to report the play time so far.
	 */
	public void finished() {
		try {
			tracker.trackEvent("Tutorial", "Finished", "Success", duration);
		} catch (Exception ex) { }
	}

}
