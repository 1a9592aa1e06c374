/*
 * Settings screen that binds checkboxes and a small/large letter radio pair to boolean keys in the
 * private "Crypt" SharedPreferences, and offers static getters and setters so other classes read
 * and write the same keys. onCreate loads each control from its getter and registers this activity
 * as the change listener, so every toggle is written at once with commit. Animations and music are
 * stored inverted under Disable keys while their checkboxes show the enabled state. The Close
 * button reports every stored setting through MainScreen's shared tracker before finishing, and a
 * separate button resets the Quote0 flag. Ads are placed in the bottom container and released in
 * onDestroy.
 */
package com.zalsano.cryptoasis.main;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.RadioButton;
import android.widget.Toast;

import com.google.ads.AdSize;
import com.google.android.apps.analytics.GoogleAnalyticsTracker;
import com.zalsano.cryptoasis.R;
import com.zalsano.cryptoasis.ad.AdConfigurator;
import com.zalsano.cryptoasis.ad.AdViewExt;

public class SettingsEditor extends Activity
        implements CompoundButton.OnCheckedChangeListener {
    public static final boolean GOOGLE = true;
    public static final boolean DECODE = false;
    public static final boolean FORCE_UPDATE = false;
    /**
     * MainScreen.getTracker passes this to setDryRun on the analytics tracker.
     */
    public static final boolean DEBUG = false;
    public static final String ADMOB_ID = "YOUR_ADMOB_ID";

    private static final String TAG = "Crypto.Set";
    private final AdConfigurator adder = new AdConfigurator();
	private AdViewExt adView;
	/**
	 * Comes from MainScreen.getTracker and may be null; trackSettings catches the resulting
	 * exception.
	 */
	private GoogleAnalyticsTracker tracker;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        try { // ensure no exceptions
            setContentView(R.layout.settings);
            configureAds();
            setupTracker();
            // For the first three checkboxes the state is set before the listener, so loading
            // fires no write.
            CheckBox cbColorHint = (CheckBox) findViewById(R.id.cbColorHint);
            cbColorHint.setChecked(getShowHint(this));
            cbColorHint.setOnCheckedChangeListener(this);

            CheckBox cbShowKeyboard = (CheckBox) findViewById(R.id.cbShowKeyboard);
            cbShowKeyboard.setChecked(getShowKeyboard(this));
            cbShowKeyboard.setOnCheckedChangeListener(this);

            CheckBox cbHyphenation = (CheckBox) findViewById(R.id.cbHyphenation);
            cbHyphenation.setChecked(getHyphenation(this));
            cbHyphenation.setOnCheckedChangeListener(this);

            CheckBox cbEnableAnimations = (CheckBox) findViewById(R.id.cbEnableAnimations);
            // Here the listener is registered first, so loading may fire onCheckedChanged; it
            // writes back the same value, for example DisableAnimations false gives
            // setChecked(true), which calls setDisableAnimations(false).
            cbEnableAnimations.setOnCheckedChangeListener(this);
            cbEnableAnimations.setChecked(!getDisableAnimations(this));

            CheckBox cbEnableMusic = (CheckBox) findViewById(R.id.cbEnableMusic);
            cbEnableMusic.setOnCheckedChangeListener(this);
            cbEnableMusic.setChecked(!getDisableMusic(this));

            CheckBox cbUseLetters = (CheckBox) findViewById(R.id.cbUseLetters);
            cbUseLetters.setOnCheckedChangeListener(this);
            cbUseLetters.setChecked(getUseLetters(this));

            CheckBox cbEnableUpdates = (CheckBox) findViewById(R.id.cbEnableUpdates);
            cbEnableUpdates.setOnCheckedChangeListener(this);
            cbEnableUpdates.setChecked(getEnableUpdates(this));

            // Only the small button has a listener; the guard in onCheckedChanged skips the
            // load-time setChecked(true) because it matches the stored true.
            RadioButton bnSmall = (RadioButton) findViewById(R.id.radioSmall);
            bnSmall.setOnCheckedChangeListener(this);
            if (getLettersSmall(this)) {
                bnSmall.setChecked(true);
            }

            RadioButton bnLarge = (RadioButton) findViewById(R.id.radioLarge);
            if (!getLettersSmall(this)) {
                bnLarge.setChecked(true);
            }

            // Settings are reported only through this button; leaving the screen any other way
            // skips trackSettings.
            Button bnClose = (Button) findViewById(R.id.bnSettingsClose);
            bnClose.setOnClickListener(new View.OnClickListener() {
                public void onClick(View view) {
                    trackSettings();
                    finish();
                }
            });
            Button bnTutorial = (Button)findViewById(R.id.bnResetTutotial);
            bnTutorial.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					// Writes false under Quote0 in the same "Crypt" file; commit writes
					// synchronously before the toast appears.
					SharedPreferences prefs = getSharedPreferences("Crypt", Context.MODE_PRIVATE);
					prefs.edit().putBoolean("Quote0", false).commit();
					Toast.makeText(SettingsEditor.this, "The tutorial will be presented to you again next time you start the game", Toast.LENGTH_LONG).show();
				}
			});
        } catch (Exception e) {
        }

    }

    /**
     * Requests a banner as wide as the screen minus the bottom button width, placed vertically
     * centered at the left of the bottom container, offset by the two margin dimensions.
     */
    private void configureAds() {
        // add ads
        adView = adder.createMatchingView(this, getResources().getDisplayMetrics().widthPixels-getResources().getDimensionPixelSize(R.dimen.dlg_bot_button_w), AdSize.IAB_LEADERBOARD.getHeight());
        if (adView!=null) {
				FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.CENTER_VERTICAL | Gravity.LEFT);
                params.leftMargin = getResources().getDimensionPixelSize(R.dimen.dlg_bot_m_left);
                params.topMargin = getResources().getDimensionPixelSize(R.dimen.dlg_bot_m_top);
			adView.setLayoutParams(params);
				((FrameLayout)findViewById(R.id.dlgBottomContainer)).addView(adView);
				adder.requestAd(adView, adView.getSize(), "554534", "FFFFFF", "CCCCCC");
        }
    }

	/**
	 * Reads the values back from preferences, not from the controls, and reports animations and
	 * music as enabled flags by inverting the Disable keys; dispatch then sends the batch, and any
	 * exception, including a null tracker, is swallowed.
	 */
	protected void trackSettings() {
		try {
			tracker.trackEvent("Settings", "ColorHint", String.valueOf(getShowHint(this)), 0);
			tracker.trackEvent("Settings", "ShowKeyboard", String.valueOf(getShowKeyboard(this)), 0);
			tracker.trackEvent("Settings", "Hyphenation", String.valueOf(getHyphenation(this)), 0);
			tracker.trackEvent("Settings", "Animations", String.valueOf(!getDisableAnimations(this)), 0);
			tracker.trackEvent("Settings", "Music", String.valueOf(!getDisableMusic(this)), 0);
			tracker.trackEvent("Settings", "Letters", String.valueOf(getUseLetters(this)), 0);
			tracker.trackEvent("Settings", "Updates", String.valueOf(getEnableUpdates(this)), 0);
			tracker.trackEvent("Settings", "LetterSize", String.valueOf(getLettersSmall(this)), 0);			
			tracker.dispatch();
		} catch (Exception e) {
		}
	}

	private void setupTracker() {
		tracker = MainScreen.getTracker(this);
	}

	@Override
	protected void onDestroy() {
		if (adView!=null) {
			adView.destroy();
		}
		super.onDestroy();
	}

    /**
     * All settings live in the "Crypt" preferences in private mode; the second argument is the
     * default when the key was never written.
     */
    public static boolean getShowKeyboard(Context context) {
        return context.getSharedPreferences("Crypt", Context.MODE_PRIVATE).getBoolean("ShowKeyboard", true);
    }

    public static boolean getShowHint(Context context) {
        return context.getSharedPreferences("Crypt", Context.MODE_PRIVATE).getBoolean("ShowColorHint", true);
    }

    public static boolean getHyphenation(Context context) {
        return context.getSharedPreferences("Crypt", Context.MODE_PRIVATE).getBoolean("Hyphenation", false);
    }

    /**
     * Disable keys default to false, so on a fresh install animations and music are on;
     * ShowKeyboard, ShowColorHint, EnableUpdates and LettersSmall default to true.
     */
    public static boolean getDisableAnimations(Context context) {
        return context.getSharedPreferences("Crypt", Context.MODE_PRIVATE).getBoolean("DisableAnimations", false);
    }

    public static boolean getDisableMusic(Context context) {
        return context.getSharedPreferences("Crypt", Context.MODE_PRIVATE).getBoolean("DisableMusic", false);
    }

    public static boolean getUseLetters(Context context) {
        return context.getSharedPreferences("Crypt", Context.MODE_PRIVATE).getBoolean("UseLetters", false);
    }

    public static boolean getEnableUpdates(Context context) {
        return context.getSharedPreferences("Crypt", Context.MODE_PRIVATE).getBoolean("EnableUpdates", true);
	}
	
	public static boolean getLettersSmall(Context context) {
        return context.getSharedPreferences("Crypt", Context.MODE_PRIVATE).getBoolean("LettersSmall", true);
    }

    /**
     * Constant false without touching preferences; getVideoEnabled below does the same.
     */
    public static boolean getFitWords(Context context) {
        return false;
    }

    public static boolean getVideoEnabled(Context context) {
        return false;
    }

	/**
	 * Dispatches on the control's id and commits the new value at once; the two Disable settings
	 * receive the negated checkbox state, and the hyphenation and letter-size branches add a toast
	 * saying the change shows with the next quote.
	 */
	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		if (buttonView.getId()==R.id.cbShowKeyboard) {
			setShowKeyboard(this, isChecked);
		} else if (buttonView.getId()==R.id.cbColorHint) {
			setShowHint(this, isChecked);
		} else if (buttonView.getId()==R.id.cbHyphenation) {
			setHyphenation(this, isChecked);
			Toast.makeText(this, "When changing hyphenation configuration, changes are not seen until selecting a new quote", Toast.LENGTH_SHORT).show();
		} else if (buttonView.getId()==R.id.cbEnableAnimations) {
			setDisableAnimations(this, !isChecked);
		} else if (buttonView.getId()==R.id.cbUseLetters) {
			setUseLetters(this, isChecked);
		} else if (buttonView.getId()==R.id.cbEnableMusic) {
			setDisableMusic(this, !isChecked);
		} else if (buttonView.getId()==R.id.cbEnableUpdates) {
			setEnableUpdates(this, isChecked);
		} else if (buttonView.getId()==R.id.radioSmall && getLettersSmall(this)!=isChecked) {
			// unchecking the small option means the large one was selected
			Toast.makeText(this, "When changing letters size configuration, changes are not seen until a new quote is selected", Toast.LENGTH_SHORT).show();
			setLettersSmall(this, isChecked);
		}
	}

	/**
	 * Unlike the other setters its parameter type is SettingsEditor, so it can only be called with
	 * this activity.
	 */
	public static void setDisableMusic(SettingsEditor context, boolean value) {
		context.getSharedPreferences("Crypt", Context.MODE_PRIVATE).edit().putBoolean("DisableMusic", value).commit();
	}

	/**
	 * Each setter commits immediately, which writes to storage synchronously on the calling thread
	 * and returns a success flag that these setters ignore.
	 */
	public static void setShowHint(Context context, boolean isChecked) {
		context.getSharedPreferences("Crypt", Context.MODE_PRIVATE).edit().putBoolean("ShowColorHint", isChecked).commit();
	}

	public static void setShowKeyboard(Context context, boolean isChecked) {
		context.getSharedPreferences("Crypt", Context.MODE_PRIVATE).edit().putBoolean("ShowKeyboard", isChecked).commit();
	}

	public static void setHyphenation(Context context, boolean isChecked) {
		context.getSharedPreferences("Crypt", Context.MODE_PRIVATE).edit().putBoolean("Hyphenation", isChecked).commit();
	}

	public static void setDisableAnimations(Context context, boolean value) {
		context.getSharedPreferences("Crypt", Context.MODE_PRIVATE).edit().putBoolean("DisableAnimations", value).commit();
	}

	public static void setUseLetters(Context context, boolean value) {
		context.getSharedPreferences("Crypt", Context.MODE_PRIVATE).edit().putBoolean("UseLetters", value).commit();
	}

	public static void setEnableUpdates(Context context, boolean value) {
		context.getSharedPreferences("Crypt", Context.MODE_PRIVATE).edit().putBoolean("EnableUpdates", value).commit();
	}

	/**
	 * Stores true for small letters and false for large; getLettersSmall reads the same key with
	 * default true.
	 */
	public static void setLettersSmall(Context context, boolean small) {
        context.getSharedPreferences("Crypt", Context.MODE_PRIVATE).edit().putBoolean("LettersSmall", small).commit();
    }
}
