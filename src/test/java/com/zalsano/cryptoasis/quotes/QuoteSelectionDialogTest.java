/*
 * Robolectric tests for the quote picker that the Egypt button opens. They check how the
 * difficulty groups are ordered and which one is open, and that picking a quote starts Intro with
 * that quote's index and the theme. They also check that a solved mark appears once the dialog
 * regains focus, and that row text keeps its size on a denser screen.
 */
package com.zalsano.cryptoasis.quotes;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.TextView;

import com.zalsano.cryptoasis.Intro;
import com.zalsano.cryptoasis.R;
import com.zalsano.cryptoasis.main.MainScreen;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w800dp-h480dp-land")
public class QuoteSelectionDialogTest {

	/**
	 * The dialog is posted to the main looper, so the looper is idled before the latest dialog is
	 * read.
	 */
	private ExpandableListView openList(MainScreen main) {
		main.findViewById(R.id.bnEgypt).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		QuoteSelectionDialog dialog = (QuoteSelectionDialog) ShadowDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		assertEquals("Select a quote for cryptogram:", ((TextView) dialog.findViewById(R.id.dialog_title)).getText().toString());
		return (ExpandableListView) dialog.findViewById(R.id.quotes);
	}

	@Test
	public void egyptListsGroupsWithTutorialFirstAndOpen() {
		MainScreen main = Robolectric.setupActivity(MainScreen.class);
		ExpandableListView list = openList(main);
		ExpandableListAdapter groups = list.getExpandableListAdapter();
		// Four groups with Tutorial first and Hard last, and only the Tutorial group starts open,
		// along with a toast about the tutorial game.
		assertEquals(4, groups.getGroupCount());
		assertEquals("Tutorial", groups.getGroup(0));
		assertEquals("Hard", groups.getGroup(3));
		assertTrue(list.isGroupExpanded(0));
		assertTrue(ShadowToast.getTextOfLatestToast().contains("Tutorial game"));

		// Opening another group closes the open one.
		list.expandGroup(2);
		assertFalse(list.isGroupExpanded(0));
		assertTrue(list.isGroupExpanded(2));
	}

	@Test
	public void pickedQuoteStartsGameInEachGroup() {
		MainScreen main = Robolectric.setupActivity(MainScreen.class);
		ExpandableListView list = openList(main);
		for (int group = 0; group < 4; group++) {
			list.expandGroup(group);
			// performItemClick takes a flat list position, so the packed group and child pair is
			// turned into one for the open group.
			int flat = list.getFlatListPosition(ExpandableListView.getPackedPositionForChild(group, 0));
			list.performItemClick(null, flat, 0);
			Quote quote = (Quote) list.getExpandableListAdapter().getChild(group, 0);
			// getNextStartedActivity removes the intent it returns, so each pass sees only the
			// intent its own click started.
			Intent intent = shadowOf(main).getNextStartedActivity();
			assertEquals(Intro.class.getName(), intent.getComponent().getClassName());
			assertEquals(quote.getIndex(), intent.getIntExtra("Quote", -1));
			assertEquals(MainScreen.Theme.Egypt, intent.getSerializableExtra("Theme"));
		}
	}

	@Test
	public void solvedQuoteShowsMarkWhenListShowsAgain() {
		MainScreen main = Robolectric.setupActivity(MainScreen.class);
		// With quote 0 solved, Tutorial moves to the last group, index 3.
		main.getSharedPreferences("Crypt", Context.MODE_PRIVATE).edit().putBoolean("Quote0", true).commit();
		ExpandableListView list = openList(main);
		assertEquals("Tutorial", list.getExpandableListAdapter().getGroup(3));
		list.expandGroup(0);
		shadowOf(Looper.getMainLooper()).idle();
		assertNull(solvedMark(list, 2));

		main.getSharedPreferences("Crypt", Context.MODE_PRIVATE).edit().putBoolean("Quote2", true).commit();
		// The newly stored Quote2 flag is not shown until the dialog regains window focus; after
		// that the row at list position 2 has a mark and position 1 has none.
		ShadowDialog.getLatestDialog().onWindowFocusChanged(true);
		shadowOf(Looper.getMainLooper()).idle();
		assertNotNull(solvedMark(list, 2));
		assertNull(solvedMark(list, 1));
	}

	@Test
	@Config(qualifiers = "w800dp-h480dp-land-hdpi")
	public void rowTextKeepsItsSizeOnDenseScreens() {
		MainScreen main = Robolectric.setupActivity(MainScreen.class);
		ExpandableListView list = openList(main);
		shadowOf(Looper.getMainLooper()).idle();
		float size = main.getResources().getDimension(R.dimen.quote_text_size);
		assertEquals(size, ((TextView) list.getChildAt(0)).getTextSize(), 0.5f);
		// List child 1 is the first quote row; its inner group holds the mark first and the text
		// second.
		ViewGroup row = (ViewGroup) ((ViewGroup) list.getChildAt(1)).getChildAt(0);
		assertEquals(size, ((TextView) row.getChildAt(1)).getTextSize(), 0.5f);
	}

	/** The background of the mark in the row of the given list position (group header is 0). */
	private Object solvedMark(ExpandableListView list, int position) {
		// A null background means the row has no solved mark.
		ViewGroup row = (ViewGroup) ((ViewGroup) list.getChildAt(position)).getChildAt(0);
		return row.getChildAt(0).getBackground();
	}
}
