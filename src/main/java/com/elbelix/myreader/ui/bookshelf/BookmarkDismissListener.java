/*
 * Handles the close of the bookmark edit popup. First the popup runs its own dismiss handling. A
 * bookmark newly created from the selection and saved is then passed to the activity's selection
 * action with "Comment". In every case, any open selection popup is closed.
 */
package com.elbelix.myreader.ui.bookshelf;

import android.widget.PopupWindow;

import com.elbelix.myreader.R;

class BookmarkDismissListener implements PopupWindow.OnDismissListener {
	final Bookmark bookmark;
	final BookmarkEditPopup popup;
	final BookmarkClickListener clickListener;

	BookmarkDismissListener(BookmarkClickListener clickListener, BookmarkEditPopup popup, Bookmark bookmark) {
		this.clickListener = clickListener;
		this.popup = popup;
		this.bookmark = bookmark;
	}

	public void onDismiss() {
		popup.handleDismiss();
		// Only a saved comment on a bookmark created from the selection adds it; Cancel adds nothing.
		if (clickListener.bookmark == null && popup.isSaved()) {
			clickListener.activity.handleSelectionAction(R.id.imageButtonSelectionMark, "Comment", bookmark, true);
		}
		// The field is cleared after dismissing, so later checks see no open selection popup.
		if (clickListener.activity.selectionPopupWindow != null) {
			clickListener.activity.selectionPopupWindow.dismiss();
			clickListener.activity.selectionPopupWindow = null;
		}
	}
}
