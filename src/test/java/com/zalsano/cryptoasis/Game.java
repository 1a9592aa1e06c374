package com.zalsano.cryptoasis;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;

import android.content.Intent;
import android.os.Looper;
import android.view.KeyEvent;
import android.widget.Button;
import android.widget.TextView;

import com.zalsano.cryptoasis.dialog.ActivityDialog;
import com.zalsano.cryptoasis.main.MainScreen;
import com.zalsano.cryptoasis.quotes.QuoteCollection;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.TreeSet;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

/** Drives Intro the way a player does: select a symbol, tap or type a letter. */
class Game {
	final ActivityController<Intro> controller;
	final Intro intro;

	Game(int quote) {
		// Quote is the QuoteCollection index that text() reads back.
		Intent intent = new Intent().putExtra("Quote", quote).putExtra("Theme", MainScreen.Theme.Egypt);
		controller = Robolectric.buildActivity(Intro.class, intent).setup();
		intro = controller.get();
		idle();
	}

	/** The quote as laid out (padded when reflowed); symbol i has view id 900 + i. */
	String text() {
		return QuoteCollection.getInstance(intro).get(intro.getIntent().getIntExtra("Quote", 0)).getText();
	}

	List<Button> symbols(char letter) {
		List<Button> list = new ArrayList<Button>();
		String text = text().toUpperCase();
		// Characters are upper-cased to match the letter. Ids follow the character index, so
		// spaces and punctuation use up ids too.
		for (int i = 0; i < text.length(); i++)
			if (text.charAt(i) == letter) list.add((Button) intro.findViewById(900 + i));
		return list;
	}

	Button symbol(char letter) {
		return symbols(letter).get(0);
	}

	void select(Button symbol) {
		symbol.requestFocus();
		idle();
	}

	void select(char letter) {
		select(symbol(letter));
	}

	Button key(char letter) {
		// Keys are tagged with the letter's offset from 'A', e.g. 'C' is 2. findViewWithTag
		// compares with equals, so the tag is boxed as an Integer.
		return (Button) intro.findViewById(R.id.alKeyboard).findViewWithTag(Integer.valueOf(letter - 'A'));
	}

	void tap(char letter) {
		key(letter).performClick();
		idle();
	}

	void press(int keyCode) {
		// A down followed by an up, as a real key press sends.
		intro.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, keyCode));
		intro.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, keyCode));
		idle();
	}

	void click(int id) {
		intro.findViewById(id).performClick();
		idle();
	}

	/** Lets the letter animations run to their end; keeps Robolectric's idea of the focus in step. */
	void idle() {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
		shadowOf(intro).setCurrentFocus(intro.getWindow().getCurrentFocus());
	}

	/** The texts on the symbols of a letter, "T" when all show T, "" when all are empty. */
	String shown(char letter) {
		// Sorted and without duplicates, e.g. "|X" when one symbol is empty and another shows X.
		TreeSet<String> shown = new TreeSet<String>();
		for (Button b : symbols(letter))
			shown.add(b.getText() == null ? "" : b.getText().toString());
		return String.join("|", shown);
	}

	/** Gives each letter of the quote to its symbols, the last one last. */
	void solve() {
		// Letters already shown on all their symbols are skipped, so each letter is given once.
		for (char letter : text().toUpperCase().toCharArray())
			if (letter >= 'A' && letter <= 'Z' && !shown(letter).equals(String.valueOf(letter))) {
				select(letter);
				tap(letter);
			}
	}

	/** Shows the themed dialog that the owner started last. */
	static ActivityDialog dialog(Activity owner) {
		Intent intent = shadowOf(owner).getNextStartedActivity();
		// Robolectric records the started intent without launching it, so the intent is replayed
		// into a real ActivityDialog.
		return Robolectric.buildActivity(ActivityDialog.class, intent).setup().get();
	}

	static String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	/** Presses a button of the dialog and hands its result back to the owner. */
	static void press(Activity owner, ActivityDialog dialog, int button) {
		dialog.findViewById(button).performClick();
		assertTrue(dialog.isFinishing());
		// receiveResult finds the request code by this intent, so it must be the intent the owner
		// started.
		shadowOf(owner).receiveResult(dialog.getIntent(), shadowOf(dialog).getResultCode(), null);
		// Runs work posted while the result was handled, before the caller checks.
		shadowOf(Looper.getMainLooper()).idle();
	}

	String tooltip() {
		return ((TextView) intro.findViewById(R.id.tutorialHint)).getText().toString();
	}
}
