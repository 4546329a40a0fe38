/*
 * A task callback with no background work. Its finish step runs the base finish handling and then
 * shows a download-failure message in the activity's download progress.
 */
package com.elbelix.myreader.ui.bookshelf;

class DownloadFailedTask extends ReaderViewActivity.TaskCallbackBase {
	final ReaderViewActivity activity;

	DownloadFailedTask(ReaderViewActivity activity) {
		// The base task is an inner class of the activity, so its enclosing instance is given
		// through this qualified super call.
		activity.super();
		this.activity = activity;
	}

	@Override
	public void runInBackground() throws Exception {
	}

	@Override
	public void onFinished() {
		super.onFinished();
		activity.showDownloadProgress("下载失败，请检查网络并重试！");
	}
}
