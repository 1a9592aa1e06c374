/*
 * Stand-in for the analytics service's tracker: hits are queued in memory, and dispatch()
 * writes them to the log and clears the queue. Nothing is sent anywhere; see README.md.
 */
package com.google.android.apps.analytics;

import android.content.Context;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

public class GoogleAnalyticsTracker {
	private static final String TAG = "Analytics";
	private static GoogleAnalyticsTracker _instance;

	private final List<String> _hits = new ArrayList<String>();
	private String _accountId;
	private boolean _dryRun;

	public static synchronized GoogleAnalyticsTracker getInstance() {
		if (_instance == null)
			_instance = new GoogleAnalyticsTracker();
		return _instance;
	}

	public synchronized void start(String accountId, Context context) {
		_accountId = accountId;
	}

	public synchronized void setDryRun(boolean dryRun) {
		_dryRun = dryRun;
	}

	public synchronized void trackEvent(String category, String action, String label, int value) {
		_hits.add("event " + category + "/" + action + "/" + label + "/" + value);
	}

	public synchronized void trackPageView(String page) {
		_hits.add("page " + page);
	}

	public synchronized void dispatch() {
		for (String hit : _hits)
			Log.i(TAG, (_dryRun ? "dry run " : "") + _accountId + " " + hit);
		_hits.clear();
	}
}
