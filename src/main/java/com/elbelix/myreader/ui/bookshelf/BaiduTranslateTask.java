/*
 * Runs on a worker thread and translates text into zh with the Baidu translator, then reports back
 * through the handler. The text is the selection's text, else the bookmark's position text, else
 * an empty string. Success posts what 0 with the result under "Result", and an exception posts
 * what 1 with its localized message under the same key.
 */
package com.elbelix.myreader.ui.bookshelf;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.elbelix.myreader.common.TranslatorBaidu;

class BaiduTranslateTask implements Runnable {
	final TranslateClickListener clickListener;
	final Handler handler;

	BaiduTranslateTask(TranslateClickListener clickListener, Handler handler) {
		this.clickListener = clickListener;
		this.handler = handler;
	}

	public void run() {
		// When the activity has the translator enabled, its app id and password are used with
		// target zh; otherwise the no-argument translator is built.
		try {
			// 创建百度翻译
			TranslatorBaidu translatorBaidu = clickListener.activity.translatorEnabled ? new TranslatorBaidu(
					clickListener.activity.translatorAppId, clickListener.activity.translatorPassword, "zh")
					: new TranslatorBaidu();
			Selection selection = clickListener.selection;
			String text = selection != null ? selection.text : (clickListener.bookmark != null ? clickListener.bookmark
					.getPosText() : "");
			String result = translatorBaidu.translate(text);

			// 发送消息给调用者，handler是调用线程中定义的handler对象
			Message msg = new Message();
			msg.what = 0;
			Bundle data = new Bundle();
			data.putString("Result", result);
			msg.setData(data);
			handler.sendMessage(msg);
		} catch (Exception e) {
			// The failure is printed and still posted, so the waiting handler gets a message
			// either way.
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
