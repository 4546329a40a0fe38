/*
 * Syncs local book files with the app's cloud Drive folder "applicationData" by running each
 * operation as a DriveTask on TaskExecutor and reporting outcomes as Handler messages. The
 * expected order is: authorize stores the activity and result handler and starts sign-in, then
 * handleIntent saves the account and initDrive sets up the credential. After a successful init the
 * Drive client is rebuilt, an update check runs and the file listing is cached in cloudFiles.
 * Downloads look a name up in that cache first and ask the cloud only when the cache misses and
 * the listing is more than 60 seconds old. Uploads, deletes and existence checks always query the
 * cloud. Uploads update a matching cloud file or create a new one, then update the cache.
 */
package app.cloud.drive;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.huawei.cloud.base.auth.DriveCredential;
import com.huawei.cloud.base.batch.json.JsonBatchCallback;
import com.huawei.cloud.base.http.FileContent;
import com.huawei.cloud.base.http.HttpHeaders;
import com.huawei.cloud.base.json.JsonError;
import com.huawei.cloud.base.media.MediaHttpDownloader;
import com.huawei.cloud.base.media.MediaHttpDownloaderProgressListener;
import com.huawei.cloud.base.media.MediaHttpUploader;
import com.huawei.cloud.base.media.MediaHttpUploaderProgressListener;
import com.huawei.cloud.base.util.StringUtils;
import com.huawei.cloud.services.drive.Drive;
import com.huawei.cloud.services.drive.model.About;
import com.huawei.cloud.services.drive.model.File;
import com.huawei.cloud.services.drive.model.FileList;
import com.huawei.hmf.tasks.Task;
import com.huawei.hms.common.ApiException;
import com.huawei.hms.support.hwid.HuaweiIdAuthManager;
import com.huawei.hms.support.hwid.result.AuthHuaweiId;
import com.elbelix.myreader.common.AccountManager;
import com.elbelix.myreader.common.FileCacheHelper;
import com.elbelix.myreader.common.LogUtil;
import com.elbelix.myreader.common.SystemModule;
import com.elbelix.myreader.ui.bookshelf.BookFileUtils;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class DriveSyncManager extends CloudProvider {

    /**
     * Set by authorize and not cleared in this class. getDrive treats null as "not initialised",
     * and the same activity shows the toasts and opens the update link.
     */
    private Activity activity;
    /**
     * Receives the sendResult messages. logout sets it to null, after which sendResult drops every
     * result.
     */
    private Handler uiHandler;

    private static long lastInitTime = 0;

    /**
     * Cached cloud listing, read only by downloads. refreshFileList and doUploadFile assign a new
     * list rather than changing the old one in place.
     */
    private List<File> cloudFiles = new ArrayList<>();
    private long lastRefreshTime = 0;
    /**
     * Milliseconds of the last successful listing. A value of 0 makes isFileListStale true, which
     * deleteFile uses to force a fresh lookup.
     */
    private long lastListTime = 0;
    /**
     * True while a RefreshFileListTask is queued or running, so scheduleFileListRefresh submits at
     * most one at a time.
     */
    private Boolean isRefreshing = false;

    /**
     * Counted down by fileCallback; message 11 goes to callbackHandler when it reaches zero.
     */
    private int pendingCallbacks=0;
    private Handler callbackHandler=null;

    /**
     * In seconds; isFileListStale compares the age of lastListTime against it.
     */
    private final static int FILE_LIST_EXPIRATION = 60;


    /**
     * drive客户端对象
     */
    private static Drive driveClient = null;

    private static DriveCredential.AccessMethod accessMethod = new DriveCredential.AccessMethod() {

        @Override
        public String refreshToken() {
            // Called by the credential when it needs a new access token; the token comes from
            // AccountManager.
            return AccountManager.getInstance().refreshAccessToken();
        }
    };

    /**
     * 批量操作的回调，全部成功后通知 callbackHandler
     */
    JsonBatchCallback<File> fileCallback = new JsonBatchCallback<File>(){

        /**
         * 批量操作成功时调用此函数
         * @param file 成功的操作中后对应服务器上的文件
         * @param responseHeaders 响应头信息
         * @throws IOException e
         */
        @Override
        public void onSuccess(File file, HttpHeaders responseHeaders) throws IOException {
            LogUtil.logMessage(SystemModule.MODULE_CLOUD_SYNC_FSM,  ("callback sucessful: " + file.getFileName()));
            // Only successes decrement the count. onFailure leaves it unchanged, so after a
            // failure the count does not reach zero and 11 is not sent.
            pendingCallbacks--;
            if (pendingCallbacks==0){
                if (callbackHandler!=null){

                    callbackHandler.sendEmptyMessage(11);

                }
            }
        }

        /**
         * 批量操作失败时调用此函数
         * @param jsonError 错误信息
         * @param responseHeaders h
         * @throws IOException 如果处理失败
         */
        @Override
        public void onFailure(JsonError jsonError, HttpHeaders responseHeaders) throws IOException {
            LogUtil.logMessage(SystemModule.MODULE_CLOUD_SYNC,  ("callback error: " + jsonError.toString()));
        }
    };

    /**
     * Returns null until authorize has stored an activity. The client is built once from the
     * credential held by DriveClientFactory and kept until the credential is initialised again.
     */
    private Drive getDrive(){
        if(activity == null){
            // not initialized.
            return null;
        }
        if(driveClient != null){
            return driveClient;
        }else{
            return driveClient = new Drive.Builder(CredentialHolder.getInstance().getCredential(), activity).build();
        }
    }

    /**
     * Opens the update link carried in the About response. "needUpdate" must be a Boolean true and
     * "updateUrl" a non-empty String with the https scheme; otherwise the method returns quietly.
     * For example, a missing needUpdate, or a URL with the http scheme, does nothing.
     */
    private void handleUpdateInfo(final About about){
        if(about == null){
            return;
        }
        LogUtil.logMessage(SystemModule.MODULE_CLOUD_SYNC,  ("checkUpdate: " + about.toString()));
        Object needUpdate = about.get("needUpdate");
        boolean isNeedUpdate = false;
        if(needUpdate instanceof Boolean){
            isNeedUpdate = (Boolean)needUpdate;
        }
        if (isNeedUpdate == false) {
            return;
        }
        Object obj = about.get("updateUrl");
        String urlStr = "";
        if(obj instanceof String){
            urlStr = (String)obj;
        }
        if(TextUtils.isEmpty(urlStr)){
            return;
        }
        Uri uri = Uri.parse(urlStr);
        // The scheme comparison is case-sensitive, so only a lowercase "https" reaches
        // startActivity.
        if(!"https".equals(uri.getScheme())){
            return ;
        }

        Intent intent = new Intent(Intent.ACTION_VIEW,uri);

        // A missing viewer for the link is only logged. Without this catch the exception would
        // reach checkUpdate, which would then report failure.
        try {
            if(activity != null){
                activity.startActivity(intent);
            }
        }catch (ActivityNotFoundException e){
            LogUtil.logMessage(SystemModule.MODULE_CLOUD_SYNC,  "Activity Not found");
        }

    }

    /**
     * Looks the name up in cloudFiles after passing it through BookFileUtils.normalizeFileName.
     * The loop stops at the first match, so the list holds zero or one entry, and an empty cache
     * always gives an empty list.
     */
    private List<File> findLocalFiles(String filename){
        List<File> result=new ArrayList<>();

        String fname=BookFileUtils.normalizeFileName(filename);

        if (!cloudFiles.isEmpty()){
            for (File f:cloudFiles){
                if (f.getFileName().equals(fname)){
                    result.add(f);
                    break;
                }
            }
        }
       return result;
    }



    /**
     * Fetches the About record with all fields ("*"), hands it to handleUpdateInfo and reports 0
     * with arg1 2001. Any exception reports 1 instead. With no Drive client it returns without
     * sending anything.
     */
    private void checkUpdate(){
        try {
            Drive drive = getDrive();
            if(drive == null){
                return ;
            }
            About about = drive.about().get().set("fields","*").execute();
            handleUpdateInfo(about);
            sendResult(2001,0);
        }catch (Exception e){
            sendResult(2001,1);
            return;
        }
    }

    /**
     * Resolves a name to a cloud file and downloads it. The cloud is queried only when the cache
     * misses and the listing is stale, so a miss within 60 seconds of a listing cancels without
     * asking the cloud. A non-empty query result also queues a background listing refresh.
     */
    private void downloadFileByName(String fileName, String path, Handler handler) throws IOException {
        LogUtil.logMessage(SystemModule.MODULE_CLOUD_SYNC_FSM, "doFileDownload : " + fileName + " to " + path);
        List<File> res = new ArrayList<>();

        res=findLocalFiles(fileName);

        if (res.isEmpty() && isFileListStale()) {
            String queryCondition = buildQuery(fileName);
            res = queryFiles(queryCondition,"fileName",10,"*");
            if (!res.isEmpty()) {
                scheduleFileListRefresh();
            }
        }
        // Nothing was found, so the handler gets notifyCancel for the local path and no download
        // starts.
        if (res.isEmpty()) {
            if (handler != null) {
                notifyCancel(path, handler);
            }
            return;
        }
        File fileResult=null;
        // Several matches can only come from the cloud query, because the cache yields at most
        // one. A name with quotes is matched by "contains" pieces, so an exact match on the raw
        // name is preferred, and the first result is used otherwise.
        if(res.size() > 1){
            for(File f:res){
                if(f.getFileName().equals(fileName)){
                    fileResult = f;
                    break;
                }
            }
        }
        if(fileResult==null){
            fileResult=res.get(0);
        }

        // The size from the listing bounds the byte range requested in downloadFileById.
        downloadFileById(path,fileResult.getId(), fileResult.getSize(),handler);
    }

    /**
     * Integer seconds since the last listing are compared with > 60. 60,999 ms gives 60 and counts
     * as fresh; 61,000 ms gives 61 and counts as stale.
     */
    private boolean isFileListStale(){
        return ((System.currentTimeMillis() - lastListTime)/1000) > FILE_LIST_EXPIRATION;
    }

    /**
     * Unlike downloadFileByName, this always asks the cloud and not the cached listing, which may
     * lack a file created since (an upload would then create a duplicate) or name one deleted
     * since (an update would fail). Returns null when the name is not found or the query throws.
     */
    private String getFileId (String fileName) {
        String queryCondition = buildQuery(fileName);
        List<File> res ;

        try {
            // res starts empty, so the cloud query below runs on every call.
            res = new ArrayList<>();

            if (res.isEmpty()) {
                res = queryFiles(queryCondition,"fileName",10,"*");
                if (!res.isEmpty()) {
                    scheduleFileListRefresh();
                }
            }
            if (res.isEmpty()){
                return null;
            }
            File fileResult=null;
            // Same exact-name preference as in downloadFileByName.
            if(res.size() > 1){
                for(File f:res){
                    if(f.getFileName().equals(fileName)){
                        fileResult = f;
                        break;
                    }
                }
            }
            if(fileResult==null){
                fileResult=res.get(0);
            }
            return fileResult.getId();
        } catch (IOException e) {
            e.printStackTrace();
        }

        return null;
    }

    /**
     * Replaces cloudFiles with every non-folder file in applicationData. lastListTime advances
     * only on success, so after a failure the listing stays stale and the next cache miss on
     * download queries the cloud.
     */
    private void refreshFileList(){
        try {
            String queryCondition = "mimeType != 'application/vnd.huawei-apps.folder'";
            cloudFiles = queryFiles(queryCondition,"fileName",10,"*");
            lastListTime = System.currentTimeMillis();
            LogUtil.logMessage(SystemModule.MODULE_CLOUD_SYNC_FSM,   "Cloud file numbers =  " + cloudFiles.size());

            // The flag is cleared in both branches; if it stayed true, scheduleFileListRefresh
            // would never queue another refresh.
            synchronized (isRefreshing) {
                isRefreshing = false;
            }

        } catch (Exception e) {
            LogUtil.logMessage(SystemModule.MODULE_CLOUD_SYNC,   "executeFilesList exception: " + e.toString());
            synchronized (isRefreshing) {
                isRefreshing = false;
            }
        }
    }

    /**
     * Uploads a local file and reports through sendHandler: 9 when there is no client or an
     * IOException occurs, and 8 when the local file is missing or the upload returns a file.
     * getFileId decides between updating the cloud file with that name and creating a new one.
     */
    private void doUploadFile (String path, Handler sendHandler){
        LogUtil.logMessage(SystemModule.MODULE_CLOUD_SYNC_FSM,   "doUploadFile : " + path);

        try {
            Drive driveClient = getDrive();
            if (driveClient == null) {
                if (sendHandler != null) {
                    sendHandler.sendEmptyMessage(9);
                }
                return;
            }
            java.io.File f = new java.io.File(path);
            if (!f.exists()) {
                if (sendHandler != null) {
                    sendHandler.sendEmptyMessage(8);
                }
                return;
            }
            // Only the file name is used for the lookup, not the local directory, so two local
            // files with the same name map to one cloud file.
            String fileId = getFileId(f.getName());
            File result = null;
            String type = MimeTypes.getMimeTypeForFile(f);
            if (fileId!=null) {
                File fileObj = new File();
                // The update metadata keeps the name and sets the MIME type, the description
                // "update file" and the favourite flag.
                fileObj.setFileName(f.getName()).setMimeType(type).setDescription("update file").setFavorite(true);
                //content
                java.io.File file11 = new java.io.File(path);
                FileContent content = new FileContent(MimeTypes.getMimeTypeForFile(file11),file11);

                Drive.Files.Update update = driveClient.files().update(fileId, fileObj,content);
                // Files of 20 MiB (20,971,520 bytes) and up use the uploader's non-direct mode;
                // smaller files, such as one of 5,000,000 bytes, are sent directly.
                boolean direct = file11.length() >= 20*1024*1024 ? false : true;
                MediaHttpUploader uploader = update.getMediaHttpUploader();

                uploader.setDirectUploadEnabled(direct);
                LogUtil.logMessage(SystemModule.MODULE_CLOUD_SYNC_FSM,   "update file = " + path);
                uploader.setProgressListener(new MediaHttpUploaderProgressListener(){
                    @Override
                    public void progressChanged(MediaHttpUploader uploader) throws IOException {
                        double uploadProgress = uploader.getProgress();
                        LogUtil.logMessage(SystemModule.MODULE_CLOUD_SYNC_FSM,   "executeFilesUploadMedia update progress " + uploadProgress);
                    }
                });
                result = update.execute();
            } else {
                FileContent mediaContent  = new FileContent(MimeTypes.getMimeTypeForFile(f),f);
                // New files go into the applicationData container, the same one queryFiles lists,
                // so later lookups can find them.
                File volume = new File()
                        .setFileName(f.getName())
                        .setMimeType(MimeTypes.getMimeTypeForFile(f))
                        .setParentFolder(Collections.singletonList("applicationData"));
                Drive.Files.Create create = driveClient.files().create(volume, mediaContent);
                boolean direct = f.length() >= 20*1024*1024 ? false : true;
                MediaHttpUploader uploader = create.getMediaHttpUploader();
                uploader.setDirectUploadEnabled(direct);

                LogUtil.logMessage(SystemModule.MODULE_CLOUD_SYNC_FSM,   "create file = " + path);


                uploader.setProgressListener(new MediaHttpUploaderProgressListener(){
                    @Override
                    public void progressChanged(MediaHttpUploader uploader) throws IOException {
                        double uploadProgress = uploader.getProgress();
                        LogUtil.logMessage(SystemModule.MODULE_CLOUD_SYNC_FSM,   "executeFilesUploadMedia create progress " + uploadProgress);
                    }
                });

                result = create.execute();

            }
            // The cached listing gets the file as it now stands (new id or new size), so a later
            // lookup finds it and a download asks for all of its bytes.
            if (result != null) {
                final String uploadedId = result.getId();
                List<File> files = new ArrayList<>(cloudFiles);
                files.removeIf(c -> uploadedId.equals(c.getId()));
                files.add(result);
                cloudFiles = files;
            }
            // Code 8 is sent once the file stands in the cloud (execute has returned), not when its
            // bytes have gone out; the same code is sent when the local file is missing.
            if (sendHandler != null && result != null) {
                sendHandler.sendEmptyMessage(8);
            }
        } catch (IOException e) {
            // An IOException from the update or create call lands here and reports 9. A getFileId
            // failure never arrives here, because it returns null and a create follows.
            if (sendHandler != null) {
                sendHandler.sendEmptyMessage(9);
            }
            LogUtil.logWarning(SystemModule.MODULE_CLOUD_SYNC_FSM,   "BackUpData error: " + e.toString());
        }
    }

    /**
     * Downloads the cloud file with the given id into path, first deleting any existing file
     * there. A null id sends notifyCancel. A missing client or any exception sends notifyStart.
     * Progress goes to handler through the listener.
     */
    private void downloadFileById(String path, String id, long filesize, Handler handler){
        LogUtil.logMessage(SystemModule.MODULE_CLOUD_SYNC_FSM, "downLoadFile size = " + filesize);

        try {
            if(id == null){
                LogUtil.logMessage(SystemModule.MODULE_CLOUD_SYNC_FSM,  "downLoadFile error, not exist, need to create file.");
                notifyCancel(path, handler);
                return;
            }
            Drive driveClient = getDrive();
            if(driveClient == null){
                notifyStart(path, handler);
                return;
            }
            Drive.Files.Get get = driveClient.files().get(id);
            get.setForm("media");

            MediaHttpDownloader downloader = get.getMediaHttpDownloader();
            // Files under 1 MiB (1,048,576 bytes) are fetched in one direct request and larger
            // ones in 1 MiB chunks. The range runs from 0 to filesize-1, so a 2,500,000-byte file
            // asks for bytes 0 to 2,499,999 in three chunks.
            boolean direct = filesize < 1024*1024 ? true : false;
            FileCacheHelper.deleteFile(path);
            downloader.setChunkSize(1024*1024);
            downloader.setContentRange(0, filesize-1).setDirectDownloadEnabled(direct);

            downloader.setProgressListener(new MediaHttpDownloaderProgressListener() {
                @Override
                public void progressChanged(MediaHttpDownloader downloader) throws IOException {
                    double downLoadProgress = downloader.getProgress();
                    LogUtil.logMessage(SystemModule.MODULE_CLOUD_SYNC_FSM,   "downLoadFile progress "+ downLoadProgress);
                    if (handler != null) {
                        // Above 0.9999 the handler gets DOWNLOAD_FILE_FINISHED with arg1=100; below
                        // that it gets DOWNLOAD_FILE_PROCESSING with the truncated percentage, so
                        // 0.457 gives 45. Both carry the local path under FILENAME.
                        if (downLoadProgress > 0.9999) {
                            Message msg=new Message();
                            msg.what= DOWNLOAD_FILE_FINISHED;
                            msg.arg1=100;
                            Bundle bundle=new Bundle();
                            bundle.putString("FILENAME",path);
                            msg.setData(bundle);
                            handler.sendMessage(msg);
                        } else {
                            Message msg=new Message();
                            msg.what= DOWNLOAD_FILE_PROCESSING;
                            msg.arg1=(int)(downLoadProgress*100);
                            Bundle bundle=new Bundle();
                            bundle.putString("FILENAME",path);
                            msg.setData(bundle);
                            handler.sendMessage(msg);
                        }
                    }
                }
            });

            java.io.File file=new java.io.File(path);
            // Try-with-resources closes the stream even when the download throws; the exception
            // then goes to the outer catch and becomes notifyStart.
            try (OutputStream outputStream = new FileOutputStream(file)) {
                get.executeContentAndDownloadTo(outputStream);
            }
            // This runs only after executeContentAndDownloadTo has returned, so by now the
            // transfer has ended.
            LogUtil.logMessage(SystemModule.MODULE_CLOUD_SYNC_FSM,   "downLoadFile started : " + path);
        } catch (Exception e) {
            LogUtil.logMessage(SystemModule.MODULE_CLOUD_SYNC_FSM,   "downLoadFile exception: " + e.toString());
            if (handler != null) {
                notifyStart(path, handler);
            }
        }
    }

    private void scheduleUpdateCheck(){
        TaskExecutor.getInstance().submitTask(new CheckUpdateTask());
    }
    /**
     * Returns at once when a refresh is already pending; otherwise it marks one as pending and
     * queues it, and refreshFileList clears the flag.
     */
    private void scheduleFileListRefresh() {
        synchronized (isRefreshing) {
            if (isRefreshing) {
                return;
            }
            isRefreshing = true;
        }
        TaskExecutor.getInstance().submitTask(new RefreshFileListTask());
    }

    /**
     * Lists the files in applicationData that match query, following the next cursor page by page
     * until it is null or empty. pageSize only sets the page length, so every match is returned.
     * With no client it returns an empty list without querying.
     */
    private List<File> queryFiles(String query, String orderBy, int pageSize, String field) throws IOException {
        List<File> result = new ArrayList<File>();
        Drive driveClient = getDrive();
        if(driveClient == null){
            return result;
        }
        Drive.Files.List request = driveClient.files().list();

        do {
            FileList fileList = request
                    .setQueryParam(query)
                    .setOrderBy(orderBy)
                    .setPageSize(pageSize)
                    .setContainers("applicationData")
                    .setFields(field)
                    .execute();
            for (File file : fileList.getFiles()) {
                result.add(file);
            }
            String nextCursor = fileList.getNextCursor();
            // Each page's cursor is set on the same request object, and the loop condition reads
            // it back from there.
            request.setCursor(nextCursor);
        } while (!StringUtils.isNullOrEmpty(request.getCursor()));
        LogUtil.logMessage(SystemModule.MODULE_CLOUD_SYNC,   "getFileList: get files counts = " + result.size());
        return result;
    }

    /**
     * Builds the credential in a background task from the saved union id and access token; if
     * either is empty, it logs and returns without reporting a result. On success the cached
     * client is cleared so getDrive builds one for the new credential, and an update check and a
     * listing refresh are queued. On an error a toast is shown and 1 is reported with arg1 2001.
     */
    private void initDrive() {
        final String unionID = AccountManager.getInstance().getUnionId();
        final String at = AccountManager.getInstance().getAccessToken();
        if (TextUtils.isEmpty(unionID) || TextUtils.isEmpty(at)) {
            LogUtil.logMessage(SystemModule.MODULE_CLOUD_SYNC,   "initDrive error, unionID or at is null: unionID:" + unionID+ " at "+(TextUtils.isEmpty(at) ? "<empty>" : "<hidden>"));
            return;
        }
        @SuppressWarnings("AlibabaLowerCamelCaseVariableNaming")
        DriveTask initDriveTask = new DriveTask(){

            @Override
            public void doWork() {
                int errorCode = CredentialHolder.getInstance().initCredential(unionID,at,accessMethod);
                if(errorCode == 0){
                    // init success: a client is built for the new credential.
                    driveClient = null;
                    onInitSuccess();
                    scheduleFileListRefresh();
                }else {
                    if (900150003 == errorCode) {
                        if(activity != null){
                            activity.runOnUiThread(() -> Toast.makeText(activity, "drive is not enabled",Toast.LENGTH_LONG).show());
                        }
                    }else{
                        if(activity != null){
                            activity.runOnUiThread(() -> Toast.makeText(activity, "drive init error",Toast.LENGTH_LONG).show());
                        }

                    }
                    sendResult(2001,1);
                }
            }
        };
        TaskExecutor.getInstance().submitTask(initDriveTask);
    }

    private void onInitSuccess() {
        // The init path reports nothing itself; success reaches uiHandler as the 0 that
        // checkUpdate sends.
        scheduleUpdateCheck();
    }
    /**
     * Puts cloudType in arg1 and syncResult in what. Every caller in this class passes 2001 as
     * cloudType, with 0 for success and 1 for failure.
     */
    private void sendResult(int cloudType, int syncResult) {
        if(uiHandler == null){
            return;
        }
        Message msg = new Message();
        msg.arg1 = cloudType;
        msg.what = syncResult;
        uiHandler.sendMessage(msg);
    }

    /**
     * Builds a query for one name that excludes folders. A name without quotes gives an equality
     * test. A name with quotes is split at them and each piece is tested with contains:
     * "Tom's.epub" gives "fileName contains 'Tom' and fileName contains 's.epub'" plus the folder
     * test. A name made only of quotes splits into nothing and falls back to the equality form.
     */
    private String buildQuery(String filename) {
        String result = null;
        // a name with quotes is matched piece by piece
        if (filename.contains("'")) {
            String[] fileNames = filename.split("'");
            for (String f : fileNames) {
                if (result == null) {
                    result = "fileName contains '" + f+"' ";
                } else {
                    result += "and fileName contains '" +  f +"' ";
                }
            }

            if (result == null) {
                result = "fileName = '" + filename + "' ";
            }
            result += " and mimeType != 'application/vnd.huawei-apps.folder'";
        } else {
            result = "fileName = '" + filename + "' and mimeType != 'application/vnd.huawei-apps.folder'";
        }
        return result;
    }

    
    @Override
    public int getVersion(){
        return 0;
    }

    /**
     * Reports logged in whatever the account state is.
     */
    @Override
    public boolean isLoggedIn(){
        return true;
    }

    /**
     * Deletes each named cloud file in turn; a name missing in the cloud is skipped. 19 is sent
     * afterwards; 21 is sent only when no Drive client exists.
     */
    @Override
    public void deleteFile(final List<String> files, final Handler cloudHandler){
        @SuppressWarnings("AlibabaLowerCamelCaseVariableNaming")
        final DriveTask fileDeleteTask = new DriveTask(){

            @Override
            public void doWork() {
                Drive driveClient = getDrive();
                if(driveClient == null){
                    if (cloudHandler != null) {
                        cloudHandler.sendEmptyMessage(21);
                    }
                    return;
                }
                for(String name: files) {
                    try{
                        // Each name is looked up in the cloud, not in the cache. A failure on one
                        // name is logged and the loop goes on with the next.
                        String id = getFileId(name);
                        if (id != null) {
                            driveClient.files().delete(id).execute();
                        }
                    } catch (Exception e){
                        LogUtil.logMessage(SystemModule.MODULE_CLOUD_SYNC,   "batchFileDelete error: " + e.toString());
                    }
                }
                // The cached listing still names the deleted files.
                lastListTime = 0;
                scheduleFileListRefresh();
                if (cloudHandler != null) {
                    cloudHandler.sendEmptyMessage(19);
                }
            }
        };
        TaskExecutor.getInstance().submitTask(fileDeleteTask);
    }
    
    /**
     * Runs downloadFileByName on the executor. A null or empty name does nothing and sends
     * nothing. An IOException sends notifyStart for the local path.
     */
    private class DownloadTask extends DriveTask {
        private String fileName;
        private String localPath;
        Handler handler;
        public DownloadTask(String name, String path, Handler ihandler){
            super();
            this.fileName = name;
            this.localPath = path;
            this.handler = ihandler;
        }
        @Override
        public void doWork() {
            if (fileName != null && fileName.length() > 0) {
                try {
                    downloadFileByName(fileName, localPath, handler);
                } catch (IOException e) {
                    e.printStackTrace();
                    LogUtil.logMessage(SystemModule.MODULE_CLOUD_SYNC_FSM,   "FileDownloadTask Exception : "  + e.getLocalizedMessage());
                    if (handler != null) {
                        notifyStart(localPath, handler);
                    }
                }
            }
        }
    }

    @Override
    public boolean downloadFile(final String name, final String localpath, final Handler resultHandler){
        DownloadTask downloadTask = new DownloadTask(name, localpath, resultHandler);
        TaskExecutor.getInstance().submitTask(downloadTask);
        return true;
    }
    
    /**
     * Runs doUploadFile. The handler may be null, as pushFile passes, and then no message is sent.
     */
    private class UploadTask extends DriveTask {
        private String filePath;
        private Handler handler;
        public UploadTask(String path, Handler ihandler){
            super();
            this.filePath = path;
            this.handler  = ihandler;
        }

        @Override
        public void doWork() {
            try {
                doUploadFile (filePath, handler);
            } catch (Exception e) {
                // Also sends 9 for unchecked exceptions escaping doUploadFile.
                LogUtil.logMessage(SystemModule.MODULE_CLOUD_SYNC_FSM,   "FileDownloadTask Exception : "  + e.getLocalizedMessage());
                if (handler != null) {
                    handler.sendEmptyMessage(9);
                }
            }
        }
    }
    /**
     * Asks the cloud whether a file with this name exists. A match sends notifyConflict; no match
     * or a query error sends notifyFailed. A null or empty name sends nothing.
     */
    private class FileExistCheckTask extends DriveTask {
        private String fileName;
        Handler handler;
        public FileExistCheckTask(String name, Handler ihandler){
            super();
            this.fileName = name;
            this.handler  = ihandler;
        }

        @Override
        public void doWork() {
            if (fileName != null && fileName.length() > 0) {
                try {
                    LogUtil.logMessage(SystemModule.MODULE_CLOUD_SYNC_FSM,   "FileExistCheckTask : " + fileName );
                    String queryCondition = buildQuery(fileName);
                    List<File> res = new ArrayList<>();

                    // The check asks the cloud itself: it is there to find files missing in the
                    // cloud, which the cached listing may still name.
                    if (res.isEmpty()) {
                        res = queryFiles(queryCondition,"fileName",10,"*");
                        if (!res.isEmpty()) {
                            scheduleFileListRefresh();
                        }
                    }
                    if (res.isEmpty()) {
                        notifyFailed(fileName, handler);
                    } else {
                        notifyConflict(fileName, handler);
                    }

                } catch (IOException e) {
                    LogUtil.logMessage(SystemModule.MODULE_CLOUD_SYNC_FSM,   "FileExistCheckTask Exception : "  + e.getLocalizedMessage());
                    notifyFailed(fileName, handler);
                }
            }
        }
    }

    @Override
    public boolean pushFile(final String filePath){
        if(filePath == null || filePath.length() <= 0){
            return false;
        }
        UploadTask uploadTask = new UploadTask(filePath, null);
        TaskExecutor.getInstance().submitTask(uploadTask);
        return true;
    }

    @Override
    public boolean uploadFile(final String filePath, Handler handler){
        if(filePath == null || filePath.length() <= 0){
            return false;
        }
        UploadTask uploadTask = new UploadTask(filePath, handler);
        TaskExecutor.getInstance().submitTask(uploadTask);
        return true;
    }

    @Override
    public boolean fileExists(final String fileName, final Handler handler){
        if(fileName == null || fileName.length() <= 0){
            return false;
        }
        FileExistCheckTask fileExistCheckTask = new FileExistCheckTask(fileName, handler);
        TaskExecutor.getInstance().submitTask(fileExistCheckTask);

        return true;
    }

    /**
     * 处理onActivityResult
     * @param data 取登录得到的authHuaweiId
     */
    @Override
    public boolean handleIntent(final Intent data){
        // 从intent中取出华为帐号信息的方法;
        Task<AuthHuaweiId> authHuaweiIdTask = HuaweiIdAuthManager.parseAuthResultFromIntent(data);
        // The account is saved before initDrive, because initDrive reads the union id and access
        // token back from AccountManager.
        if (authHuaweiIdTask.isSuccessful()) {
            AuthHuaweiId huaweiAccount = authHuaweiIdTask.getResult();
            LogUtil.logMessage(SystemModule.MODULE_CLOUD_SYNC,   "onActivityResult, signIn success " + huaweiAccount.getDisplayName());
            AccountManager.getInstance().saveAccount(huaweiAccount);
            initDrive();
        } else {
            Exception failure = authHuaweiIdTask.getException();
            LogUtil.logMessage(SystemModule.MODULE_CLOUD_SYNC,   "onActivityResult, signIn failed: " + (failure instanceof ApiException ? ((ApiException) failure).getStatusCode() : failure));
            // A failed sign-in reports 1 with arg1 2001 just as a failed init does, so the
            // receiver cannot tell the two apart.
            sendResult(2001, 1);
            if(activity != null) {
                Toast.makeText(activity, "登录失败，请检查华为账号信息", Toast.LENGTH_LONG).show();
            }
        }
        // Returns false on both paths.
        return false;
    }
    /**
     * Returns false and does nothing for a null activity. Otherwise it stores the activity and
     * result handler before queuing the sign-in, because getDrive, the toasts and sendResult all
     * read them. The sign-in outcome is then handled by handleIntent.
     */
    @Override
    public boolean authorize(final Activity activity, final Fragment fragment, Handler handler){
        if(activity == null){
            return false;
        }
        this.activity = activity;
        this.uiHandler = handler;

        DriveTask authorizeTask = new DriveTask(){
            @Override
            public void doWork() {
                AccountManager.getInstance().signIn(activity, fragment);
            }
        };

        TaskExecutor.getInstance().submitTask(authorizeTask);
        return true;
    }

    @Override
    public void logout(){
        if(uiHandler != null){
            uiHandler = null;
        }
    }

    /**
     * Wraps checkUpdate so that its network call runs on TaskExecutor rather than the caller's
     * thread.
     */
    private class CheckUpdateTask extends DriveTask {
        @Override
        public void doWork() {
            checkUpdate();
        }
    }

    /**
     * Wraps refreshFileList for TaskExecutor. It is queued only through scheduleFileListRefresh,
     * which keeps one refresh pending at a time.
     */
    private class RefreshFileListTask extends DriveTask {
        @Override
        public void doWork() {
            refreshFileList();
        }
    }

}
