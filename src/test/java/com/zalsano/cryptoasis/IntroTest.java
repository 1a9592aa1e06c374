/*
 * Plays quotes through Game against the Intro activity on a landscape 800 by 480 dp screen. It
 * checks what the player sees: letters on symbols, enabled state and backgrounds, the menu's
 * unassign, undo, redo, reset and hint, Back, settings, the tutorial tooltips, the hard-quote tip,
 * rotation, text size and row breaking. Each test builds its own Game, which starts Intro with a
 * quote number and runs the main looper after each action, so animations and focus have settled
 * before the asserts.
 */
package com.zalsano.cryptoasis;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.TextView;

import com.zalsano.cryptoasis.dialog.ActivityDialog;
import com.zalsano.cryptoasis.main.SettingsEditor;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w800dp-h480dp-land")
public class IntroTest {

	/**
	 * A right letter fills every symbol of its kind and disables them with the correct-answer
	 * background. A wrong one stays editable, and giving that same letter to another symbol takes
	 * it off the first, so H goes blank when E gets X.
	 */
	@Test
	public void tappedLetterShowsOnEverySymbolOfItsKindAndMoves() {
		Game game = new Game(1);
		game.select('T');
		game.tap('T');
		// shown joins the distinct texts, so "T" means every T symbol shows T and none is blank.
		assertEquals("T", game.shown('T'));
		Button t = game.symbol('T');
		assertFalse(t.isEnabled());
		assertEquals(R.drawable.symbol_assigned_correct_back, shadowOf(t.getBackground()).getCreatedFromResId());

		game.select('H');
		game.tap('X');
		assertEquals("X", game.shown('H'));
		assertTrue(game.symbol('H').isEnabled());
		game.select('E');
		game.tap('X');
		assertEquals("", game.shown('H'));
		// A blank text sorts first in shown, so a result that starts with X means no E symbol was
		// left empty.
		assertTrue(game.shown('E').startsWith("X"));
	}

	/**
	 * A hardware key assigns a letter just as a keyboard tap does, and space clears the selected
	 * symbol.
	 */
	@Test
	public void typedLetterAssignsAndSpaceClears() {
		Game game = new Game(1);
		game.select('S');
		game.press(KeyEvent.KEYCODE_S);
		assertEquals("S", game.shown('S'));
		assertFalse(game.symbol('S').isEnabled());

		game.select('N');
		game.press(KeyEvent.KEYCODE_Q);
		assertEquals("Q", game.shown('N'));
		game.press(KeyEvent.KEYCODE_SPACE);
		assertEquals("", game.shown('N'));
	}

	/**
	 * Undo and redo treat unassign and reset as whole steps, and the hint fills the selected
	 * symbol with its right letter.
	 */
	@Test
	public void menuUnassignUndoRedoResetAndHint() {
		Game game = new Game(1);
		game.select('T');
		game.tap('T');
		game.select('H');
		game.tap('X');
		View menu = game.intro.findViewById(R.id.menu);
		game.press(KeyEvent.KEYCODE_MENU);
		assertEquals(View.VISIBLE, menu.getVisibility());
		// Unassign works on the selected symbol, H, and closes the menu.
		game.click(R.id.bnUnassign);
		assertEquals(View.GONE, menu.getVisibility());
		assertEquals("", game.shown('H'));
		game.click(R.id.bnUndo);
		assertEquals("X", game.shown('H'));
		game.click(R.id.bnRedo);
		assertEquals("", game.shown('H'));
		// Puts X back on H so the reset below has two letters to clear.
		game.click(R.id.bnUndo);

		game.click(R.id.bnReset);
		assertEquals("", game.shown('T') + game.shown('H'));
		// Reset also gives the keyboard key its plain background again.
		assertEquals(R.drawable.alpha_background, shadowOf(game.key('T').getBackground()).getCreatedFromResId());
		game.click(R.id.bnUndo);
		assertEquals("TX", game.shown('T') + game.shown('H'));
		// A new letter after an undo leaves nothing to redo.
		game.select('H');
		game.tap('Y');
		game.click(R.id.bnRedo);
		assertEquals("TY", game.shown('T') + game.shown('H'));

		game.select('N');
		// N is selected and empty, so the hint has a symbol to fill.
		game.click(R.id.bnShowHint);
		assertEquals("N", game.shown('N'));
	}

	/**
	 * Back first closes an open menu without touching the letters; with the menu closed it undoes
	 * the last step instead of leaving the game.
	 */
	@Test
	public void backClosesMenuElseUndoes() {
		Game game = new Game(1);
		game.select('H');
		game.tap('X');
		game.press(KeyEvent.KEYCODE_MENU);
		game.press(KeyEvent.KEYCODE_BACK);
		assertEquals(View.GONE, game.intro.findViewById(R.id.menu).getVisibility());
		assertEquals("X", game.shown('H'));
		game.press(KeyEvent.KEYCODE_BACK);
		assertEquals("", game.shown('H'));
		assertFalse(game.intro.isFinishing());

		// An undo that puts a letter back while no symbol holds the focus leaves input on.
		game.tap('X');
		// Space clears H again, which gives the next Back a letter to restore.
		game.press(KeyEvent.KEYCODE_SPACE);
		// press dispatches the key before it idles, so Back is handled while Robolectric reports
		// no focused view.
		shadowOf(game.intro).setCurrentFocus(null);
		game.press(KeyEvent.KEYCODE_BACK);
		assertEquals("X", game.shown('H'));
		game.press(KeyEvent.KEYCODE_MENU);
		// The menu key still opens the menu, so the undo did not leave input switched off.
		assertEquals(View.VISIBLE, game.intro.findViewById(R.id.menu).getVisibility());
	}

	/**
	 * Toggling letters mode, colour hint and keyboard in settings must take effect in the running
	 * game once it resumes.
	 */
	@Test
	public void settingsFromMenuRedrawTheGameOnReturn() {
		Game game = new Game(1);
		game.select('T');
		game.tap('T');
		game.press(KeyEvent.KEYCODE_MENU);
		game.click(R.id.bnSettings);
		Intent intent = shadowOf(game.intro).getNextStartedActivity();
		SettingsEditor settings = Robolectric.buildActivity(SettingsEditor.class, intent).setup().get();
		assertFalse(((CheckBox) settings.findViewById(R.id.cbUseLetters)).isChecked());
		for (int box : new int[] { R.id.cbUseLetters, R.id.cbColorHint, R.id.cbShowKeyboard })
			settings.findViewById(box).performClick();
		settings.findViewById(R.id.bnSettingsClose).performClick();
		assertTrue(settings.isFinishing());
		// Pausing before the result and resuming after it follows the lifecycle of coming back
		// from another activity.
		game.controller.pause();
		shadowOf(game.intro).receiveResult(intent, Activity.RESULT_CANCELED, null);
		game.controller.resume();
		game.idle();
		// With colour hint off, a right letter no longer locks its symbol and gets the no-hint
		// background.
		assertTrue(game.symbol('T').isEnabled());
		assertEquals(R.drawable.symbol_assigned_back_nohint, shadowOf(game.symbol('T').getBackground()).getCreatedFromResId());
		// Letters mode puts one character on H even though no letter was given to it.
		assertEquals(1, game.symbol('H').getText().length());
		// The keyboard's key row is invisible, so the keyboard toggle took effect.
		assertEquals(View.INVISIBLE, ((View) game.key('A').getParent()).getVisibility());
	}

	/**
	 * Solving the last symbol starts ActivityDialog with the solved layout in DialogLayout, which
	 * ActivityDialog uses in place of the size-based layout.
	 */
	@Test
	public void allSymbolsRightOpenSolvedDialog() {
		Game game = new Game(3);
		game.solve();
		Intent dialog = shadowOf(game.intro).getNextStartedActivity();
		assertEquals(ActivityDialog.class.getName(), dialog.getComponent().getClassName());
		assertEquals("Puzzle solved!", dialog.getStringExtra("DialogTitle"));
		assertEquals(R.layout.solved, dialog.getIntExtra("DialogLayout", 0));
	}

	/**
	 * Quote 0 runs the tutorial: an introduction dialog first, then a tooltip that changes after
	 * each expected action.
	 */
	@Test
	public void tutorialTooltipsFollowEachStep() {
		Game game = new Game(0);
		ActivityDialog intro = Game.dialog(game.intro);
		assertEquals("Introduction", Game.text(intro, R.id.dialog_title));
		assertTrue(Game.text(intro, R.id.dialog_message).contains("This short tutorial"));
		assertEquals(View.VISIBLE, game.intro.findViewById(R.id.tutorialHint).getVisibility());
		// Pressing the dialog's only button hands its result back to Intro, and after that the
		// first tooltip shows.
		Game.press(game.intro, intro, R.id.dialog_button);
		assertTrue(game.tooltip().startsWith("The first symbol maps to letter 'P'"));

		game.select('P');
		game.press(KeyEvent.KEYCODE_P);
		assertTrue(game.tooltip().startsWith("Well done."));
		game.press(KeyEvent.KEYCODE_S);
		assertTrue(game.tooltip().startsWith("Good. Note that how letter 'S'"));
		game.tap('U');
		assertTrue(game.tooltip().startsWith("Right. Now note"));
		game.tap('T');
		assertTrue(game.tooltip().startsWith("OK. So now you see"));
		game.press(KeyEvent.KEYCODE_BACK);
		assertTrue(game.tooltip().startsWith("Good. Explore menu later"));
		game.tap('Z');
		assertTrue(game.tooltip().startsWith("Now you need to decrypt"));
		// Selecting E alone, with no letter given, moves the tutorial on.
		game.select('E');
		assertTrue(game.tooltip().startsWith("Nice. Open the menu"));
		game.tap('E');
		assertTrue(game.tooltip().startsWith("  Last letter."));
	}

	/**
	 * The tip for quote 5 shows on its first two starts, and after that neither a third start nor
	 * quote 4 shows it. The tip's negative button opens the settings.
	 */
	@Test
	public void hardQuoteTipShowsAtMostTwice() {
		Game first = new Game(5);
		AlertDialog tip = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(shadowOf(tip).getMessage().toString().contains("too simple"));
		tip.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		first.idle();
		assertEquals(SettingsEditor.class.getName(), shadowOf(first.intro).getNextStartedActivity().getComponent().getClassName());

		// Clears the remembered dialog so the next check sees only what the following game shows.
		ShadowAlertDialog.reset();
		new Game(5);
		assertNotNull(ShadowAlertDialog.getLatestAlertDialog());
		ShadowAlertDialog.reset();
		new Game(5);
		new Game(4);
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
	}

	/**
	 * Letters survive two recreations, through portrait and back to landscape.
	 */
	@Test
	public void rotationKeepsTheLetters() {
		Game game = new Game(1);
		game.select('T');
		game.tap('T');
		game.select('H');
		game.tap('X');
		RuntimeEnvironment.setQualifiers("w480dp-h800dp-port");
		game.controller.recreate();
		RuntimeEnvironment.setQualifiers("w800dp-h480dp-land");
		game.controller.recreate();
		Intro again = game.controller.get();
		assertNotSame(game.intro, again);
		// Back in landscape the layout matches text() again, so the first T and the first
		// lowercase h give the ids of a T symbol and an H symbol.
		assertEquals("T", ((Button) again.findViewById(900 + game.text().indexOf('T'))).getText().toString());
		assertEquals("X", ((Button) again.findViewById(900 + game.text().indexOf('h'))).getText().toString());
	}

	/**
	 * On an hdpi screen, symbols and keys still use the letters_text_size dimension in pixels, to
	 * within half a pixel.
	 */
	@Test
	@Config(qualifiers = "w800dp-h480dp-land-hdpi")
	public void lettersKeepTheirSizeOnDenseScreens() {
		Game game = new Game(1);
		float size = game.intro.getResources().getDimension(R.dimen.letters_text_size);
		assertEquals(size, game.symbol('T').getTextSize(), 0.5f);
		assertEquals(size, game.key('T').getTextSize(), 0.5f);
	}

	/**
	 * With hyphenation on, long words are split by "-" views; with it off no such view appears and
	 * every row holds only whole words of the quote.
	 */
	@Test
	public void wordsMoveToTheNextRowOrAreHyphenated() {
		SettingsEditor.setHyphenation(RuntimeEnvironment.getApplication(), true);
		Game hyphenated = new Game(6);
		String quote = hyphenated.text();
		assertTrue(hyphens(hyphenated) > 0);

		SettingsEditor.setHyphenation(hyphenated.intro, false);
		Game reflowed = new Game(6);
		assertEquals(0, hyphens(reflowed));
		String text = reflowed.text();
		// Each letter takes letter_width_s plus five percent in integer arithmetic; with 800
		// pixels and a 30 pixel letter width, a row holds (800 - 5) / 31 = 25 characters.
		int perRow = (reflowed.intro.getResources().getDisplayMetrics().widthPixels - 5)
				/ (reflowed.intro.getResources().getDimensionPixelSize(R.dimen.letter_width_s) * 105 / 100);
		// Padding both the quote and the trimmed row with spaces makes contains succeed only for
		// whole words in their order.
		for (int row = 0; row < text.length(); row += perRow)
			assertTrue((" " + quote + " ").contains(" " + text.substring(row, Math.min(text.length(), row + perRow)).trim() + " "));
	}

	/**
	 * Counts the "-" text views among the direct children of the symbol layout.
	 */
	private static int hyphens(Game game) {
		ViewGroup symbols = (ViewGroup) game.intro.findViewById(R.id.AbsoluteLayout02);
		int hyphens = 0;
		for (int i = 0; i < symbols.getChildCount(); i++)
			if (symbols.getChildAt(i) instanceof TextView && "-".equals(((TextView) symbols.getChildAt(i)).getText().toString()))
				hyphens++;
		return hyphens;
	}
}
