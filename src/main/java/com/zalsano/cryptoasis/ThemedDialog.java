/*
 * Builds a styled dialog from a layout that holds a title, a message and either a single button or
 * a left/right pair. Each constructor picks a style and layout, then performInit fills the title
 * and message, and initTitle gives the buttons integer tags: 0 for the single or left button, 1
 * for the right. A click stores that tag and dismisses the dialog, so callers read
 * getClickedButton after dismissal; it stays -1 if no button was pressed.
 */
package com.zalsano.cryptoasis;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.text.Spanned;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.zalsano.cryptoasis.ad.AdConfigurator;

public class ThemedDialog extends Dialog implements View.OnClickListener {
	/**
	 * ThemedDialog2 sends value as the dialog size extra: 2 for Big, 0 for TwoButtons.
	 */
	public enum Size {
		Big(2), TwoButtons(0);
		int value;

		Size(int v) {
			value = v;
		}
	}

	private static final String TAG = "Crypto.TD";

	private final AdConfigurator adder = new AdConfigurator();

	/**
	 * A custom layout always gets the big style. Exceptions from setting the content or filling
	 * views are swallowed rather than thrown from the constructor.
	 */
	public ThemedDialog(Context ctx, int layout, String title,
			String message) {
		super(ctx, R.style.ThemedDialogBig);
		try {
			setContentView(layout);

			performInit(ctx, title, message);
		} catch (Exception e) {
		}
	}

	public ThemedDialog(Context ctx, Size s, String title,
			int messageAsResource) {
		// Any size other than Big gets the small style and the two-button layout.
		super(ctx, s == Size.Big ? R.style.ThemedDialogBig
				: R.style.ThemedDialogSmall);
		try {
			setContentView(s == Size.Big ? R.layout.themeddialog : R.layout.themeddialogsmalltwobuttons);

			performInit(ctx, title, messageAsResource);
		} catch (Exception e) {
		}
	}

	public ThemedDialog(Context ctx, Size s, String title, Spanned message) {
		super(ctx, s == Size.Big ? R.style.ThemedDialogBig
				: R.style.ThemedDialogSmall);
		try {
			setContentView(s == Size.Big ? R.layout.themeddialog : R.layout.themeddialogsmalltwobuttons);

			performInit(ctx, title, message);
		} catch (Exception e) {
		}
	}

	public ThemedDialog(Context ctx, Size s, String title, String message) {
		super(ctx, s == Size.Big ? R.style.ThemedDialogBig
				: R.style.ThemedDialogSmall);
		try {
			setContentView(s == Size.Big ? R.layout.themeddialog : R.layout.themeddialogsmalltwobuttons);
			performInit(ctx, title, message);
		} catch (Exception e) {
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	private void performInit(Context ctx, String title, Spanned message) {
		initTitle(ctx, title);
		TextView tv = (TextView) this.findViewById(R.id.dialog_message);
		tv.setText(message);
		setOwnerActivity((Activity) ctx);
	}

	/**
	 * The id is resolved through TextView.setText(int) rather than passed as text.
	 */
	private void performInit(Context ctx, String title, int messageAsResourceId) {
		initTitle(ctx, title);
		TextView tv = (TextView) this.findViewById(R.id.dialog_message);
		tv.setText(messageAsResourceId);
	}

	private void performInit(Context ctx, String title, String message) {
		initTitle(ctx, title);
		TextView tv = (TextView) this.findViewById(R.id.dialog_message);
		tv.setText(message);
	}

	private void initTitle(Context ctx, String title) {
		TextView tv = (TextView) this.findViewById(R.id.dialog_title);
		tv.setText(title);
		setOwnerActivity((Activity) ctx);

		// A layout containing dialog_button is treated as single-button. Otherwise leftButton and
		// rightButton must both exist, as in the small two-button layout.
		Button bn = (Button) findViewById(R.id.dialog_button);
		if (bn != null) {
			bn.setOnClickListener(this);
			bn.setTag(0);
		} else {
			Button bn1 = (Button) findViewById(R.id.leftButton);
			bn1.setTag(0);
			bn1.setOnClickListener(this);
			Button bn2 = (Button) findViewById(R.id.rightButton);
			bn2.setTag(1);
			bn2.setOnClickListener(this);

		}

		DisplayMetrics dm = new DisplayMetrics();
		this.getWindow().getWindowManager().getDefaultDisplay().getMetrics(dm);
	}

	private int _clickedButton = -1;

	@Override
	public void onClick(View view) {
		if (view instanceof Button) {
			// The tag set in initTitle becomes the result; only buttons registered there have an
			// Integer tag for this cast.
			_clickedButton = (Integer) ((Button) view).getTag();
			dismiss();
		}
	}

	/**
	 * Needs a layout with leftButton and rightButton, and must be called after construction so
	 * those views exist.
	 */
	public void setTwoButtons(String caption1, String caption2) {
		Button bn1 = (Button) findViewById(R.id.leftButton);
		bn1.setText(caption1);
		Button bn2 = (Button) findViewById(R.id.rightButton);
		bn2.setText(caption2);
	}

	public int getClickedButton() {
		return _clickedButton;
	}
}
