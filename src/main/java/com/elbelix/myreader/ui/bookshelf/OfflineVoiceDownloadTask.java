/*
 * A task callback whose background step only sets the text that announces the start of the offline
 * voice download. When finished, it shows the download status and then that text as progress.
 * statusText stays null until runInBackground has run.
 */
package com.elbelix.myreader.ui.bookshelf;

class OfflineVoiceDownloadTask extends ReaderViewActivity.TaskCallbackBase {
	final ReaderViewActivity activity;
	private String statusText;

	OfflineVoiceDownloadTask(ReaderViewActivity activity) {
		activity.super();
		this.activity = activity;
	}

	@Override
	public void runInBackground() throws Exception {
		statusText = "开始离线语音库下载 ...";
	}

	@Override
	public void onFinished() {
		super.onFinished();
		activity.showDownloadStatus();
		activity.showDownloadProgress(statusText);
	}
}
