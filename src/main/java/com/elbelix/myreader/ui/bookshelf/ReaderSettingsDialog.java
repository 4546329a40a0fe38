/*
 * Shows a two-level reader settings panel: a list of setting rows, and for a tapped row a set of
 * radio buttons holding that setting's allowed values. The rows come from settingTypes and are
 * drawn by SettingsAdapter, which reads each current value live from the host activity. Tapping a
 * row raises navigationDepth, swaps the list for the selection scroll view and fills the shared
 * radio group. Picking a button sends the value back through a host call. The exit button or label
 * steps back one level, or dismisses at depth zero. onCreate must run before onCreateView, because
 * showSettings and the adapter use host and settingTypes.
 */
package com.elbelix.myreader.ui.bookshelf;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.Nullable;

import com.elbelix.myreader.R;
import com.elbelix.myreader.common.BaseDialogFragment;
import com.elbelix.myreader.common.ReaderController;

import java.util.ArrayList;
import java.util.List;

/**
 * The same radioGroupSelections view is reused for every setting, so each row click clears it and
 * builds it again. Each button's id is its index into the matching option array, and the change
 * listener turns the checked id back into a value with that index.
 */
public class ReaderSettingsDialog extends BaseDialogFragment {

    // font sizes
    public static final int[] fontSizes = {8, 10, 11, 12, 13,14,	15, 16,17,18,19, 20,21,22,24, 26,28, 30,
            32,34, 36, 39, 42,45, 55, 65, 75, 85};
    // margins
    public static final int[] pageMargins = {0,5,10,20,25,30,40,50,60, 80,100, 130, 150,200,300};
    /**
     * Line spacing choices, shown as plain numbers. The chosen entry is passed unchanged to
     * host.seekTo with R.id.imageButtonLineSpace. The current value from host.getProgress() only
     * gets a checked button on an exact match, so with 125 no button starts checked.
     */
    public static final int[] lineSpacings = { 80, 90, 100,  110, 120, 130, 140, 150, 160,
            180, 200 };
    // background colors
    static final int[] backgroundColors = {16579836, // white
            16446697, // yellow
            6053215, // gray
            1513239 // black
    };
    /**
     * Index 0 (false) gets the option_disable label and index 1 (true) gets option_enable, so
     * button id 0 means off and id 1 means on.
     */
    static final  boolean[] nightModeOptions = {false, true};

    /**
     * Same layout as nightModeOptions: button id 0 is false and shows option_disable, id 1 is true
     * and shows option_enable.
     */
    static final  boolean[] scrollModeOptions = {false, true};


    /**
     * Cast from the owning activity in onCreate. It supplies every current value the rows and
     * radio lists show, and it takes every chosen value.
     */
    ReaderController host;
    /**
     * Set in onCreateView. Until then it is null, so the radio group lookups yield null and the
     * row handlers only change visibility and navigationDepth.
     */
    View rootView;
    /**
     * Top-level list of setting rows. It is null before onCreateView, which showSettings checks
     * for.
     */
    ListView settingsList;
    /**
     * Holds the radio group. It is shown when a row is opened and hidden again by showSettings.
     */
    ScrollView selectionsScroll;
    /**
     * Exit button and exit label share the same back-or-dismiss logic, driven by navigationDepth.
     */
    ImageButton exitButton;
    TextView exitLabel;

    int fontSize = 36;

    /**
     * Overwritten from host.getBookTitle() each time the font type list opens, then compared with
     * each entry of fontFaces using equals. That call needs a non-null result.
     */
    String fontFace;

    /**
     * Filled once in the constructor. Its order fixes the radio button ids, so
     * fontFaces[checkedId] is the face sent to host.openBook.
     */
    final String[] fontFaces;
    /**
     * Rows of the settings list in display order, built in onCreate with five entries. The adapter
     * reads this list directly, so its size is the row count and its index is the row position.
     */
    protected List<ReaderViewSettingType> settingTypes;


    /**
     * Created on the first showSettings call and reused afterwards, so reopening the list keeps
     * one adapter and only refreshes it.
     */
    private SettingsAdapter adapter;
    /**
     * Levels below the settings list. Each row click adds one and each exit tap removes one. At
     * zero or below, an exit tap dismisses the dialog.
     */
    int navigationDepth = 0;

    /**
     * Maps a colour value to a localized name by exact match with the four backgroundColors
     * entries. It is used both for the radio labels and for the background colour row's current
     * value.
     */
    private String colorName(int color) {
        String colorName = "";
        switch (color) {
            case 16579836:
                colorName = getResources().getString(R.string.color_white);
                break;
            case 16446697:
                colorName = getResources().getString(R.string.color_yellow);
                break;
            case 6053215:
                colorName = getResources().getString(R.string.color_gray);
                break;
            case 1513239:
                colorName = getResources().getString(R.string.color_black);
                break;
            // Any value other than the four listed falls back to the white name. The row therefore
            // shows white even when the host reports some other colour.
            default:
                colorName = getResources().getString(R.string.color_white);
        }
        return colorName;
    }



    /**
     * Toggles between the settings list and the selection scroll view. Both branches empty and
     * hide the radio group, so a caller that opens a list must add buttons and set the group
     * visible again afterwards.
     */
    private void setSelectionsVisible(boolean visible) {
        RadioGroup radioGroup = null;
        if (rootView != null)
            radioGroup = (RadioGroup) rootView
                    .findViewById(R.id.radioGroupSelections);
        if (visible) {
            if (settingsList != null)
                settingsList.setVisibility(View.GONE);
            if (selectionsScroll != null)
                selectionsScroll.setVisibility(View.VISIBLE);
            // The group is hidden here and made visible only by a row handler after it has added
            // new buttons.
            if (radioGroup != null){
                radioGroup.removeAllViews();
                radioGroup.setVisibility(View.GONE);
            }
        } else {
            if (selectionsScroll != null)
                selectionsScroll.setVisibility(View.GONE);
            if (settingsList != null)
                settingsList.setVisibility(View.VISIBLE);
            // Going back to the list also drops the old buttons, so a later row click never shows
            // stale choices.
            if (radioGroup != null){
                radioGroup.removeAllViews();
                radioGroup.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Returns the dialog to its top level. It shows the list, binds the adapter and reinstalls the
     * row click handler. Both the exit controls and onCreateView call it.
     */
    public void showSettings() {
        // onCreateView sets settingsList, so a call made earlier does nothing.
        if (settingsList == null)
            return; // onCreateView not yet called.
        if (selectionsScroll != null)
            selectionsScroll.setVisibility(View.GONE);
        settingsList.setVisibility(View.VISIBLE);
        // Also clears and hides the radio group left over from an opened selection.
        setSelectionsVisible(false);
        // Created lazily, so it exists only after the first call that passes the settingsList
        // check.
        if (adapter == null)
            adapter = new SettingsAdapter();
        settingsList.setAdapter(adapter);
        // getView reads current values from host, so this refresh shows any change made in the
        // selection list just left.
        adapter.notifyDataSetChanged();
        // Replaced on every showSettings call. It dispatches on the setting type of the tapped
        // row, and each case builds its radio list the same way: read the current value, clear the
        // group, add one button per option and then attach the listener.
        settingsList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position,
                                    long rowId) {
                // Position maps straight into settingTypes through the adapter, so row 0 is the
                // font type entry.
                ReaderViewSettingType settingType = adapter.getItem(position);

                switch (settingType) {
                    case READER_VIEW_SETTING_TYPE_FONTTYPE:
                    {
                        // One level deeper, so the next exit tap returns to the list instead of
                        // dismissing.
                        navigationDepth += 1;

                        RadioGroup radioGroup = null;
                        if (rootView != null)
                            radioGroup = (RadioGroup) rootView
                                    .findViewById(R.id.radioGroupSelections);

                        // Called after the group lookup. It empties and hides the group, which
                        // this case then refills and shows again.
                        setSelectionsVisible(true);

                        if (radioGroup != null) {
                            // The current face comes from host.getBookTitle() and decides which
                            // button starts checked.
                            fontFace = host.getBookTitle();
                            radioGroup.removeAllViews();
                            // The listener is removed before buttons are added. A button checked
                            // in the loop is then registered by the group without calling
                            // host.openBook for a value that is already in use.
                            radioGroup.setOnCheckedChangeListener(null);
                            radioGroup.setVisibility(View.VISIBLE);
                            // One button per entry in fontFaces. With an empty array the group
                            // stays visible but holds no buttons.
                            for (int i = 0; i < fontFaces.length; i++) {
                                RadioButton radioButton = new RadioButton(
                                        getActivity());
                                // Adding 0.5F before the int cast rounds the pixel size to the
                                // nearest whole number. For example 12.4 becomes 12 and 12.6
                                // becomes 13.
                                radioButton
                                        .setPadding(
                                                (int) ((getResources()
                                                        .getDimension(R.dimen.default_gap)) + 0.5F),
                                                0, 0, 0);
                                radioButton.setTextColor(getResources()
                                        .getColor(R.color.colorBlack));
                                radioButton.setText(fontFaces[i]);
                                // The id is the array index, which is what lets the listener write
                                // fontFaces[checkedId]. The ResourceType lint suppression on the
                                // listener is there because these ids are plain indexes and not
                                // resource ids.
                                radioButton.setId(i);
                                // Exact, case-sensitive string match. If no entry equals the
                                // current face, no button starts checked.
                                if (fontFace.equals(fontFaces[i])) {
                                    radioButton.setChecked(true);
                                }
                                RadioGroup.LayoutParams params = new RadioGroup.LayoutParams(
                                        RadioGroup.LayoutParams.WRAP_CONTENT,
                                        RadioGroup.LayoutParams.WRAP_CONTENT);

                                // The same rounded default_gap is used as the left margin, so each
                                // button is indented by both its padding and its margin.
                                params.setMargins((int) (getResources()
                                                .getDimension(R.dimen.default_gap) + 0.5F),
                                        0, 0, 0);

                                radioGroup.addView(radioButton, params);
                            }
                            // Attached only after all buttons exist, so only choices the user
                            // makes call the host.
                            radioGroup
                                    .setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {

                                        @Override
                                        @SuppressLint("ResourceType")
                                        public void onCheckedChanged(
                                                RadioGroup group, int checkedId) {
                                            // RadioGroup reports -1 when no button is checked, and
                                            // this range test stops -1 from being used as an
                                            // index.
                                            if (checkedId < fontFaces.length
                                                    && checkedId >= 0) {
                                                // Sends the chosen face name through openBook with
                                                // the type face button id as the first argument and
                                                // false as the last.
                                                host.openBook(R.id.imageButtonTypeFace,
                                                        "Font Typeface Change!",
                                                        fontFaces[checkedId],
                                                        false);
                                            }
                                        }
                                    });
                        }
                    }
                        break;
                    // Opens the font size list. The host's value is halved before matching, but
                    // the chosen list value is sent to seekTo without doubling.
                    case READER_VIEW_SETTING_TYPE_FONTSIZE:
                    {
                        navigationDepth += 1;

                        setSelectionsVisible(true);

                        RadioGroup radioGroup = null;
                        if (rootView != null)
                            radioGroup = (RadioGroup) rootView
                                    .findViewById(R.id.radioGroupSelections);

                        if (radioGroup != null) {
                            // Current size from the host, compared below after integer division by
                            // two.
                            int size = host.getFontSize();
                            radioGroup.removeAllViews();
                            radioGroup.setOnCheckedChangeListener(null);
                            radioGroup.setVisibility(View.VISIBLE);
                            for (int i = 0; i < fontSizes.length; i++) {
                                RadioButton radioButton = new RadioButton(
                                        getActivity());
                                radioButton
                                        .setPadding(
                                                (int) ((getResources()
                                                        .getDimension(R.dimen.default_gap)) + 0.5F),
                                                0, 0, 0);
                                radioButton.setTextColor(getResources()
                                        .getColor(R.color.colorBlack));
                                radioButton
                                        .setText(String.valueOf(fontSizes[i]));
                                radioButton.setId(i);
                                // Integer halving: if host.getFontSize() returns 72 or 73, then 36
                                // matches fontSizes[20] and button 20 starts checked. A value of
                                // 46 gives 23, which is not in the list, so nothing is checked.
                                if ((size/2) == fontSizes[i]) {
                                    radioButton.setChecked(true);
                                }
                                RadioGroup.LayoutParams params = new RadioGroup.LayoutParams(
                                        RadioGroup.LayoutParams.WRAP_CONTENT,
                                        RadioGroup.LayoutParams.WRAP_CONTENT);

                                params.setMargins((int) (getResources()
                                                .getDimension(R.dimen.default_gap) + 0.5F),
                                        0, 0, 0);
                                radioGroup.addView(radioButton, params);
                            }

                            radioGroup
                                    .setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {

                                        @Override
                                        @SuppressLint("ResourceType")
                                        public void onCheckedChanged(
                                                RadioGroup group, int checkedId) {
                                            if (checkedId < fontSizes.length
                                                    && checkedId >= 0) {
                                                // Sends fontSizes[checkedId] as is. For example,
                                                // picking button 20 sends 36 with the font size
                                                // button id.
                                                host.seekTo(
                                                        R.id.imageButtonFontSize,
                                                        "Font Typeface Change!",
                                                        fontSizes[checkedId],
                                                        false);
                                            }
                                        }
                                    });
                        }
                    }
                        break;
                    case READER_VIEW_SETTING_TYPE_PAGEMARGIN:
                    {
                        navigationDepth += 1;

                        setSelectionsVisible(true);

                        RadioGroup radioGroup = null;
                        if (rootView != null)
                            radioGroup = (RadioGroup) rootView
                                    .findViewById(R.id.radioGroupSelections);

                        if (radioGroup != null) {
                            // The current margin comes from host.getPageIndex() and is matched
                            // exactly against pageMargins.
                            int pageMargin = host.getPageIndex();
                            radioGroup.removeAllViews();
                            radioGroup.setOnCheckedChangeListener(null);
                            radioGroup.setVisibility(View.VISIBLE);
                            for (int i = 0; i < pageMargins.length; i++) {
                                RadioButton radioButton = new RadioButton(
                                        getActivity());
                                radioButton
                                        .setPadding(
                                                (int) ((getResources()
                                                        .getDimension(R.dimen.default_gap)) + 0.5F),
                                                0, 0, 0);
                                radioButton.setTextColor(getResources()
                                        .getColor(R.color.colorBlack));
                                radioButton.setText(String
                                        .valueOf(pageMargins[i]));
                                radioButton.setId(i);
                                // A host value that is not in pageMargins, such as 15, leaves
                                // every button unchecked.
                                if (pageMargin == pageMargins[i]) {
                                    radioButton.setChecked(true);
                                }
                                RadioGroup.LayoutParams params = new RadioGroup.LayoutParams(
                                        RadioGroup.LayoutParams.WRAP_CONTENT,
                                        RadioGroup.LayoutParams.WRAP_CONTENT);

                                params.setMargins((int) (getResources()
                                                .getDimension(R.dimen.default_gap) + 0.5F),
                                        0, 0, 0);
                                radioGroup.addView(radioButton, params);
                            }
                            radioGroup
                                    .setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {

                                        @Override
                                        @SuppressLint("ResourceType")
                                        public void onCheckedChanged(
                                                RadioGroup group, int checkedId) {
                                            if (checkedId < pageMargins.length
                                                    && checkedId >= 0) {
                                                // The chosen margin goes to seekTo tagged with the
                                                // page margin button id. The text argument is the
                                                // same string the font cases use.
                                                host.seekTo(
                                                        R.id.imageButtonPageMargin,
                                                        "Font Typeface Change!",
                                                        pageMargins[checkedId],
                                                        false);
                                            }
                                        }
                                    });

                        }
                    }
                        break;
                    case READER_VIEW_SETTING_TYPE_LINESPACE:
                    {
                        navigationDepth += 1;

                        setSelectionsVisible(true);

                        RadioGroup radioGroup = null;
                        if (rootView != null)
                            radioGroup = (RadioGroup) rootView
                                    .findViewById(R.id.radioGroupSelections);

                        if (radioGroup != null) {
                            // The current spacing comes from host.getProgress(), and the value the
                            // host reports must equal a list entry for a button to start checked.
                            int lineSpacing = host.getProgress();

                            radioGroup.removeAllViews();
                            radioGroup.setOnCheckedChangeListener(null);
                            radioGroup.setVisibility(View.VISIBLE);
                            for (int i = 0; i < lineSpacings.length; i++) {
                                RadioButton radioButton = new RadioButton(
                                        getActivity());
                                radioButton
                                        .setPadding(
                                                (int) ((getResources()
                                                        .getDimension(R.dimen.default_gap)) + 0.5F),
                                                0, 0, 0);
                                radioButton.setTextColor(getResources()
                                        .getColor(R.color.colorBlack));
                                radioButton
                                        .setText(String.valueOf(lineSpacings[i]));
                                radioButton.setId(i);
                                if (lineSpacing == lineSpacings[i]) {
                                    radioButton.setChecked(true);
                                }
                                RadioGroup.LayoutParams params = new RadioGroup.LayoutParams(
                                        RadioGroup.LayoutParams.WRAP_CONTENT,
                                        RadioGroup.LayoutParams.WRAP_CONTENT);

                                params.setMargins((int) (getResources()
                                                .getDimension(R.dimen.default_gap) + 0.5F),
                                        0, 0, 0);
                                radioGroup.addView(radioButton, params);
                            }
                            radioGroup
                                    .setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {

                                        @Override
                                        @SuppressLint("ResourceType")
                                        public void onCheckedChanged(
                                                RadioGroup group, int checkedId) {
                                            if (checkedId < lineSpacings.length
                                                    && checkedId >= 0) {
                                                // The chosen spacing is sent with the line space
                                                // button id, which is what separates it from the
                                                // other seekTo calls.
                                                host.seekTo(
                                                        R.id.imageButtonLineSpace,
                                                        "Font Typeface Change!",
                                                        lineSpacings[checkedId],
                                                        false);
                                            }
                                        }
                                    });
                        }
                    }
                        break;
                    case READER_VIEW_SETTING_TYPE_BACKGROUND_COLOR:
                    {
                        navigationDepth += 1;

                        setSelectionsVisible(true);

                        RadioGroup radioGroup = null;
                        if (rootView != null)
                            radioGroup = (RadioGroup) rootView
                                    .findViewById(R.id.radioGroupSelections);

                        if (radioGroup != null) {
                            // The current colour comes from host.getChapterIndex() and is compared
                            // with the four colour values by exact integer equality.
                            int bgColor = host.getChapterIndex();

                            radioGroup.removeAllViews();
                            radioGroup.setOnCheckedChangeListener(null);
                            radioGroup.setVisibility(View.VISIBLE);
                            for (int i = 0; i < backgroundColors.length; i++) {
                                RadioButton radioButton = new RadioButton(
                                        getActivity());
                                radioButton
                                        .setPadding(
                                                (int) ((getResources()
                                                        .getDimension(R.dimen.default_gap)) + 0.5F),
                                                0, 0, 0);
                                radioButton.setTextColor(getResources()
                                        .getColor(R.color.colorBlack));
                                // The label is the localized colour name, not the number. The
                                // button order is white, yellow, gray, black, which matches the
                                // array.
                                radioButton
                                        .setText(colorName(backgroundColors[i]));
                                radioButton.setId(i);
                                if (bgColor== backgroundColors[i]) {
                                    radioButton.setChecked(true);
                                }
                                RadioGroup.LayoutParams params = new RadioGroup.LayoutParams(
                                        RadioGroup.LayoutParams.WRAP_CONTENT,
                                        RadioGroup.LayoutParams.WRAP_CONTENT);

                                params.setMargins((int) (getResources()
                                                .getDimension(R.dimen.default_gap) + 0.5F),
                                        0, 0, 0);
                                radioGroup.addView(radioButton, params);
                            }
                            radioGroup
                                    .setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {

                                        @Override
                                        @SuppressLint("ResourceType")
                                        public void onCheckedChanged(
                                                RadioGroup group, int checkedId) {
                                            if (checkedId < backgroundColors.length
                                                    && checkedId >= 0) {
                                                // Passes the colour value itself, not its index,
                                                // with the background colour button id and its own
                                                // message text.
                                                host.seekTo(
                                                        R.id.imageButtonBackgroundColor,
                                                        "Background Color Change!",
                                                        backgroundColors[checkedId],
                                                        false);
                                            }
                                        }
                                    });

                        }
                    }
                        break;
                    case READER_VIEW_SETTING_TYPE_NIGHTMODE_ENABLE:
                    {
                        navigationDepth += 1;

                        setSelectionsVisible(true);

                        RadioGroup radioGroup = null;
                        if (rootView != null)
                            radioGroup = (RadioGroup) rootView
                                    .findViewById(R.id.radioGroupSelections);

                        if (radioGroup != null) {
                            // host.isPlaying() provides the current on or off state for this list.
                            boolean nightMode = host.isPlaying();
                            radioGroup.removeAllViews();
                            radioGroup.setOnCheckedChangeListener(null);
                            radioGroup.setVisibility(View.VISIBLE);
                            for (int i = 0; i < nightModeOptions.length; i++) {
                                RadioButton radioButton = new RadioButton(
                                        getActivity());
                                radioButton
                                        .setPadding(
                                                (int) ((getResources()
                                                        .getDimension(R.dimen.default_gap)) + 0.5F),
                                                0, 0, 0);
                                radioButton.setTextColor(getResources()
                                        .getColor(R.color.colorBlack));
                                // The label depends on the option value. The false entry at index
                                // 0 shows option_disable and the true entry at index 1 shows
                                // option_enable.
                                if(true == nightModeOptions[i])
                                {
                                    radioButton
                                            .setText(getResources().getString(R.string.option_enable));
                                }else{
                                    radioButton
                                            .setText(getResources().getString(R.string.option_disable));
                                }

                                radioButton.setId(i);
                                // Exactly one of the two buttons matches the boolean, so one
                                // always starts checked.
                                if (nightMode== nightModeOptions[i]) {
                                    radioButton.setChecked(true);
                                }
                                RadioGroup.LayoutParams params = new RadioGroup.LayoutParams(
                                        RadioGroup.LayoutParams.WRAP_CONTENT,
                                        RadioGroup.LayoutParams.WRAP_CONTENT);

                                params.setMargins((int) (getResources()
                                                .getDimension(R.dimen.default_gap) + 0.5F),
                                        0, 0, 0);
                                radioGroup.addView(radioButton, params);
                            }
                            radioGroup
                                    .setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {

                                        @Override
                                        public void onCheckedChanged(
                                                RadioGroup group, int checkedId) {
                                            // checkedId is used directly as the index into
                                            // nightModeOptions, and the boolean found there goes
                                            // to host.setAutoScroll.
                                            host.setAutoScroll(nightModeOptions[checkedId]);
                                        }
                                    });

                        }
                    }
                        break;
                    case READER_VIEW_SETTING_TYPE_SCROLLMODE_ENABLE:
                    {
                        navigationDepth += 1;

                        setSelectionsVisible(true);

                        RadioGroup radioGroup = null;
                        if (rootView != null)
                            radioGroup = (RadioGroup) rootView
                                    .findViewById(R.id.radioGroupSelections);

                        if (radioGroup != null) {
                            // host.isFullscreen() provides the current on or off state for this
                            // list.
                            boolean scrollMode = host.isFullscreen();
                            radioGroup.removeAllViews();
                            radioGroup.setOnCheckedChangeListener(null);
                            radioGroup.setVisibility(View.VISIBLE);
                            for (int i = 0; i < scrollModeOptions.length; i++) {
                                RadioButton radioButton = new RadioButton(
                                        getActivity());
                                radioButton
                                        .setPadding(
                                                (int) ((getResources()
                                                        .getDimension(R.dimen.default_gap)) + 0.5F),
                                                0, 0, 0);
                                radioButton.setTextColor(getResources()
                                        .getColor(R.color.colorBlack));
                                if(true == scrollModeOptions[i])
                                {
                                    radioButton
                                            .setText(getResources().getString(R.string.option_enable));
                                }else{
                                    radioButton
                                            .setText(getResources().getString(R.string.option_disable));
                                }

                                radioButton.setId(i);
                                // As with night mode, exactly one of the two buttons starts
                                // checked.
                                if (scrollMode== scrollModeOptions[i]) {
                                    radioButton.setChecked(true);
                                }
                                RadioGroup.LayoutParams params = new RadioGroup.LayoutParams(
                                        RadioGroup.LayoutParams.WRAP_CONTENT,
                                        RadioGroup.LayoutParams.WRAP_CONTENT);

                                params.setMargins((int) (getResources()
                                                .getDimension(R.dimen.default_gap) + 0.5F),
                                        0, 0, 0);
                                radioGroup.addView(radioButton, params);
                            }
                            radioGroup
                                    .setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {

                                        @Override
                                        public void onCheckedChanged(
                                                RadioGroup group, int checkedId) {
                                            // checkedId picks the boolean from scrollModeOptions,
                                            // and that boolean goes to host.setKeepScreenOn.
                                            host.setKeepScreenOn(scrollModeOptions[checkedId]);
                                        }
                                    });

                        }
                    }
                        break;
                    default:
                        break;

                }
            }
        });

    }

    /**
     * fontFaces is final, so it must be set here. Its contents come from
     * BookMangler.getFontFaceList() when the fragment is constructed.
     */
    public ReaderSettingsDialog() {
        super();
        fontFaces = BookMangler.getFontFaceList();
    }

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        // The owning activity must implement ReaderController. Otherwise this cast throws
        // ClassCastException before any view is built.
        host = (ReaderController) getActivity();

        // A new list is built on every onCreate, so a recreated fragment starts with the same five
        // rows.
        settingTypes = new ArrayList<ReaderViewSettingType>();

        // The explicit indexes 0 to 4 append in order and fix the row order: font type, font size,
        // page margin, line spacing, background colour.
        settingTypes.add(0, ReaderViewSettingType.READER_VIEW_SETTING_TYPE_FONTTYPE);
        settingTypes.add(1, ReaderViewSettingType.READER_VIEW_SETTING_TYPE_FONTSIZE);
        settingTypes.add(2, ReaderViewSettingType.READER_VIEW_SETTING_TYPE_PAGEMARGIN);
        settingTypes.add(3, ReaderViewSettingType.READER_VIEW_SETTING_TYPE_LINESPACE);
        settingTypes.add(4, ReaderViewSettingType.READER_VIEW_SETTING_TYPE_BACKGROUND_COLOR);
    }

    @Override
    @Nullable
    public View onCreateView(LayoutInflater inflater,
                             @Nullable ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        // All later lookups go through rootView, and a missing view id yields null. The null
        // checks that follow depend on this.
        rootView = inflater.inflate(R.layout.readerview_settings, container);
        settingsList = (ListView) rootView
                .findViewById(R.id.listViewSettingOptions);
        selectionsScroll = (ScrollView)rootView
                .findViewById(R.id.scrollViewSelections);
        // Starts at the top level: selections hidden and list shown, as navigationDepth 0 expects.
        if (selectionsScroll != null)
            selectionsScroll.setVisibility(View.GONE);
        if (settingsList != null)
            settingsList.setVisibility(View.VISIBLE);

        exitButton = (ImageButton) rootView.findViewById(R.id.imageButtonReaderViewExit);

        if (exitButton != null) {
            exitButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View arg0) {
                    // Back navigation. For example, opening font size raises the depth to 1. The
                    // first exit tap lowers it to 0 and shows the list again, and the second exit
                    // tap dismisses the dialog.
                    if (navigationDepth <= 0) {
                        navigationDepth = 0;
                        dismiss();
                    } else {
                        navigationDepth -= 1;
                        showSettings();
                    }
                }
            });
        }

        exitLabel = (TextView) rootView.findViewById(R.id.textViewReaderViewExit);

        if (exitLabel != null) {
            exitLabel.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View arg0) {
                    // Same logic as the exit button, so tapping the label behaves exactly like
                    // tapping the icon.
                    if (navigationDepth <= 0) {
                        navigationDepth = 0;
                        dismiss();
                    } else {
                        navigationDepth -= 1;
                        showSettings();
                    }
                }
            });
        }

        // Binds the adapter and click handler now that settingsList exists. The earlier check in
        // showSettings passes from here on.
        showSettings();
        return rootView;
    }


    /**
     * Inner class, so it reads settingTypes, host and the fragment's resources directly. Every
     * getView call asks the host again, so the rows show live values.
     */
    public class SettingsAdapter extends BaseAdapter {

        @Override
        public ReaderViewSettingType getItem(int index) {
            // Returns the enum instead of a view model. The row click handler uses it as the
            // switch key.
            return settingTypes.get(index);
        }

        @Override
        public int getCount() {
            return settingTypes.size();
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View view;
            // A recycled row view is reused, and only a new row is inflated, with attachToRoot
            // false so that the ListView adds it itself.
            if (convertView != null) {
                view = convertView;
            } else {
                LayoutInflater inflater = (LayoutInflater) getActivity()
                        .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                view = inflater.inflate(R.layout.readerview_settings_item,
                        parent, false);
            }
            if (view != null) {
                TextView textViewItemTitle = (TextView)view.findViewById(R.id.textViewSettingItemTitle);
                TextView textViewItemContent = (TextView)view.findViewById(R.id.textViewSettingItemContent);
                // If the item layout lacks either text view, the row is returned without titles.
                if(textViewItemTitle!=null && textViewItemContent!=null)
                {
                    ReaderViewSettingType settingType = getItem(position);
                    switch (settingType) {
                        case READER_VIEW_SETTING_TYPE_FONTTYPE:
                        {
                            textViewItemTitle.setText(getResources().getString(R.string.font_type));
                            textViewItemContent.setText(host.getBookTitle());
                        }
                        break;
                        case READER_VIEW_SETTING_TYPE_FONTSIZE:
                        {
                            textViewItemTitle.setText(getResources().getString(R.string.font_size));
                            // Shows half the host value, as the font size list does. For example,
                            // 72 is shown as "36".
                            textViewItemContent.setText(String.valueOf(host.getFontSize()/2));
                        }
                        break;
                        case READER_VIEW_SETTING_TYPE_PAGEMARGIN:
                        {
                            textViewItemTitle.setText(getResources().getString(R.string.page_margin));
                            textViewItemContent.setText(String.valueOf(host.getPageIndex()));
                        }
                        break;
                        case READER_VIEW_SETTING_TYPE_LINESPACE:
                        {
                            textViewItemTitle.setText(getResources().getString(R.string.interline_margin));
                            textViewItemContent.setText(String.valueOf(host.getProgress()));
                        }
                        break;
                        case READER_VIEW_SETTING_TYPE_BACKGROUND_COLOR:
                        {
                            textViewItemTitle.setText(getResources().getString(R.string.background_color));
                            // The number from host.getChapterIndex() is turned into a name through
                            // colorName, so unknown values read as white.
                            int bgColor = host.getChapterIndex();
                            textViewItemContent.setText(colorName(bgColor));
                        }
                        break;
                        case READER_VIEW_SETTING_TYPE_NIGHTMODE_ENABLE:
                        {
                            textViewItemTitle.setText(getResources().getString(R.string.nightmode_enable));
                            // The row shows enable or disable based on host.isPlaying(), the same
                            // value the night mode list checks.
                            if(host.isPlaying())
                            {
                                textViewItemContent.setText(getResources().getString(R.string.option_enable));
                            }else{
                                textViewItemContent.setText(getResources().getString(R.string.option_disable));
                            }
                        }
                        break;
                        case READER_VIEW_SETTING_TYPE_SCROLLMODE_ENABLE:
                        {
                            textViewItemTitle.setText(getResources().getString(R.string.scroll_mode));
                            // The row shows enable or disable based on host.isFullscreen(), the
                            // same value the scroll mode list checks.
                            if(host.isFullscreen())
                            {
                                textViewItemContent.setText(getResources().getString(R.string.option_enable));
                            }else{
                                textViewItemContent.setText(getResources().getString(R.string.option_disable));
                            }
                        }
                        break;
                        default:
                            break;
                    }

                }
            }

            return view;
        }

        @Override
        public long getItemId(int index) {
            // The row id equals the position, which the row click handler receives as rowId but
            // does not use.
            return index;
        }
    }

}
