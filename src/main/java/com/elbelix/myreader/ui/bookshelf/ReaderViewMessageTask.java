/*
 * A task callback that carries one message: the background step copies the initial message into
 * message, and the finish step shows it as download progress. message stays null if onFinished
 * runs without runInBackground.
 */
package com.elbelix.myreader.ui.bookshelf;

class ReaderViewMessageTask extends ReaderViewActivity.TaskCallbackBase {
	final ReaderViewActivity activity;
	final String initialMessage;
	private String message;

	ReaderViewMessageTask(ReaderViewActivity activity, String initialMessage) {
		activity.super();
		this.activity = activity;
		this.initialMessage = initialMessage;
	}

	@Override
	public void runInBackground() throws Exception {
		message = initialMessage;
	}

	@Override
	public void onFinished() {
		super.onFinished();
		activity.showDownloadProgress(message);
	}
}
