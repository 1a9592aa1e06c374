/*
 * Tests how NotificationList and VersionNotification read versions and messages from JSON, and
 * which entry they pick for the installed version.
 */
package com.zalsano.cryptoasis.updates;

import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;

import org.json.JSONArray;
import org.json.JSONException;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class NotificationListTest {

	@Test
	public void versionsMatchSinglyOrByInclusiveRange() throws Exception {
		// Each versions item is either one number or a [low, high] pair with both ends included.
		VersionNotification note = new VersionNotification(new JSONArray("[3, [5, 7]]"), "m");
		assertTrue(note.matches(3));
		assertFalse(note.matches(4));
		assertTrue(note.matches(5));
		assertTrue(note.matches(7));
		assertFalse(note.matches(8));
	}

	@Test
	public void firstMatchForInstalledVersionWins() throws Exception {
		// These asserts hold only if the installed version is 12: the first entry stops at 11, and
		// of the two entries that cover 12 the earlier one is picked.
		NotificationList list = list("[{\"versions\": [[1, 11]], \"message\": \"old\"},"
				+ " {\"versions\": [12], \"message\": \"first\"}, {\"versions\": [[10, 20]], \"message\": \"second\"}]");
		assertEquals("first", list.getMatchingUpdate().getMessage());
		assertNull(list("[{\"versions\": [13], \"message\": \"later\"}]").getMatchingUpdate());
	}

	/**
	 * Building the list fails on an entry without a message, not only later when it is used.
	 */
	@Test(expected = JSONException.class)
	public void entryWithoutMessageIsRejected() throws Exception {
		list("[{\"versions\": [12]}]");
	}

	/**
	 * The JSON is read from bytes in UTF-8, with the application as context.
	 */
	private static NotificationList list(String json) throws Exception {
		return new NotificationList(RuntimeEnvironment.getApplication(), new ByteArrayInputStream(json.getBytes("UTF-8")));
	}
}
