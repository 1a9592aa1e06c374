/*
 * Checks the main screen at 800 by 480 dp: the version line, the theme and feedback buttons, the
 * ad along the bottom, the menu key's toggle and its website button, the feedback email, and the
 * refusal dialog on a screen that is too small.
 */
package com.zalsano.cryptoasis.main;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.ads.AdView;
import com.zalsano.cryptoasis.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w800dp-h480dp-land")
public class MainScreenTest {

	@Test
	public void startShowsVersionThemesFeedbackAndAd() {
		MainScreen main = Robolectric.setupActivity(MainScreen.class);
		assertEquals("Version 1.2 (build 12)", ((TextView) main.findViewById(R.id.gameVersion)).getText().toString());
		for (int id : new int[] { R.id.bnEgypt, R.id.bnGreece, R.id.bnAztec, R.id.bnFeedback })
			assertEquals(View.VISIBLE, main.findViewById(id).getVisibility());
		// The main menu starts INVISIBLE, and the menu key toggles between that and VISIBLE.
		assertEquals(View.INVISIBLE, main.findViewById(R.id.menu).getVisibility());

		ViewGroup root = (ViewGroup) main.findViewById(R.id.mainscreen);
		// The ad is the last child of the root layout.
		AdView ad = (AdView) root.getChildAt(root.getChildCount() - 1);
		// At the default density the leaderboard's 728 dp are 728 pixels, and a bottom of 480 puts
		// the ad on the screen's bottom edge.
		assertEquals(728, ad.getWidth());
		assertEquals(480, ad.getBottom());
		// Color.parseColor, as used by requestAd, gives full alpha to a six-digit colour, hence
		// the FF.
		assertEquals(0xFF140A01, ((ColorDrawable) ad.getBackground()).getColor());
	}

	/**
	 * The menu key shows the menu and hides it again; the website button opens a browser view and
	 * also hides the menu.
	 */
	@Test
	public void menuKeyTogglesMenuAndWebsiteOpensBrowser() {
		MainScreen main = Robolectric.setupActivity(MainScreen.class);
		View menu = main.findViewById(R.id.menu);
		main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MENU));
		assertEquals(View.VISIBLE, menu.getVisibility());
		main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MENU));
		assertEquals(View.INVISIBLE, menu.getVisibility());

		main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MENU));
		main.findViewById(R.id.bnOpenWebsite).performClick();
		Intent intent = shadowOf(main).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, intent.getAction());
		assertEquals("http://www.cryptogame.example/acm", intent.getDataString());
		assertEquals(View.INVISIBLE, menu.getVisibility());
	}

	/**
	 * Confirming the feedback dialog starts a plain-text send to one address, with the screen
	 * resolution in the body, which at the default density is the 800 by 480 of the qualifiers.
	 */
	@Test
	public void feedbackSendsEmail() {
		MainScreen main = Robolectric.setupActivity(MainScreen.class);
		main.findViewById(R.id.bnFeedback).performClick();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		Intent intent = shadowOf(main).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, intent.getAction());
		assertEquals("text/plain", intent.getType());
		assertArrayEquals(new String[] { "feedback@cryptogame.example" }, intent.getStringArrayExtra(Intent.EXTRA_EMAIL));
		assertTrue(intent.getStringExtra(Intent.EXTRA_TEXT).contains("Resolution: 800x480"));
	}

	/**
	 * A 400 by 300 dp screen gets a dialog saying it is not supported, and its OK button finishes
	 * the activity.
	 */
	@Test
	@Config(qualifiers = "w400dp-h300dp-land")
	public void smallScreenGetsOnlySupportsDialog() {
		MainScreen main = Robolectric.setupActivity(MainScreen.class);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(shadowOf(dialog).getMessage().toString().contains("only supports screens"));
		// With no click listener on the theme button, no game can start behind the dialog.
		assertFalse(main.findViewById(R.id.bnEgypt).hasOnClickListeners());
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(main.isFinishing());
	}
}
