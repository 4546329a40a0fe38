/*
 * Lists the reader setting kinds in the numbered order of their comments: font type, font size,
 * page margin, line spacing, background color, night mode and scroll mode. Each ordinal() is one
 * less than its comment's number.
 */
package com.elbelix.myreader.ui.bookshelf;

public enum ReaderViewSettingType {
    /** 1、字体类型 */
    READER_VIEW_SETTING_TYPE_FONTTYPE,

    /** 2、字体大小 */
    READER_VIEW_SETTING_TYPE_FONTSIZE,

    /** 3、页边距 */
    READER_VIEW_SETTING_TYPE_PAGEMARGIN,

    /** 4、行间距 */
    READER_VIEW_SETTING_TYPE_LINESPACE,

    /** 5、背景颜色 */
    READER_VIEW_SETTING_TYPE_BACKGROUND_COLOR,

    /** 6、主题模式 */
    READER_VIEW_SETTING_TYPE_NIGHTMODE_ENABLE,

    /** 7、滚屏模式 */
    READER_VIEW_SETTING_TYPE_SCROLLMODE_ENABLE;
}
