/*
 * Names the application's modules; values such as MODULE_PAGE_FLIP and MODULE_FSM_DEBUG are passed
 * as the first argument to AppLogger.logMessage along with the message text.
 */
package com.elbelix.myreader.common;

/**
 * Define all the module name of this application.
 */
public enum SystemModule {
    MODULE_TOUCH,
    MODULE_READERVIEW_ACTIVITY,
    MODULE_BASE_DATABASE,
    MODULE_BOOKSHELF_DATABASE,
    MODULE_BOOK_HISTORY,
    MODULE_BOOKSHELF,
    MODULE_READERVIEW_VIEW,
    MODULE_BROWSEFS_ACTIVITY,
    MOUDLE_BACKGROUND_TASK,
    MODULE_OPDSUTIL,
    MODULE_PAGE_FLIP,
    MODULE_CLOUD_SYNC,
    MODULE_CLOUD_SYNC_FSM,
    MODULE_CLOUD_SYNC_FSM_FILE_UPLOAD,
    MODULE_CLOUD_SYNC_FSM_FILE_DOWNLOAD,
    MODULE_CLOUD_SYNC_FSM_BOOKMARK,
    MODULE_CLOUD_SYNC_FSM_DELBOOK,
    MODULE_CLOUD_SYNC_BOOKMARK,
    MODULE_HUAWEI_TTS,
    MODULE_HUAWEI_TTS_MPLAYER,
    MODULE_HUAWEI_TTS_EVENT,
    MODULE_BAIDU_EVENT,
    MODULE_FSM_DEBUG,
    MOUDLE_MAX,

}
