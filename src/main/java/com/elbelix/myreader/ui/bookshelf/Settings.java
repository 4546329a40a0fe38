/*
 * Collects the setting key names as constants; the common and per-book settings files use the same
 * text as their keys. SettingsManager.defaults writes the font, margin, spacing, colour, view-mode
 * and night-mode keys by their literal text, so any key renamed here must also be changed there.
 */
package com.elbelix.myreader.ui.bookshelf;

/**
 * Names of the reader setting keys that the reader's views read from SettingsProperties.
 */
public interface Settings {
    String PROP_FONT_SIZE = "crengine.font.size";
    String PROP_FONT_FACE = "font.face.default";
    String PROP_FONT_COLOR = "font.color.default";
    String PROP_BACKGROUND_COLOR = "background.color.default";
    String PROP_INTERLINE_SPACE = "crengine.interline.space";
    String PROP_PAGE_MARGIN_LEFT = "crengine.page.margin.left";
    String PROP_PAGE_MARGIN_RIGHT = "crengine.page.margin.right";
    String PROP_PAGE_MARGIN_TOP = "crengine.page.margin.top";
    String PROP_PAGE_MARGIN_BOTTOM = "crengine.page.margin.bottom";
    String PROP_PAGE_VIEW_MODE = "crengine.page.view.mode";
    String PROP_NIGHT_MODE = "crengine.night.mode";
    String PROP_STATUS_LOCATION = "viewer.status.location";
    String PROP_TOOLBAR_LOCATION = "viewer.toolbar.location2";
    String PROP_TOOLBAR_HIDE_IN_FULLSCREEN = "viewer.toolbar.fullscreen.hide";
}
