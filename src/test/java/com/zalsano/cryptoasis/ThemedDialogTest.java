/*
 * Checks dialogs that run as ActivityDialog activities, from the main screen and from Intro: their
 * titles, texts and buttons, what each button does, and that the sky's rendering thread pauses
 * while one is open. Game.dialog builds the activity from the owner's last started intent.
 * Game.press clicks a button and hands the dialog's result code back to the owner, so each test
 * opens a dialog and then answers it.
 */
package com.zalsano.cryptoasis;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.text.Spanned;
import android.text.style.StyleSpan;
import android.view.SurfaceView;
import android.widget.TextView;

import com.zalsano.cryptoasis.dialog.ActivityDialog;
import com.zalsano.cryptoasis.main.MainScreen;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w800dp-h480dp-land")
public class ThemedDialogTest {

	@Test
	public void mainMenuHelpAndCreditsShowTheirTexts() {
		MainScreen main = Robolectric.setupActivity(MainScreen.class);
		main.findViewById(R.id.bnHelpMain).performClick();
		ActivityDialog help = Game.dialog(main);
		assertEquals("Help", Game.text(help, R.id.dialog_title));
		assertTrue(Game.text(help, R.id.dialog_message).contains("Show Hint - puts the right letter"));
		Game.press(main, help, R.id.dialog_button);

		main.findViewById(R.id.bnCredits).performClick();
		ActivityDialog credits = Game.dialog(main);
		assertEquals("Credits", Game.text(credits, R.id.dialog_title));
		assertTrue(Game.text(credits, R.id.dialog_message).contains("placeholders"));
	}

	/**
	 * Greece and Aztec each open an "Available soon" dialog, and closing it leaves the main screen
	 * open.
	 */
	@Test
	public void greeceAndAztecAreAvailableSoon() {
		MainScreen main = Robolectric.setupActivity(MainScreen.class);
		for (int theme : new int[] { R.id.bnGreece, R.id.bnAztec }) {
			main.findViewById(theme).performClick();
			ActivityDialog soon = Game.dialog(main);
			assertEquals("Available soon", Game.text(soon, R.id.dialog_title));
			assertTrue(Game.text(soon, R.id.dialog_message).contains("only the Egypt theme"));
			Game.press(main, soon, R.id.dialog_button);
			assertFalse(main.isFinishing());
		}
	}

	/**
	 * The help dialog pauses the sky's rendering thread, closing the dialog resumes it, and
	 * pausing the game ends it.
	 */
	@Test
	public void gameHelpPausesSkyUntilClosed() throws Exception {
		Game game = new Game(1);
		// Notes the rendering threads that exist before the surface change, so after removeAll
		// only the thread that the change started is left.
		List<Thread> before = renderingThreads();
		shadowOf((SurfaceView) game.intro.findViewById(R.id.drawing_surface))
				.getFakeSurfaceHolder().emitSurfaceChanged(0, 800, 480);
		List<Thread> sky = renderingThreads();
		sky.removeAll(before);
		assertEquals(1, sky.size());

		game.click(R.id.bnHelp);
		ActivityDialog help = Game.dialog(game.intro);
		assertTrue(Game.text(help, R.id.dialog_message).contains("How to play"));
		// Paused means the thread is WAITING with no timeout.
		assertTrue(waitFor(sky.get(0), true));
		Game.press(game.intro, help, R.id.dialog_button);
		assertTrue(waitFor(sky.get(0), false));
		game.controller.pause();
		// Gives the thread up to a second to end.
		sky.get(0).join(1000);
		assertFalse(sky.get(0).isAlive());
	}

	/**
	 * Finds the threads by name among every live thread.
	 */
	private static List<Thread> renderingThreads() {
		List<Thread> threads = new ArrayList<Thread>();
		for (Thread t : Thread.getAllStackTraces().keySet())
			if (t.getName().equals("Rendering thread")) threads.add(t);
		return threads;
	}

	/** Waits up to a second for the rendering thread to be paused (waiting with no timeout) or running. */
	private static boolean waitFor(Thread thread, boolean paused) throws InterruptedException {
		for (int i = 0; i < 100; i++) {
			// Any state other than WAITING counts as running, so a thread in a timed sleep reads
			// as running.
			if ((thread.getState() == Thread.State.WAITING) == paused) return true;
			Thread.sleep(10);
		}
		return false;
	}

	/**
	 * Exit asks first: the right button keeps the game and the left one finishes it.
	 * ActivityDialog returns RESULT_FIRST_USER plus 0 for the left button and plus 1 for the
	 * right.
	 */
	@Test
	public void exitAsksFirst() {
		Game game = new Game(1);
		game.click(R.id.bnExit);
		ActivityDialog confirm = Game.dialog(game.intro);
		assertEquals("Confirm exit", Game.text(confirm, R.id.dialog_title));
		assertEquals("Exit", Game.text(confirm, R.id.leftButton));
		assertEquals("Don't Exit", Game.text(confirm, R.id.rightButton));
		Game.press(game.intro, confirm, R.id.rightButton);
		assertFalse(game.intro.isFinishing());

		game.click(R.id.bnExit);
		Game.press(game.intro, Game.dialog(game.intro), R.id.leftButton);
		assertTrue(game.intro.isFinishing());
	}

	/**
	 * A result from the settings activity that arrives while the exit dialog is open must not
	 * count as its answer, and the dialog still works afterwards.
	 */
	@Test
	public void otherResultsDoNotAnswerTheDialog() {
		Game game = new Game(1);
		game.click(R.id.bnExit);
		ActivityDialog confirm = Game.dialog(game.intro);
		game.click(R.id.bnSettings);
		// 0 is RESULT_CANCELED, the same code that Back in the dialog would give.
		shadowOf(game.intro).receiveResult(shadowOf(game.intro).getNextStartedActivity(), 0, null);
		assertFalse(game.intro.isFinishing());
		Game.press(game.intro, confirm, R.id.leftButton);
		assertTrue(game.intro.isFinishing());
	}

	/**
	 * The solved dialog's message carries two StyleSpans. The quote is recorded as solved in
	 * Quote3 only when the button is pressed, which also ends the game.
	 */
	@Test
	public void solvedDialogStoresResultAndEndsGame() {
		Game game = new Game(3);
		game.solve();
		ActivityDialog solved = Game.dialog(game.intro);
		assertEquals("Puzzle solved!", Game.text(solved, R.id.dialog_title));
		Spanned message = (Spanned) ((TextView) solved.findViewById(R.id.dialog_message)).getText();
		assertTrue(message.toString().startsWith("Quote: \"Water is worth"));
		assertTrue(message.toString().endsWith("Author: A desert trader"));
		assertEquals(2, message.getSpans(0, message.length(), StyleSpan.class).length);
		assertFalse(game.intro.getSharedPreferences("Crypt", Context.MODE_PRIVATE).getBoolean("Quote3", false));

		Game.press(game.intro, solved, R.id.dialog_button);
		assertTrue(game.intro.getSharedPreferences("Crypt", Context.MODE_PRIVATE).getBoolean("Quote3", false));
		assertTrue(game.intro.isFinishing());
	}
}
