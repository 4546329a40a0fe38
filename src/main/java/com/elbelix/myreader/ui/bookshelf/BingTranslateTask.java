/*
 * Runs on a worker thread and translates the selection's text, else the bookmark's position text,
 * else an empty string, with the Bing translator. It posts what 0 with the result under "Result".
 * If an exception is thrown, it posts what 1 with the exception's localized message under the same
 * key.
 */
package com.elbelix.myreader.ui.bookshelf;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.elbelix.myreader.common.TranslatorBing;

class BingTranslateTask implements Runnable {
	final TranslateClickListener clickListener;
	final Handler handler;

	BingTranslateTask(TranslateClickListener clickListener, Handler handler) {
		this.clickListener = clickListener;
		this.handler = handler;
	}

	public void run() {
		try {
			// 创建Bing翻译
			TranslatorBing translatorBaidu = new TranslatorBing();
			Selection selection = clickListener.selection;
			String text = selection != null ? selection.text : (clickListener.bookmark != null ? clickListener.bookmark
					.getPosText() : "");
			// translate() takes no argument, so the text is handed over through setText first.
			translatorBaidu.setText(text);
			String result = translatorBaidu.translate();

			// 发送消息给调用者，handler是调用线程中定义的handler对象
			Message msg = new Message();
			msg.what = 0;
			Bundle data = new Bundle();
			data.putString("Result", result);
			msg.setData(data);
			handler.sendMessage(msg);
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
