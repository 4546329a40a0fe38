/*
 * Reads and writes app settings in one private SharedPreferences file through static methods, with
 * key names taken from the static import of BookHistory. Every method checks the Context first and
 * either returns a fixed default or does nothing when it is null. Setters ending in 2 each write
 * one key and commit at once, and the plain-named wrappers at the end forward to them or to
 * existing getters. The three integer flags under prefNewAgreeMsg, prefNewPrivacyMsg and
 * prefNewVersionMsg are summed by getBookTotalCount and passed to ConsentState through
 * syncBookTotalCount. canAddBook and isBookLimitReached compare prefTotalBooks with
 * StoragePaths.bookLimit unless isStorageMismatch says to skip the limit.
 */
package com.elbelix.myreader.common;

import android.content.Context;
import android.content.SharedPreferences;

import com.elbelix.myreader.R;

import java.io.File;

import app.services.ConsentState;

import static com.elbelix.myreader.ui.bookshelf.BookHistory.*;

/**
 * Static accessors over one SharedPreferences file named by prefFileName. A null Context is
 * treated as "no data": getters return the same default as a missing key (isFirstReaderViewPresent
 * is the one exception), and setters do nothing.
 */
public class PreferenceStore {

    /**
     * Returns null only for a null Context, so callers that have already checked the Context get a
     * non-null instance.
     */
    private static SharedPreferences getPreferences(Context context) {
        if (context == null) {
            return null;
        }
        // MODE_PRIVATE limits the file to this app. Every accessor passes the same prefFileName,
        // so all keys share one file, and each call looks the preferences up again because no
        // instance is kept in a field.
        return context.getSharedPreferences(prefFileName, Context.MODE_PRIVATE);
    }

    /**
     * commit() writes synchronously, so the value is on disk when this returns. Only
     * IllegalArgumentException is caught and logged; any other exception reaches the caller. The
     * other *2 setters below follow the same pattern for their own keys.
     */
    public static void setInt2(Context context, String name, int value) {
        if (context == null) {
            return;
        }
        // Non-null here because the Context was checked above.
        SharedPreferences preferences = getPreferences(context);
        try {
            // edit() gives a new Editor on each call, and putInt has no effect on the file until
            // commit() runs on that same Editor.
            SharedPreferences.Editor editor = preferences.edit();
            editor.putInt(name, value);
            // The boolean result of commit() is not read, so the method returns the same way
            // whether or not the value reached disk.
            editor.commit();
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
            LogUtil.logMessage(SystemModule.MODULE_BOOK_HISTORY, "setInt() 异常， " + e.getLocalizedMessage());
        }
    }


    /**
     * Hands the count to ConsentState.disableFirstRun; nothing is stored in this file.
     */
    public static void applyBookTotalCount(Context context, int totalCount) {
        if (context == null) {
            return;
        }
        ConsentState.disableFirstRun(context, totalCount);
    }


    /**
     * Passes on the sum of the three book-source flags. That sum is between 0 and 3 when the flags
     * were written only through the set*BooksFlag methods.
     */
    public static void syncBookTotalCount(Context context) {
        if (context == null) {
            return;
        }
        // Example: with the local and cloud flags at 1 and the imported flag at 0, new_count is 2
        // and 2 is passed on. getBookTotalCount already returns 0 for a null Context and for a
        // negative sum.
        int new_count = getBookTotalCount(context);
        // A negative total is sent as 0.
        if (new_count >= 0) {
            applyBookTotalCount(context, new_count);
        } else {
            applyBookTotalCount(context, 0);
        }
    }


    /**
     * The flag is kept under prefNewAgreeMsg as 1 or 0 and counts towards getBookTotalCount.
     * Returns false only when there is no Context or preferences; the write itself is not checked.
     */
    public static boolean setLocalBooksFlag(Context context, boolean isLocalBooks){
        if (context == null) {
            return false;
        }
        SharedPreferences preferences = getPreferences(context);
        if (preferences != null) {
            int oldCount = preferences.getInt(prefNewAgreeMsg, 0);
            // setInt2 opens the preferences again and commits 1 for true or 0 for false, so any
            // larger value stored earlier under prefNewAgreeMsg is replaced.
            setInt2(context, prefNewAgreeMsg, isLocalBooks ? 1 : 0);
            return true;
        }else {
            return false;
        }
    }
    /**
     * Reads the prefNewAgreeMsg value written by setLocalBooksFlag. A missing key reads as 0 and
     * so gives false, the same as a null Context.
     */
    public static boolean hasLocalBooks(Context context) {
        if (context == null) {
            return false;
        }
        SharedPreferences preferences = getPreferences(context);
        if (preferences == null) {
            return false;
        }
        // Any positive stored value counts as set, not only 1.
        int oldCount = preferences.getInt(prefNewAgreeMsg, 0);
        return oldCount > 0;
    }



    /**
     * Kept under prefNewPrivacyMsg as 1 or 0; same contract as setLocalBooksFlag.
     */
    public static boolean setImportedBooksFlag(Context context, boolean isImportedBooks){
        if (context == null) {
            return false;
        }
        SharedPreferences preferences = getPreferences(context);
        if (preferences != null) {
            int oldCount = preferences.getInt(prefNewPrivacyMsg, 0);
            // Writes 1 or 0 under prefNewPrivacyMsg. hasImportedBooks and getBookTotalCount both
            // read this key back.
            setInt2(context, prefNewPrivacyMsg, isImportedBooks ? 1 : 0);
            return true;
        }else {
            return false;
        }
    }
    /**
     * Reads prefNewPrivacyMsg and gives true for any stored value above 0. A missing key reads as
     * 0 and gives false.
     */
    public static boolean hasImportedBooks(Context context) {
        if (context == null) {
            return false;
        }
        SharedPreferences preferences = getPreferences(context);
        if (preferences == null) {
            return false;
        }
        int oldCount = preferences.getInt(prefNewPrivacyMsg, 0);
        return oldCount > 0;
    }

    /**
     * Kept under prefNewVersionMsg as 1 or 0; same contract as setLocalBooksFlag.
     */
    public static boolean setCloudBooksFlag(Context context, boolean isCloudBooks){
        if (context == null) {
            return false;
        }
        SharedPreferences preferences = getPreferences(context);
        if (preferences != null) {
            int oldCount = preferences.getInt(prefNewVersionMsg, 0);
            // Writes 1 or 0 under prefNewVersionMsg. hasCloudBooks, hasNewVersion and
            // getBookTotalCount all read this key.
            setInt2(context, prefNewVersionMsg, isCloudBooks ? 1 : 0);
            return true;
        }else {
            return false;
        }
    }
    /**
     * Reads prefNewVersionMsg and gives true only for a stored value above 0, so a key written
     * with false or never written reads the same.
     */
    public static boolean hasCloudBooks(Context context) {
        if (context == null) {
            return false;
        }
        SharedPreferences preferences = getPreferences(context);
        if (preferences == null) {
            return false;
        }
        int oldCount = preferences.getInt(prefNewVersionMsg, 0);
        return oldCount > 0;
    }

    /**
     * A null Context or a storage mismatch lifts the limit. Otherwise adding is allowed while the
     * stored count is below StoragePaths.bookLimit: with the default of 50, counts 0 to 49 pass
     * and 50 fails.
     */
    public static boolean canAddBook(Context context) {
        if (context == null) {
            return true;
        }
        if (isStorageMismatch(context)) {
            return true;
        }
        // getBookCount logs on every call, so each canAddBook check that gets this far adds a log
        // line.
        return getBookCount(context) < StoragePaths.bookLimit;
    }

    /**
     * Overwrites prefTotalBooks with no bounds check. A negative value is stored as given and read
     * back as 0 by getBookCount. The old and new values are logged.
     */
    public static boolean resetBookCount(Context context, int new_count) {
        if (context == null) {
            return false;
        }
        SharedPreferences preferences = getPreferences(context);

        if (preferences != null) {
            // The old count is read only so the log line can show it before setInt2 overwrites the
            // key.
            int oldCount = preferences.getInt(prefTotalBooks, 0);
            // This log uses MODULE_CLOUD_SYNC_FSM, while setInt2 logs its failures under
            // MODULE_BOOK_HISTORY.
            LogUtil.logMessage(SystemModule.MODULE_CLOUD_SYNC_FSM, "current bookcount = " + oldCount + " reset to " + new_count);
            setInt2(context, prefTotalBooks, new_count);
            return true;
        }
        return false;
    }


    /**
     * Turns true one book before canAddBook turns false. With a limit of 50, a count of 49 gives
     * true here while canAddBook still allows that book. A null Context or a storage mismatch
     * gives false.
     */
    public static boolean isBookLimitReached(Context  context) {
        if (context == null) {
            return false;
        }
        if (isStorageMismatch(context)) {
            return false;
        }
        // Example: with bookLimit 50 and a stored count of 49, 49 >= 49 gives true. A negative
        // stored count is read as 0 by getBookCount, so it gives false.
        return getBookCount(context) >= StoragePaths.bookLimit - 1;
    }

    /**
     * Reads prefTotalBooks, turns a negative stored value into 0, and logs the result on every
     * call.
     */
    public static int getBookCount(Context context) {
        if (context == null) {
            return 0;
        }
        int bookcount = 0;
        SharedPreferences preferences = getPreferences(context);
        if (preferences != null) {
            int tmpCount = preferences.getInt(prefTotalBooks, 0);
            // Example: a stored value of -3, which resetBookCount can write, is returned as 0.
            bookcount = tmpCount >= 0 ? tmpCount : 0;
        }
        LogUtil.logMessage(SystemModule.MODULE_CLOUD_SYNC_FSM, "current bookcount have = " + bookcount);
        return bookcount;
    }

    /**
     * Sums the three book-source flags. Example: local and cloud set, imported not set, gives 1 +
     * 0 + 1 = 2.
     */
    public static int getBookTotalCount(Context context) {
        if (context == null) {
            return 0;
        }
        int bookcount = 0;
        SharedPreferences preferences = getPreferences(context);
        if (preferences != null) {
            bookcount = 0;
            // Each flag is added exactly as stored, so any value other than 0 or 1 written under
            // these keys changes the sum by that amount.
            bookcount += preferences.getInt(prefNewVersionMsg, 0);
            bookcount += preferences.getInt(prefNewAgreeMsg, 0);
            bookcount += preferences.getInt(prefNewPrivacyMsg, 0);
            // Clamps a negative sum to 0.
            bookcount = bookcount >= 0 ? bookcount : 0;
        }
        return bookcount;
    }



    /**
     * 书籍显示模式显示
     * @param context 上下文
     * @return 置策表未定义模式返回 R.string.booklist_mode_local_cloud
     */
    public static int getBookShowMode(Context context) {
        if (context == null) {
            return R.string.booklist_mode_local_cloud;
        }
        SharedPreferences preferences = getPreferences(context);
        if (preferences != null) {
            // The stored value is an int resource id rather than text, and setBookShowMode2 writes
            // the same kind of id back under prefBookListCloudMode.
            return preferences.getInt(prefBookListCloudMode, R.string.booklist_mode_local_cloud);
        }
        return R.string.booklist_mode_local_cloud;
    }

    /**
     * Expects a string resource id, the same form that getBookShowMode returns and uses as its
     * default.
     */
    public static void setBookShowMode2(Context context, int showMode) {
        if (context == null) {
            return;
        }
        SharedPreferences preferences = getPreferences(context);
        try {
            // preferences is non-null here because the Context was checked above. The Editor is
            // committed synchronously like the other *2 setters.
            SharedPreferences.Editor editor = preferences.edit();
            editor.putInt(prefBookListCloudMode, showMode);
            editor.commit();
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
            LogUtil.logMessage(SystemModule.MODULE_BOOK_HISTORY, "setBookShowMode() 异常， " + e.getLocalizedMessage());
        }
    }

    /**
     * Null is ignored, but an empty string is stored. StoragePaths reads an empty stored root as
     * "not chosen yet" and falls back.
     */
    public static void setAppRootDir2(Context context, String rootDir) {
        if (context == null || rootDir == null) {
            return;
        }
        SharedPreferences preferences = getPreferences(context);
        try {
            SharedPreferences.Editor editor = preferences.edit();
            // An empty string passes the null check and is stored as given, replacing any earlier
            // root.
            editor.putString(prefAppRootDir, rootDir);
            editor.commit();
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
            LogUtil.logMessage(SystemModule.MODULE_BOOK_HISTORY, "setAppRootDir() 异常， " + e.getLocalizedMessage());
        }
    }

    /**
     * Returns "" when nothing is stored; StoragePaths treats "" as no root chosen.
     */
    public static String getAppRootDir(Context context) {
        if (context == null) {
            return "";
        }
        SharedPreferences preferences = getPreferences(context);
        if (preferences != null) {
            return preferences.getString(prefAppRootDir, "");
        }
        return "";
    }

    /**
     * Returns the filename pattern stored under prefMatchExtension. A null Context gives an empty
     * string rather than the built-in pattern below.
     */
    public static String getFileMatchEx(Context context) {
        if (context == null) {
            return "";
        }
        SharedPreferences preferences = getPreferences(context);
        if (preferences != null) {
            // This default applies only when the key is missing. A missing Context or missing
            // preferences gives "" instead. The pattern is a Java regex that is case-sensitive as
            // written: "a.epub" matches and "a.EPUB" does not.
            return preferences.getString(prefMatchExtension, ".*\\.(epub|mobi|azw3|chm|fb2|pdf|djvu)");
        }
        return "";
    }

    /**
     * The pattern is stored unchecked; an invalid regex only fails where it is compiled.
     */
    public static void setFileMatchEx2(Context context, String exString) {
        if (context == null || exString == null) {
            return;
        }
        SharedPreferences preferences = getPreferences(context);
        try {
            SharedPreferences.Editor editor = preferences.edit();
            // The pattern replaces the stored one completely, so getFileMatchEx stops returning
            // its built-in default once any string has been saved here.
            editor.putString(prefMatchExtension, exString);
            editor.commit();
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
            LogUtil.logMessage(SystemModule.MODULE_BOOK_HISTORY, "setFileMatchEx() 异常， " + e.getLocalizedMessage());
        }
    }

    /**
     * Stores the catalog label that getCurrentBookCatalog reads back. A null catalog is ignored
     * and leaves the earlier label in place.
     */
    public static void setCurrentBookCatalog2(Context context, String catalog) {
        if (context == null || catalog == null) {
            return;
        }
        SharedPreferences preferences = getPreferences(context);
        try {
            SharedPreferences.Editor editor = preferences.edit();
            editor.putString(prefCurrentBookCatalog, catalog);
            editor.commit();
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
            LogUtil.logMessage(SystemModule.MODULE_BOOK_HISTORY, "setCurrentBookCatalog() 异常， " + e.getLocalizedMessage());
        }
    }

    public static String getCurrentBookCatalog(Context context) {
        if (context == null) {
            return "";
        }
        // With no stored catalog, the default label comes from resources and so follows the device
        // language.
        String default_catalog = context.getResources().getString(R.string.catalog_total);
        SharedPreferences preferences = getPreferences(context);
        if (preferences != null) {
            return preferences.getString(prefCurrentBookCatalog, default_catalog);
        }
        return default_catalog;
    }

    /**
     * Stores the flag read by isHiddenFileExist. False is also what that getter returns for a
     * missing key, so writing false reads the same as never writing.
     */
    public static void setHiddenFileExist2(Context context, boolean isExist) {
        if (context == null) {
            return;
        }
        SharedPreferences preferences = getPreferences(context);
        try {
            SharedPreferences.Editor editor = preferences.edit();
            editor.putBoolean(prefHiddenExistBook, isExist);
            editor.commit();
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
            LogUtil.logMessage(SystemModule.MODULE_BOOK_HISTORY, "setHiddenFileExist() 异常， " + e.getLocalizedMessage());
        }
    }

    public static boolean isHiddenFileExist(Context context) {
        if (context == null) {
            return false;
        }
        SharedPreferences preferences = getPreferences(context);
        if (preferences != null) {
            return preferences.getBoolean(prefHiddenExistBook, false);
        }
        return false;
    }

    /**
     * Stores a long under prefLastBookCatalogUpdateTime with no check of its unit or range.
     * getLastBookCatalogUpdateTime returns 0 until this has been called.
     */
    public static void setLastBookCatalogUpdateTime2(Context context, long updateTime) {
        if (context == null) {
            return;
        }
        SharedPreferences preferences = getPreferences(context);
        try {
            SharedPreferences.Editor editor = preferences.edit();
            editor.putLong(prefLastBookCatalogUpdateTime, updateTime);
            editor.commit();
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
            LogUtil.logMessage(SystemModule.MODULE_BOOK_HISTORY, "setLastBookCatalogUpdateTime() 异常， " + e.getLocalizedMessage());
        }
    }

    public static long getLastBookCatalogUpdateTime(Context context) {
        if (context == null) {
            return 0;
        }
        SharedPreferences preferences = getPreferences(context);
        if (preferences != null) {
            return preferences.getLong(prefLastBookCatalogUpdateTime, 0);
        }
        return 0;
    }

    /**
     * Stores a long under prefLastBookReadingStatsUpdateTime. getLastBookReadingStatsUpdateTime
     * returns 0 until this has been called.
     */
    public static void setLastBookReadingStatsUpdateTime2(Context context, long updateTime) {
        if (context == null) {
            return;
        }
        SharedPreferences preferences = getPreferences(context);
        try {
            SharedPreferences.Editor editor = preferences.edit();
            editor.putLong(prefLastBookReadingStatsUpdateTime, updateTime);
            editor.commit();
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
            LogUtil.logMessage(SystemModule.MODULE_BOOK_HISTORY, "setLastBookReadingStatsUpdateTime() 异常， " + e.getLocalizedMessage());
        }
    }

    public static long getLastBookReadingStatsUpdateTime(Context context) {
        if (context == null) {
            return 0;
        }
        SharedPreferences preferences = getPreferences(context);
        if (preferences != null) {
            return preferences.getLong(prefLastBookReadingStatsUpdateTime, 0);
        }
        return 0;
    }

    /**
     * Cloud sync and cloud delete sync are kept under separate keys. Setting one leaves the other
     * unchanged, and both read as false until they are written.
     */
    public static void setCloudSyncEnable2(Context context, boolean enable) {
        if (context == null) {
            return;
        }
        SharedPreferences preferences = getPreferences(context);
        try {
            SharedPreferences.Editor editor = preferences.edit();
            editor.putBoolean(prefCloudSyncEnable, enable);
            editor.commit();
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
            LogUtil.logMessage(SystemModule.MODULE_BOOK_HISTORY, "setCloudSyncEnable() 异常， " + e.getLocalizedMessage());
        }
    }

    public static boolean isCloudSyncEnabled(Context context) {
        if (context == null) {
            return false;
        }
        SharedPreferences preferences = getPreferences(context);
        if (preferences != null) {
            return preferences.getBoolean(prefCloudSyncEnable, false);
        }
        return false;
    }

    public static void setCloudDeleteSyncEnable2(Context context, boolean enable) {
        if (context == null) {
            return;
        }
        SharedPreferences preferences = getPreferences(context);
        try {
            SharedPreferences.Editor editor = preferences.edit();
            editor.putBoolean(prefCloudDeleteSyncEnable, enable);
            editor.commit();
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
            LogUtil.logMessage(SystemModule.MODULE_BOOK_HISTORY, "setCloudDeleteSyncEnable() 异常， " + e.getLocalizedMessage());
        }
    }

    public static boolean isCloudDeleteSyncEnabled(Context context) {
        if (context == null) {
            return false;
        }
        SharedPreferences preferences = getPreferences(context);
        if (preferences != null) {
            return preferences.getBoolean(prefCloudDeleteSyncEnable, false);
        }
        return false;
    }

    /**
     * Any int is stored unchecked. getCloudSyncType returns 0 while the key is unset, so a type of
     * 0 looks the same as no choice made.
     */
    public static void setCloudSyncType2(Context context, int type) {
        if (context == null) {
            return;
        }
        SharedPreferences preferences = getPreferences(context);
        try {
            SharedPreferences.Editor editor = preferences.edit();
            editor.putInt(prefCloudSyncType, type);
            editor.commit();
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
            LogUtil.logMessage(SystemModule.MODULE_BOOK_HISTORY, "setCloudSyncType() 异常， " + e.getLocalizedMessage());
        }
    }

    public static int getCloudSyncType(Context context) {
        if (context == null) {
            return 0;
        }
        SharedPreferences preferences = getPreferences(context);
        if (preferences != null) {
            return preferences.getInt(prefCloudSyncType, 0);
        }
        return 0;
    }

    /**
     * A missing key means true, but a null Context gives false. Callers without a Context
     * therefore never see the first-view state.
     */
    public static boolean isFirstReaderViewPresent(Context context) {
        if (context == null) {
            return false;
        }
        SharedPreferences preferences = getPreferences(context);
        if (preferences != null) {
            // True is the default here, so the state stays true until clearFirstReaderViewPresent2
            // writes false.
            return preferences.getBoolean(prefFirstBookOpen, true);
        }
        return true;
    }

    /**
     * Only ever writes false; nothing in this class sets the key back to true.
     */
    public static void clearFirstReaderViewPresent2(Context context) {
        if (context == null) {
            return;
        }
        SharedPreferences preferences = getPreferences(context);
        try {
            SharedPreferences.Editor editor = preferences.edit();
            editor.putBoolean(prefFirstBookOpen, false);
            editor.commit();
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
            LogUtil.logMessage(SystemModule.MODULE_BOOK_HISTORY, "clearFirstReaderViewPresent() 异常， " + e.getLocalizedMessage());
        }
    }

    /**
     * Writes prefLastBookShelfCatalogUpdateTime, which getLastBookCacheTime reads back.
     */
    public static void setLastBookShelfCatalogUpdateTime2(Context context, long updateTime) {
        if (context == null) {
            return;
        }
        SharedPreferences preferences = getPreferences(context);
        try {
            SharedPreferences.Editor editor = preferences.edit();
            editor.putLong(prefLastBookShelfCatalogUpdateTime, updateTime);
            editor.commit();
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
            LogUtil.logMessage(SystemModule.MODULE_BOOK_HISTORY, "setLastBookCatalogUpdateTime() 异常， " + e.getLocalizedMessage());
        }
    }

    /**
     * Returns the value written by setLastBookShelfCatalogUpdateTime2, or 0 when it was never set.
     */
    public static long getLastBookCacheTime(Context context) {
        if (context == null) {
            return 0;
        }
        SharedPreferences preferences = getPreferences(context);
        if (preferences != null) {
            return preferences.getLong(prefLastBookShelfCatalogUpdateTime, 0);
        }
        return 0;
    }

    /**
     * Records whether external storage access was rejected. isExtStorageAccessRejected gives false
     * until this writes true.
     */
    public static void setExtStorageAccessRejected2(Context context, boolean isRejected) {
        if (context == null) {
            return;
        }
        SharedPreferences preferences = getPreferences(context);
        try {
            SharedPreferences.Editor editor = preferences.edit();
            editor.putBoolean(prefExtStorageAccessReject, isRejected);
            editor.commit();
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
            LogUtil.logMessage(SystemModule.MODULE_BOOK_HISTORY, "setExtStorageAccessRejected() 异常， " + e.getLocalizedMessage());
        }
    }

    public static boolean isExtStorageAccessRejected(Context context) {
        if (context == null) {
            return false;
        }
        SharedPreferences preferences = getPreferences(context);
        if (preferences != null) {
            return preferences.getBoolean(prefExtStorageAccessReject, false);
        }
        return false;
    }

    /**
     * Has no 2 suffix and no forwarding wrapper, and writes prefManageAllFilesPermissionReject,
     * which isAllFilesPermissionDenied reads with a false default.
     */
    public static void setAllFilesPermissionDenied(Context context, boolean val) {
        if (context == null) {
            return;
        }
        SharedPreferences preferences = getPreferences(context);
        try {
            SharedPreferences.Editor editor = preferences.edit();
            editor.putBoolean(prefManageAllFilesPermissionReject, val);
            editor.commit();
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
            LogUtil.logMessage(SystemModule.MODULE_BOOK_HISTORY, "setMangeAllFilesPermissionDeny() 异常， " + e.getLocalizedMessage());
        }
    }

    public static boolean isAllFilesPermissionDenied(Context context) {
        if (context == null) {
            return false;
        }
        SharedPreferences preferences = getPreferences(context);
        if (preferences != null) {
            return preferences.getBoolean(prefManageAllFilesPermissionReject, false);
        }
        return false;
    }

    /**
     * A true result makes canAddBook and isBookLimitReached skip the book limit. Non-members
     * always get false.
     */
    public static boolean isStorageMismatch(Context context) {
        if (context == null) {
            return false;
        }
        SharedPreferences preferences = getPreferences(context);
        if (preferences != null) {
            // A missing prefMemberPro reads as false, which skips the file and checksum checks and
            // returns false through the line that returns member.
            boolean member = preferences.getBoolean(prefMemberPro, false);
            if (member == true) {
                // A member gets true when docs/<device id> exists under the docs directory. If it
                // does not exist, the result is true only when the stored prefMemberChecksum
                // equals the current device id.
                StringBuilder rootDocs = new StringBuilder();
                // The docs dir is resolved first, which caches the root before getDeviceId runs.
                // The first getDeviceId call in the process may create this marker file (see
                // StoragePaths.createDeviceId), so the exists check below can already pass on that
                // call.
                rootDocs.append(StoragePaths.getDocsDir(context)).append("/").append(StoragePaths.getDeviceId(context));
                File tmpFile = new File(rootDocs.toString());
                if (!tmpFile.exists()) {
                    String id = preferences.getString(prefMemberChecksum, "");
                    if (id != null && id.equals(StoragePaths.getDeviceId(context))) {
                        return true;
                    }
                    return false;
                }
            }

            // member is true here only when the marker file exists, so members reach this line
            // with true and non-members with false.
            return member;
        }
        return false;
    }

    /**
     * Defaults to true, both for a missing key and for a null Context.
     */
    public static boolean isPersonalizedAdEnabled(Context context) {
        if (context == null) {
            return true;
        }
        SharedPreferences preferences = getPreferences(context);
        if (preferences != null) {
            return preferences.getBoolean(prefPersonalizedAdEnabled, true);
        }
        return true;
    }

    /**
     * Both the missing-key default and the null-Context result of isPersonalizedAdEnabled are
     * true, so writing false is the only way to get false from it.
     */
    public static void setPersonalizedAdEnabled2(Context context, boolean enabled) {
        if (context == null) {
            return;
        }
        SharedPreferences preferences = getPreferences(context);
        try {
            SharedPreferences.Editor editor = preferences.edit();
            editor.putBoolean(prefPersonalizedAdEnabled, enabled);
            editor.commit();
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
            LogUtil.logMessage(SystemModule.MODULE_BOOK_HISTORY, "setPersonalizedAdEnabled() 异常， " + e.getLocalizedMessage());
        }
    }

    public static void setTtsPlaySpeaker2(Context context, int speaker) {
        if (context == null) {
            return;
        }
        SharedPreferences preferences = getPreferences(context);
        try {
            SharedPreferences.Editor editor = preferences.edit();
            editor.putInt(prefTtsPlaySpeaker, speaker);
            editor.commit();
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
            // Any speaker value is stored, including negative ones, and getTtsPlaySpeaker returns
            // it unchanged.
            LogUtil.logMessage(SystemModule.MODULE_BOOK_HISTORY, "setTtsPlaySpeaker() 异常， " + e.getLocalizedMessage());
        }
    }

    /**
     * A null Context and a missing key both give 2; the setter stores any int without a range
     * check.
     */
    public static int getTtsPlaySpeaker(Context context) {
        if (context == null) {
            return 2;
        }
        SharedPreferences preferences = getPreferences(context);
        if (preferences != null) {
            return preferences.getInt(prefTtsPlaySpeaker, 2);
        }
        return 2;
    }

    public static void setTtsPlaySpeed2(Context context, int speed) {
        if (context == null) {
            return;
        }
        SharedPreferences preferences = getPreferences(context);
        try {
            SharedPreferences.Editor editor = preferences.edit();
            editor.putInt(prefTtsPlaySpeed, speed);
            editor.commit();
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
            // The speed is stored as given. getTtsPlaySpeed returns 50 only while no value has
            // been written.
            LogUtil.logMessage(SystemModule.MODULE_BOOK_HISTORY, "setTtsPlaySpeed() 异常， " + e.getLocalizedMessage());
        }
    }

    /**
     * Speed and volume both default to 50 on every path; their setters store any int.
     */
    public static int getTtsPlaySpeed(Context context) {
        if (context == null) {
            return 50;
        }
        SharedPreferences preferences = getPreferences(context);
        if (preferences != null) {
            return preferences.getInt(prefTtsPlaySpeed, 50);
        }
        return 50;
    }


    public static void setTtsPlayVolume2(Context context, int volume) {
        if (context == null) {
            return;
        }
        SharedPreferences preferences = getPreferences(context);
        try {
            SharedPreferences.Editor editor = preferences.edit();
            // The volume is stored as given, with no range check, and getTtsPlayVolume returns it
            // unchanged.
            editor.putInt(prefTtsPlayVolume, volume);
            editor.commit();
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
            LogUtil.logMessage(SystemModule.MODULE_BOOK_HISTORY, "setTtsPlayVolume() 异常， " + e.getLocalizedMessage());
        }
    }

    public static int getTtsPlayVolume(Context context) {
        if (context == null) {
            return 50;
        }
        SharedPreferences preferences = getPreferences(context);
        if (preferences != null) {
            return preferences.getInt(prefTtsPlayVolume, 50);
        }
        return 50;
    }



    /**
     * Offline TTS reads as true when the key is unset, so this setter must write false to turn it
     * off.
     */
    public static void setTtsOfflineEnable2(Context context, boolean enable) {
        if (context == null) {
            return;
        }
        SharedPreferences preferences = getPreferences(context);
        try {
            SharedPreferences.Editor editor = preferences.edit();
            editor.putBoolean(prefTtsOfflineMode, enable);
            editor.commit();
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
            LogUtil.logMessage(SystemModule.MODULE_BOOK_HISTORY, "setTtsOfflineEnable() 异常， " + e.getLocalizedMessage());
        }
    }

    /**
     * Offline mode defaults to on, including for a null Context.
     */
    public static boolean isTtsOfflineEnabled(Context context) {
        if (context == null) {
            return true;
        }
        SharedPreferences preferences = getPreferences(context);
        if (preferences != null) {
            return preferences.getBoolean(prefTtsOfflineMode, true);
        }
        return true;
    }

    /** True once the privacy agreement was accepted (the ProtocolPrefs flag). */
    public static boolean isAgreed(Context context) {
        if (context == null) {
            return false;
        }
        // This reads ProtocolPrefs instead of this class's preferences file, and the null check
        // keeps getInstance from being called with a null Context.
        return ProtocolPrefs.getInstance(context).isAccepted();
    }

    /** The pro-membership check, under the name the settings screen uses. */
    public static boolean isProVersion(Context context) {
        // A pro check therefore runs the membership, docs-directory file and checksum logic of
        // isStorageMismatch, including its StoragePaths.getDeviceId calls.
        return isStorageMismatch(context);
    }

    /** The "new version" flag (key NewVersionMsg). */
    public static boolean hasNewVersion(Context context) {
        // Reads prefNewVersionMsg through hasCloudBooks, so setCloudBooksFlag changes this result,
        // and a set flag also adds 1 to getBookTotalCount.
        return hasCloudBooks(context);
    }

    /** The "agreement updated" flag (key NewAgreeMsg): the app restarts to ask for consent again. */
    public static boolean needsRestart(Context context) {
        // Reads the same prefNewAgreeMsg key as hasLocalBooks, so setLocalBooksFlag decides this
        // result.
        return hasLocalBooks(context);
    }

    /** The "privacy policy updated" flag (key NewPrivacyMsg): the app restarts to ask for consent again. */
    public static boolean needsReload(Context context) {
        // Reads the same prefNewPrivacyMsg key as hasImportedBooks, so setImportedBooksFlag
        // decides this result.
        return hasImportedBooks(context);
    }

    /** The saved cloud server type: 0 Huawei Drive, 1 Baidu netdisk. */
    public static int getCloudType(Context context) {
        // Returns the value written by setCloudSyncType2, with 0 both for a null Context and for
        // an unset key.
        return getCloudSyncType(context);
    }

    /**
     * From here on, each method forwards unchanged to a *2 setter or an existing getter, so null
     * handling and defaults are those of the method it calls.
     */
    public static void setCatalogTimestamp(Context context, long updateTime) {
        setLastBookCatalogUpdateTime2(context, updateTime);
    }

    public static long getCatalogTimestamp(Context context) {
        return getLastBookCatalogUpdateTime(context);
    }

    public static void setShelfCatalogTimestamp(Context context, long updateTime) {
        setLastBookShelfCatalogUpdateTime2(context, updateTime);
    }

    public static long getShelfCatalogTimestamp(Context context) {
        // Reads the same prefLastBookShelfCatalogUpdateTime key that setShelfCatalogTimestamp
        // writes through setLastBookShelfCatalogUpdateTime2.
        return getLastBookCacheTime(context);
    }

    public static void setReadStatsTimestamp(Context context, long updateTime) {
        setLastBookReadingStatsUpdateTime2(context, updateTime);
    }

    public static long getReadStatsTimestamp(Context context) {
        // Reads the key that setReadStatsTimestamp writes through
        // setLastBookReadingStatsUpdateTime2, and gives 0 until it is set.
        return getLastBookReadingStatsUpdateTime(context);
    }

    public static void setExtStorageAccessRejected(Context context, boolean isRejected) {
        // Writes the same prefExtStorageAccessReject key as setExtStorageAccessRejected2, so
        // either name can be used.
        setExtStorageAccessRejected2(context, isRejected);
    }

    public static void setHiddenFileExist(Context context, boolean isExist) {
        setHiddenFileExist2(context, isExist);
    }

    public static void setPersonalizedAdEnabled(Context context, boolean enabled) {
        // Writes prefPersonalizedAdEnabled through setPersonalizedAdEnabled2, so the read default
        // of true still applies until a value is stored.
        setPersonalizedAdEnabled2(context, enabled);
    }

    public static void setOfflineTtsEnabled(Context context, boolean enable) {
        setTtsOfflineEnable2(context, enable);
    }

    public static boolean isOfflineTtsEnabled(Context context) {
        // Keeps the true default of isTtsOfflineEnabled, including for a null Context.
        return isTtsOfflineEnabled(context);
    }
}
