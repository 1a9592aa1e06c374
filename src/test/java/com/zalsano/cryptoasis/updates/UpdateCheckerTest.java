/*
 * Tests the update check that MainScreen starts. It fetches the list from a local HTTP server,
 * then shows a dialog offering the store page for a matching message. A message that was already
 * shown comes back as a reminder without a new download, and once dismissed it is not repeated. A
 * stored reminder for an older version is dropped, and nothing is fetched when updates are turned
 * off.
 */
package com.zalsano.cryptoasis.updates;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.sun.net.httpserver.HttpServer;
import com.zalsano.cryptoasis.main.MainScreen;
import com.zalsano.cryptoasis.main.SettingsEditor;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

/** Serves the notification list on 127.0.0.1 and points the update check at it. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w800dp-h480dp-land")
public class UpdateCheckerTest {
	private HttpServer server;
	/**
	 * Counts requests for the list, which shows whether a start downloaded it.
	 */
	private final AtomicInteger downloads = new AtomicInteger();
	/**
	 * The bytes served; a test may replace them before its next start.
	 */
	private byte[] list;
	private String previousUrl;

	@Before
	public void serve() throws Exception {
		list = Files.readAllBytes(Paths.get("stubs/updates.json"));
		// Port 0 lets the system pick a free port on the loopback address.
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		server.createContext("/updates.json", exchange -> {
			downloads.incrementAndGet();
			exchange.sendResponseHeaders(200, list.length);
			exchange.getResponseBody().write(list);
			exchange.close();
		});
		server.start();
		// setProperty returns the prior value, which stop() puts back.
		previousUrl = System.setProperty("cryptoasis.updates.url", "http://127.0.0.1:" + server.getAddress().getPort() + "/updates.json");
	}

	@After
	public void stop() {
		server.stop(0);
		System.setProperty("cryptoasis.updates.url", previousUrl);
	}

	/** Starts the main screen and waits for its update check to end; returns the dialog it showed. */
	private AlertDialog start() throws InterruptedException {
		// Without the reset, a dialog from an earlier start could be returned.
		ShadowAlertDialog.reset();
		Robolectric.setupActivity(MainScreen.class);
		// Each thread named updatesChecker is joined for up to five seconds, then the main looper
		// runs whatever that thread posted to it.
		for (Thread t : Thread.getAllStackTraces().keySet())
			if (t.getName().equals("updatesChecker")) t.join(5000);
		shadowOf(Looper.getMainLooper()).idle();
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	@Test
	public void matchingMessageOffersUpdate() throws Exception {
		AlertDialog dialog = start();
		assertEquals("A new version with more quotes to solve is available. Update now?", shadowOf(dialog).getMessage().toString());
		// The positive button opens the app's store page with ACTION_VIEW.
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		Intent market = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, market.getAction());
		assertEquals("market://details?id=com.zalsano.cryptoasis", market.getDataString());
	}

	@Test
	public void reminderShowsOnceThenSameMessageIsNotRepeated() throws Exception {
		// The second start shows the same message again as a reminder without a new download, so
		// the count stays 1.
		assertNotNull(start());
		AlertDialog reminder = start();
		assertEquals(1, downloads.get());
		assertTrue(shadowOf(reminder).getMessage().toString().startsWith("A new version"));
		reminder.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(reminder.isShowing());

		// After the reminder is dismissed, the next start downloads again (count 2), but the same
		// message is not shown.
		assertNull(start());
		assertEquals(2, downloads.get());
	}

	@Test
	public void reminderOfAnOlderVersionIsDropped() throws Exception {
		// A stored reminder for version 11, older than the installed one, is dropped: the list is
		// downloaded and its own message is shown.
		RuntimeEnvironment.getApplication().getSharedPreferences("Crypt", Context.MODE_PRIVATE).edit()
				.putInt("ReminderVersion", 11).putString("Reminder", "Stale").commit();
		assertTrue(shadowOf(start()).getMessage().toString().startsWith("A new version"));
		assertEquals(1, downloads.get());
	}

	@Test
	public void noMatchOrUpdatesOffShowsNothing() throws Exception {
		// Neither the range 1 to 11 nor 13 covers version 12, so nothing is shown, though one
		// download still happens.
		list = "[{\"versions\": [[1, 11], 13], \"message\": \"Old\"}]".getBytes("UTF-8");
		assertNull(start());
		assertEquals(1, downloads.get());

		list = Files.readAllBytes(Paths.get("stubs/updates.json"));
		// With updates off no request is made, so the count stays at 1.
		SettingsEditor.setEnableUpdates(RuntimeEnvironment.getApplication(), false);
		assertNull(start());
		assertEquals(1, downloads.get());
	}
}
