/*
 * Robolectric tests for the settings screen, which is opened by clicking the main menu's settings
 * button and then building SettingsEditor from the intent that click started. Each test first
 * writes values into the "Crypt" shared preferences. It then checks that the check boxes and radio
 * buttons show those values, and that clicking a control writes the new value back where
 * SettingsEditor's static getters read it. The second test shows that resetting the tutorial makes
 * the Egypt quote list put the Tutorial group first and open again.
 */
package com.zalsano.cryptoasis.main;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Looper;
import android.widget.CompoundButton;
import android.widget.ExpandableListView;

import com.zalsano.cryptoasis.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w800dp-h480dp-land")
public class SettingsEditorTest {

	/**
	 * Under Robolectric a click only records the intent it would start, so the screen is built
	 * from that intent to match a real launch.
	 */
	private SettingsEditor openFromMainMenu(MainScreen main) {
		main.findViewById(R.id.bnSettingsMain).performClick();
		return Robolectric.buildActivity(SettingsEditor.class, shadowOf(main).getNextStartedActivity()).setup().get();
	}

	private boolean checked(SettingsEditor settings, int id) {
		return ((CompoundButton) settings.findViewById(id)).isChecked();
	}

	@Test
	public void boxesShowAndStoreSettings() {
		MainScreen main = Robolectric.setupActivity(MainScreen.class);
		SharedPreferences prefs = main.getSharedPreferences("Crypt", Context.MODE_PRIVATE);
		// commit() writes at once, so the boxes load these values; ColorHint is not written yet
		// shows checked, and LettersSmall false selects the large radio.
		prefs.edit().putBoolean("Hyphenation", true).putBoolean("DisableMusic", true).putBoolean("LettersSmall", false).commit();
		SettingsEditor settings = openFromMainMenu(main);
		assertTrue(checked(settings, R.id.cbColorHint));
		assertTrue(checked(settings, R.id.cbHyphenation));
		// The music box shows the inverse of the stored DisableMusic flag.
		assertFalse(checked(settings, R.id.cbEnableMusic));
		assertTrue(checked(settings, R.id.radioLarge));
		assertFalse(checked(settings, R.id.radioSmall));

		// Each click toggles a box once, so every getter below reads the opposite of what the box
		// showed: music was off and becomes on, so getDisableMusic turns false.
		for (int box : new int[] { R.id.cbColorHint, R.id.cbShowKeyboard, R.id.cbEnableAnimations, R.id.cbEnableMusic,
				R.id.cbUseLetters, R.id.cbEnableUpdates })
			settings.findViewById(box).performClick();
		assertFalse(SettingsEditor.getShowHint(main));
		assertFalse(SettingsEditor.getShowKeyboard(main));
		assertTrue(SettingsEditor.getDisableAnimations(main));
		assertFalse(SettingsEditor.getDisableMusic(main));
		assertTrue(SettingsEditor.getUseLetters(main));
		assertFalse(SettingsEditor.getEnableUpdates(main));

		// Unlike the boxes above, these two changes also raise a toast, checked by a substring of
		// its text.
		settings.findViewById(R.id.cbHyphenation).performClick();
		assertFalse(SettingsEditor.getHyphenation(main));
		assertTrue(ShadowToast.getTextOfLatestToast().contains("hyphenation"));
		settings.findViewById(R.id.radioSmall).performClick();
		assertTrue(SettingsEditor.getLettersSmall(main));
		// The two radios act as one group, so picking small clears large.
		assertFalse(checked(settings, R.id.radioLarge));
		assertTrue(ShadowToast.getTextOfLatestToast().contains("letters size"));
	}

	@Test
	public void resetTutorialPutsTutorialFirstAgain() {
		MainScreen main = Robolectric.setupActivity(MainScreen.class);
		// Quote0 true moves the Tutorial group away from first place in the quote list.
		main.getSharedPreferences("Crypt", Context.MODE_PRIVATE).edit().putBoolean("Quote0", true).commit();
		SettingsEditor settings = openFromMainMenu(main);
		settings.findViewById(R.id.bnResetTutotial).performClick();
		// A default of true means only a stored false passes, so the reset must write false and
		// not leave the key out.
		assertFalse(main.getSharedPreferences("Crypt", Context.MODE_PRIVATE).getBoolean("Quote0", true));
		assertTrue(ShadowToast.getTextOfLatestToast().contains("tutorial will be presented"));
		settings.findViewById(R.id.bnSettingsClose).performClick();
		assertTrue(settings.isFinishing());

		main.findViewById(R.id.bnEgypt).performClick();
		// The quote dialog is shown through the main looper, so it must run before the dialog can
		// be read.
		shadowOf(Looper.getMainLooper()).idle();
		ExpandableListView list = (ExpandableListView) ShadowDialog.getLatestDialog().findViewById(R.id.quotes);
		assertEquals("Tutorial", list.getExpandableListAdapter().getGroup(0));
		assertTrue(list.isGroupExpanded(0));
	}
}
