package com.zalsano.cryptoasis.dialog;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;

import com.zalsano.cryptoasis.ThemedDialog2;

/**
 * An activity that shows ThemedDialog2 dialogs: when the ActivityDialog returns, the pressed
 * button goes to the active dialog and its dismiss listener is called once.
 */
public class DialogOwnerActivity extends Activity {
	private ThemedDialog2 _activeDialog;
	private DialogInterface.OnDismissListener _listener;

	public void setActiveDialog(ThemedDialog2 dialog) {
		_activeDialog = dialog;
	}

	public void setListener(DialogInterface.OnDismissListener listener) {
		_listener = listener;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode == ThemedDialog2.THEMED_DIALOG && _activeDialog != null) {
			// Both fields are cleared before the callbacks run. A dialog set from inside the
			// listener therefore survives, and a repeated result finds no dialog.
			ThemedDialog2 dialog = _activeDialog;
			DialogInterface.OnDismissListener listener = _listener;
			_activeDialog = null;
			_listener = null;
			// Back gives RESULT_CANCELED, which is 0, so the index passed here is -1 and matches
			// no button.
			dialog.setClickedButton(resultCode - RESULT_FIRST_USER);
			if (listener != null) listener.onDismiss(null);
		}
	}
}
