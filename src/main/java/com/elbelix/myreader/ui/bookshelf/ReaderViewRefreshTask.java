/*
 * A task callback with no background work. Its finish step runs the base finish handling and then
 * hides the activity's download status.
 */
package com.elbelix.myreader.ui.bookshelf;

class ReaderViewRefreshTask extends ReaderViewActivity.TaskCallbackBase {
	final ReaderViewActivity activity;

	ReaderViewRefreshTask(ReaderViewActivity activity) {
		activity.super();
		this.activity = activity;
	}

	@Override
	public void runInBackground() throws Exception {
	}

	@Override
	public void onFinished() {
		super.onFinished();
		activity.hideDownloadStatus();
	}
}
