/*
 * On click, shows a cancelable, indeterminate progress dialog and builds a result handler bound to
 * it. It then starts a new thread running the translation task chosen by the activity's
 * translatorType. The handler is created on the clicking thread, so the no-argument Handler
 * constructor ties it to that thread's looper, and task messages are handled there. The selection
 * and bookmark are kept here for the tasks to read.
 */
package com.elbelix.myreader.ui.bookshelf;

import android.app.ProgressDialog;
import android.os.Handler;
import android.view.View;

import com.elbelix.myreader.R;

class TranslateClickListener implements View.OnClickListener {
	final ReaderViewActivity activity;
	final Selection selection;
	final Bookmark bookmark;

	TranslateClickListener(ReaderViewActivity activity, Selection selection, Bookmark bookmark) {
		this.activity = activity;
		this.selection = selection;
		this.bookmark = bookmark;
	}

	public void onClick(View v) {
		// 显示进度
		ProgressDialog dialog = new ProgressDialog(activity.hostActivity);
		dialog.setTitle(activity.getString(R.string.alert_inform));
		dialog.setMessage(activity.getString(R.string.translator_waiting));
		dialog.setCancelable(true);
		dialog.setIndeterminate(true);
		dialog.show();

		// 翻译结果处理
		Handler changeHandler = new TranslateResultHandler(this, dialog);

		// 按翻译器类型启动翻译线程
		if (activity.translatorType == 0) {
			// Type 0 uses Bing, type 2 the custom translator, and any other value Baidu.
			new Thread(new BingTranslateTask(this, changeHandler)).start();
		} else {
			if (activity.translatorType == 2) {
				new Thread(new CustomTranslateTask(this, changeHandler)).start();
			} else {
				new Thread(new BaiduTranslateTask(this, changeHandler)).start();
			}
		}

	}
}
