/*
 * Adds one helper to the Material TabLayout. The three constructors only pass through, so the view
 * can be built in code or inflated from XML, with or without a style attribute.
 */
package com.elbelix.myreader.common;

import android.content.Context;
import android.util.AttributeSet;

import com.google.android.material.tabs.TabLayout;

/**
 * TabLayout whose tabs carry an int tag (a string resource id) so that the selection listeners can
 * tell the tabs apart by tag rather than by position.
 */
public class BaseTabLayout extends TabLayout {

    public BaseTabLayout(Context context) {
        super(context);
    }

    public BaseTabLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public BaseTabLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * Appends a tab showing text whose getTag() returns tag (boxed as Integer).
     */
    public void addTaggedTab(String text, int tag) {
        // The tag is boxed to Integer, so listeners cast getTag() back and compare it with the
        // resource id. Tabs are appended at the end, and TabLayout selects the first tab added.
        addTab(newTab().setText(text).setTag(tag));
    }
}
