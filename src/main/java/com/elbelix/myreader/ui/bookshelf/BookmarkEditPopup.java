/*
 * Edits a bookmark's comment in a popup and records whether to keep it. The constructor fills the
 * views from the bookmark and wires the buttons. Both buttons only dismiss the popup, and Save
 * first sets the saved flag. The code that closes the popup must then call handleDismiss, which is
 * the only place the bookmark is changed.
 */
package com.elbelix.myreader.ui.bookshelf;

import android.app.Activity;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.elbelix.myreader.R;
import com.elbelix.myreader.common.AnimatedPopupWindow;

/**
 * Comment editor for a bookmark or note: shows the marked text and an edit box with the comment.
 * Save keeps the comment (handleDismiss writes it to the bookmark), Cancel drops it.
 */
public class BookmarkEditPopup extends AnimatedPopupWindow {

    final ReaderView readerView;
    final Bookmark bookmark;
    final EditText commentEdit;
    /**
     * Set only by the Save button; read by isSaved and handleDismiss.
     */
    private boolean saved = false;

    public BookmarkEditPopup(Activity activity, ReaderView readerView, Bookmark bookmark, int layoutId, boolean matchParentHeight, boolean matchParentWidth) {
        super(activity, layoutId, matchParentHeight, matchParentWidth);
        this.readerView = readerView;
        this.bookmark = bookmark;

        TextView posText = (TextView) findContentView(R.id.textViewBookmarkPosText);
        if (posText != null) {
            posText.setText(bookmark.getPosText());
        }
        commentEdit = (EditText) findContentView(R.id.editTextBookmarkComment);
        // A null comment leaves the edit box with whatever text the layout gives it.
        if (commentEdit != null && bookmark.getCommentText() != null) {
            commentEdit.setText(bookmark.getCommentText());
        }
        View saveButton = findContentView(R.id.buttonBookmarkSave);
        if (saveButton != null) {
            saveButton.setOnClickListener(v -> {
                // Must be set before dismiss so that handleDismiss, run on close, sees the choice.
                saved = true;
                dismiss();
            });
        }
        View cancelButton = findContentView(R.id.buttonBookmarkCancel);
        if (cancelButton != null) {
            cancelButton.setOnClickListener(v -> dismiss());
        }
    }

    /** True once the user pressed Save. */
    public boolean isSaved() {
        return saved;
    }

    public void showAt(View anchorView, int gravity) {
        showAtViewGravity(anchorView, gravity);
    }

    /**
     * Called when the popup closes. A saved comment is written to the bookmark; a bookmark the
     * book already holds is stored again at once (a new one is added by the caller).
     */
    public void handleDismiss() {
        if (!saved) {
            return;
        }
        // With no edit box, the comment becomes empty text rather than keeping its old value.
        bookmark.setCommentText(commentEdit != null ? commentEdit.getText().toString() : "");
        // contains goes through Bookmark.equals, so the same object always matches even after its
        // comment was just changed. A bookmark that is not in the list is left for the caller to
        // add.
        if (readerView != null && readerView.getBookInfo() != null
                && readerView.getBookInfo().getAllBookmarks().contains(bookmark)) {
            readerView.addBookmark(bookmark);
        }
    }
}
