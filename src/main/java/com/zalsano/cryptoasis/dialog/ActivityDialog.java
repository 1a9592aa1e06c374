package com.zalsano.cryptoasis.dialog;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.zalsano.cryptoasis.R;
import com.zalsano.cryptoasis.TextUtil;

/**
 * The activity that ThemedDialog2 starts: shows the title, message and buttons from the intent
 * and finishes with RESULT_FIRST_USER plus the pressed button's tag as the result code, so Back
 * (RESULT_CANCELED) is no button.
 */
public class ActivityDialog extends Activity implements View.OnClickListener {
	private static final String TAG = "Crypto.AD";
	/**
	 * ThemedDialog.Size.TwoButtons's value; any other size is Big.
	 */
	private static final int SIZE_TWO_BUTTONS = 0;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Intent intent = getIntent();
		// An explicit layout wins. 0 means none given, and then DialogSize picks. A missing
		// DialogSize reads as -1, which gives the big layout.
		int layout = intent.getIntExtra("DialogLayout", 0);
		if (layout == 0)
			layout = intent.getIntExtra("DialogSize", -1) == SIZE_TWO_BUTTONS ? R.layout.themeddialogsmalltwobuttons : R.layout.themeddialog;
		setContentView(layout);

		((TextView) findViewById(R.id.dialog_title)).setText(intent.getStringExtra("DialogTitle"));
		TextView message = (TextView) findViewById(R.id.dialog_message);
		String asset = intent.getStringExtra("DialogMessageAsset");
		try {
			// An asset name takes precedence over DialogMessage, which is read as HTML. If reading
			// fails, the layout's own message text stays.
			message.setText(asset != null ? TextUtil.readText(this, asset) : Html.fromHtml(intent.getStringExtra("DialogMessage")));
		} catch (Exception e) {
			Log.e(TAG, "Can't read " + asset, e);
		}

		// As in ThemedDialog: a single dialog_button is tagged 0, else leftButton 0 and rightButton 1.
		Button bn = (Button) findViewById(R.id.dialog_button);
		if (bn != null) {
			bn.setTag(0);
			bn.setOnClickListener(this);
		} else {
			Button bn1 = (Button) findViewById(R.id.leftButton);
			bn1.setTag(0);
			bn1.setOnClickListener(this);
			Button bn2 = (Button) findViewById(R.id.rightButton);
			bn2.setTag(1);
			bn2.setOnClickListener(this);
			// Labels are optional; without them the layout's texts stay.
			if (intent.hasExtra("Button1")) bn1.setText(intent.getStringExtra("Button1"));
			if (intent.hasExtra("Button2")) bn2.setText(intent.getStringExtra("Button2"));
		}
	}

	@Override
	public void onClick(View view) {
		// Tag 0 gives RESULT_FIRST_USER and tag 1 gives RESULT_FIRST_USER + 1. The owner subtracts
		// RESULT_FIRST_USER to get the index back.
		setResult(RESULT_FIRST_USER + (Integer) view.getTag());
		finish();
	}
}
