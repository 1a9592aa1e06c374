/*
 * Shows the quotes in an expandable list with one group per difficulty and a check mark beside
 * each quote marked solved in the Crypt preferences. The adapter groups the shared quote
 * collection by difficulty and reads solved flags each time it builds a row. It is refreshed
 * whenever window focus changes, so the marks follow the stored flags. Picking a row sends
 * analytics events and then hands the quote to the listener set with setOnQuoteSelected. Only one
 * group stays open at a time.
 */
package com.zalsano.cryptoasis.quotes;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Typeface;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.apps.analytics.GoogleAnalyticsTracker;
import com.zalsano.cryptoasis.Intro;
import com.zalsano.cryptoasis.R;
import com.zalsano.cryptoasis.main.MainScreen;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;

public class QuoteSelectionDialog extends Dialog {

	public interface OnQuoteSelected {
		void quoteSelected(Quote quote);
	}

	@SuppressWarnings("unused")
	private static final String TAG = "Crypt.QSD";
	private QuoteCollection _quotes;
	private OnQuoteSelected _listener;
	private MyExpandableListAdapter _data;
	private GoogleAnalyticsTracker tracker;

	public QuoteSelectionDialog(Context context) {
		super(context, R.style.ThemedDialogBigNoBottom);
		// Any exception during setup is swallowed, so the dialog can show with an empty or partly
		// filled list.
		try {
			setContentView(R.layout.quotes);
			// The context must be an Activity; the tracker is later taken from this owner.
			setOwnerActivity((Activity) context);
			((TextView) findViewById(R.id.dialog_title)).setText("Select a quote for cryptogram:");

			_quotes = QuoteCollection.getInstance(context);
			fill(context);
			setupTracker();
		} catch (Exception e) {
		}
	}

	@SuppressWarnings("unused")
	private void testQuotes() {
		// Runs every line width from 8 to 24 over each quote and puts the text back each time,
		// leaving the quotes as they were.
		for (int i = 0; i < _quotes.getCount(); i++) {
			Quote q = _quotes.get(i);
			for (int c = 8; c < 25; c++) {
				q.adjustQuoteWithoutHyphenation(c);
				q.restoreQuote();
			}
		}
	}

	@Override
	protected void onStop() {
		super.onStop();
	}

	private void setupTracker() {
		tracker = MainScreen.getTracker(getOwnerActivity());
	}

	public void setOnQuoteSelected(OnQuoteSelected listener) {
		_listener = listener;
	}

	void quoteSelected(Quote quote) {
		// Tracking failures of any kind are caught, so the listener is still told of the choice.
		try {
			trackQuote(quote);
		} catch (Throwable e) {
		}
		if (_listener != null)
			_listener.quoteSelected(quote);
	}

	private void trackQuote(Quote quote) {
		tracker.trackEvent("Quote", "Difficulty", quote.getDifficulty().toString(), 0);
		tracker.trackEvent("Quote", "Index", String.valueOf(quote.getIndex()), 0);
		// The quote with index 0 is reported as the tutorial page, and any other quote as the game
		// field.
		if (quote.getIndex() == 0)
			tracker.trackPageView("/tutorial");
		else
			tracker.trackPageView("/gamefield");
		tracker.dispatch();
	}

	private void fill(Context context) {
		final ExpandableListView list = (ExpandableListView) findViewById(R.id.quotes);
		_data = new MyExpandableListAdapter(context);
		list.setAdapter(_data);
		list.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {

			@Override
			public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition,
					long id) {
				quoteSelected(_data.getQuote(groupPosition, childPosition));
				// Returning true marks the click as handled.
				return true;
			}
		});
		list.setOnGroupExpandListener(new ExpandableListView.OnGroupExpandListener() {

			@Override
			public void onGroupExpand(int groupPosition) {
				// Opening a group closes every other one.
				for (int i = 0; i < _data.getGroupCount(); i++)
					if (i != groupPosition)
						list.collapseGroup(i);
			}
		});

		// Group position 0 starts open when Intro.triedTutorial reports false.
		if (!Intro.triedTutorial(context))
			list.expandGroup(0);
	}

	public class MyExpandableListAdapter extends BaseExpandableListAdapter {

		private final static String TEXT_VIEW = "TEXT_VIEW";
		private final static String IMAGE_VIEW = "IMAGE_VIEW";

		/**
		 * Two orders of the same four groups: the tutorial comes first until quote 0 is marked
		 * solved, then moves last. Names and difficulties must stay aligned by position in each
		 * pair.
		 */
		private final String[] groupsBefore =
		{ "Tutorial", "Easy", "Medium", "Hard" };
		private final String[] groupsAfter =
		{ "Easy", "Medium", "Hard", "Tutorial" };
		private final Quote.Difficulty[] groupMapAfter = { Quote.Difficulty.Easy, Quote.Difficulty.Medium,
				Quote.Difficulty.Hard, Quote.Difficulty.Tutorial };
		private final Quote.Difficulty[] groupMapBefore = { Quote.Difficulty.Tutorial, Quote.Difficulty.Easy,
				Quote.Difficulty.Medium, Quote.Difficulty.Hard };
		private String[] groups;
		private Quote.Difficulty[] groupMap;

		private EnumMap<Quote.Difficulty, List<Quote>> children;
		private Context _context;
		private float density;

		public MyExpandableListAdapter(Context context) {
			_context = context;
			// Quote0 is the key getQuoteSolved reads for the quote with index 0.
			boolean tutorialTriedFirst = _context.getSharedPreferences("Crypt", Context.MODE_PRIVATE).getBoolean("Quote0", false);
			if (tutorialTriedFirst) {
				groupMap = groupMapAfter;
				groups = groupsAfter;
			} else {
				groupMap = groupMapBefore;
				groups = groupsBefore;
			}
			// Density scales dp sizes to pixels; at 2.0 the 38 dp text offset becomes 76 px.
			density = _context.getResources().getDisplayMetrics().density;
			initChildren();
		}

		public Quote getQuote(int groupPosition, int childPosition) {
			return (Quote) getChild(groupPosition, childPosition);
		}

		private void initChildren() {
			// A difficulty gets a list only if some quote has it, while getChild and
			// getChildrenCount expect a list for every difficulty in groupMap.
			children = new EnumMap<Quote.Difficulty, List<Quote>>(Quote.Difficulty.class);
			for (int i = 0; i < _quotes.getCount(); i++) {
				Quote quote = _quotes.get(i);
				List<Quote> subq = children.get(quote.getDifficulty());
				if (subq == null) {
					subq = new ArrayList<Quote>();
					children.put(quote.getDifficulty(), subq);
				}
				subq.add(quote);
			}
		}

		@Override
		public Object getChild(int groupPosition, int childPosition) {
			// The position goes through groupMap, so with the tutorial moved last, position 0
			// yields Easy quotes.
			return children.get(groupMap[groupPosition]).get(childPosition);
		}

		@Override
		public long getChildId(int groupPosition, int childPosition) {
			return childPosition;
		}

		@Override
		public int getChildrenCount(int groupPosition) {
			return children.get(groupMap[groupPosition]).size();
		}

		public TextView getGenericView() {
			// Layout parameters for the ExpandableListView
			AbsListView.LayoutParams lp = new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
					_context.getResources().getDimensionPixelSize(R.dimen.quote_line_height));

			TextView textView = new TextView(_context);
			textView.setLayoutParams(lp);
			// Align the text to the bottom left
			textView.setGravity(Gravity.BOTTOM | Gravity.LEFT);
			// Set the text starting position
			textView.setPadding((int) (38 * density), 0, 0, 0);
			textView.setTextColor(Color.BLACK);
			return textView;
		}

		@Override
		public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView,
				ViewGroup parent) {
			// When the given view holds both tagged views, only their text and mark are updated.
			if (convertView != null) {
				final TextView tw = (TextView) convertView.findViewWithTag(TEXT_VIEW);
				if (tw != null) {
					final ImageView im = (ImageView) convertView.findViewWithTag(IMAGE_VIEW);
					if (im != null) {
						Quote quote = (Quote) getChild(groupPosition, childPosition);
						tw.setText(quote.getAuthor());

						boolean solved = getQuoteSolved(quote);
						if (solved)
							im.setBackgroundResource(R.drawable.action_apply);
						else
							im.setBackgroundResource(0);
						return tw;
					}
				}
			}

			TextView textView = getGenericView();
			textView.setTag(TEXT_VIEW);
			
			Quote quote = (Quote) getChild(groupPosition, childPosition);
			textView.setText(quote.getAuthor());
			boolean solved = getQuoteSolved(quote);

			// A new row is a frame around a horizontal layout holding the check-mark image, then
			// the author text.
			LinearLayout lay = new LinearLayout(_context);
			lay.setOrientation(LinearLayout.HORIZONTAL);
			LinearLayout.LayoutParams layParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
					_context.getResources().getDimensionPixelSize(R.dimen.quote_line_height));
			layParams.gravity = Gravity.CENTER_VERTICAL;
			lay.setLayoutParams(layParams);

			LinearLayout.LayoutParams tp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
					_context.getResources().getDimensionPixelSize(R.dimen.quote_line_height), 1);
			tp.gravity = Gravity.CENTER_VERTICAL | Gravity.LEFT;
			tp.leftMargin = _context.getResources().getDimensionPixelSize(R.dimen.quote_text_m_left);
			textView.setLayoutParams(tp);
			// getDimension gives pixels, so the size is set in pixels.
			textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, _context.getResources().getDimension(R.dimen.quote_text_size));
			textView.setSingleLine(true);
			textView.setEllipsize(TextUtils.TruncateAt.END);

			ImageView im = new ImageView(_context);
			if (solved)
				im.setBackgroundResource(R.drawable.action_apply);
			// 44 by 28 dp; at density 1.5 that is 66 by 42 px.
			LinearLayout.LayoutParams ip = new LinearLayout.LayoutParams((int) (44 * density), (int) (28 * density), 1);
			ip.gravity = Gravity.CENTER_VERTICAL;
			ip.leftMargin = (int) (13 * density);
			im.setLayoutParams(ip);

			lay.addView(im);
			lay.addView(textView);

			lay.setBackgroundResource(R.drawable.sublist_background);

			FrameLayout fl = new FrameLayout(_context);
			// A one-pixel top padding leaves a gap above each row's background.
			fl.setPadding(0, 1, 0, 0);
			fl.addView(lay);
			return fl;
		}

		private boolean getQuoteSolved(Quote quote) {
			SharedPreferences prefs = _context.getSharedPreferences("Crypt", Context.MODE_PRIVATE);
			// The key is Quote followed by the quote index; it reads false when absent.
			return prefs.getBoolean("Quote" + quote.getIndex(), false);
		}

		@Override
		public boolean isChildSelectable(int groupPosition, int childPosition) {
			return true;
		}

		@Override
		public boolean hasStableIds() {
			return true;
		}

		@Override
		public Object getGroup(int groupPosition) {
			return groups[groupPosition];
		}

		@Override
		public int getGroupCount() {
			return groups.length;
		}

		@Override
		public long getGroupId(int groupPosition) {
			return groupPosition;
		}

		@Override
		public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
			// A new view is built on every call, and convertView is not used.
			TextView textView = getGenericView();
			textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, _context.getResources().getDimension(R.dimen.quote_text_size));
			textView.setTypeface(Typeface.DEFAULT_BOLD);
			textView.setText(getGroup(groupPosition).toString());
			return textView;
		}
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
		// Redrawing rows rereads the solved flags, so the marks follow any flag changed while the
		// window lacked focus.
		if (_data != null)
			_data.notifyDataSetChanged();
	}

	public int getQuoteIndex(Quote quote) {
		return quote.getIndex();
	}

}
