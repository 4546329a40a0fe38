/*
 * Handles the translation tasks' messages on the thread that created it and updates the progress
 * dialog. what 0 dismisses the dialog and passes the "Result" text to the activity's openBook with
 * the translate button id. -1 shows the "Progress" text in the dialog. Any other what leaves the
 * dialog open and shows the failure string with the "Result" text. A missing string becomes empty.
 */
package com.elbelix.myreader.ui.bookshelf;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.elbelix.myreader.R;

class TranslateResultHandler extends Handler {
	final TranslateClickListener clickListener;
	final ProgressDialog dialog;

	TranslateResultHandler(TranslateClickListener clickListener, ProgressDialog dialog) {
		this.clickListener = clickListener;
		this.dialog = dialog;
	}

	@Override
	public void handleMessage(Message msg) {
		super.handleMessage(msg);
		Bundle data = null;
		String text = "";
		switch (msg.what) {
		case 0:
			data = msg.getData();
			text = data.getString("Result");
			if (text == null) {
				text = "";
			}
			dialog.setMessage(clickListener.activity.getString(R.string.translator_success));
			dialog.dismiss();
			clickListener.activity.openBook(R.id.imageButtonSelectionTranslate, "Translated result gotten!", text, true);
			break;
		case (-1): // 进度消息
			data = msg.getData();
			text = data.getString("Progress");
			if (text == null) {
				text = "";
			}
			dialog.setMessage(clickListener.activity.getString(R.string.translator_downloading) + " " + text);
			break;

		// Example: what 1 with Result "timeout" lands here and shows the failed string, a newline,
		// then "timeout".
		default:
			data = msg.getData();
			text = data.getString("Result");
			if (text == null) {
				text = "";
			}
			dialog.setMessage(clickListener.activity.getString(R.string.translator_failed) + "\n" + text);
			break;
		}
	}
}
