/*
 * When clicked, opens a bookmark edit popup centered over the activity's root view. An existing
 * bookmark is edited as it is. Without one, a bookmark is created from the selection, and if that
 * gives null nothing is shown. The dismiss listener receives the created bookmark, which is null
 * when an existing one is edited.
 */
package com.elbelix.myreader.ui.bookshelf;

import android.view.Gravity;
import android.view.View;

import com.elbelix.myreader.R;

class BookmarkClickListener implements View.OnClickListener {
	final ReaderViewActivity activity;
	final Bookmark bookmark;
	final Selection selection;

	BookmarkClickListener(ReaderViewActivity activity, Bookmark bookmark, Selection selection) {
		this.activity = activity;
		this.bookmark = bookmark;
		this.selection = selection;
	}

	public void onClick(View v) {
		Bookmark m = null;
		if (bookmark == null) {
			m = activity.createBookmark(selection);
		}
		if (bookmark == null && m == null) {
			// no bookmark
			return;
		}
		final BookmarkEditPopup popup = new BookmarkEditPopup(activity.hostActivity, activity.readerView, bookmark != null ? bookmark : m, R.layout.bookmark_edit_dialog, false, false);
		popup.setFocusable(true);
		popup.setOnDismissListener(new BookmarkDismissListener(this, popup, m));
		popup.showAt(activity.getRootView(), Gravity.CENTER);
	}
}
