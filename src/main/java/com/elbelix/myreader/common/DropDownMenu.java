package com.elbelix.myreader.common;

import android.widget.LinearLayout;
import android.widget.TextView;

public class DropDownMenu extends LinearLayout {
    private LinearLayout tabLayout;
    private int selectedTab;

    //Set the whole menu's tabs be clickable/none clickable
    public void setTabClickable(boolean isClickable) {
        // Steps by two, so only the even-indexed children of tabLayout are toggled and the odd
        // ones are left as they are.
        for (int i = 0; i < tabLayout.getChildCount(); i += 2) {
            tabLayout.getChildAt(i).setClickable(isClickable);
        }
    }

    //Set the actually selected menu item text
    public void setTabText(String text) {
        // A value of -1 marks no selected tab, and the text is then dropped.
        if (selectedTab != -1)
            ((TextView) tabLayout.getChildAt(selectedTab)).setText(text);
    }

    protected DropDownMenu() {
        super(null);
    }

}
