/*
 * Landscape start screen: onCreate may start an update check, sets up the shared analytics tracker
 * and inflates the layout, and it stops early with a closing dialog when the screen area is below
 * 480x320 pixels. Otherwise it wires the three theme buttons, the feedback button, a menu overlay
 * toggled by the Menu key, and a bottom banner ad. Picking Egypt opens a quote selection dialog,
 * and choosing a quote starts Intro with the quote index and the stored theme. The other two
 * themes only show an "available soon" dialog. The tracker is a static instance that
 * SettingsEditor also uses, and each tracking call here sits in a try/catch or behind a null
 * check.
 */
package com.zalsano.cryptoasis.main;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import com.google.ads.AdSize;
import com.google.android.apps.analytics.GoogleAnalyticsTracker;
import com.zalsano.cryptoasis.Intro;
import com.zalsano.cryptoasis.R;
import com.zalsano.cryptoasis.ThemedDialog;
import com.zalsano.cryptoasis.ThemedDialog2;
import com.zalsano.cryptoasis.ad.AdConfigurator;
import com.zalsano.cryptoasis.ad.AdViewExt;
import com.zalsano.cryptoasis.dialog.DialogOwnerActivity;
import com.zalsano.cryptoasis.quotes.Quote;
import com.zalsano.cryptoasis.quotes.QuoteCollection;
import com.zalsano.cryptoasis.quotes.QuoteSelectionDialog;
import com.zalsano.cryptoasis.updates.UpdateChecker;

import java.util.ArrayList;

public class MainScreen extends DialogOwnerActivity implements View.OnClickListener {

	/**
	 * Builds and fills the banner in initAds; updater is used once, from onCreate.
	 */
	private final AdConfigurator adder = new AdConfigurator();
    private final UpdateChecker updater = new UpdateChecker();
    /**
     * Created on the first selected() call and reused for later selections, so its listener is
     * registered once.
     */
    private QuoteSelectionDialog dialog;
    public enum Theme {Egypt, Greece, Aztec};
    /**
     * Set by selected() before the dialog opens and read by showQuote, so a quote picked from the
     * dialog carries the theme that opened it.
     */
    private Theme _theme;
    private AdViewExt adView;
    /**
     * Taken from the static tracker by setupTracker; it stays null if that call throws before the
     * assignment.
     */
    private GoogleAnalyticsTracker tracker;

	@Override
	protected void onDestroy() {
        // adView stays null when onCreate returned early for a small screen, threw before initAds,
        // or createMatchingView gave no view.
        if (adView!=null) {
            adView.destroy();
        }
		super.onDestroy();
	}

	@Override
    protected void onPause() {
      // Sends queued tracking data when the screen leaves the foreground; the null check covers a
      // failed setupTracker.
      if (tracker!=null) tracker.dispatch();
      super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        // Any exception during setup is printed and leaves the screen partly wired rather than
        // ending the activity.
        try {
                // The update check runs only when the EnableUpdates preference is true, which is
                // also its default.
                if (SettingsEditor.getEnableUpdates(this)) {
                    updater.checkForUpdates(this);
                }

                setupTracker();

                setContentView(R.layout.mainscreen);
                // Returning here leaves the buttons, menu and ads unset; the dialog's Close button
                // finishes the activity.
                if (!allowedResolution()) {
                                new AlertDialog.Builder(this).setMessage("Ancient Cryptograms Lite only supports screens with resolution starting from 480x320. Sorry for inconvenience.").setPositiveButton("Close", new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                                finish();
                                        }
                                }).create().show();
                                return;
                }
                // Only this button reaches selected(); Greece and Aztec open the "available soon"
                // dialog instead.
                View bn = findViewById(R.id.bnEgypt);
                bn.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
            				try {
            					tracker.trackPageView("/theme/Egypt");
            				} catch (Exception e) {}
                                selected(Theme.Egypt);
                        }
                });
                
                bn = findViewById(R.id.bnGreece);
                bn.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
            				try {
            					tracker.trackPageView("/theme/Greece");
            				} catch (Exception e) {}
            				showToBeAvailable();
                        }
                });
                bn = findViewById(R.id.bnAztec);
                bn.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
            				showToBeAvailable();
            				try {
            					tracker.trackPageView("/theme/Aztec");
            				} catch (Exception e) {}
                        }
                });
                showVersion();
                setupFeedback();
                prepareMenu();
                initAds();
              } catch (Exception e) {
                e.printStackTrace();    
                      }
        
	}

	/**
	 * The feedback button opens an explanatory dialog, and only its positive button goes on to
	 * sendFeedback.
	 */
	private void setupFeedback() {
		ImageButton bn = (ImageButton)findViewById(R.id.bnFeedback);
		bn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				provideFeedback();
			}
		});
	}

	/**
	 * Cancelable dialog; the negative button has a null listener, so it only dismisses.
	 */
	protected void provideFeedback() {
		new AlertDialog.Builder(this).
			setMessage("If you like the game, but experience some problems with it - there is an annoying behavior, something is missing, it crashes, or screen layout is odd - feel free to send me any feedback and I'll attempt to fix the issues.\n" +
					"Thank you.\n" +
					"Sam").setCancelable(true).
			setPositiveButton("Send Feedback", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					sendFeedback();
				}
			}).
			setNegativeButton("Cancel", null).
			create().
			show();
	}
	
	protected void sendFeedback() {
		final Intent emailIntent = new Intent(Intent.ACTION_SEND);
		emailIntent.setType("text/plain");
		emailIntent.putExtra(Intent.EXTRA_TEXT,
				"\n----------\nPlease don't delete - it'll help me diagnose the problem" +
				"\nModel: "+Build.MODEL+", Manuf.: "+Build.MANUFACTURER+", Android version: "+Build.VERSION.SDK_INT+", Resolution: "+getResources().getDisplayMetrics().widthPixels+"x"+getResources().getDisplayMetrics().heightPixels +"@"+getResources().getDisplayMetrics().density);
		emailIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{"feedback@cryptogame.example"});
		startActivity(emailIntent);
	}

	/**
	 * Shows "Version <name> (build <code>)"; on lookup failure this becomes "Version  (build 0)".
	 */
	private void showVersion() {
		TextView version = (TextView)findViewById(R.id.gameVersion);
		version.setText("Version "+getVersionString()+" (build "+getVersion()+")");
	}

	/**
	 * Compares pixel area, not each side, so both orientations pass: 480x320 and 320x480 each give
	 * 153600, and a 400x400 screen (160000) also passes.
	 */
	private boolean allowedResolution() {
                return (getResources().getDisplayMetrics().widthPixels*
                        getResources().getDisplayMetrics().heightPixels) >= 480*320;
        }

	/**
	 * Static, so one tracker serves every activity in the process; it is set on the first
	 * getTracker call with a non-null activity.
	 */
	private static GoogleAnalyticsTracker gTracker;

	/**
	 * Returns null for a null activity; otherwise it starts the library tracker once with the
	 * application context, which outlives any single activity, and sets dry-run mode from
	 * SettingsEditor.DEBUG.
	 */
	public static GoogleAnalyticsTracker getTracker(Activity context) {
		if (context==null)
			return null;
		if (gTracker==null) {
			GoogleAnalyticsTracker tracker = GoogleAnalyticsTracker.getInstance();

			tracker.start("UA-XXXXXXXX-X",context.getApplicationContext());
			tracker.setDryRun(SettingsEditor.DEBUG);
			gTracker = tracker;
		}
      	return gTracker;
}
	
	/**
	 * Records version, device, model, Android release, brand and resolution events plus the main
	 * page view; catching Throwable means a failure partway leaves later events unsent without
	 * stopping onCreate.
	 */
	private void setupTracker() {
		try
		{
			tracker = getTracker(this);
	      tracker.trackEvent("Version", "Version", String.valueOf(getVersion()), 1);
	      tracker.trackEvent("Device", Build.BRAND.toLowerCase(), Build.MODEL.toLowerCase(), 1);
	      tracker.trackEvent("Model", Build.MODEL.toLowerCase(), Build.FINGERPRINT, 1);
	      tracker.trackEvent("Android", Build.VERSION.RELEASE.toLowerCase(), Build.FINGERPRINT, 1);
	      tracker.trackPageView("/brand/"+Build.BRAND);
	      tracker.trackPageView("/main/");
	        tracker.trackEvent("Resolution", String.valueOf(getResources().getDisplayMetrics().widthPixels)+"x"+getResources().getDisplayMetrics().heightPixels, "", 0);
	        tracker.trackEvent("ResolutionDensity", String.valueOf(getResources().getDisplayMetrics().widthPixels)+"x"+getResources().getDisplayMetrics().heightPixels +"@"+getResources().getDisplayMetrics().density, "", 0);
		}
		catch(Throwable e)
		{}
	}

	/**
	 * Asks for a banner as wide as the screen minus a reserved dimension and as tall as a
	 * leaderboard, for example 800 px minus 100 px reserved gives 700 px; the view is attached
	 * full width at the bottom center of the root FrameLayout before the ad is requested.
	 */
	private void initAds() {
		adView = adder.createMatchingView(this, getResources().getDisplayMetrics().widthPixels-getResources().getDimensionPixelSize(R.dimen.main_theme_ad_reserved), AdSize.IAB_LEADERBOARD.getHeight());
		if (adView!=null) {
			FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);
			adView.setLayoutParams(params);
			((FrameLayout)findViewById(R.id.mainscreen)).addView(adView);
	        adder.requestAd(adView, adView.getSize(), "140A01", "FFFFFF", "CCCCCC");
		}
	}

	/**
	 * Reads versionCode for the app's package name; a null manager or any lookup exception gives
	 * 0.
	 */
	private int getVersion() {
		try {
                        PackageManager man = getPackageManager();
                        if (man!=null) {
                                PackageInfo pack = man.getPackageInfo("com.zalsano.cryptoasis", PackageManager.GET_META_DATA);
                                return pack.versionCode;
                        }
                }
                catch (Exception e) {}
                return 0;
	}

	/**
	 * Same lookup as getVersion but for versionName, giving an empty string on failure.
	 */
	private String getVersionString() {
		try {
                        PackageManager man = getPackageManager();
                        if (man!=null) {
                                PackageInfo pack = man.getPackageInfo("com.zalsano.cryptoasis", PackageManager.GET_META_DATA);
                                return pack.versionName;
                        }
                }
                catch (Exception e) {}
                return "";
	}

	/**
	 * Errors while building or showing the dialog are swallowed, so the theme click does nothing
	 * visible.
	 */
	protected void showToBeAvailable() {
		try {
                        ThemedDialog2 dialog = new ThemedDialog2(this, ThemedDialog.Size.Big, "Available soon",
                                "This feature will be available in a future version of the application.\n\n"+
                                "At the moment, only the Egypt theme is available.");

					dialog.show();
			} catch (Exception e) {
			}
	}

	/**
	 * Stores the theme first, then shows the dialog; the listener turns the picked quote into its
	 * index through the dialog and passes it to showQuote. The tutorial toast is shown on every
	 * selection until Intro.triedTutorial returns true.
	 */
	public void selected(Theme theme) {
        _theme = theme;
		if (dialog==null) {
                dialog = new QuoteSelectionDialog(this);
                dialog.setOnQuoteSelected(new QuoteSelectionDialog.OnQuoteSelected() {
                        @Override
                        public void quoteSelected(Quote quote) {
                                showQuote(dialog.getQuoteIndex(quote));
                        }
                });
        }
        dialog.show();

    if (!Intro.triedTutorial(this)){
			Toast.makeText(this, "If you are unfamiliar with the game, it may be worth trying the Tutorial game", Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Builds one label per quote as "#<index> - <author>", for example "#2 - " followed by the
	 * author of quote 2, in collection order.
	 */
	private String[] getQuoteList() {
		final QuoteCollection quotes = QuoteCollection.getInstance(getApplicationContext());
		ArrayList<String> list = new ArrayList<String>();
		for (int i=0; i<quotes.getCount(); i++)
		{
			list.add("#"+i+" - "+quotes.get(i).getAuthor());
		}
		return list.toArray(new String[0]);
	}


	/**
	 * Starts Intro with the quote index under "Quote" and the theme enum, which is Serializable,
	 * under "Theme".
	 */
	public void showQuote(int number) {
		Intent intent = new Intent(getApplicationContext(), Intro.class);

		intent.putExtra("Quote", number);
        intent.putExtra("Theme", _theme);
		startActivity(intent);
	}

	/**
	 * Only the Menu key's down event is consumed to toggle the overlay; its up event and every
	 * other key go to the default handling.
	 */
	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		if (event.getKeyCode()==KeyEvent.KEYCODE_MENU && event.getAction()==KeyEvent.ACTION_DOWN) {
				showHideMenu();
				return true;
		} else {
				return super.dispatchKeyEvent(event);
		}
	}

	/**
	 * Tracks the menu event only when opening, not when closing.
	 */
	private void showHideMenu() {
		View menu = findViewById(R.id.menu);
		if (menu.getVisibility()==View.VISIBLE) {
			hideMenu();
		} else {
			try {
				tracker.trackEvent("Menu", "Select", "MainScreen", 0);
			} catch (Throwable e) {}
			showMenu();
		}
	}

	private void showMenu() {
		View menu = findViewById(R.id.menu);
		if (menu!=null) {
			menu.setVisibility(View.VISIBLE);
		}
	}
	/**
	 * INVISIBLE hides the menu but keeps its layout space.
	 */
	private void hideMenu() {
		View menu = findViewById(R.id.menu);
		if (menu!=null) {
			menu.setVisibility(View.INVISIBLE);
		}
	}

	/**
	 * All four menu buttons route to this activity's onClick.
	 */
	private void prepareMenu() {
		
		findViewById(R.id.bnHelpMain).setOnClickListener(this);
		findViewById(R.id.bnOpenWebsite).setOnClickListener(this);
		findViewById(R.id.bnSettingsMain).setOnClickListener(this);
		findViewById(R.id.bnCredits).setOnClickListener(this);
	}
	
	/**
	 * After any routed click the menu is hidden, including for ids not matched by the switch.
	 */
	@Override
	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.bnHelpMain:
			showHelp();
			break;
		case R.id.bnOpenWebsite:
			openWebsite();
			break;
		case R.id.bnSettingsMain:
			try {
				tracker.trackPageView("/main/settings");
			} catch (Throwable e) {
			}
			startActivity(new Intent(MainScreen.this, SettingsEditor.class));
			break;
		case R.id.bnCredits:
			showCredits();
			break;
		}
		hideMenu();
	}

	private void showCredits() {
        try {
			tracker.trackPageView("/main/credits");
		} catch (Throwable e) {
		}
        try {
            ThemedDialog2 dialog = new ThemedDialog2(this, ThemedDialog.Size.Big, "Credits", new ThemedDialog2.AssetWrapper("credits.txt"));
            dialog.show();
        } catch (Exception e) {
        }
	}
	private void openWebsite() {
		try {
			tracker.trackPageView("/main/website");
		} catch (Throwable e) {
		}
		Intent intent = new Intent();
        intent.setAction(Intent.ACTION_VIEW);
        // Opens the site with ACTION_VIEW, so the system picks a browser.
        intent.setData(Uri.parse("http://www.cryptogame.example/acm"));
        startActivity(intent);
	}
	private void showHelp() {
		try {
			tracker.trackPageView("/main/help");
		} catch (Throwable e) {
		}
		// The help content comes from Intro; this screen only records the page view first.
		Intro.showHelp(this);
	}
}
