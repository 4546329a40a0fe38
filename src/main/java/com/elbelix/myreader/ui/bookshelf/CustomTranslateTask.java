/*
 * Runs on a worker thread and translates into zh with a translator that the service manager builds
 * for the book's language. If the activity has no book language yet and the selection holds
 * non-empty text, bookLanguage is first filled from buildLink on that text. The value stays on the
 * activity for later runs. The text is chosen as in the other tasks. A non-null result posts what
 * 0, and an exception posts what 1 with its message.
 */
package com.elbelix.myreader.ui.bookshelf;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import app.services.ReaderServiceManager;

import com.elbelix.myreader.common.BaseTranslator;

class CustomTranslateTask implements Runnable {
	final TranslateClickListener clickListener;
	final Handler handler;

	CustomTranslateTask(TranslateClickListener clickListener, Handler handler) {
		this.clickListener = clickListener;
		this.handler = handler;
	}

	public void run() {
		try {
			// Runs only while bookLanguage is null or empty; once it is set, later runs reuse it.
			if (clickListener.activity.bookLanguage == null || clickListener.activity.bookLanguage.length() <= 0) {
				if (clickListener.selection != null && clickListener.selection.text != null
						&& clickListener.selection.text.length() > 0) {
					clickListener.activity.bookLanguage = ReaderServiceManager.getInstance().buildLink(
							clickListener.activity.hostActivity, clickListener.selection.text);
				}
			}

			// 创建翻译
			BaseTranslator translatorBaidu = ReaderServiceManager.getInstance().createTranslator(
					clickListener.activity.hostActivity, clickListener.activity.bookLanguage, "zh", handler);
			Selection selection = clickListener.selection;
			String text = selection != null ? selection.text : (clickListener.bookmark != null ? clickListener.bookmark
					.getPosText() : "");
			// The translator was given the handler and the target language zh. One that reports
			// through the handler returns null; a result it returns is posted here.
			String result = translatorBaidu.translate(text);
			if (result != null) {
				Message msg = new Message();
				msg.what = 0;
				Bundle data = new Bundle();
				data.putString("Result", result);
				msg.setData(data);
				handler.sendMessage(msg);
			}
		} catch (Exception e) {
			System.out.println(e);

			Message msg = new Message();
			msg.what = 1;
			Bundle data = new Bundle();
			data.putString("Result", e.getLocalizedMessage());
			msg.setData(data);
			handler.sendMessage(msg);
		}
	}
}
