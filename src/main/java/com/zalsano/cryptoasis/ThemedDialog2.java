/*
 * Describes a themed dialog that runs as an ActivityDialog activity. Each constructor packs the
 * size or layout, the title, the message and any button captions into an Intent's extras. show()
 * registers this object with the launching activity when it implements DialogOwnerActivity, then
 * starts the activity for a result under the THEMED_DIALOG request code. The clicked button is
 * stored through setClickedButton and read back with getClickedButton.
 */
package com.zalsano.cryptoasis;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;

import com.zalsano.cryptoasis.dialog.ActivityDialog;
import com.zalsano.cryptoasis.dialog.DialogOwnerActivity;

public class ThemedDialog2 {
	
	public static int THEMED_DIALOG = 12345;
	
	private Activity activityOwner;	
	private DialogOwnerActivity owner;
	private int clickedButton;
	private Intent intent;


	public ThemedDialog2(Activity ctx, ThemedDialog.Size s, String title,
			String message) {
		// owner stays null for activities that do not implement DialogOwnerActivity. The dialog
		// can still be shown, but nothing is registered as the active dialog.
		owner =ctx instanceof DialogOwnerActivity? ((DialogOwnerActivity)ctx):null; 
		activityOwner = ctx;
		intent = new Intent(ctx, ActivityDialog.class);
		intent.putExtra("DialogSize", s.value);
		intent.putExtra("DialogTitle", title);
		intent.putExtra("DialogMessage", message);
	}
	
	public ThemedDialog2(Activity ctx, ThemedDialog.Size s, String title,
			String message, String button1, String button2) {
		owner =ctx instanceof DialogOwnerActivity? ((DialogOwnerActivity)ctx):null; 
		activityOwner = ctx;
		intent = new Intent(ctx, ActivityDialog.class);
		intent.putExtra("DialogSize", s.value);
		intent.putExtra("DialogTitle", title);
		intent.putExtra("DialogMessage", message);
		intent.putExtra("Button1", button1);
		intent.putExtra("Button2", button2);

	}
	
	/**
	 * The asset name goes under DialogMessageAsset instead of message text under DialogMessage.
	 */
	public ThemedDialog2(Activity ctx, ThemedDialog.Size s, String title,
			AssetWrapper message) {
		owner =  ctx instanceof DialogOwnerActivity? ((DialogOwnerActivity)ctx):null; 
		activityOwner = ctx;
		intent = new Intent(ctx, ActivityDialog.class);
		intent.putExtra("DialogSize", s.value);
		intent.putExtra("DialogTitle", title);
		intent.putExtra("DialogMessageAsset", message.name);
	}

	/**
	 * Wrapping the name gives this overload a parameter type distinct from the String-message
	 * constructor.
	 */
	public static class AssetWrapper {
		public String name;
		public AssetWrapper(String name) {
			this.name = name;
		}
		
	}
	public ThemedDialog2(Activity ctx, ThemedDialog.Size s, String title,
			int messageAsResource) {
		owner =  ctx instanceof DialogOwnerActivity? ((DialogOwnerActivity)ctx):null; 
		activityOwner = ctx;
		intent = new Intent(ctx, ActivityDialog.class);
		intent.putExtra("DialogSize", s.value);
		intent.putExtra("DialogTitle", title);
		// The resource is resolved to text here, so the extra carries a String like the other
		// constructors.
		intent.putExtra("DialogMessage", ctx.getResources().getString(messageAsResource));
		 
	}
	public ThemedDialog2(Activity ctx, int layout, String title,
			String message) {
		owner =  ctx instanceof DialogOwnerActivity? ((DialogOwnerActivity)ctx):null; 
		activityOwner = ctx;
		intent = new Intent(ctx, ActivityDialog.class);
		// This constructor sends DialogLayout and no DialogSize.
		intent.putExtra("DialogLayout", layout);
		intent.putExtra("DialogTitle", title);
		intent.putExtra("DialogMessage", message);
	}

	/**
	 * Requires an owner implementing DialogOwnerActivity, since owner is null otherwise.
	 */
	public void setOnDismissListener (DialogInterface.OnDismissListener list) {
		owner.setListener (list);
	}
	
	public void show () {
		if (owner!=null) {
			owner.setActiveDialog(this);
		}
		activityOwner.startActivityForResult(intent, THEMED_DIALOG);  
		
	}

	/**
	 * clickedButton stays 0 until this is called.
	 */
	public void setClickedButton(int resultCode) {
		clickedButton = resultCode;
	}
	
	public int getClickedButton () {
		return clickedButton;
	}
	
}
