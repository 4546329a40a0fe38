/*
 * Popup that shows a block of translated text. The constructor turns each literal backslash-n pair
 * into a real line break, and showAtViewGravity fills the text view before showing. With no anchor
 * the popup's own content layout is used, and if that layout or the text view cannot be found the
 * popup is not shown at all.
 */
package com.elbelix.myreader.ui.bookshelf;

import android.app.Activity;
import android.view.View;
import android.widget.TextView;

import com.elbelix.myreader.R;
import com.elbelix.myreader.common.AnimatedPopupWindow;

public class TranslationDialog extends AnimatedPopupWindow {

    ReaderView readerView;
    Activity activity3;

    String translatedText;
    TextView translatedTextView;

    public TranslationDialog(Activity activity, ReaderView readerView, String translatedText, int widthRatio, boolean heightFull, boolean animate) {
        super(activity, widthRatio, heightFull, animate);

        this.activity3 = activity;
        this.readerView = readerView;
        // For example, "one\ntwo" written with a literal backslash and n becomes two lines; empty
        // input stays empty.
        if (translatedText.length() > 0)
            this.translatedText =  translatedText.replace("\\n", "\n");
        else
            this.translatedText = "";
    }


    @Override
    public void showAtViewGravity(View anchorView, int alignId) {

        if (anchorView == null) {
            anchorView = super.getContentLayout();
            if (anchorView == null)
                return;
        }

        // The text must be set before the parent shows the popup, so the content appears already
        // filled.
        translatedTextView = (TextView) findContentView(R.id.textViewTranslated);
        if (translatedTextView == null)
            return;

        translatedTextView.setText(this.translatedText);

        super.showAtViewGravity(anchorView, alignId);
    }


}
