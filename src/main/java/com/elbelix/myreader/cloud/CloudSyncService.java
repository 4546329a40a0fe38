/*
 * Runs the reader's cloud sync jobs one at a time in a bound service: SyncBinder appends BookGroup
 * tasks to taskQueue, dequeueTask starts the head task by its what code, and a finished job calls
 * notifyTaskFinished, whose 65536 message removes the head and starts the next. Each job is a
 * state machine kept in int fields and advanced by Handler messages that CloudProvider transfers
 * and xml writers send back. Jobs move bookshelf, catalog, bookmark and reading-stats xml files
 * between the temp directory and the cloud, merging them with BookDatabase by timestamps. Parsing
 * and merging run on BackgroundThread, handlers on the looper of the thread that built the
 * service.
 */
package com.elbelix.myreader.cloud;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;
import android.os.Binder;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.huawei.agconnect.apms.instrument.Instrumented;
import com.huawei.agconnect.apms.instrument.SQLiteInstrumentation;
import com.elbelix.myreader.common.FileUtils2;
import com.elbelix.myreader.common.LogUtil;
import com.elbelix.myreader.common.PreferenceStore;
import com.elbelix.myreader.common.StoragePaths;
import com.elbelix.myreader.common.SystemModule;
import com.elbelix.myreader.common.ZipUtils;
import com.elbelix.myreader.ui.bookshelf.BookDatabase;
import com.elbelix.myreader.ui.bookshelf.BookFileUtils;
import com.elbelix.myreader.ui.bookshelf.BookHistory;
import com.elbelix.myreader.ui.bookshelf.BookRecord;
import com.elbelix.myreader.ui.bookshelf.Bookmark;
import com.elbelix.myreader.ui.bookshelf.LocalFileInfo;
import com.elbelix.myreader.ui.bookshelf.ReadingPosition;
import com.elbelix.myreader.ui.bookshelf.SortOrder;

import app.cloud.drive.BackgroundThread;
import app.cloud.drive.BookGroup;
import app.cloud.drive.BookXmlStore;
import app.cloud.drive.CloudProvider;
import app.cloud.drive.CloudSyncDownloader;
import app.cloud.drive.FileItemList;
import app.cloud.drive.SyncCallback;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.xmlpull.v1.XmlPullParserException;

/**
 * Background service that queues cloud sync tasks (book files, bookmarks, catalogs and
 * reading statistics) and drives the state machines behind each of them.
 */
@Instrumented
public class CloudSyncService extends Service {
    /**
     * Set by syncBookmark for the book whose bookmarks are being merged: the cloud name "<last
     * path segment>_bmk.xml", its copy in the temp directory, and the book path exactly as queued.
     * advanceBookmarkSync reads all three while it downloads, merges and uploads.
     */
    private String bookmarkFileName;
    private String bookmarkFilePath;
    private String bookmarkBookPath;
    /**
     * uploadBookId is the book's bare file name, the base of its cloud names ("<id>.jpeg",
     * "<id>_bmk.xml", "<id>_notes.xml"); uploadBookPath is the full local path that is uploaded
     * and then marked synced.
     */
    private String uploadBookId;
    private String uploadBookPath;
    /**
     * The cloud book being pulled by advanceBookDownload; startBookDownload sets both before the
     * first event, and downloadBook supplies the metadata saved with the cover.
     */
    private String downloadBookId;
    private BookRecord downloadBook;
    /**
     * Created in onCreate; most helpers check it for null and then do nothing or report failure
     * instead of touching the database.
     */
    private BookDatabase bookDatabase;
    /**
     * The temp directory, also created in onCreate; CloudSyncDownloader instances get it as their
     * working directory, and the stats callback builds its readstats.xml and readstats.zip paths
     * in it.
     */
    private String baseDir;
    /**
     * The catalog task being synced; both catalog callbacks switch on its action, and a null value
     * makes them reset the running downloader and report false.
     */
    private CatalogTask currentCatalogTask;
    private boolean running = false;
    /**
     * 1 means connected; most job entry points finish their queue task at once when it holds
     * anything else. Only the binder changes it.
     */
    private int connectionState = 0;
    private String lastMessage = "";
    /**
     * Returned from onBind, so bound clients reach the queue only through SyncBinder.
     */
    private SyncBinder binder = new SyncBinder();
    /**
     * Book paths waiting for a bookmark sync, consumed from the head by advanceBookmarkQueue;
     * changes lock the list itself.
     */
    private List<String> pendingBookmarkPaths = new ArrayList<>();
    /**
     * Queued BookGroup tasks. The head is the task that is running: dequeueTask only reads it, and
     * it leaves the queue when the finish message arrives. Access is synchronized on the list.
     */
    private List<BookGroup> taskQueue = new ArrayList<>();
    /**
     * Provider handed to the jobs that dequeueTask starts; while it is null, dequeueTask starts
     * nothing.
     */
    private CloudProvider currentClient = null;
    /**
     * Completes queue tasks: notifyTaskFinished posts 65536 here, so removal and the start of the
     * next task happen on the handler's thread after the finishing job's call stack has returned.
     */
    private Handler taskHandler = new Handler() {
        @Override
        public void handleMessage(@NonNull Message msg) {
            super.handleMessage(msg);
            if (msg.what == 65536) {
                synchronized (CloudSyncService.this.taskQueue) {
                    // The size check keeps a finish message that arrives for an already emptied
                    // queue from throwing.
                    if (CloudSyncService.this.taskQueue.size() > 0) {
                        CloudSyncService.this.taskQueue.remove(0);
                    }
                }
                LogUtil.logMessage(SystemModule.MODULE_CLOUD_SYNC_FSM,
                        "Task Remove : taskNum in queue = " + CloudSyncService.this.taskQueue.size());
                // Only a waiting task is started; with an empty queue the next enqueueTask sees
                // size 0 and dispatches the new task itself.
                if (CloudSyncService.this.taskQueue.size() > 0) {
                    CloudSyncService.this.dequeueTask();
                }
            }
        }
    };
    Handler bookUploadHandler = new Handler() {
        @Override
        public void handleMessage(@NonNull Message msg) {
            super.handleMessage(msg);
            int what = msg.what;
            if (what == 8 || what == 9) {
                handleBookUploadTick(syncClient);
            }
        }
    };
    private String pendingBookId = null;
    private long pendingBookTime = 0L;
    /**
     * Message 1 stamps the cover time of pendingBookId, when both pending values are set, and
     * broadcasts BOOKSHELF_UPDATED; 1 and 2 then go on to handleBookmarkTick.
     */
    Handler bookmarkSyncHandler = new Handler() {
        @Override
        public void handleMessage(@NonNull Message msg) {
            super.handleMessage(msg);
            int what = msg.what;
            if (what == 1 || what == 2) {
                if (what == 1) {
                    if (bookDatabase != null && pendingBookId != null && 0L != pendingBookTime) {
                        bookDatabase.updateCoverTimestampByFilename(pendingBookId, pendingBookTime);
                    }
                    sendBookShelfUpdated();
                }
                handleBookmarkTick(syncClient);
            }
        }
    };
    /**
     * Catalog actions waiting for startBookCatalogProcess, taken from the head while the list is
     * locked.
     */
    private List<CatalogTask> catalogTasks = new ArrayList<>();
    /**
     * The CloudSyncDownloader of the catalog task in progress; while it is set,
     * startSyncBookCatalogJob starts nothing, and the callbacks' onFinished clears it before
     * taking the next task.
     */
    private CloudSyncDownloader catalogSync = null;
    /**
     * Cloud bookcatalog.xml parsed by catalogCallback.onRemoteCheck and read by its onLocalCheck;
     * the timestamp is -1 while nothing is loaded.
     */
    private List<LocalFileInfo> cloudFiles = null;
    private long fileTimestamp = -1L;
    /**
     * The same pair for bookshelfcatalog.xml, filled and read by shelfCallback.
     */
    private List<FileItemList> catalogEntries = null;
    private long catalogTimestamp = -1L;
    /**
     * Callbacks for the "actionSyncBookShelf" and "actionSyncBookShelfAdd" tasks, which work on
     * per-book catalog lists.
     */
    private SyncCallback shelfCallback = new SyncCallback() {
        // The String argument is used as the path of the local xml to write; the result is whether
        // that file was written, or true for actions this callback does not handle.
        @Override
        public boolean onLocalCheck(boolean success, String timeStamp) {
            boolean rst = false;
            if (null == currentCatalogTask) {
                if (catalogSync != null) {
                    catalogSync.reset();
                }
                return false;
            }
            switch (currentCatalogTask.action) {
                // Adding only writes the local lists with the current time; cloud entries are not
                // merged.
                case "actionSyncBookShelfAdd":
                    rst = uploadCatalogFile(timeStamp);
                    break;
                // syncCatalogEntries returns true only when the cloud time is not later than the
                // local one and the two sets of book names differ. For example cloud time 5 with
                // books {A} against local time 9 with {A, B} gives true, so the local lists are
                // written; with cloud time 12 the cloud lists are applied locally, false comes
                // back and nothing is written.
                case "actionSyncBookShelf": {
                    boolean syncOk = true;
                    if (success) {
                        syncOk = syncCatalogEntries(catalogEntries, catalogTimestamp);
                    }
                    if (syncOk) {
                        rst = uploadCatalogFile(timeStamp);
                    }
                    break;
                }
                default:
                    rst = true;
                    break;
            }
            return rst;
        }

        // Clears the parsed cloud lists and asks startBookCatalogProcess for the next task; when
        // none is left, that call finishes the queue task.
        @Override
        public void onFinished() {
            catalogTimestamp = -1L;
            catalogEntries = null;
            catalogSync = null;
            startBookCatalogProcess(27, catalogCallbackClient);
        }

        // Parses the downloaded file at the given path into a fresh list and keeps its timestamp
        // for onLocalCheck; false when the download did not finish or the xml cannot be parsed.
        @Override
        public boolean onRemoteCheck(boolean finished, String timeStamp) {
            if (!finished) {
                return false;
            }
            try {
                catalogEntries = null;
                catalogEntries = new ArrayList<>();
                BookXmlStore xmlStore = new BookXmlStore();
                catalogTimestamp = xmlStore.loadShelfCatalogs(timeStamp, catalogEntries);
                return true;
            } catch (XmlPullParserException e) {
                e.printStackTrace();
                return false;
            }
        }
    };
    /**
     * Callbacks for the actionAdd, actionDel, actionMod and actionSyn tasks, which work on the
     * global list of catalog names.
     */
    private SyncCallback catalogCallback = new SyncCallback() {
        @Override
        public boolean onLocalCheck(boolean finished, String timeStamp) {
            boolean rst = false;
            if (null == currentCatalogTask) {
                if (catalogSync != null) {
                    catalogSync.reset();
                }
                return false;
            }
            switch (currentCatalogTask.action) {
                case "actionAdd": {
                    boolean syncOk = false;
                    // syncShelfFiles returns true whenever the database exists, so with a cloud
                    // list the local names go to uploadBookshelfFile right after the merge.
                    if (finished) {
                        syncOk = syncShelfFiles(cloudFiles, fileTimestamp);
                    } else {
                        // No cloud list yet: the local change still gets its time.
                        PreferenceStore.setCatalogTimestamp(CloudSyncService.this, System.currentTimeMillis());
                    }
                    if (syncOk || !finished) {
                        rst = uploadBookshelfFile(timeStamp);
                    }
                    break;
                }
                case "actionDel":
                // Deleting or modifying works like adding, except that the catalog named by the
                // task's arg is never re-added from the cloud list, even when the cloud time is
                // later than the local one.
                case "actionMod": {
                    boolean syncOk = false;
                    if (finished) {
                        syncOk = syncFilesExcept(cloudFiles, fileTimestamp, currentCatalogTask.arg);
                    } else {
                        PreferenceStore.setCatalogTimestamp(CloudSyncService.this, System.currentTimeMillis());
                    }
                    if (syncOk || !finished) {
                        rst = uploadBookshelfFile(timeStamp);
                    }
                    break;
                }
                case "actionSyn": {
                    boolean syncOk = true;
                    if (finished) {
                        // For "actionSyn", a failed merge blocks the upload. Without cloud data
                        // the local list is uploaded with the local time.
                        syncOk = syncBookmarkFilesByTime(cloudFiles, fileTimestamp);
                    } else {
                        PreferenceStore.setCatalogTimestamp(CloudSyncService.this, System.currentTimeMillis());
                    }
                    // syncBookmarkFilesByTime returns true only when the cloud time is not later
                    // than the local time and the name sets differ, e.g. cloud {A} at 5 against
                    // local {A, B} at 9; a later cloud time is applied locally and returns false,
                    // so nothing is written.
                    if (syncOk) {
                        rst = uploadBookshelfFile(timeStamp);
                    }
                    break;
                }
                default:
                    rst = true;
                    break;
            }
            return rst;
        }

        @Override
        public void onFinished() {
            // Same cleanup as the shelf callbacks, then the next catalog task is taken.
            fileTimestamp = -1L;
            cloudFiles = null;
            catalogSync = null;
            startBookCatalogProcess(27, catalogCallbackClient);
        }

        @Override
        public boolean onRemoteCheck(boolean finished, String timeStamp) {
            // Reads the downloaded bookcatalog.xml into cloudFiles and fileTimestamp, replacing
            // any earlier list.
            if (!finished) {
                return false;
            }
            try {
                cloudFiles = null;
                cloudFiles = new ArrayList<>();
                BookXmlStore xmlStore = new BookXmlStore();
                fileTimestamp = xmlStore.loadCatalog(timeStamp, cloudFiles);
                return true;
            } catch (XmlPullParserException e) {
                e.printStackTrace();
                return false;
            }
        }
    };
    /**
     * 1002 while advanceBookmarkQueue is taking paths from a non-empty queue, 1001 once it is
     * empty; only log lines read it.
     */
    private int statsSyncState = 1001;
    /**
     * Cloud reading stats parsed by statsCallback.onRemoteCheck, the downloader running them, and
     * their timestamp (-1 when none is loaded).
     */
    private List<ReadingPosition> noteList = null;
    private CloudSyncDownloader statsSync = null;
    private long statsTimestamp = -1L;
    private SyncCallback statsCallback = new SyncCallback() {
        // Merges cloud stats into the database, then writes all local stats to readstats.xml and
        // zips it to readstats.zip. The result is true only when both the xml and the zip were
        // produced.
        @Override
        public boolean onLocalCheck(boolean finished, String timeStamp) {
            boolean syncOk;
            if (finished) {
                // syncNotesTimestamps returns false when the local side holds nothing newer than
                // the cloud, which skips writing; an empty cloud list gives true.
                syncOk = syncNotesTimestamps(noteList, statsTimestamp);
            } else {
                syncOk = true;
            }
            boolean rst = false;
            if (syncOk) {
                // A zip path is turned into the xml path beside it before the xml is written; the
                // zip is then rebuilt from that xml.
                if (timeStamp.endsWith(".zip")) {
                    timeStamp = baseDir != null ? baseDir + "/readstats.xml" : timeStamp.replace(".zip", ".xml");
                }
                // Writes the local stats to the xml and records their newest timestamp; false when
                // there are no local stats.
                boolean written = downloadNotesFile(timeStamp);
                if (written) {
                    String zipPath = (baseDir != null ? baseDir
                            : timeStamp.substring(timeStamp.lastIndexOf('/'))) + "/readstats.zip";
                    try {
                        written = ZipUtils.zipFile(timeStamp, zipPath);
                    } catch (IOException e) {
                        e.printStackTrace();
                        return rst;
                    }
                }
                rst = written;
            }
            return rst;
        }

        // Drops the parsed stats and finishes the 2012 queue task; stats jobs are not chained to a
        // follow-up task like catalog or bookmark jobs.
        @Override
        public void onFinished() {
            statsTimestamp = -1L;
            if (noteList != null) {
                noteList.clear();
            }
            noteList = null;
            statsSync = null;
            notifyTaskFinished();
        }

        // A zipped download is unpacked first: any old xml is deleted before unzipping, a null
        // result from unzipFile ends the check with false, and the xml path then replaces the zip
        // path.
        @Override
        public boolean onRemoteCheck(boolean finished, String timeStamp) {
            if (!finished) {
                return false;
            }
            try {
                noteList = null;
                noteList = new ArrayList<>();
                BookXmlStore xmlStore = new BookXmlStore();
                if (timeStamp.endsWith(".zip")) {
                    String xmlPath;
                    if (baseDir != null) {
                        xmlPath = baseDir + "/readstats.xml";
                    } else {
                        xmlPath = timeStamp.replace(".zip", ".xml");
                    }
                    String unzipDir = baseDir != null ? baseDir
                            : timeStamp.substring(timeStamp.lastIndexOf('/'));
                    FileUtils2.deleteFile(xmlPath);
                    if (ZipUtils.unzipFile(timeStamp, unzipDir) == null) {
                        return false;
                    }
                    timeStamp = xmlPath;
                }
                statsTimestamp = xmlStore.loadStats(timeStamp, noteList);
                return true;
            } catch (XmlPullParserException e) {
                e.printStackTrace();
                return false;
            } catch (IOException e) {
                e.printStackTrace();
                return false;
            }
        }
    };
    /** Maps bookmark transfer results onto the events of the bookmark state machine. */
    private Handler bookmarkResultHandler = new Handler() {
        @Override
        public void handleMessage(@NonNull Message msg) {
            super.handleMessage(msg);
            int what = msg.what;
            switch (what) {
                // 1 is a finished download (302), 2 and 3 a failed or missing one (303); both lead
                // to the merge, which uploads the local bookmarks when no file arrived.
                case 1: {
                    advanceBookmarkSync(302, bookmarkClient);
                    break;
                }
                case 2:
                case 3: {
                    advanceBookmarkSync(303, bookmarkClient);
                    break;
                }
                case 17: {
                    advanceBookmarkSync(304, bookmarkClient);
                    break;
                }
                // Upload results and "no upload needed" all become 306, which ends the round in
                // state 3; 305, sent when the merged xml is ready, passes through the default
                // branch and starts its upload.
                case 8:
                case 9:
                case 10: {
                    advanceBookmarkSync(306, bookmarkClient);
                    break;
                }
                default: {
                    advanceBookmarkSync(what, bookmarkClient);
                    break;
                }
            }
        }
    };
    /**
     * 1 idle, 2 downloading the cloud bookmark file, 3 merging and uploading; finishBookmarkFile
     * returns it to 1.
     */
    private int bookmarkState = 1;
    /**
     * 18 comes from finishBookmarkFile once a book is done and makes advanceBookmarkQueue take the
     * next queued path.
     */
    Handler bookmarkDoneHandler = new Handler() {
        @Override
        public void handleMessage(@NonNull Message message) {
            super.handleMessage(message);
            if (message.what == 18) {
                advanceBookmarkQueue(18, bookmarkClient);
            }
        }
    };
    private long lastSyncTime = 0L;
    private long lastRetryTime = 0L;
    /**
     * State of the full bookshelf sync run by advanceBookDbSync: 0 idle, 1 downloading
     * bookshelf.xml, 2 merging with uploads and downloads, 3 uploading, as named in
     * cloudDbStateName.
     */
    private int dbSyncState = 0;
    /**
     * State of the cloud check in advanceShelfDownload; 2000 is idle and resetDownloadState
     * returns to it.
     */
    private int downloadState = 2000;
    /**
     * 0 idle, 1 downloading bookshelf.xml, 2 deleting cloud files and uploading the reduced list.
     */
    private int deleteState = 0;
    /**
     * Names of books to remove from the cloud. deleteBook appends and prepareBookDelete drains,
     * both under the list's lock, so names added during a round wait for the next one.
     */
    private List<String> deletedBookIds = new ArrayList<>();
    /**
     * The cloud catalog without the deleted books, written as the new bookshelf.xml in delete
     * state 2.
     */
    List<BookRecord> pendingDeleteBooks = null;
    /**
     * Cloud books still to check, consumed from the head in state 2001; the fields below describe
     * the book in progress.
     */
    List<BookRecord> downloadQueue = new ArrayList<>();
    BookRecord currentDownload = null;
    String coverFileName = null;
    String currentBookId = null;
    String coverPath = null;
    String bookPath = null;
    /**
     * State of advanceBookUpload (0 to 5) and of advanceBookDownload (0 to 3), both driven from
     * the bookshelf merge.
     */
    private int uploadState = 0;
    private int downloadFsmState = 0;
    /**
     * Local books not yet synced and missing from the cloud; advanceBookDbMerge uploads the head
     * and removes it on each 12.
     */
    private List<BookRecord> uploadCandidates = null;
    /**
     * Chooses how candidates reach the cloud: true uploads each book with its files, false only
     * adds them to the written bookshelf.xml.
     */
    private boolean canUploadDirectly = true;
    /**
     * The cloud book list: fetchBookShelfList replaces it with the parsed bookshelf.xml,
     * queueBookmarkFileSync edits its entries, and startBookUpload appends to it, so each
     * rewritten bookshelf.xml holds the merged list.
     */
    private List<BookRecord> uploadQueue = new ArrayList<>();
    /**
     * Cloud books with no local copy, downloaded one at a time from the head.
     */
    private List<BookRecord> downloadCandidates = null;
    /**
     * Providers remembered when each job starts, so that handler callbacks continue with the
     * client that began the job.
     */
    private CloudProvider bookDbClient = null;
    private CloudProvider fileClient = null;
    private CloudProvider bookmarkClient = null;
    private CloudProvider catalogClient = null;
    private CloudProvider syncClient = null;
    private CloudProvider catalogCallbackClient = null;
    private CloudProvider statsClient = null;
    /**
     * Drives advanceBookDbSync with every event except 16, which is progress.
     */
    private Handler bookUploadResultHandler = new Handler() {
        @Override
        public void handleMessage(@NonNull Message msg) {
            super.handleMessage(msg);
            int what = msg.what;
            if (what == 16) {
                return;
            }
            advanceBookDbSync(what, bookDbClient);
        }
    };
    /**
     * Drives the cloud check in advanceShelfDownload; 16 is ignored.
     */
    private Handler bookDownloadResultHandler = new Handler() {
        @Override
        public void handleMessage(@NonNull Message msg) {
            super.handleMessage(msg);
            int what = msg.what;
            if (what == 16) {
                return;
            }
            advanceShelfDownload(what, fileClient);
        }
    };
    /**
     * Upload results are translated for advanceBookUpload: 8 becomes 101 (success), and 9 and 10
     * (the bookshelf xml could not be written) become 102 (failure). 7, meaning the bookshelf xml
     * was written, passes through unchanged. 16 is progress and is ignored.
     */
    private Handler bookFileUploadHandler = new Handler() {
        @Override
        public void handleMessage(@NonNull Message msg) {
            super.handleMessage(msg);
            int what = msg.what;
            if (what != 16) {
                switch (what) {
                    case 8: {
                        advanceBookUpload(101, bookDbClient);
                        break;
                    }
                    case 9:
                    case 10: {
                        advanceBookUpload(102, bookDbClient);
                        break;
                    }
                    default: {
                        advanceBookUpload(what, bookDbClient);
                        break;
                    }
                }
            }
        }
    };
    /**
     * Results of the downloads in advanceBookDownload: 1 (downloaded) and 3 (missing in the cloud)
     * both become 201, 2 becomes 202, so a missing bookmark or notes file does not stop a book.
     */
    private Handler bookmarkUploadHandler = new Handler() {
        @Override
        public void handleMessage(@NonNull Message msg) {
            super.handleMessage(msg);
            int what = msg.what;
            switch (what) {
                case 1:
                case 3: {
                    advanceBookDownload(201, bookDbClient);
                    break;
                }
                case 2: {
                    advanceBookDownload(202, bookDbClient);
                    break;
                }
                case 16: {
                    break;
                }
                default: {
                    advanceBookDownload(what, bookDbClient);
                    break;
                }
            }
        }
    };
    /**
     * Serves pull tasks (2004): progress and completion are broadcast with the file name, a failed
     * or missing download as progress -1, and the queue task finishes on completion or failure.
     */
    private Handler bookDownloadProgressHandler = new Handler() {
        @Override
        public void handleMessage(@NonNull Message msg) {
            super.handleMessage(msg);
            int what = msg.what;
            switch (what) {
                case 2:
                case 3: {
                    String fileName = msg.getData().getString("FILENAME");
                    if (fileName != null && fileName.length() > 0) {
                        sendDownloadProgress(fileName, -1);
                    }
                    LogUtil.logMessage(SystemModule.MODULE_CLOUD_SYNC_FSM,
                            "nofitySyncCloudTaskProcessFinish @ localBookDownloadHander - 1");
                    notifyTaskFinished();
                    return;
                }
                case 1:
                case 16: {
                    Bundle bb = msg.getData();
                    String fileName = bb.getString("FILENAME");
                    int progress = msg.arg1;
                    if (fileName != null && fileName.length() > 0) {
                        LogUtil.logMessage(SystemModule.MODULE_CLOUD_SYNC_FSM, "File downloading progress is " + progress + "%");
                        sendDownloadProgress(fileName, progress);
                    }
                    // The pull task finishes when the download completes (1); progress 16 may
                    // also reach 100 before it.
                    if (what == 1) {
                        LogUtil.logMessage(SystemModule.MODULE_CLOUD_SYNC_FSM,
                                "nofitySyncCloudTaskProcessFinish @ localBookDownloadHander - 2");
                        notifyTaskFinished();
                    }
                    return;
                }
                default:
                    return;
            }
        }
    };
    /**
     * Drives advanceBookDelete with catalogClient; 16 is ignored.
     */
    private Handler bookDeleteHandler = new Handler() {
        @Override
        public void handleMessage(@NonNull Message msg) {
            super.handleMessage(msg);
            int what = msg.what;
            if (what == 16) {
                return;
            }
            advanceBookDelete(what, catalogClient);
        }
    };
    /**
     * Newest local stats timestamp written to the cloud xml, also saved through PreferenceStore.
     */
    private long lastStatsTimestamp = -1L;

    /**
     * Log names for the events of advanceBookDownload; other numbers show as "UNKNOWN-<n>".
     */
    private String bookDownloadEventName(int event) {
        String s = "UNKNOWN-" + event;
        switch (event) {
            case 200:
                s = "BOOK_DOWNLOAD_EVENT_START";
                break;
            case 201:
                s = "BOOK_DOWNLOAD_EVENT_SUCCESS";
                break;
            case 202:
                s = "BOOK_DOWNLOAD_EVENT_FAILED";
                break;
            default:
                break;
        }
        return s;
    }

    /**
     * Posts the comparison of local books with the cloud list to BackgroundThread; without a
     * database it reports 10 (nothing to upload) at once, and a null or empty path sends nothing.
     */
    private void queueCoverUpload(String bookXmlPath, Handler handler) {
        if (bookXmlPath != null && bookXmlPath.length() > 0) {
            if (bookDatabase != null) {
                BackgroundThread.getInstance().postRunnable(() -> queueBookmarkFileSync(handler, bookXmlPath));
            } else if (handler != null) {
                LogUtil.logMessage(SystemModule.MODULE_CLOUD_SYNC_FSM, "send CLOUD_BOOKSYNC_EVENT_UPLOAD_NONEED - 2");
                handler.sendEmptyMessage(10);
            }
        }
    }

    /** Downloads cover, bookmarks and notes of one cloud book, one file per state. */
    private void advanceBookDownload(int fsmEvent, CloudProvider callbackClient) {
        LogUtil.logMessage(SystemModule.MODULE_CLOUD_SYNC_FSM_FILE_DOWNLOAD,
                "state = " + bookDownloadStateName(downloadFsmState) + ", event = " + bookDownloadEventName(fsmEvent));
        // Without a client or a book id the machine resets and sends 14, which makes
        // advanceBookDbMerge move to the next download candidate.
        if (callbackClient != null && downloadBookId != null && downloadBookId.length() > 0) {
            switch (downloadFsmState) {
                // 200 from startBookDownload starts the cover download into the books directory
                // under the same name.
                case 0: {
                    if (fsmEvent == 200) {
                        downloadFsmState = 1;
                        String remoteFile = downloadBookId + ".jpeg";
                        callbackClient.downloadFile(remoteFile, StoragePaths.getBooksDir(this) + "/" + remoteFile,
                                bookmarkUploadHandler);
                    }
                    break;
                }
                case 1: {
                    if (fsmEvent == 201) {
                        String bookFile = StoragePaths.getBooksDir(this) + "/" + downloadBookId;
                        String coverFile = bookFile + ".jpeg";
                        // A cover missing in the cloud also arrives as 201, so the local file is
                        // checked before the book is added; without it the book is skipped.
                        if (!new File(coverFile).exists()) {
                            resetBookDownload();
                            return;
                        }
                        byte[] coverData = BookHistory.readFileBytes(bookFile + ".jpeg");
                        if (downloadBook != null && bookDatabase != null) {
                            // Adds the book under booksDir + "/" + id with the cloud metadata, the
                            // cover bytes and the cloud lastModified time.
                            bookDatabase.addBookSynced(bookFile, downloadBook, coverData, downloadBook.lastModified);
                        }
                        downloadFsmState = 2;
                        String remoteFile = downloadBookId + "_bmk.xml";
                        callbackClient.downloadFile(remoteFile, StoragePaths.getTempDir(this) + "/" + remoteFile,
                                bookmarkUploadHandler);
                    } else {
                        // A failed cover download asks the shelf to recheck and moves to the next
                        // book.
                        sendBookshelfCheck();
                        resetBookDownload();
                    }
                    break;
                }
                case 2: {
                    if (fsmEvent == 201) {
                        backupBookmarkFile(StoragePaths.getTempDir(this) + "/" + downloadBookId + "_bmk.xml", bookDatabase);
                        downloadFsmState = 3;
                        String remoteFile = downloadBookId + "_notes.xml";
                        callbackClient.downloadFile(remoteFile, StoragePaths.getTempDir(this) + "/" + remoteFile,
                                bookmarkUploadHandler);
                    } else {
                        resetBookDownload();
                    }
                    break;
                }
                // The notes download ends the book whether it succeeded or not.
                case 3: {
                    if (fsmEvent == 201) {
                        backupNotesFile(StoragePaths.getTempDir(this) + "/" + downloadBookId + "_notes.xml", bookDatabase);
                    }
                    resetBookDownload();
                    break;
                }
                default:
                    break;
            }
            return;
        }
        downloadFsmState = 0;
        if (bookUploadResultHandler != null) {
            bookUploadResultHandler.sendEmptyMessage(14);
        }
    }

    /**
     * Maps a book path to its cover under the root's books directory. For "/x/y/a.epub" with root
     * "/r" it returns "/r/books/a.epub.jpeg"; with an empty root it returns "/x/y/a.epub.jpeg",
     * and a path ending in '/' gives null.
     */
    private String coverPathFor(String fileName) {
        String result = null;
        if (fileName != null && !fileName.isEmpty()) {
            String name = fileName.substring(fileName.lastIndexOf('/') + 1);
            if (!name.isEmpty()) {
                String root = StoragePaths.getRootDirPath(this);
                result = root != null && !root.isEmpty() ? root + "/books/" + name + ".jpeg" : fileName + ".jpeg";
            }
        }
        return result;
    }

    /**
     * Posts fetchBookShelfList to BackgroundThread; with no path or no database it sends 4, so the
     * merge goes straight to comparing local books.
     */
    private void queueBookDbSync(String syncCloudXmlPath, CloudProvider client, Handler resultHandler) {
        if (syncCloudXmlPath != null && resultHandler != null) {
            if (bookDatabase != null) {
                BackgroundThread.getInstance().postRunnable(() -> fetchBookShelfList(syncCloudXmlPath, resultHandler));
            } else if (resultHandler != null) {
                resultHandler.sendEmptyMessage(4);
            }
            return;
        }
        if (resultHandler != null) {
            resultHandler.sendEmptyMessage(4);
        }
    }

    /**
     * 14 tells advanceBookDbMerge that the current download ended, whatever its outcome.
     */
    private void resetBookDownload() {
        downloadFsmState = 0;
        if (bookUploadResultHandler != null) {
            bookUploadResultHandler.sendEmptyMessage(14);
        }
    }

    /** Maps a downloaded "<book>_bmk.xml" file to the book's local path, or null. */
    private String bookmarkPathFor(String path) {
        // Example: "/tmp/a.epub_bmk.xml" gives booksDir + "/a.epub"; a name without the suffix, or
        // made of the suffix alone, gives null.
        String name = path.substring(path.lastIndexOf("/") + 1);
        int lastIndexOf = name.lastIndexOf("_bmk.xml");
        String bookName;
        if (lastIndexOf > 0) {
            bookName = name.substring(0, lastIndexOf);
        } else {
            bookName = null;
        }
        return bookName != null ? StoragePaths.getBooksDir(this) + "/" + bookName : bookName;
    }

    /**
     * Log names for queue task codes; 2009 to 2012 show as "UNKNOWN-<n>".
     */
    private String taskTypeName(int type) {
        String s = "UNKNOWN-" + type;
        switch (type) {
            case 2003:
                s = "MSG_CLOUD_PUSH";
                break;
            case 2004:
                s = "MSG_CLOUD_PULL";
                break;
            case 2005:
                s = "MSG_CLOUD_SYNC_ALL";
                break;
            case 2006:
                s = "MSG_CLOUD_SYNC_BOOKMARK";
                break;
            case 2007:
                s = "MSG_CLOUD_DELETE";
                break;
            case 2008:
                s = "MSG_CLOUD_SYNC_BOOKMARK_ALL";
                break;
            default:
                break;
        }
        return s;
    }

    /**
     * Log names for the download states of advanceBookDownload.
     */
    private String bookDownloadStateName(int state) {
        String s = "UNKNOWN-" + state;
        switch (state) {
            case 0:
                s = "BOOK_DOWNLOAD_STATE_INIT";
                break;
            case 1:
                s = "BOOK_DOWNLOAD_STATE_DOWNLOAD_COVER";
                break;
            case 2:
                s = "BOOK_DOWNLOAD_STATE_DOWNLOAD_BOOKMARK";
                break;
            case 3:
                s = "BOOK_DOWNLOAD_STATE_DOWNLOAD_BOOKNOTES";
                break;
            case 4:
                s = "BOOK_DOWNLOAD_STATE_DOWNLOAD_BOOKFILE";
                break;
            default:
                break;
        }
        return s;
    }

    /**
     * Builds booksDir + "/" + name, the path used as the book key for catalog rows.
     */
    private String bookFilePath(Context context, String str) {
        return StoragePaths.getBooksDir(this) + "/" + str;
    }

    private void startBookDownloadAsync(BookRecord book, CloudProvider client) {
        BackgroundThread.getInstance().postRunnable(() -> startBookDownload(book, client));
    }

    /**
     * Cloud stats store the bare book name in text; the books directory is prefixed before saving
     * so the row refers to the local file. The passed object is changed in place.
     */
    private void restoreNoteFile(ReadingPosition position) {
        if (bookDatabase != null && position != null) {
            position.text = StoragePaths.getBooksDir(this) + "/" + position.text;
            bookDatabase.saveReadingStat(position);
        }
    }

    /**
     * Posts writeBookXml to BackgroundThread; with a null list or path nothing is posted and no
     * message follows.
     */
    private void writeBookXmlAsync(List<BookRecord> list, String xmlPath, Handler handler) {
        if (list != null && list.size() >= 0 && xmlPath != null) {
            BackgroundThread.getInstance().postRunnable(() -> writeBookXml(list, xmlPath, handler));
        }
    }

    /**
     * Looks up the book's id by file name and saves the bookmark under it; a negative id, meaning
     * no such book, skips the save.
     */
    private void saveBookmarkForBook(Bookmark bookmark, String fileName) {
        if (!isDbOpen()) {
            return;
        }
        long bookId = bookDatabase.getBookIdByFilename(fileName);
        if (bookId >= 0L) {
            saveBookmark(bookmark, bookId);
        }
    }

    /** Writes the local bookmarks of a book to the given xml file for upload. */
    private void uploadLocalBookmarks(String xmlPath, String fileName, Handler handler) {
        List<Bookmark> list = new ArrayList<>();
        loadLocalBookmarks(fileName, list);
        // No local bookmarks: reports 10, nothing to upload.
        if (list.size() <= 0) {
            if (handler != null) {
                handler.sendEmptyMessage(10);
            }
            return;
        }
        // One time value goes into the xml and into the local bookmark timestamp, so both sides
        // carry the same time on the next merge.
        long currentTimeMillis = System.currentTimeMillis();
        try {
            if (!new BookXmlStore().writeBookmarks(list, xmlPath, currentTimeMillis) && handler != null) {
                handler.sendEmptyMessage(10);
            }
        } catch (XmlPullParserException | IOException e) {
            e.printStackTrace();
            if (handler != null) {
                // 306 ends the bookmark round without an upload.
                handler.sendEmptyMessage(306);
            }
            list.clear();
            return;
        }
        if (bookDatabase != null) {
            bookDatabase.updateBookmarkTimestampBm(fileName, currentTimeMillis);
        }
        if (handler != null) {
            // 305 tells advanceBookmarkSync that the xml is ready for upload.
            handler.sendEmptyMessage(305);
        }
    }

    private void startBookUploadAsync(BookRecord book, CloudProvider client) {
        BackgroundThread.getInstance().postRunnable(() -> startBookUpload(book, client));
    }

    /**
     * Only tests that the database object exists.
     */
    private boolean isDbOpen() {
        return bookDatabase != null;
    }

    /**
     * Parses a bookshelf xml and removes duplicate names; a parse error gives null, which
     * dedupeBooksById passes through.
     */
    private List<BookRecord> parseBookListFile(String localXml) {
        List<BookRecord> cloudCatalog = null;
        try {
            cloudCatalog = new BookXmlStore().loadBooks(localXml);
        } catch (XmlPullParserException e) {
            e.printStackTrace();
        }
        return dedupeBooksById(cloudCatalog);
    }

    /**
     * Returns a new list keeping only the first entry for each book name;
     * the given list is cleared.
     */
    private List<BookRecord> dedupeBooksById(List<BookRecord> list) {
        // Example: [a, b, a'] where a' shares a's name gives [a, b]. Null or empty lists come back
        // unchanged and are not cleared.
        if (list != null && list.size() > 0) {
            List<BookRecord> result = new ArrayList<>();
            for (BookRecord b1 : list) {
                boolean exists = false;
                for (BookRecord b2 : result) {
                    if (b1.fileName.equals(b2.fileName)) {
                        exists = true;
                        break;
                    }
                }
                if (!exists) {
                    result.add(b1);
                }
            }
            list.clear();
            return result;
        }
        return list;
    }

    /**
     * The download fields are set first, so a rejected name still resets through resetBookDownload
     * and sends 14.
     */
    private void startBookDownload(BookRecord book, CloudProvider client) {
        downloadBookId = book.fileName;
        downloadBook = book;
        downloadFsmState = 0;
        if (!isPlainFileName(book.fileName)) {
            resetBookDownload();
            return;
        }
        advanceBookDownload(200, client);
    }

    /**
     * This rejects empty names, "." and "..", and anything holding '/' or '\\', so a cloud file name
     * cannot name a file outside the books directory.
     */
    private boolean isPlainFileName(String name) {
        return name != null && !name.isEmpty() && !name.equals(".") && !name.equals("..")
                && name.indexOf('/') < 0 && name.indexOf('\\') < 0 && name.equals(new File(name).getName());
    }

    /**
     * Log names for advanceBookUpload events; 7 is checked before the switch.
     */
    private String bookUploadEventName(int event) {
        String s = "UNKNOWN-" + event;
        if (event != 7) {
            switch (event) {
                case 100:
                    s = "EVENT_START";
                    break;
                case 101:
                    s = "EVENT_SUCCESS";
                    break;
                case 102:
                    s = "EVENT_FAILED";
                    break;
                default:
                    break;
            }
        } else {
            s = "EVENT_BOOKDBXML_READY";
        }
        return s;
    }

    /**
     * Writes the list as bookshelf xml and sends 7 when it is written; a writer exception sends 10
     * instead.
     */
    private static void writeBookXml(List<BookRecord> list, String xmlPath, Handler handler) {
        try {
            if (!new BookXmlStore().writeBooks(list, xmlPath) && handler != null) {
                handler.sendEmptyMessage(10);
            }
        } catch (XmlPullParserException | IOException e) {
            e.printStackTrace();
            if (handler != null) {
                handler.sendEmptyMessage(10);
            }
            return;
        }
        if (handler != null) {
            handler.sendEmptyMessage(7);
        }
    }

    /** Uploads cover, bookmarks, notes and file of one book, then the updated bookshelf.xml. */
    private void advanceBookUpload(int fsmEvent, CloudProvider callbackClient) {
        SystemModule module = SystemModule.MODULE_CLOUD_SYNC_FSM_FILE_UPLOAD;
        LogUtil.logMessage(module, "state = " + bookUploadStateName(uploadState) + ", event = " + bookUploadEventName(fsmEvent));
        // Without a client or book id the machine resets and sends 12, which moves the merge to
        // the next upload candidate.
        if (callbackClient != null && uploadBookId != null && uploadBookId.length() > 0) {
            switch (uploadState) {
                case 0:
                    // Uploads run cover, bookmarks, notes, book file and finally bookshelf.xml;
                    // each step starts only on 101 from the previous one, and any other event
                    // resets with 12.
                    if (fsmEvent == 100) {
                        uploadState = 1;
                        String remoteFile = uploadBookId + ".jpeg";
                        LogUtil.logMessage(module, "Upload bookcover " + remoteFile);
                        callbackClient.uploadFile(StoragePaths.getBooksDir(this) + "/" + remoteFile, bookFileUploadHandler);
                    }
                    break;
                case 1:
                    if (fsmEvent == 101) {
                        uploadState = 2;
                        String remoteFile = uploadBookId + "_bmk.xml";
                        LogUtil.logMessage(module, "Upload bookmark " + remoteFile);
                        // Bookmark and notes xml files are read from the temp directory, the cover
                        // from the books directory.
                        callbackClient.uploadFile(StoragePaths.getTempDir(this) + "/" + remoteFile, bookFileUploadHandler);
                    } else {
                        resetBookUpload();
                    }
                    break;
                case 2:
                    if (fsmEvent == 101) {
                        uploadState = 3;
                        String remoteFile = uploadBookId + "_notes.xml";
                        LogUtil.logMessage(module, "Upload booknotes " + remoteFile);
                        callbackClient.uploadFile(StoragePaths.getTempDir(this) + "/" + remoteFile, bookFileUploadHandler);
                    } else {
                        resetBookUpload();
                    }
                    break;
                case 3:
                    if (fsmEvent == 101) {
                        uploadState = 4;
                        LogUtil.logMessage(module, "Upload book " + uploadBookId);
                        callbackClient.uploadFile(uploadBookPath, bookFileUploadHandler);
                    } else {
                        resetBookUpload();
                    }
                    break;
                case 4:
                    if (fsmEvent == 101) {
                        uploadState = 5;
                        // uploadQueue holds the cloud list with this book appended by
                        // startBookUpload, so the xml written here lists it.
                        if (uploadQueue == null) {
                            resetBookUpload();
                            return;
                        }
                        String localXml = StoragePaths.getTempDir(this) + "/bookshelf.xml";
                        LogUtil.logMessage(module, "Create bookxml " + localXml);
                        writeBookXmlAsync(uploadQueue, localXml, bookFileUploadHandler);
                    } else {
                        resetBookUpload();
                    }
                    break;
                case 5:
                    // 7 means the xml is written and starts its upload; the following 101 is that
                    // upload's success.
                    if (fsmEvent == 7) {
                        String localXml = StoragePaths.getTempDir(this) + "/bookshelf.xml";
                        LogUtil.logMessage(module, "upload bookxml " + localXml);
                        callbackClient.uploadFile(localXml, bookFileUploadHandler);
                    } else if (fsmEvent == 101) {
                        // The local book is marked synced (status 1) only after the new
                        // bookshelf.xml reached the cloud.
                        if (bookDatabase != null) {
                            bookDatabase.updateCloudSyncStatus(uploadBookPath, 1);
                        }
                        resetBookUpload();
                    } else {
                        resetBookUpload();
                    }
                    break;
                default:
                    break;
            }
            return;
        }
        uploadState = 0;
        if (bookUploadResultHandler != null) {
            bookUploadResultHandler.sendEmptyMessage(12);
        }
    }

    private void startBookUpload(BookRecord book, CloudProvider client) {
        // uploadBookId is the bare file name and uploadBookPath the full local path.
        uploadBookId = BookFileUtils.getName(book.fileName);
        uploadBookPath = book.fileName;
        if (uploadQueue == null) {
            uploadQueue = new ArrayList<>();
        }
        // Appended before the first step, so the bookshelf.xml written at state 4 includes the
        // book.
        uploadQueue.add(book);
        uploadState = 0;
        advanceBookUpload(100, client);
    }

    private void resetBookUpload() {
        LogUtil.logMessage(SystemModule.MODULE_CLOUD_SYNC_FSM_FILE_UPLOAD,
                "state = " + bookUploadStateName(uploadState) + ", event = bookUploadFsmReset");
        // 12 makes advanceBookDbMerge drop the head candidate and start the next upload.
        uploadState = 0;
        if (bookUploadResultHandler != null) {
            bookUploadResultHandler.sendEmptyMessage(12);
        }
    }

    private void loadCloudBookList(String localXml) {
        // Runs on BackgroundThread; event 4 then moves the check from 2000 to 2001.
        downloadQueue = parseBookListFile(localXml);
        sendShelfCheckEvent(4);
    }

    /**
     * Log names for advanceBookUpload states.
     */
    private String bookUploadStateName(int state) {
        String s = "UNKNOWN-" + state;
        switch (state) {
            case 0:
                s = "INIT";
                break;
            case 1:
                s = "UPLOAD_COVER";
                break;
            case 2:
                s = "UPLOAD_BOOKMARK";
                break;
            case 3:
                s = "UPLOAD_BOOKNOTES";
                break;
            case 4:
                s = "UPLOAD_BOOKFILE";
                break;
            case 5:
                s = "UPLOAD_BOOKXMLDB";
                break;
            default:
                break;
        }
        return s;
    }

    /**
     * Posted to BackgroundThread by startReadStatsSync.
     */
    private void onReadStatsSync(CloudProvider client) {
        startReadStatsProcess(client);
    }

    /**
     * Compares a cloud bookmark with the local ones: positive when the cloud copy
     * should be applied locally, negative when the local side is newer.
     */
    private int compareCloudBookmark(Bookmark bookmark, long cloudTime, List<Bookmark> localList, long localTime) {
        if (bookmark != null && localList != null) {
            bookmark.getUniqueKey();
            for (Bookmark local : localList) {
                // A bookmark with the same key on both sides is decided by its own timestamp;
                // equal times give 0.
                if (local.equalUniqueKey(bookmark)) {
                    if (local.getTimeStamp() > bookmark.getTimeStamp()) {
                        return -1;
                    }
                    if (local.getTimeStamp() < bookmark.getTimeStamp()) {
                        return 1;
                    }
                    return 0;
                }
            }
            // A cloud bookmark with no local match is kept only when the cloud file is newer.
            // Example: cloud time 200, local 150 gives 1 and the bookmark is saved locally; equal
            // times give -1, which makes the merge upload.
            if (localTime >= cloudTime) {
                return -1;
            }
            return 1;
        }
        return 0;
    }

    private void onCloudDbCheck(CloudProvider client) {
        doCloudDbCheck(client);
    }

    /**
     * Compares a local bookmark with the cloud ones: positive when the local copy
     * has to be uploaded, negative when it is outdated locally.
     */
    private int compareLocalBookmark(Bookmark bookmark, long localTime, List<Bookmark> cloudList, long cloudTime) {
        if (bookmark != null && cloudList != null) {
            bookmark.getUniqueKey();
            for (Bookmark cloud : cloudList) {
                if (cloud.equalUniqueKey(bookmark)) {
                    if (cloud.getTimeStamp() > bookmark.getTimeStamp()) {
                        return -1;
                    }
                    if (cloud.getTimeStamp() < bookmark.getTimeStamp()) {
                        return 1;
                    }
                    return 0;
                }
            }
            // An unmatched local bookmark is treated as outdated only when the cloud file is
            // strictly newer; local 150 against cloud 200 gives -1 and it is removed, while equal
            // times give 1 and it is uploaded.
            if (cloudTime > localTime) {
                return -1;
            }
            return 1;
        }
        return 0;
    }

    private void onDeleteBook(String fileName, CloudProvider client) {
        deleteBook(fileName, client);
    }

    /** Downloads, merges and re-uploads the bookmark file of the current book. */
    private void advanceBookmarkSync(int msgId, CloudProvider client) {
        SystemModule module = SystemModule.MODULE_CLOUD_SYNC_FSM_BOOKMARK;
        LogUtil.logMessage(module, "state = " + bookmarkState + ", msgId = " + msgId);
        switch (bookmarkState) {
            case 1:
                // 301 from syncBookmark. The temp copy is deleted first, so the merge sees no file
                // when the download fails and uploads the local bookmarks instead.
                if (msgId == 301 && bookmarkFileName != null && bookmarkFilePath != null && client != null) {
                    clearLocalFile(bookmarkFilePath);
                    bookmarkState = 2;
                    client.downloadFile(bookmarkFileName, bookmarkFilePath, bookmarkResultHandler);
                }
                break;
            case 2:
                // 16 is progress; the state stays 2.
                if (msgId != 16) {
                    if (msgId == 302 || msgId == 303) {
                        // The book is the one syncBookmark was given, wherever it is stored.
                        String bookName = bookmarkBookPath;
                        LogUtil.logMessage(module, "msgId = " + msgId + ", file " + BookFileUtils.exists(bookmarkFilePath));
                        bookmarkState = 3;
                        parseBookmarkAsync(bookmarkFilePath, bookName, bookmarkResultHandler);
                    } else {
                        // Any other result, such as 17, ends the book without merging.
                        finishBookmarkFile(bookmarkBookPath);
                    }
                }
                break;
            case 3:
                // 305: the merged xml is ready and is uploaded; its result comes back as 306 and
                // ends the round.
                if (msgId == 305) {
                    if (client != null) {
                        client.uploadFile(bookmarkFilePath, bookmarkResultHandler);
                    }
                } else if (msgId == 306) {
                    finishBookmarkFile(bookmarkBookPath);
                } else if (msgId == 10) {
                    finishBookmarkFile(bookmarkBookPath);
                }
                break;
            default:
                break;
        }
    }

    private void onPullFile(String remoteName, String localPath, CloudProvider client) {
        pullFile(remoteName, localPath, client);
    }

    /**
     * Returns the bookmark machine to idle and queues 18 with the file name; the next path starts
     * from the handler after the current call returns.
     */
    private void finishBookmarkFile(String fileName) {
        bookmarkState = 1;
        if (bookmarkDoneHandler != null) {
            Message message = new Message();
            message.what = 18;
            message.arg1 = 0;
            Bundle bundle = new Bundle();
            bundle.putString("FILENAME", fileName);
            message.setData(bundle);
            bookmarkDoneHandler.sendMessage(message);
        }
    }

    private void onSyncAll(CloudProvider client) {
        doSyncAll(client);
    }

    /**
     * Matches entries by name; null when none matches.
     */
    private FileItemList findFileItem(List<FileItemList> list, FileItemList entry) {
        for (FileItemList item : list) {
            if (item.getName().equals(entry.getName())) {
                return item;
            }
        }
        return null;
    }

    private void onSyncBookmark(String fileName, CloudProvider client) {
        syncBookmark(fileName, client);
    }

    /**
     * Feeds events back to advanceShelfDownload through the handler, so each step runs as a new
     * message instead of a nested call.
     */
    private void sendShelfCheckEvent(int event) {
        if (bookDownloadResultHandler != null) {
            bookDownloadResultHandler.sendEmptyMessage(event);
        } else {
            resetDownloadState();
            notifyTaskFinished();
        }
    }

    private void onPushFile(String fileName, CloudProvider client) {
        pushFile(fileName, client);
    }

    /** Removes the queued books from the cloud bookshelf.xml and deletes their cloud files. */
    private void advanceBookDelete(int fsmEvent, CloudProvider callbackClient) {
        SystemModule module = SystemModule.MODULE_CLOUD_SYNC_FSM_DELBOOK;
        LogUtil.logMessage(module, "state = " + cloudDbStateName(deleteState) + ", msgid = " + syncEventName(fsmEvent));
        // The finish check at the end needs the state from before this event.
        int previousState = deleteState;
        switch (deleteState) {
            case 0:
                // 0 from deleteBook starts a round by downloading the cloud bookshelf.xml.
                if (fsmEvent == 0) {
                    deleteState = 1;
                    startBookShelfNoChange(callbackClient, bookDeleteHandler);
                }
                break;
            case 1:
                if (fsmEvent == 1) {
                    deleteState = 2;
                    prepareFileUpload(callbackClient, bookDeleteHandler);
                } else if (fsmEvent == 2 || fsmEvent == 3) {
                    // A failed or missing download returns to idle, which finishes the task.
                    deleteState = 0;
                }
                break;
            case 2:
                // 19 (BOOK_BATCHDELETED) writes the reduced catalog as bookshelf.xml; without one
                // the round ends.
                if (fsmEvent == 19) {
                    if (pendingDeleteBooks != null) {
                        String localXml = StoragePaths.getTempDir(this) + "/bookshelf.xml";
                        LogUtil.logMessage(SystemModule.MODULE_CLOUD_SYNC_FSM, "Create bookxml " + localXml);
                        writeBookXmlAsync(pendingDeleteBooks, localXml, bookDeleteHandler);
                    } else {
                        deleteState = 0;
                    }
                } else if (fsmEvent == 7) {
                    String localXml = StoragePaths.getTempDir(this) + "/bookshelf.xml";
                    LogUtil.logMessage(SystemModule.MODULE_CLOUD_SYNC_FSM_FILE_UPLOAD, "upload bookxml " + localXml);
                    callbackClient.uploadFile(localXml, bookDeleteHandler);
                } else if (fsmEvent == 3 || fsmEvent == 5 || fsmEvent == 10 || fsmEvent == 21 || fsmEvent == 8 || fsmEvent == 9) {
                    // Upload results (8, 9), xml or preparation failures (10, 3, 5) and 21 end the
                    // round; names queued meanwhile start the next round at once.
                    deleteState = 0;
                    pendingDeleteBooks = null;
                    if (deletedBookIds != null && deletedBookIds.size() > 0) {
                        advanceBookDelete(0, callbackClient);
                    }
                }
                break;
            default:
                break;
        }
        LogUtil.logMessage(module, "NEXT state = " + cloudDbStateName(deleteState));
        // The task finishes when the machine returns to 0 from another state, or when a start
        // event leaves it idle. When the restart above moved the state to 1, this check sees 1 and
        // the task stays open until the new round ends.
        if (deleteState == 0 && (previousState != 0 || fsmEvent == 0)) {
            LogUtil.logMessage(module, "nofitySyncCloudTaskProcessFinish @ cloudBookDeleteFSM");
            notifyTaskFinished();
        }
    }

    private void prepareBookDelete(String xmlPath, Handler handler, CloudProvider client) {
        List<BookRecord> cloudCatalog = parseBookListFile(xmlPath);
        // Nothing to delete or an empty cloud list ends the round with 5, and the queued names are
        // dropped.
        if ((cloudCatalog == null || cloudCatalog.size() <= 0 || deletedBookIds == null || deletedBookIds.size() <= 0)
                && handler != null) {
            handler.sendEmptyMessage(5);
            deletedBookIds.clear();
            return;
        }
        // For each id, four cloud names are deleted: the book file, its ".jpeg" cover, its
        // "_bmk.xml" bookmarks and its "_notes.xml" notes. The cloud catalog loses the matching
        // entry, and the rest is kept for the rewritten xml.
        List<String> deletePaths = new ArrayList<>();
        List<BookRecord> matchedBooks = new ArrayList<>();
        // Holding the lock keeps deleteBook from appending while the names are read and cleared.
        synchronized (deletedBookIds) {
            for (String bookId : deletedBookIds) {
                String coverPath = bookId + ".jpeg";
                String bookmarkPath = bookId + "_bmk.xml";
                deletePaths.add(bookId);
                deletePaths.add(coverPath);
                deletePaths.add(bookmarkPath);
                deletePaths.add(bookId + "_notes.xml");
                for (BookRecord book : cloudCatalog) {
                    if (book.fileName.equals(bookId)) {
                        matchedBooks.add(book);
                        break;
                    }
                }
            }
            deletedBookIds.clear();
        }
        for (BookRecord book : matchedBooks) {
            cloudCatalog.remove(book);
        }
        matchedBooks.clear();
        if (pendingDeleteBooks != null) {
            pendingDeleteBooks.clear();
            pendingDeleteBooks = null;
        }
        // The remaining cloud entries are kept for state 2, replacing any earlier list.
        pendingDeleteBooks = cloudCatalog;
        if (client != null) {
            // deleteFile reports its result on the delete handler.
            client.deleteFile(deletePaths, handler);
        }
    }

    /**
     * Finds a book by exact file name; null for a null or empty list or no match.
     */
    private BookRecord findBookById(List<BookRecord> list, String bookName) {
        if (list != null && list.size() > 0) {
            for (BookRecord book : list) {
                if (book.fileName.equals(bookName)) {
                    return book;
                }
            }
        }
        return null;
    }

    /** Merges a downloaded bookmark xml with the local bookmarks of the book. */
    private void mergeBookmarks(String xmlPath, String fileName, Handler handler) {
        LogUtil.logMessage(SystemModule.MODULE_CLOUD_SYNC_FSM_BOOKMARK,
                "file " + xmlPath + " is " + BookFileUtils.exists(xmlPath));
        // No downloaded file: the local bookmarks are written and uploaded.
        if (!FileUtils2.fileExists(xmlPath)) {
            uploadLocalBookmarks(xmlPath, fileName, handler);
            return;
        }
        try {
            BookXmlStore xmlStore = new BookXmlStore();
            List<Bookmark> cloudNewer = new ArrayList<>();
            List<Bookmark> localOutdated = new ArrayList<>();
            List<Bookmark> cloudBookmarks = new ArrayList<>();
            long cloudTime = xmlStore.loadBookmarks(xmlPath, cloudBookmarks);
            List<Bookmark> localBookmarks = new ArrayList<>();
            long localTime = loadLocalBookmarks(fileName, localBookmarks);
            // Empty cloud file: nothing on either side sends 10, and local bookmarks alone are
            // uploaded.
            if (cloudBookmarks.size() <= 0) {
                if (localBookmarks.size() <= 0) {
                    if (handler != null) {
                        handler.sendEmptyMessage(10);
                    }
                    return;
                }
                localBookmarks.clear();
                uploadLocalBookmarks(xmlPath, fileName, handler);
                return;
            }
            // No local bookmarks: all cloud ones are saved and the cloud time adopted; 10 follows
            // because the cloud already holds them.
            if (localBookmarks.size() <= 0) {
                for (Bookmark bookmark : cloudBookmarks) {
                    saveBookmarkForBook(bookmark, fileName);
                }
                if (bookDatabase != null) {
                    bookDatabase.updateBookmarkTimestampBm(fileName, cloudTime);
                }
                if (handler != null) {
                    handler.sendEmptyMessage(10);
                }
                cloudBookmarks.clear();
                return;
            }
            // needUpload is set by any local-only or locally newer bookmark, found from either
            // side.
            boolean needUpload = false;
            for (Bookmark bookmark : cloudBookmarks) {
                int result = compareCloudBookmark(bookmark, cloudTime, localBookmarks, localTime);
                if (result > 0) {
                    LogUtil.logMessage(SystemModule.MODULE_CLOUD_SYNC_BOOKMARK,
                            "Cloud Newer : cloud " + cloudTime + ", local " + localTime);
                    cloudNewer.add(bookmark);
                } else if (result < 0) {
                    needUpload = true;
                }
            }
            for (Bookmark bookmark : localBookmarks) {
                int result = compareLocalBookmark(bookmark, localTime, cloudBookmarks, cloudTime);
                if (result != 0) {
                    if (result > 0) {
                        needUpload = true;
                    } else if (result < 0) {
                        LogUtil.logMessage(SystemModule.MODULE_CLOUD_SYNC_BOOKMARK,
                                "Local Older : cloud " + cloudTime + ", local " + localTime);
                        localOutdated.add(bookmark);
                    }
                }
            }
            cloudBookmarks.clear();
            localBookmarks.clear();
            // Outdated local bookmarks are deleted by their id before the newer cloud ones are
            // saved.
            if (localOutdated.size() > 0) {
                for (Bookmark bookmark : localOutdated) {
                    deleteBookmarkForBook(bookmark, fileName);
                }
                localOutdated.clear();
            }
            if (cloudNewer.size() > 0) {
                for (Bookmark bookmark : cloudNewer) {
                    saveBookmarkForBook(bookmark, fileName);
                }
                cloudNewer.clear();
            }
            // The local timestamp only moves forward to the cloud time.
            if (cloudTime > localTime) {
                if (bookDatabase != null) {
                    bookDatabase.updateBookmarkTimestampBm(fileName, cloudTime);
                }
            }
            // Example: cloud {A at 100}, file time 100; local {A at 120, B at 90}, time 120. A is
            // newer locally and B has no cloud match while the cloud is not newer, so both set
            // needUpload and the local list is uploaded.
            if (needUpload) {
                uploadLocalBookmarks(xmlPath, fileName, handler);
                return;
            }
            if (handler != null) {
                handler.sendEmptyMessage(10);
                LogUtil.logMessage(SystemModule.MODULE_CLOUD_SYNC_FSM_BOOKMARK, "CLOUD_BOOKSYNC_EVENT_UPLOAD_NONEED");
            }
        } catch (XmlPullParserException e) {
            // A cloud file that cannot be parsed ends the round with 10.
            e.printStackTrace();
            if (handler != null) {
                handler.sendEmptyMessage(10);
                LogUtil.logMessage(SystemModule.MODULE_CLOUD_SYNC_FSM_BOOKMARK, "CLOUD_BOOKSYNC_EVENT_UPLOAD_NONEED");
            }
        }
    }

    /** Checks each cloud book for a missing cover or file and uploads what is missing. */
    private void advanceShelfDownload(int fsmEvent, CloudProvider callbackClient) {
        LogUtil.logMessage(SystemModule.MODULE_CLOUD_SYNC_FSM,
                "state = " + cloudDbStateName(downloadState) + ", msgid = " + syncEventName(fsmEvent));
        String localXml = StoragePaths.getTempDir(this) + "/bookshelf.xml";
        switch (downloadState) {
            case 2000:
                // 1: the cloud bookshelf.xml arrived and is parsed on BackgroundThread, which
                // answers 4.
                if (fsmEvent == 1) {
                    BackgroundThread.getInstance().postRunnable(() -> loadCloudBookList(localXml));
                } else if (fsmEvent == 2 || fsmEvent == 3 || fsmEvent == 5) {
                    // A failed or missing download, or 5, ends the check.
                    downloadState = 2000;
                    notifyTaskFinished();
                } else if (fsmEvent == 4) {
                    downloadState = 2001;
                    sendShelfCheckEvent(25);
                } else if (fsmEvent == 22) {
                    // 22 from beginCloudDbCheck: the stale local copy is deleted first so only a
                    // fresh download is parsed.
                    fileClient = callbackClient;
                    if (callbackClient != null) {
                        File file = new File(localXml);
                        if (file.exists()) {
                            file.delete();
                        }
                        callbackClient.downloadFile("bookshelf.xml", localXml, bookDownloadResultHandler);
                    }
                }
                break;
            case 2001:
                // 2001 ignores the event and takes the next book; an empty queue ends the check.
                if (downloadQueue != null && downloadQueue.size() > 0) {
                    currentDownload = downloadQueue.get(0);
                    downloadQueue.remove(0);
                    // A cloud name that is not a plain file name is skipped.
                    if (!isPlainFileName(currentDownload.fileName)) {
                        sendShelfCheckEvent(25);
                        break;
                    }
                    currentBookId = currentDownload.fileName;
                    bookPath = StoragePaths.getBooksDir(this) + "/" + currentBookId;
                    coverFileName = currentBookId + ".jpeg";
                    coverPath = StoragePaths.getBooksDir(this) + "/" + coverFileName;
                    if (bookPath != null && coverPath != null && currentBookId != null && coverFileName != null) {
                        // 2004 checks the cover next.
                        downloadState = 2004;
                        sendShelfCheckEvent(25);
                        break;
                    }
                    resetDownloadState();
                    notifyTaskFinished();
                    return;
                }
                resetDownloadState();
                notifyTaskFinished();
                return;
            // 2002 uploads the cover: 26 starts it, and when the local cover is missing or the
            // upload does not start the book is skipped; 8 goes on to check the file, 9 ends the
            // whole check.
            case 2002:
                if (fsmEvent == 8) {
                    downloadState = 2005;
                    sendShelfCheckEvent(25);
                } else if (fsmEvent == 9) {
                    resetDownloadState();
                    notifyTaskFinished();
                } else if (fsmEvent == 26 && !(FileUtils2.fileExists(coverPath) && callbackClient != null
                        && callbackClient.uploadFile(coverPath, bookDownloadResultHandler))) {
                    downloadState = 2001;
                    sendShelfCheckEvent(25);
                }
                break;
            // 2003 does the same for the book file, and success moves to the next book.
            case 2003:
                if (fsmEvent == 8) {
                    downloadState = 2001;
                    sendShelfCheckEvent(25);
                } else if (fsmEvent == 9) {
                    resetDownloadState();
                    notifyTaskFinished();
                } else if (fsmEvent == 26 && !(FileUtils2.fileExists(bookPath) && callbackClient != null
                        && callbackClient.uploadFile(bookPath, bookDownloadResultHandler))) {
                    downloadState = 2001;
                    sendShelfCheckEvent(25);
                }
                break;
            // 2004 asks whether the cover exists in the cloud: 25 starts the query, 23 (exists)
            // moves to the file check, 24 (missing) to uploading the cover. A query that does not
            // start skips the book.
            case 2004:
                switch (fsmEvent) {
                    case 23:
                        downloadState = 2005;
                        sendShelfCheckEvent(25);
                        break;
                    case 24:
                        downloadState = 2002;
                        sendShelfCheckEvent(26);
                        break;
                    case 25:
                        if (callbackClient != null && !callbackClient.fileExists(coverFileName, bookDownloadResultHandler)) {
                            downloadState = 2001;
                            sendShelfCheckEvent(25);
                        }
                        break;
                    default:
                        break;
                }
                break;
            // 2005 checks the book file the same way. Example for "a.epub": 2001, then 2004 finds
            // "a.epub.jpeg", 2005 reports "a.epub" missing, 2003 uploads booksDir/a.epub, and its
            // 8 returns to 2001.
            case 2005:
                switch (fsmEvent) {
                    case 23:
                        downloadState = 2001;
                        sendShelfCheckEvent(25);
                        break;
                    case 24:
                        downloadState = 2003;
                        sendShelfCheckEvent(26);
                        break;
                    case 25:
                        if (callbackClient != null && !callbackClient.fileExists(currentBookId, bookDownloadResultHandler)) {
                            downloadState = 2001;
                            sendShelfCheckEvent(25);
                        }
                        break;
                    default:
                        break;
                }
                break;
            default:
                break;
        }
    }

    /**
     * Starts cover downloads for cloud entries whose opened time is newer, without a result
     * handler; non-plain names are skipped and the list is cleared.
     */
    private void downloadBookCovers(List<BookRecord> list) {
        if (list == null) {
            return;
        }
        for (BookRecord record : list) {
            String name = record.fileName;
            if (!isPlainFileName(name)) {
                continue;
            }
            String remoteName = name + ".jpeg";
            String localPath = StoragePaths.getBooksDir(this) + "/" + name + ".jpeg";
            LogUtil.logMessage(SystemModule.MODULE_CLOUD_SYNC_FSM,
                    "Begin bookCoverListDownload: " + remoteName + ", leave " + list.size());
            if (bookDbClient != null) {
                bookDbClient.downloadFile(remoteName, localPath, null);
            }
        }
        list.clear();
    }

    private void resetDownloadState() {
        downloadState = 2000;
    }

    /**
     * Starts cover uploads from the books directory, without a result handler, for books whose
     * local opened time is newer; the list is cleared afterwards.
     */
    private void uploadBookCovers(List<String> list) {
        if (list == null) {
            return;
        }
        for (String bookId : list) {
            String remoteName = bookId + ".jpeg";
            LogUtil.logMessage(SystemModule.MODULE_CLOUD_SYNC_FSM,
                    "Begin bookCoverListUpload: " + BookFileUtils.getName(remoteName) + ", leave " + list.size());
            if (bookDbClient != null) {
                bookDbClient.uploadFile(StoragePaths.getBooksDir(this) + "/" + remoteName, null);
            }
        }
        list.clear();
    }

    /**
     * Each helper returns the next state. The queue task finishes when the state comes back to 0
     * from another one, or when the start event 0 leaves it at 0, for example with no client.
     */
    private void advanceBookDbSync(int fsmEvent, CloudProvider callbackClient) {
        SystemModule module = SystemModule.MODULE_CLOUD_SYNC_FSM;
        LogUtil.logMessage(module, "state = " + cloudDbStateName(dbSyncState) + ", msgid = " + syncEventName(fsmEvent));
        int previousState = dbSyncState;
        switch (dbSyncState) {
            case 0:
                dbSyncState = startBookDbDownload(fsmEvent, callbackClient);
                break;
            case 1:
                dbSyncState = deleteStateFromEvent(fsmEvent, callbackClient);
                break;
            case 2:
                dbSyncState = advanceBookDbMerge(fsmEvent, callbackClient);
                break;
            case 3:
                dbSyncState = advanceBookDbUpload(fsmEvent, callbackClient);
                break;
            default:
                break;
        }
        if (dbSyncState == 0 && (previousState != 0 || fsmEvent == 0)) {
            LogUtil.logMessage(module, "nofitySyncCloudTaskProcessFinish @ cloudBooksDbSyncFSM");
            notifyTaskFinished();
        }
    }

    /** Compares the local books with the cloud bookshelf and collects the books to upload. */
    private void queueBookmarkFileSync(Handler uploadHandler, String bookPath) {
        List<BookRecord> localBooks = bookDatabase.getBooks(SortOrder.Title);
        if (uploadCandidates != null) {
            uploadCandidates.clear();
            uploadCandidates = null;
        }
        uploadCandidates = new ArrayList<>();
        List<BookRecord> metadataUpdates = new ArrayList<>();
        List<String> uploadIds = new ArrayList<>();
        boolean changed = false;
        // A non-empty cloud list means merging entry by entry.
        if (uploadQueue != null && uploadQueue.size() > 0) {
            for (BookRecord record : localBooks) {
                String title = record.fileName;
                String name = title.substring(title.lastIndexOf("/") + 1);
                BookRecord cloudBook = findBookById(uploadQueue, name);
                // Progress 0 marks a book not yet synced; one missing from the cloud becomes an
                // upload candidate. A synced book missing from the cloud is left alone here.
                if (cloudBook == null && record.progress == 0) {
                    uploadCandidates.add(record);
                    continue;
                }
                if (cloudBook != null) {
                    long localTime = record.addedTime;
                    long cloudTime = cloudBook.addedTime;
                    // The side with the later addedTime wins author, publisher, isbn and filePath.
                    // Example: local 50 against cloud 40 copies local values into the cloud entry
                    // and sets changed; local 30 copies the cloud values into the database.
                    if (localTime != cloudTime) {
                        if (localTime > cloudTime) {
                            cloudBook.author = record.author != null ? record.author : "";
                            cloudBook.publisher = record.publisher != null ? record.publisher : "";
                            cloudBook.isbn = record.isbn != null ? record.isbn : "";
                            cloudBook.filePath = record.filePath != null ? record.filePath : "";
                            cloudBook.addedTime = localTime;
                            changed = true;
                        } else {
                            record.author = cloudBook.author != null ? cloudBook.author : "";
                            record.publisher = cloudBook.publisher != null ? cloudBook.publisher : "";
                            record.isbn = cloudBook.isbn != null ? cloudBook.isbn : "";
                            record.filePath = cloudBook.filePath != null ? cloudBook.filePath : "";
                            record.addedTime = cloudTime;
                            bookDatabase.updateBookMetadata(record);
                            sendBookShelfUpdated();
                        }
                    }
                    // A later local opened time queues the cover upload and updates the cloud
                    // entry; a later cloud time queues the cover download.
                    long localOpenedTime = record.openedTime;
                    long cloudOpenedTime = cloudBook.openedTime;
                    if (localOpenedTime != cloudOpenedTime) {
                        if (localOpenedTime > cloudOpenedTime) {
                            uploadIds.add(name);
                            cloudBook.openedTime = record.openedTime;
                            changed = true;
                        } else {
                            metadataUpdates.add(cloudBook);
                        }
                    }
                    // A book found in the cloud is marked synced.
                    if (record.progress == 0) {
                        if (bookDatabase != null) {
                            bookDatabase.updateCloudSyncStatus(record.fileName, 1);
                        }
                        record.progress = 1;
                    }
                }
            }
            if (metadataUpdates.size() > 0) {
                BackgroundThread.getInstance().postRunnable(() -> downloadBookCovers(metadataUpdates));
            }
            if (uploadIds.size() > 0) {
                BackgroundThread.getInstance().postRunnable(() -> uploadBookCovers(uploadIds));
            }
        } else if (localBooks != null) {
            // No cloud list: unsynced books become candidates, and synced ones are removed locally
            // when delete sync is on or their progress is 2.
            List<BookRecord> deleteList = new ArrayList<>();
            for (BookRecord book : localBooks) {
                if (book.progress == 0) {
                    uploadCandidates.add(book);
                    continue;
                }
                if (PreferenceStore.isCloudDeleteSyncEnabled(this)) {
                    deleteList.add(book);
                    continue;
                }
                if (book.progress == 2) {
                    deleteList.add(book);
                }
            }
            if (deleteList.size() > 0) {
                for (BookRecord book : deleteList) {
                    removeLocalBook(book.fileName);
                }
                deleteList.clear();
                sendBookShelfUpdated();
            }
        }
        if (localBooks != null) {
            localBooks.clear();
        }
        // Nothing changed and nothing to upload: 10 ends the merge.
        if (!changed) {
            if (uploadCandidates == null || uploadCandidates.size() <= 0) {
                if (uploadHandler != null) {
                    LogUtil.logMessage(SystemModule.MODULE_CLOUD_SYNC_FSM, "send CLOUD_BOOKSYNC_EVENT_UPLOAD_NONEED - 1");
                    uploadHandler.sendEmptyMessage(10);
                }
                return;
            }
        }
        // 6 lets advanceBookDbMerge upload the candidates one by one; otherwise they join the
        // cloud list and the xml is written, answered with 7.
        if (canUploadDirectly) {
            if (uploadHandler != null) {
                LogUtil.logMessage(SystemModule.MODULE_CLOUD_SYNC_FSM, "send CLOUD_BOOKSYNC_EVENT_BOOKUPLOADLIST_READY - 1");
                uploadHandler.sendEmptyMessage(6);
            }
        } else {
            if (uploadQueue == null) {
                uploadQueue = new ArrayList<>();
            }
            for (BookRecord record : uploadCandidates) {
                uploadQueue.add(record);
            }
            writeBookXmlAsync(uploadQueue, bookPath, bookUploadResultHandler);
        }
    }

    /** Handles the result of downloading the cloud bookshelf.xml. */
    private int deleteStateFromEvent(int fsmEvent, CloudProvider callbackClient) {
        String syncCloudXmlPath = StoragePaths.getTempDir(this) + "/bookshelf.xml";
        switch (fsmEvent) {
            // 1: the xml arrived and is merged into the database.
            case 1:
                queueBookDbSync(syncCloudXmlPath, callbackClient, bookUploadResultHandler);
                return 2;
            case 2:
                return 0;
            case 3:
                // 3: no cloud bookshelf.xml exists; an empty one is written and merged like a
                // downloaded one, and if writing fails the local books are compared without a
                // cloud list.
                if (createEmptyBookXml(syncCloudXmlPath)) {
                    queueBookDbSync(syncCloudXmlPath, callbackClient, bookUploadResultHandler);
                } else {
                    queueCoverUpload(syncCloudXmlPath, bookUploadResultHandler);
                }
                return 2;
            // Other events keep state 1.
            default:
                return 1;
        }
    }

    /** Applies the cloud bookshelf to the local database and collects the books to download. */
    private void fetchBookShelfList(String syncCloudXmlPath, Handler resultHandler) {
        List<BookRecord> cloudBooks = parseBookListFile(syncCloudXmlPath);
        if (cloudBooks != null && bookDatabase != null) {
            if (uploadQueue != null) {
                uploadQueue.clear();
                uploadQueue = null;
            }
            // The parsed cloud list becomes uploadQueue, which later merge steps edit and write
            // back.
            uploadQueue = cloudBooks;
            if (downloadCandidates != null) {
                downloadCandidates = null;
            }
            downloadCandidates = new ArrayList<>();
            for (BookRecord book : cloudBooks) {
                String bookFilePath = StoragePaths.getBooksDir(this) + "/" + book.fileName;
                // A cloud name is looked up as booksDir + "/" + name. Only books with no such
                // local path become download candidates.
                if (!bookDatabase.containsBook(bookFilePath)) {
                    downloadCandidates.add(book);
                }
            }
            List<BookRecord> removeList = new ArrayList<>();
            // Synced local books missing from the cloud are removed when delete sync is on or
            // their progress is 2.
            List<BookRecord> localBooks = bookDatabase.getSyncedBooks();
            if (localBooks != null && localBooks.size() > 0) {
                for (BookRecord book : localBooks) {
                    String name = BookFileUtils.getName(book.fileName);
                    boolean found = false;
                    for (BookRecord cloudBook : uploadQueue) {
                        if (cloudBook.fileName.equals(name)) {
                            found = true;
                            break;
                        }
                    }
                    if (!found) {
                        if (PreferenceStore.isCloudDeleteSyncEnabled(this)) {
                            removeList.add(book);
                            continue;
                        }
                        if (book.progress == 2) {
                            removeList.add(book);
                        }
                    }
                }
                localBooks.clear();
            }
            if (removeList.size() > 0) {
                for (BookRecord book : removeList) {
                    removeLocalBook(book.fileName);
                }
                sendBookShelfUpdated();
            }
            removeList.clear();
            if (resultHandler != null) {
                // 15 starts the downloads; 4 goes straight to comparing local books.
                if (downloadCandidates != null && downloadCandidates.size() > 0) {
                    resultHandler.sendEmptyMessage(15);
                } else {
                    resultHandler.sendEmptyMessage(4);
                }
            }
            return;
        }
        // A cloud list that could not be read ends the round (10), so no local book is removed
        // and no shelf is uploaded on its account.
        if (resultHandler != null) {
            resultHandler.sendEmptyMessage(10);
        }
    }

    /**
     * 0 remembers the client for the handlers, deletes any stale copy and starts the download,
     * giving state 1; any other event, or no client, stays at 0.
     */
    private int startBookDbDownload(int fsmEvent, CloudProvider callbackClient) {
        if (fsmEvent == 0) {
            bookDbClient = callbackClient;
            if (callbackClient != null) {
                String localXml = StoragePaths.getTempDir(this) + "/bookshelf.xml";
                File file = new File(localXml);
                if (file.exists()) {
                    file.delete();
                }
                callbackClient.downloadFile("bookshelf.xml", localXml, bookUploadResultHandler);
                return 1;
            }
        }
        return 0;
    }

    /**
     * Copies the local catalog names into the list and returns the stored catalog time; 0 without
     * a database or list.
     */
    private long loadLocalCatalogs(List<LocalFileInfo> list) {
        if (bookDatabase != null && list != null) {
            List<LocalFileInfo> items = bookDatabase.getBookCatalogs();
            if (items != null) {
                for (LocalFileInfo item : items) {
                    list.add(item);
                }
            }
            return PreferenceStore.getCatalogTimestamp(this);
        }
        return 0L;
    }

    private int advanceBookDbMerge(int fsmEvent, CloudProvider callbackClient) {
        String localXml = StoragePaths.getTempDir(this) + "/bookshelf.xml";
        // Returning 2 stays in this state; a break leads to 0 and ends the sync.
        int next = 2;
        switch (fsmEvent) {
            // 4 (cloud list merged) or 5 compares local books with the cloud list.
            case 4:
            case 5:
                queueCoverUpload(localXml, bookUploadResultHandler);
                return next;
            case 6:
                // 6 uploads the first candidate or, when only entries changed, writes the cloud
                // list, answered with 7.
                if (canUploadDirectly) {
                    if (uploadCandidates != null && uploadCandidates.size() > 0) {
                        startBookUploadAsync(uploadCandidates.get(0), callbackClient);
                        return next;
                    }
                    String xmlPath = StoragePaths.getTempDir(this) + "/bookshelf.xml";
                    LogUtil.logMessage(SystemModule.MODULE_CLOUD_SYNC_FSM_FILE_UPLOAD, "Create bookxml " + xmlPath);
                    writeBookXmlAsync(uploadQueue, xmlPath, bookUploadResultHandler);
                    return next;
                }
                writeBookXmlAsync(uploadCandidates, localXml, bookUploadResultHandler);
                return next;
            // 7: the xml is written and uploaded; its 8, 9 or 10 ends the sync.
            case 7:
                if (callbackClient != null) {
                    callbackClient.uploadFile(localXml, bookUploadResultHandler);
                }
                return next;
            case 8:
                sendBookshelfNoChange();
                break;
            case 9:
            case 10:
                sendBookshelfNoChange();
                break;
            // 12: the head upload ended; the next starts, and after the last one the shelf is told
            // to refresh.
            case 12: {
                if (uploadCandidates != null && uploadCandidates.size() > 0) {
                    uploadCandidates.remove(0);
                }
                if (uploadCandidates.size() > 0) {
                    startBookUploadAsync(uploadCandidates.get(0), callbackClient);
                    return next;
                }
                sendBookShelfUpdated();
                sendBookshelfNoChange();
                break;
            }
            // 14: the head download ended; the next starts, or 4 moves on to the local comparison.
            // The shelf is refreshed after each book.
            case 14: {
                if (downloadCandidates != null && downloadCandidates.size() > 0) {
                    downloadCandidates.remove(0);
                }
                if (downloadCandidates.size() > 0) {
                    startBookDownloadAsync(downloadCandidates.get(0), callbackClient);
                } else {
                    bookUploadResultHandler.sendEmptyMessage(4);
                }
                sendBookShelfUpdated();
                return next;
            }
            // 15: the download list is ready and the first book starts.
            case 15: {
                if (downloadCandidates != null && downloadCandidates.size() > 0) {
                    LogUtil.logMessage(SystemModule.MODULE_CLOUD_SYNC_FSM_FILE_DOWNLOAD, "filenum = " + downloadCandidates.size());
                    startBookDownloadAsync(downloadCandidates.get(0), callbackClient);
                    return next;
                }
                bookUploadResultHandler.sendEmptyMessage(4);
                return next;
            }
            default:
                return next;
        }
        return 0;
    }

    /**
     * Takes all local stats and the timestamp of the last one returned; with none the snapshot
     * keeps an empty list and -1.
     */
    private StatsSnapshot loadLocalReadStats(List<ReadingPosition> list) {
        StatsSnapshot snapshot = new StatsSnapshot();
        if (bookDatabase != null && list != null) {
            List<ReadingPosition> stats = bookDatabase.getAllReadingStats();
            if (stats != null && stats.size() > 0) {
                snapshot.stats = stats;
                ReadingPosition last = stats.get(stats.size() - 1);
                snapshot.timestamp = last != null ? last.timestamp : 0L;
            }
        }
        return snapshot;
    }

    /**
     * Local stats since the given time; an empty list without a database.
     */
    private List<ReadingPosition> getReadStatsSince(long timestamp) {
        if (bookDatabase == null) {
            return new ArrayList<>();
        }
        return bookDatabase.getReadingStatsSince(timestamp);
    }

    private void resetBookDbSyncState() {
        dbSyncState = 0;
    }

    /**
     * Appends where to the SELECT as is, so callers pass a complete clause such as "book_fk=7
     * ORDER BY type"; each row becomes a Bookmark and the cursor is closed by try-with-resources.
     * True when at least one row was read.
     */
    private boolean queryBookmarks(List<Bookmark> list, String where) {
        if (!isDbOpen()) {
            return false;
        }
        boolean found = false;
        SQLiteDatabase database = bookDatabase.getReadDatabase();
        String sql = "SELECT id, type, percent, shortcut, time_stamp, start_pos, end_pos, title_text, pos_text, comment_text, time_elapsed, page_num, start_x, start_y, end_x, end_y FROM bookmark b  WHERE "
                + where;
        try (Cursor cursor = !(database instanceof SQLiteDatabase) ? database.rawQuery(sql, null)
                : SQLiteInstrumentation.rawQuery(database, sql, null)) {
            if (cursor.moveToFirst()) {
                do {
                    Bookmark bookmark = new Bookmark();
                    readBookmark(bookmark, cursor);
                    list.add(bookmark);
                    found = true;
                } while (cursor.moveToNext());
            }
        }
        return found;
    }

    /**
     * Writes local catalog names with their stored time into xmlPath; false, leaving the file
     * untouched, when there are no local catalogs.
     */
    private boolean uploadBookshelfFile(String xmlPath) {
        List<LocalFileInfo> list = new ArrayList<>();
        long timestamp = loadLocalCatalogs(list);
        if (list.size() <= 0) {
            return false;
        }
        FileUtils2.deleteFile(xmlPath);
        boolean written;
        try {
            written = new BookXmlStore().writeCatalog(list, xmlPath, timestamp);
        } catch (XmlPullParserException | IOException e) {
            e.printStackTrace();
            return false;
        } finally {
            list.clear();
        }
        return written;
    }

    /**
     * Returns the book's bookmark timestamp; bookmarks are added to the list only when the book id
     * is found.
     */
    private long loadLocalBookmarks(String fileName, List<Bookmark> list) {
        if (bookDatabase != null && list != null) {
            Long bookId = bookDatabase.getBookIdByFilename(fileName);
            long timestamp = bookDatabase.getBookmarkLastTimestampByFilename(fileName);
            if (-1L == bookId.longValue()) {
                return timestamp;
            }
            queryBookmarks(list, "book_fk=" + bookId + " ORDER BY type");
            return timestamp;
        }
        return 0L;
    }

    /**
     * Writes local reading stats to xmlPath and, on success, stores their timestamp in memory and
     * through PreferenceStore; false when there are none or writing fails.
     */
    private boolean downloadNotesFile(String xmlPath) {
        StatsSnapshot snapshot = loadLocalReadStats(new ArrayList<>());
        if (snapshot == null) {
            return false;
        }
        List<ReadingPosition> stats = snapshot.stats;
        long timestamp = snapshot.timestamp;
        if (stats != null && stats.size() > 0) {
            FileUtils2.deleteFile(xmlPath);
            boolean written;
            try {
                written = new BookXmlStore().writeStats(stats, xmlPath, timestamp);
            } catch (XmlPullParserException | IOException e) {
                e.printStackTrace();
                return false;
            } finally {
                stats.clear();
            }
            if (!written) {
                return false;
            }
            lastStatsTimestamp = timestamp;
            PreferenceStore.setReadStatsTimestamp(this, timestamp);
            return true;
        }
        return false;
    }

    /**
     * Builds one entry per book with a non-empty note, named by the book's file name and listing
     * the catalogs of that note; returns the stored shelf catalog time.
     */
    private long loadLocalShelfCatalogs(List<FileItemList> list) {
        if (bookDatabase != null && list != null) {
            for (BookRecord book : bookDatabase.getBooks(SortOrder.Title)) {
                if (book.note.length() > 0) {
                    List<LocalFileInfo> items = bookDatabase.getBookCatalogsOf(book.note);
                    if (items.size() > 0) {
                        FileItemList entry = new FileItemList();
                        entry.setName(BookFileUtils.getName(book.fileName));
                        entry.setFiles(items);
                        list.add(entry);
                    }
                }
            }
            return PreferenceStore.getShelfCatalogTimestamp(this);
        }
        return 0L;
    }

    /**
     * Writes the per-book catalog lists with the current time and stores that time only when the
     * file was written; no lists gives false.
     */
    private boolean uploadCatalogFile(String xmlPath) {
        List<FileItemList> list = new ArrayList<>();
        loadLocalShelfCatalogs(list);
        if (list.size() <= 0) {
            return false;
        }
        FileUtils2.deleteFile(xmlPath);
        long currentTimeMillis = System.currentTimeMillis();
        boolean written;
        try {
            written = new BookXmlStore().writeShelfCatalogs(list, xmlPath, currentTimeMillis);
        } catch (XmlPullParserException | IOException e) {
            e.printStackTrace();
            list.clear();
            return false;
        }
        if (!written) {
            return false;
        }
        PreferenceStore.setShelfCatalogTimestamp(this, currentTimeMillis);
        return true;
    }

    /**
     * Each call removes one queue entry, so a job reports once; a second call would also drop the
     * task after it.
     */
    public void notifyTaskFinished() {
        if (taskHandler != null) {
            taskHandler.sendEmptyMessage(65536);
        }
    }

    /**
     * Writes a bookshelf xml with no books; false when writing fails.
     */
    private boolean createEmptyBookXml(String xmlPath) {
        ArrayList<BookRecord> list = new ArrayList<>();
        boolean written;
        try {
            written = new BookXmlStore().writeBooks(list, xmlPath);
        } catch (XmlPullParserException | IOException e) {
            e.printStackTrace();
            return false;
        }
        if (!written) {
            return false;
        }
        return true;
    }

    /**
     * Without the downloaded xml or queued names, 3 ends the round; otherwise prepareBookDelete
     * runs on BackgroundThread.
     */
    private void prepareFileUpload(CloudProvider callbackClient, Handler handler) {
        String localXml = StoragePaths.getTempDir(this) + "/bookshelf.xml";
        if ((!BookFileUtils.exists(localXml) || deletedBookIds == null || deletedBookIds.size() <= 0) && handler != null) {
            handler.sendEmptyMessage(3);
            return;
        }
        BackgroundThread.getInstance().postRunnable(() -> prepareBookDelete(localXml, handler, callbackClient));
    }

    private void clearLocalFile(String path) {
        if (path == null) {
            return;
        }
        FileUtils2.deleteFile(path);
    }

    private void dequeueTask() {
        BookGroup task;
        // Only reads the head; it stays queued until notifyTaskFinished.
        synchronized (taskQueue) {
            if (taskQueue.size() > 0) {
                task = taskQueue.get(0);
            } else {
                task = null;
            }
        }
        if (currentClient != null && task != null) {
            SystemModule module = SystemModule.MODULE_CLOUD_SYNC_FSM;
            LogUtil.logMessage(module,
                    "Task Dequeue: Task type = " + taskTypeName(task.what) + " taskNum in queue = " + taskQueue.size());
            switch (task.what) {
                case 2003:
                    // Push uses bookDbClient, the provider remembered by the last bookshelf sync,
                    // not currentClient.
                    pushFileAsync(task.param, bookDbClient);
                    break;
                case 2004:
                    pullFileAsync(task.param, task.extraParam, currentClient);
                    break;
                case 2005:
                    syncAllAsync(currentClient);
                    break;
                case 2006:
                    // Single-book bookmark sync: the path joins the queue and the job takes paths
                    // until the queue is empty.
                    bookmarkClient = currentClient;
                    queueBookmarkPath(task.param);
                    startSyncBookmarkJob(currentClient);
                    break;
                case 2007:
                    deleteBookAsync(task.param, currentClient);
                    break;
                case 2008:
                    LogUtil.logMessage(module, "PROCESS: MSG_CLOUD_SYNC_BOOKMARK_ALL");
                    // Every book path is queued; bookmarkClient was already set by enqueueBookListUpload.
                    for (BookRecord book : task.books) {
                        queueBookmarkPath(book.fileName);
                    }
                    LogUtil.logMessage(SystemModule.MODULE_CLOUD_SYNC_FSM,
                            "PROCESS: MSG_CLOUD_SYNC_BOOKMARK_ALL, COUNT = " + pendingBookmarkPaths.size());
                    startSyncBookmarkJob(currentClient);
                    break;
                case 2009:
                    startCloudDbCheck(currentClient);
                    break;
                // Catalog tasks: param is the action and extraParam its argument; a running
                // catalog job picks the task up when it finishes.
                case 2010:
                case 2011:
                    LogUtil.logMessage(module, "PROCESS: MSG_CLOUD_SYNC_BOOKCATALOG_ALL");
                    catalogCallbackClient = currentClient;
                    queueCatalogTask(task.param, task.extraParam);
                    startSyncBookCatalogJob(currentClient);
                    break;
                case 2012:
                    LogUtil.logMessage(module, "PROCESS: MSG_CLOUD_SYNC_BOOKSTATS_ALL");
                    startReadStatsSync(statsClient = currentClient);
                    break;
                default:
                    break;
            }
        }
    }

    private void readBookmark(Bookmark bookmark, Cursor cursor) {
        // Column order follows the SELECT lists in queryBookmarks and loadBookmark.
        bookmark.setId(cursor.getLong(0));
        bookmark.setType((int) cursor.getLong(1));
        bookmark.setPercent((int) cursor.getLong(2));
        bookmark.setShortcut((int) cursor.getLong(3));
        bookmark.setTimeStamp(cursor.getLong(4));
        bookmark.setStartPos(cursor.getString(5));
        bookmark.setEndPos(cursor.getString(6));
        bookmark.setTitleText(cursor.getString(7));
        bookmark.setPosText(cursor.getString(8));
        bookmark.setCommentText(cursor.getString(9));
        bookmark.setTimeElapsed(cursor.getLong(10));
        bookmark.setPage((int) cursor.getLong(11));
        bookmark.setSel_x1(cursor.getInt(12));
        bookmark.setSel_y1(cursor.getInt(13));
        bookmark.setSel_x2(cursor.getInt(14));
        bookmark.setSel_y2(cursor.getInt(15));
    }

    /**
     * Deletes by the bookmark's id; the file name is not used.
     */
    private void deleteBookmarkForBook(Bookmark bookmark, String fileName) {
        deleteBookmark(bookmark);
    }

    private void removeLocalBook(String fileName) {
        if (fileName == null) {
            return;
        }
        if (bookDatabase == null) {
            return;
        }
        // Files are removed only when the database row was deleted: the cover from the root's
        // books directory, and the book file only when its path contains the storage root, so
        // files opened from elsewhere are kept.
        if (bookDatabase.deleteBook(fileName)) {
            String root = StoragePaths.getRootDirPath(this);
            if (root != null) {
                String cover = coverPathFor(fileName);
                if (cover != null && !cover.isEmpty()) {
                    File file = new File(cover);
                    if (file.exists()) {
                        file.delete();
                    }
                }
                if (fileName.contains(root)) {
                    File file = new File(fileName);
                    if (file.exists()) {
                        file.delete();
                    }
                }
            }
        }
    }

    /**
     * Not connected: the task finishes; otherwise the stats sync runs on BackgroundThread.
     */
    private void startReadStatsSync(CloudProvider client) {
        if (connectionState != 1) {
            notifyTaskFinished();
            return;
        }
        BackgroundThread.getInstance().postRunnable(() -> onReadStatsSync(client));
    }

    /**
     * With an id whose row belongs to this book, only changed columns are updated; with an id not
     * found for this book, or with no id, a new row is inserted and its id stored in the bookmark.
     * Returns true in each case.
     */
    private boolean saveBookmark(Bookmark bookmark, long bookId) {
        LogUtil.logMessage(SystemModule.MODULE_BOOK_HISTORY,
                "saving bookmark id=" + bookmark.getId() + ", bookId=" + bookId + ", pos=" + bookmark.getStartPos());
        Bookmark stored = new Bookmark();
        if (bookmark.getId() != null) {
            stored.setId(bookmark.getId());
            if (loadBookmark(stored, "book_fk=" + bookId + " AND id=" + bookmark.getId())) {
                new QueryBuilder(bookmark, stored, bookId).update(bookmark.getId());
            } else {
                Bookmark empty = new Bookmark();
                bookmark.setId(new QueryBuilder(bookmark, empty, bookId).insert());
            }
        } else {
            bookmark.setId(new QueryBuilder(bookmark, stored, bookId).insert());
        }
        return true;
    }

    /**
     * Checked again on BackgroundThread; a lost connection or missing client finishes the task.
     */
    private void doCloudDbCheck(CloudProvider client) {
        if (connectionState != 1) {
            notifyTaskFinished();
            return;
        }
        if (client == null) {
            notifyTaskFinished();
            return;
        }
        beginCloudDbCheck(client);
    }

    /**
     * setPackage keeps the broadcast inside this app; progress -1 marks a failed download.
     */
    private void sendDownloadProgress(String fileName, int progress) {
        Intent intent = new Intent("android.intent.action.BOOKDOWNLOAD_PROGRESS");
        intent.putExtra("FILENAME", fileName);
        intent.putExtra("PROGRESS", progress);
        intent.setPackage(getPackageName());
        sendBroadcast(intent);
    }

    /**
     * Resets to 2000 before 22, so a check left midway by an earlier run starts over.
     */
    private void beginCloudDbCheck(CloudProvider client) {
        resetDownloadState();
        advanceShelfDownload(22, client);
    }

    private void sendBookshelfCheck() {
        // Asks the shelf to recheck its books; like the other broadcasts, limited to this package.
        sendBroadcast(new Intent("android.intent.action.BOOKSHELF_CHECK").setPackage(getPackageName()));
    }

    /**
     * Not connected: the task finishes; otherwise the check runs on BackgroundThread.
     */
    private void startCloudDbCheck(CloudProvider client) {
        if (connectionState != 1) {
            notifyTaskFinished();
            return;
        }
        BackgroundThread.getInstance().postRunnable(() -> onCloudDbCheck(client));
    }

    private void sendBookshelfNoChange() {
        sendBroadcast(new Intent("android.intent.action.BOOKSHELF_NOCHANGE").setPackage(getPackageName()));
    }

    private void deleteBook(String fileName, CloudProvider client) {
        if (fileName != null && fileName.length() > 0) {
            LogUtil.logMessage(SystemModule.MODULE_CLOUD_SYNC_FSM, "Delete book : " + fileName);
            String name = BookFileUtils.getName(fileName);
            // When idle, the name is queued and a round starts; during a round it is only queued
            // and the round's end starts the next one.
            if (deleteState == 0) {
                if (deletedBookIds == null) {
                    deletedBookIds = new ArrayList<>();
                }
                synchronized (deletedBookIds) {
                    deletedBookIds.add(name);
                }
                advanceBookDelete(0, client);
            } else {
                List<String> list = deletedBookIds;
                if (list == null) {
                    return;
                }
                synchronized (list) {
                    deletedBookIds.add(name);
                }
            }
        }
    }

    private void sendBookShelfUpdated() {
        sendBroadcast(new Intent("android.intent.action.BOOKSHELF_UPDATED").setPackage(getPackageName()));
    }

    private void deleteBookAsync(String removeBookCandidate, CloudProvider client) {
        BackgroundThread.getInstance().postRunnable(() -> onDeleteBook(removeBookCandidate, client));
    }

    /** Downloads the cloud bookshelf.xml as the first step of deleting books. */
    private void startBookShelfNoChange(CloudProvider callbackClient, Handler handler) {
        // bookDeleteHandler passes catalogClient to the later steps.
        catalogClient = callbackClient;
        if (callbackClient != null) {
            String localXml = StoragePaths.getTempDir(this) + "/bookshelf.xml";
            File file = new File(localXml);
            if (file.exists()) {
                file.delete();
            }
            callbackClient.downloadFile("bookshelf.xml", localXml, handler);
        }
    }

    private void pullFile(String remoteName, String localPath, CloudProvider client) {
        if (connectionState != 1) {
            notifyTaskFinished();
            return;
        }
        // Missing names or client finish the task at once; otherwise bookDownloadProgressHandler
        // finishes it.
        if (remoteName != null && remoteName.length() > 0 && localPath != null && localPath.length() > 0 && client != null) {
            client.downloadFile(remoteName, localPath, bookDownloadProgressHandler);
        } else {
            notifyTaskFinished();
        }
    }

    private void startSyncBookCatalogJob(CloudProvider client) {
        LogUtil.logMessage(SystemModule.MODULE_CLOUD_SYNC_FSM, "Begin startSyncBookCatalogJob");
        // A running job takes new tasks when it finishes, so no second downloader starts.
        if (catalogSync != null) {
            return;
        }
        startBookCatalogProcess(27, client);
    }

    private void pullFileAsync(String remoteName, String localPath, CloudProvider client) {
        if (connectionState != 1) {
            notifyTaskFinished();
            return;
        }
        BackgroundThread.getInstance().postRunnable(() -> onPullFile(remoteName, localPath, client));
    }

    private void startSyncBookmarkJob(CloudProvider client) {
        SystemModule module = SystemModule.MODULE_CLOUD_SYNC_FSM;
        LogUtil.logMessage(module, "Begin startSyncBookmarkJob : " + statsSyncState);
        // Resets the stats marker and sends 18 to take the first queued path.
        statsSyncState = 1001;
        LogUtil.logMessage(module, "Begin startSyncBookmarkJob");
        advanceBookmarkQueue(18, client);
    }

    /**
     * Checked again on BackgroundThread; a lost connection or missing client finishes the task.
     */
    private void doSyncAll(CloudProvider client) {
        if (connectionState != 1) {
            notifyTaskFinished();
            return;
        }
        if (client == null) {
            notifyTaskFinished();
            return;
        }
        startBookDbSync(client);
    }

    /**
     * Names for both the bookshelf sync states (0 to 3) and the check states (2000 to 2005).
     */
    private String cloudDbStateName(int state) {
        String s = "UNKNOWN-" + String.valueOf(state);
        switch (state) {
            case 0:
                s = "CLOUD_BOOKSYNC_STATE_INIT";
                break;
            case 1:
                s = "CLOUD_BOOKSYNC_STATE_DOWNLOADDB";
                break;
            case 2:
                s = "CLOUD_BOOKSYNC_STATE_SYNCDB";
                break;
            case 3:
                s = "CLOUD_BOOKSYNC_STATE_UPLOADDB";
                break;
            case 2000:
                s = "CLOUD_DBCHECK_STATE_INIT";
                break;
            case 2002:
                s = "CLOUD_DBCHECK_STATE_UPLOAD_COVER";
                break;
            case 2003:
                s = "CLOUD_DBCHECK_STATE_UPLOAD_BOOKFILE";
                break;
            case 2004:
                s = "CLOUD_DBCHECK_STATE_CHECK_ONE_COVER";
                break;
            case 2005:
                s = "CLOUD_DBCHECK_STATE_CHECK_ONE_FILE";
                break;
            default:
                break;
        }
        return s;
    }

    private void syncAllAsync(CloudProvider client) {
        if (connectionState != 1) {
            notifyTaskFinished();
            return;
        }
        BackgroundThread.getInstance().postRunnable(() -> onSyncAll(client));
    }

    /** Takes the next queued catalog task and starts its cloud sync. */
    private void startBookCatalogProcess(int fsmEvent, CloudProvider callbackClient) {
        SystemModule module = SystemModule.MODULE_CLOUD_SYNC_FSM;
        LogUtil.logMessage(module, "Begin syncBookCatalogProcess");
        // 27 is the only event handled.
        if (fsmEvent == 27) {
            List<CatalogTask> tasks = catalogTasks;
            if (tasks == null) {
                return;
            }
            catalogCallbackClient = callbackClient;
            boolean finished;
            synchronized (tasks) {
                finished = false;
                if (catalogTasks.size() > 0) {
                    currentCatalogTask = catalogTasks.get(0);
                    catalogTasks.remove(0);
                    // Shelf actions use bookshelfcatalog.xml with shelfCallback, other actions
                    // bookcatalog.xml with catalogCallback.
                    if (!currentCatalogTask.action.equals("actionSyncBookShelf")
                            && !currentCatalogTask.action.equals("actionSyncBookShelfAdd")) {
                        catalogSync = new CloudSyncDownloader(callbackClient, catalogCallback, baseDir, "bookcatalog.xml");
                    } else {
                        catalogSync = new CloudSyncDownloader(callbackClient, shelfCallback, baseDir, "bookshelfcatalog.xml");
                    }
                } else {
                    LogUtil.logMessage(module, "notifySyncCloudTaskProcessFinish @ syncBookmarkProcess");
                    finished = true;
                }
            }
            // No task left: the queue task finishes.
            if (finished) {
                currentCatalogTask = null;
                notifyTaskFinished();
                return;
            }
            if (catalogSync != null) {
                LogUtil.logMessage(module, "Begin syncBookmarkProcess!");
                catalogSync.start();
            } else {
                advanceBookmarkQueue(27, callbackClient);
            }
        }
    }

    private void startBookDbSync(CloudProvider client) {
        resetBookDbSyncState();
        advanceBookDbSync(0, client);
    }

    /**
     * If the cloud time is not later than the stored local time, only compares names and, when
     * they differ, stamps the local time to now and returns true. Otherwise applies the cloud
     * list, adding missing names and deleting local-only ones, stores the cloud time and returns
     * false.
     */
    private boolean syncBookmarkFilesByTime(List<LocalFileInfo> list, long timestamp) {
        if (bookDatabase == null) {
            return false;
        }
        boolean changed = false;
        long localTime = PreferenceStore.getCatalogTimestamp(this);
        List<LocalFileInfo> localItems = bookDatabase.getBookCatalogs();
        if (timestamp <= localTime) {
            for (LocalFileInfo item : list) {
                if (!containsFile(localItems, item)) {
                    changed = true;
                    break;
                }
            }
            if (!changed) {
                for (LocalFileInfo item : localItems) {
                    if (!containsFile(list, item)) {
                        changed = true;
                        break;
                    }
                }
            }
            if (changed) {
                PreferenceStore.setCatalogTimestamp(this, System.currentTimeMillis());
            }
            return changed;
        }
        for (LocalFileInfo item : list) {
            if (!containsFile(localItems, item)) {
                if (bookDatabase != null) {
                    bookDatabase.addBookCatalog(item.getName());
                }
            }
        }
        for (LocalFileInfo item : localItems) {
            if (!containsFile(list, item)) {
                if (bookDatabase != null) {
                    bookDatabase.deleteCatalogByName(item.getName());
                }
            }
        }
        PreferenceStore.setCatalogTimestamp(this, timestamp);
        return changed;
    }

    private void startReadStatsProcess(CloudProvider client) {
        // Uses readstats.zip in baseDir; statsCallback drives the rest and finishes the task.
        statsSync = new CloudSyncDownloader(client, statsCallback, baseDir, "readstats.zip");
        LogUtil.logMessage(SystemModule.MODULE_CLOUD_SYNC_FSM, "Begin syncBookStatProcess!");
        statsSync.start();
    }

    /**
     * Applies the cloud names only when the cloud time is later; either way the local time becomes
     * now and true is returned. Example: cloud {A, C} at 10, local {A, B} at 5: C is added and B
     * deleted.
     */
    private boolean syncShelfFiles(List<LocalFileInfo> list, long timestamp) {
        if (bookDatabase == null) {
            return false;
        }
        long localTime = PreferenceStore.getCatalogTimestamp(this);
        List<LocalFileInfo> localItems = bookDatabase.getBookCatalogs();
        if (timestamp > localTime) {
            for (LocalFileInfo item : list) {
                if (!containsFile(localItems, item)) {
                    if (bookDatabase != null) {
                        bookDatabase.addBookCatalog(item.getName());
                    }
                }
            }
            for (LocalFileInfo item : localItems) {
                if (!containsFile(list, item)) {
                    if (bookDatabase != null) {
                        bookDatabase.deleteCatalogByName(item.getName());
                    }
                }
            }
        }
        PreferenceStore.setCatalogTimestamp(this, System.currentTimeMillis());
        return true;
    }

    /**
     * Unknown actions and "actionSyn" are queued as ("actionSyn", ""); e.g. ("actionSyn", "x")
     * loses its argument. A null action or argument queues nothing.
     */
    private void queueCatalogTask(String action, String arg) {
        if (action != null && arg != null) {
            int kind = -1;
            switch (action) {
                case "actionAdd":
                    kind = 2;
                    break;
                case "actionDel":
                    kind = 3;
                    break;
                case "actionMod":
                    kind = 4;
                    break;
                case "actionSyn":
                    kind = 5;
                    break;
                case "actionSyncBookShelfAdd":
                    kind = 1;
                    break;
                case "actionSyncBookShelf":
                    kind = 0;
                    break;
                default:
                    break;
            }
            if (kind != 0 && kind != 1 && kind != 2 && kind != 3 && kind != 4) {
                catalogTasks.add(new CatalogTask("actionSyn", ""));
            } else {
                catalogTasks.add(new CatalogTask(action, arg));
            }
        }
    }

    private void syncBookmark(String fileName, CloudProvider client) {
        if (connectionState != 1) {
            notifyTaskFinished();
            return;
        }
        // Example: "/sd/books/a.epub" gives "a.epub_bmk.xml", copied to the temp directory.
        if (fileName != null && fileName.length() > 0) {
            if (client != null) {
                bookmarkBookPath = fileName;
                bookmarkFileName = fileName.substring(fileName.lastIndexOf("/") + 1) + "_bmk.xml";
                bookmarkFilePath = StoragePaths.getTempDir(this) + "/" + bookmarkFileName;
                bookmarkState = 1;
                advanceBookmarkSync(301, client);
            } else {
                LogUtil.logMessage(SystemModule.MODULE_CLOUD_SYNC_FSM_BOOKMARK, "cloudSync is null");
                // Without a client, or with no file name, 18 is still sent so the queue moves on.
                finishBookmarkFile(fileName);
            }
            return;
        }
        LogUtil.logMessage(SystemModule.MODULE_CLOUD_SYNC_FSM_BOOKMARK, "filename error");
        finishBookmarkFile(fileName);
    }

    /**
     * Like syncShelfFiles, but the excluded name is never added from the cloud list.
     */
    private boolean syncFilesExcept(List<LocalFileInfo> list, long timestamp, String excluded) {
        if (bookDatabase == null) {
            return false;
        }
        long localTime = PreferenceStore.getCatalogTimestamp(this);
        List<LocalFileInfo> localItems = bookDatabase.getBookCatalogs();
        if (timestamp > localTime) {
            for (LocalFileInfo item : list) {
                if (!containsFile(localItems, item) && !item.getName().equals(excluded)) {
                    if (bookDatabase != null) {
                        bookDatabase.addBookCatalog(item.getName());
                    }
                }
            }
            for (LocalFileInfo item : localItems) {
                if (!containsFile(list, item)) {
                    if (bookDatabase != null) {
                        bookDatabase.deleteCatalogByName(item.getName());
                    }
                }
            }
        }
        PreferenceStore.setCatalogTimestamp(this, System.currentTimeMillis());
        return true;
    }

    private void queueBookmarkPath(String fileName) {
        // Duplicates are kept and synced twice.
        if (pendingBookmarkPaths == null) {
            pendingBookmarkPaths = new ArrayList<>();
        }
        synchronized (pendingBookmarkPaths) {
            pendingBookmarkPaths.add(fileName);
        }
    }

    private void syncBookmarkAsync(String fileName, CloudProvider client) {
        if (connectionState != 1) {
            notifyTaskFinished();
            return;
        }
        LogUtil.logMessage(SystemModule.MODULE_CLOUD_SYNC_FSM_BOOKMARK, "Sync bookmark of '" + fileName + "'");
        BackgroundThread.getInstance().postRunnable(() -> onSyncBookmark(fileName, client));
    }

    /**
     * True when there is something for the cloud. Cloud not newer: true only if local stats exist
     * after the cloud time. Cloud newer: cloud entries after the local time are saved locally, and
     * true only if local stats existed after the local time before that restore. An empty cloud
     * list gives true.
     */
    private boolean syncNotesTimestamps(List<ReadingPosition> list, long timestamp) {
        if (list != null && list.size() > 0) {
            long localTime = PreferenceStore.getReadStatsTimestamp(this);
            if (timestamp <= localTime) {
                List<ReadingPosition> newer = getReadStatsSince(timestamp + 1L);
                if (newer == null || newer.size() <= 0) {
                    return false;
                }
            } else {
                List<ReadingPosition> newer = getReadStatsSince(1L + localTime);
                boolean hasLocalChanges = newer != null && newer.size() > 0;
                for (ReadingPosition position : list) {
                    if (position.timestamp > localTime) {
                        restoreNoteFile(position);
                    }
                }
                if (!hasLocalChanges) {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * Matches by name only.
     */
    private boolean containsFile(List<LocalFileInfo> list, LocalFileInfo item) {
        for (LocalFileInfo other : list) {
            if (other.getName().equals(item.getName())) {
                return true;
            }
        }
        return false;
    }

    private void pushFile(String fileName, CloudProvider client) {
        if (connectionState != 1) {
            notifyTaskFinished();
            return;
        }
        // pushFile is not awaited; the task finishes right after it is called.
        if (fileName != null && fileName.length() > 0 && client != null) {
            client.pushFile(fileName);
        }
        notifyTaskFinished();
    }

    /** Takes the next queued book and starts its bookmark sync. */
    private void advanceBookmarkQueue(int msgId, CloudProvider client) {
        SystemModule module = SystemModule.MODULE_CLOUD_SYNC_FSM;
        LogUtil.logMessage(module, "Begin syncBookmarkProcess");
        if (msgId == 18) {
            List<String> paths = pendingBookmarkPaths;
            if (paths == null) {
                return;
            }
            String path = null;
            boolean finished;
            // The lock keeps queueBookmarkPath from appending while the head is taken.
            synchronized (paths) {
                finished = false;
                if (pendingBookmarkPaths.size() > 0) {
                    statsSyncState = 1002;
                    path = pendingBookmarkPaths.get(0);
                    pendingBookmarkPaths.remove(0);
                } else {
                    statsSyncState = 1001;
                    LogUtil.logMessage(module, "nofitySyncCloudTaskProcessFinish @ syncBookmarkProcess");
                    finished = true;
                }
            }
            if (finished) {
                notifyTaskFinished();
                return;
            }
            // A null path is skipped by taking the next one.
            if (path != null) {
                LogUtil.logMessage(module, "Begin syncBookmarkProcess : " + path);
                syncBookmarkAsync(path, client);
            } else {
                advanceBookmarkQueue(18, client);
            }
        }
    }

    private void pushFileAsync(String fileName, CloudProvider client) {
        if (connectionState != 1) {
            notifyTaskFinished();
            return;
        }
        BackgroundThread.getInstance().postRunnable(() -> onPushFile(fileName, client));
    }

    /**
     * Local entries are built as in loadLocalShelfCatalogs. Cloud not newer: returns whether the
     * sets of book names differ, ignoring their file lists. Cloud newer: each book's local list is
     * made equal to the cloud list, cloud-only books get rows, local-only books are cleared, the
     * cloud time is stored and false is returned.
     */
    private boolean syncCatalogEntries(List<FileItemList> list, long timestamp) {
        if (bookDatabase == null) {
            return false;
        }
        boolean changed = false;
        long localTime = PreferenceStore.getShelfCatalogTimestamp(this);
        List<FileItemList> localEntries = new ArrayList<>();
        for (BookRecord book : bookDatabase.getBooks(SortOrder.Title)) {
            if (book.note.length() > 0) {
                List<LocalFileInfo> items = bookDatabase.getBookCatalogsOf(book.note);
                if (items.size() > 0) {
                    FileItemList entry = new FileItemList();
                    entry.setName(BookFileUtils.getName(book.fileName));
                    entry.setFiles(items);
                    localEntries.add(entry);
                }
            }
        }
        if (timestamp <= localTime) {
            for (FileItemList entry : list) {
                if (findFileItem(localEntries, entry) == null) {
                    changed = true;
                    break;
                }
            }
            if (!changed) {
                for (FileItemList entry : localEntries) {
                    if (findFileItem(list, entry) == null) {
                        changed = true;
                        break;
                    }
                }
            }
            return changed;
        }
        for (FileItemList entry : list) {
            FileItemList local = findFileItem(localEntries, entry);
            if (local != null) {
                boolean modified = false;
                List<LocalFileInfo> removed = new ArrayList<>();
                // Example: local {x, y} against cloud {y, z}: x is removed and z added, so the
                // rows are rewritten as {y, z}.
                for (LocalFileInfo item : local.getFiles()) {
                    if (!containsFile(entry.getFiles(), item)) {
                        removed.add(item);
                    }
                }
                if (removed.size() > 0) {
                    for (LocalFileInfo item : removed) {
                        local.getFiles().remove(item);
                    }
                    modified = true;
                }
                for (LocalFileInfo item : entry.getFiles()) {
                    if (!containsFile(local.getFiles(), item)) {
                        local.getFiles().add(item);
                        modified = true;
                    }
                }
                if (modified && bookDatabase != null) {
                    String path = bookFilePath(this, local.getName());
                    bookDatabase.clearBookCatalog(path);
                    for (LocalFileInfo item : local.getFiles()) {
                        bookDatabase.addBookToCatalogByName(path, item.getName());
                    }
                }
                continue;
            }
            if (bookDatabase != null) {
                String path = bookFilePath(this, entry.getName());
                bookDatabase.clearBookCatalog(path);
                for (LocalFileInfo item : entry.getFiles()) {
                    bookDatabase.addBookToCatalogByName(path, item.getName());
                }
            }
        }
        for (FileItemList entry : localEntries) {
            if (findFileItem(list, entry) == null && bookDatabase != null) {
                String path = bookFilePath(this, entry.getName());
                bookDatabase.clearBookCatalog(path);
            }
        }
        PreferenceStore.setShelfCatalogTimestamp(this, timestamp);
        return changed;
    }

    /**
     * Event names shared by the bookshelf, check and delete machines; 21 has no name.
     */
    private String syncEventName(int event) {
        String s = "UNKNOWN-" + String.valueOf(event);
        switch (event) {
            case 0:
                s = "START_DOWNLOAD";
                break;
            case 1:
                s = "DOWNLOAD_SUCCESS";
                break;
            case 2:
                s = "DOWNLOAD_FAILED";
                break;
            case 3:
                s = "DOWNLOAD_NOTEXIST";
                break;
            case 4:
                s = "SYNCCLOUD_SUCCESS";
                break;
            case 5:
                s = "SYNCCLOUD_FAILED";
                break;
            case 6:
                s = "BOOKLIST_READY";
                break;
            case 7:
                s = "BOOKDBXML_READY";
                break;
            case 8:
                s = "UPLOAD_SUCCESS";
                break;
            case 9:
                s = "UPLOAD_FAILED";
                break;
            case 10:
                s = "UPLOAD_NONEED";
                break;
            case 11:
                s = "BOOKS_UPLOADED";
                break;
            case 12:
                s = "BOOK_UPLOADED";
                break;
            case 13:
                s = "BOOKCOVER_DOWNLOADED";
                break;
            case 14:
                s = "BOOK_INSERT_DB";
                break;
            case 15:
                s = "BOOKDOWNLOADLIST_READY";
                break;
            case 16:
                s = "BOOKDOWNLOAD_PROGRESS";
                break;
            case 17:
                s = "BOOKMARK_SYNCED";
                break;
            case 18:
                s = "BOOKMARK_ONE_DONE";
                break;
            case 19:
                s = "BOOK_BATCHDELETED";
                break;
            case 20:
                s = "BOOK_DELETED";
                break;
            case 22:
                s = "CLOUDDB_CHECK_START";
                break;
            case 23:
                s = "FILE_EXIST";
                break;
            case 24:
                s = "FILE_NOEXIST";
                break;
            case 25:
                s = "FILE_CHECK_ONE";
                break;
            case 26:
                s = "FILE_UPLOAD";
                break;
            default:
                break;
        }
        return s;
    }

    /**
     * Always returns true; the merge result arrives on the handler.
     */
    private boolean parseBookmarkAsync(String xmlPath, String fileName, Handler handler) {
        BackgroundThread.getInstance().postRunnable(() -> mergeBookmarks(xmlPath, fileName, handler));
        return true;
    }

    /**
     * Reads only the first matching row into the bookmark.
     */
    public boolean loadBookmark(Bookmark bookmark, String where) {
        if (!isDbOpen()) {
            return false;
        }
        boolean found = false;
        SQLiteDatabase database = bookDatabase.getReadDatabase();
        String sql = "SELECT id, type, percent, shortcut, time_stamp, start_pos, end_pos, title_text, pos_text, comment_text, time_elapsed, page_num, start_x, start_y, end_x, end_y FROM bookmark b  WHERE "
                + where;
        try (Cursor cursor = !(database instanceof SQLiteDatabase) ? database.rawQuery(sql, null)
                : SQLiteInstrumentation.rawQuery(database, sql, null)) {
            if (cursor.moveToFirst()) {
                readBookmark(bookmark, cursor);
                found = true;
            }
        }
        return found;
    }

    public void deleteBookmark(Bookmark bookmark) {
        if (!isDbOpen()) {
            LogUtil.logError(SystemModule.MODULE_BOOK_HISTORY, "cannot save book info : DB is closed");
            return;
        }
        // A bookmark without an id has no row to delete.
        if (bookmark.getId() == null) {
            return;
        }
        SQLiteDatabase writableDatabase = bookDatabase.getWritableDatabase();
        String sql = "DELETE FROM bookmark WHERE id=" + bookmark.getId();
        if (!(writableDatabase instanceof SQLiteDatabase)) {
            writableDatabase.execSQL(sql);
        } else {
            SQLiteInstrumentation.execSQL(writableDatabase, sql);
        }
    }

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    @Override
    public void onCreate() {
        // The database and directories exist before any task runs.
        bookDatabase = new BookDatabase(this);
        baseDir = StoragePaths.getTempDir(this);
        new File(baseDir).mkdirs();
        new File(StoragePaths.getBooksDir(this)).mkdirs();
        super.onCreate();
    }

    @Override
    public int onStartCommand(@Nullable Intent intent, int flag, int startId) {
        return super.onStartCommand(intent, flag, startId);
    }

    private void backupBookmarkFile(String path, BookDatabase database) {
    }

    private void backupNotesFile(String path, BookDatabase database) {
    }

    /**
     * 8 or 9 keeps state 3; any other event returns 0.
     */
    private int advanceBookDbUpload(int fsmEvent, CloudProvider callbackClient) {
        return fsmEvent != 8 && fsmEvent != 9 ? 0 : 3;
    }

    private void handleBookmarkTick(CloudProvider client) {
    }

    private void handleBookUploadTick(CloudProvider client) {
    }

    /**
     * A queued catalog action and its argument, the catalog name for actionDel and actionMod.
     */
    private class CatalogTask {
        public String arg;
        public String action;

        public CatalogTask(String action, String arg) {
            this.arg = arg;
            this.action = action;
        }
    }

    /**
     * Client-facing API: queue tasks, set the provider and read or set the connection state.
     */
    public class SyncBinder extends Binder {
        /**
         * Returns whether the caller should run dequeueTask now: true for the first task, true
         * when the head has timed out, and true without queuing once 501 tasks wait, so the head
         * is started again.
         */
        private boolean enqueueTask(BookGroup task) {
            boolean dispatch;
            synchronized (CloudSyncService.this.taskQueue) {
                if (CloudSyncService.this.taskQueue.size() <= 500) {
                    if (CloudSyncService.this.taskQueue.size() > 0) {
                        CloudSyncService.this.taskQueue.add(task);
                        dispatch = isHeadTaskTimedOut();
                    } else {
                        CloudSyncService.this.taskQueue.add(task);
                        dispatch = true;
                    }
                } else {
                    dispatch = true;
                }
            }
            LogUtil.logMessage(SystemModule.MODULE_CLOUD_SYNC_FSM,
                    "Task Enqueue: Task type = " + CloudSyncService.this.taskTypeName(task.what) + " taskNum in queue = "
                    + CloudSyncService.this.taskQueue.size());
            return dispatch;
        }

        /** True when the head task has run for over 300 s; after 600 s it is dropped. */
        private boolean isHeadTaskTimedOut() {
            synchronized (CloudSyncService.this.taskQueue) {
                List<BookGroup> list = CloudSyncService.this.taskQueue;
                boolean timedOut = false;
                if (list != null && CloudSyncService.this.taskQueue.size() > 0) {
                    BookGroup head = CloudSyncService.this.taskQueue.get(0);
                    long currentTimeMillis = System.currentTimeMillis();
                    LogUtil.logMessage(SystemModule.MODULE_CLOUD_SYNC_FSM,
                            "headSyncTaskTimeOut : now = " + currentTimeMillis + ", Stamp = " + head.timestamp + ", duration = "
                            + (currentTimeMillis - head.timestamp) / 1000L);
                    long stamp = head.timestamp;
                    // Whole seconds are compared. Example: 450 s keeps the head and restarts it;
                    // 700 s removes it, so the next task starts.
                    if ((currentTimeMillis - stamp) / 1000L > 300L) {
                        if ((currentTimeMillis - stamp) / 1000L > 600L) {
                            CloudSyncService.this.taskQueue.remove(0);
                        }
                        timedOut = true;
                    }
                }
                return timedOut;
            }
        }

        /**
         * Queues a 2008 task that syncs the bookmarks of all given books.
         */
        public void enqueueBookListUpload(List<BookRecord> books, CloudProvider client) {
            if (books != null && books.size() > 0 && client != null) {
                BookGroup task = new BookGroup();
                task.what = 2008;
                task.books = books;
                task.timestamp = System.currentTimeMillis();
                // An existing currentClient is kept here, whereas enqueueSyncTask always replaces it.
                if (CloudSyncService.this.currentClient == null) {
                    CloudSyncService.this.currentClient = client;
                }
                CloudSyncService.this.bookmarkClient = client;
                if (enqueueTask(task)) {
                    CloudSyncService.this.dequeueTask();
                }
            }
        }

        /**
         * currentClient is replaced for every task queued here.
         */
        public void enqueueSyncTask(int what, String param, String extraParam, CloudProvider client) {
            BookGroup task = new BookGroup();
            task.param = param;
            task.extraParam = extraParam;
            task.what = what;
            task.timestamp = System.currentTimeMillis();
            CloudSyncService.this.currentClient = client;
            if (enqueueTask(task)) {
                CloudSyncService.this.dequeueTask();
            }
        }

        public void setCallback(CloudProvider client) {
            CloudSyncService.this.currentClient = client;
        }

        public int getConnectionState() {
            return CloudSyncService.this.connectionState;
        }

        public void setConnectionState(int state) {
            CloudSyncService.this.connectionState = state;
        }

        /**
         * Sets 0 and returns it.
         */
        public int resetConnectionState() {
            CloudSyncService.this.connectionState = 0;
            return CloudSyncService.this.connectionState;
        }

        public void unbindClient(CloudProvider client) {
        }
    }

    /**
     * An empty list and -1 mean no local stats.
     */
    public class StatsSnapshot {
        long timestamp = -1L;
        List<ReadingPosition> stats = new ArrayList<>();
    }

    /** Builds INSERT and UPDATE statements for the changed bookmark columns. */
    @Instrumented
    public class QueryBuilder {
        /**
         * Parallel lists: values.get(i) belongs to columns.get(i).
         */
        ArrayList<String> columns = new ArrayList<>();
        ArrayList<Object> values = new ArrayList<>();
        String table;

        QueryBuilder(String table) {
            this.table = table;
        }

        /**
         * Adds the column only when the value differs from the old one.
         */
        QueryBuilder addInt(String column, int value, int oldValue) {
            if (value != oldValue) {
                columns.add(column);
                values.add(Long.valueOf(value));
            }
            return this;
        }

        /**
         * A null value is never added; a null old value counts as different.
         */
        QueryBuilder addLong(String column, Long value, Long oldValue) {
            if (value != null && (oldValue == null || !oldValue.equals(value))) {
                columns.add(column);
                values.add(value);
            }
            return this;
        }

        QueryBuilder addString(String column, String value, String oldValue) {
            if (value != null && (oldValue == null || !oldValue.equals(value))) {
                columns.add(column);
                values.add(value);
            }
            return this;
        }

        /**
         * Returns the new row id, or null when the database is missing, no column changed, or the
         * insert throws.
         */
        Long insert() {
            if (!CloudSyncService.this.isDbOpen()) {
                return null;
            }
            if (columns.size() == 0) {
                return null;
            }
            StringBuilder valueLog = new StringBuilder();
            try {
                StringBuilder builder = new StringBuilder("INSERT  INTO ");
                builder.append(table);
                builder.append(" (id");
                for (String column : columns) {
                    builder.append(",");
                    builder.append(column);
                }
                // NULL for id lets SQLite assign the row id.
                builder.append(") VALUES (NULL");
                for (String column : columns) {
                    builder.append(",");
                    builder.append("?");
                }
                String sql = builder.append(")").toString();
                try (SQLiteStatement statement = CloudSyncService.this.bookDatabase.getWritableDatabase().compileStatement(sql)) {
                    // Parameters are 1-based; the values added by this class are Long or String.
                    for (int i = 1; i <= values.size(); i++) {
                        Object value = values.get(i - 1);
                        valueLog.append(value != null ? value.toString() : "null");
                        valueLog.append(",");
                        if (value == null) {
                            statement.bindNull(i);
                        } else if (value instanceof String) {
                            statement.bindString(i, (String) value);
                        } else if (value instanceof Long) {
                            statement.bindLong(i, (Long) value);
                        } else if (value instanceof Double) {
                            statement.bindDouble(i, (Double) value);
                        }
                    }
                    long executeInsert = statement.executeInsert();
                    LogUtil.logMessage(SystemModule.MODULE_BOOK_HISTORY, "added book, id=" + executeInsert + ", query=" + sql);
                    return executeInsert;
                }
            } catch (Exception e) {
                SystemModule module = SystemModule.MODULE_BOOK_HISTORY;
                LogUtil.logError(module, "insert failed: " + e.getMessage());
                LogUtil.logError(module, "values: " + valueLog.toString());
                return null;
            }
        }

        /**
         * With no changed column nothing runs and false is returned.
         */
        boolean update(Long id) {
            if (!CloudSyncService.this.isDbOpen()) {
                return false;
            }
            if (columns.size() == 0) {
                return false;
            }
            StringBuilder builder = new StringBuilder("UPDATE ");
            builder.append(table);
            builder.append(" SET ");
            boolean first = true;
            for (String column : columns) {
                if (!first) {
                    builder.append(",");
                }
                builder.append(column);
                builder.append("=?");
                first = false;
            }
            // The id is appended as text, while column values are bound as arguments.
            builder.append(" WHERE id=" + id);
            LogUtil.logMessage(SystemModule.MODULE_BOOK_HISTORY, "executing " + builder);
            SQLiteDatabase writableDatabase = CloudSyncService.this.bookDatabase.getWritableDatabase();
            String sql = builder.toString();
            Object[] args = values.toArray();
            if (!(writableDatabase instanceof SQLiteDatabase)) {
                writableDatabase.execSQL(sql, args);
            } else {
                SQLiteInstrumentation.execSQL(writableDatabase, sql, args);
            }
            return true;
        }

        QueryBuilder(Bookmark bookmark, Bookmark stored, long bookId) {
            this("bookmark");
            // book_fk is skipped when the stored bookmark has an id, so updates keep the row's
            // book; inserts always set it.
            addLong("book_fk", bookId, stored.getId() != null ? Long.valueOf(bookId) : null);
            addInt("type", bookmark.getType(), stored.getType());
            addInt("percent", bookmark.getPercent(), stored.getPercent());
            addInt("shortcut", bookmark.getShortcut(), stored.getShortcut());
            addString("start_pos", bookmark.getStartPos(), stored.getStartPos());
            addString("end_pos", bookmark.getEndPos(), stored.getEndPos());
            addString("title_text", bookmark.getTitleText(), stored.getTitleText());
            addString("pos_text", bookmark.getPosText(), stored.getPosText());
            addString("comment_text", bookmark.getCommentText(), stored.getCommentText());
            addLong("time_stamp", bookmark.getTimeStamp(), stored.getTimeStamp());
            addLong("time_elapsed", bookmark.getTimeElapsed(), stored.getTimeElapsed());
            // Page and selection values are compared with fixed defaults, not the stored row, so
            // page -100 and zero coordinates are left out.
            addInt("page_num", bookmark.getPage(), -100);
            addInt("start_x", bookmark.getSel_x1(), 0);
            addInt("start_y", bookmark.getSel_y1(), 0);
            addInt("end_x", bookmark.getSel_x2(), 0);
            addInt("end_y", bookmark.getSel_y2(), 0);
        }
    }
}
