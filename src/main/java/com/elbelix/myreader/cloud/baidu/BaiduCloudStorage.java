/*
 * Connects the reader's book files to a cloud netdisk through its REST API, with sign-in handled
 * by an SDK object and the resulting token passed back through an Intent. Uploads split a file
 * into 4 MiB blocks and run in three steps: a precreate call sends the block MD5 list, an upload
 * call sends each block the server asks for, and a create call commits the file. Downloads work
 * differently: the book's short name is looked up in a cached listing of the app folder, a
 * filemetas call returns a download link for its fs_id, redirects are followed, and the body is
 * streamed to disk with progress callbacks. Most public entry points post their work to
 * BackgroundThread and report back through Handler messages or the notify methods. Every API call
 * shares accessToken, the call counter and the errno-driven retry loop, while downloads and
 * existence checks also share fileCache and lastListTime.
 */
package com.elbelix.myreader.cloud.baidu;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.util.JsonReader;

import androidx.fragment.app.Fragment;

import com.huawei.agconnect.apms.instrument.Instrumented;
import com.huawei.agconnect.apms.instrument.URLConnectionInstrumentation;
import com.elbelix.myreader.common.DateUtils;
import com.elbelix.myreader.common.FileUtils2;
import com.elbelix.myreader.common.LogUtil;
import com.elbelix.myreader.common.Md5Util;
import com.elbelix.myreader.common.SystemModule;
import com.elbelix.myreader.common.TaskExecutor;
import com.elbelix.myreader.ui.bookshelf.BookFileUtils;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;

import app.cloud.drive.BackgroundThread;
import app.cloud.drive.CloudProvider;

import cloudutil.UploadResult;
import cloudutil.UrlQueryBuilder;

/**
 * Used as a process-wide singleton through getInstance, so the token, the listing cache and the
 * call counter are shared by every caller.
 */
@Instrumented
public class BaiduCloudStorage extends CloudProvider {
    /**
     * Created on the first getInstance call and reused after that.
     */
    private static BaiduCloudStorage instance;
    /**
     * Passed to the SDK constructor in startSignIn as the application key.
     */
    private String appKey = "YOUR_BAIDU_API_KEY";
    /**
     * Stays null until startSignIn runs. While it is null, getAccessToken and getTokenExpiry
     * return the cached fields unchanged.
     */
    private Baidu sdk = null;
    /**
     * Set by authorize. It is the context that sendInvalidTokenBroadcast sends from and the
     * activity given to the SDK; before authorize it is null and the broadcast is skipped.
     */
    private Activity activity;
    /**
     * Receives the sign-in result from sendMessage. authorize sets it and logout clears it;
     * upload, download and delete calls get their own handler per call instead.
     */
    private Handler handler;
    /**
     * Both flags go unchanged to the SDK authorize call.
     */
    private boolean autoLogin = false;
    private boolean showLoginUi = true;
    /**
     * Put into the query string of every API request and appended once to a download link. It is
     * written by handleIntent and refreshed from the SDK by getAccessToken.
     */
    String accessToken = null;
    /**
     * Starts at the construction time in milliseconds. handleIntent keeps the current value when
     * the Intent lacks TOKEN_EXPIRES.
     */
    long tokenExpiry = System.currentTimeMillis();
    /**
     * Holds the last SIGNIN_RESULT from handleIntent, where 0 means success and any other value
     * means failure.
     */
    int signInResult = 0;
    /**
     * Hosts of the netdisk REST API, read on each request from the system properties
     * myreader.baidu.pan.host and myreader.baidu.pcs.host (a test or run may point them at a
     * stand-in server).
     */
    static String panHost() {
        return System.getProperty("myreader.baidu.pan.host", "https://pan.baidu.com");
    }

    /**
     * Used only for the block upload endpoint. Every other call goes to panHost.
     */
    static String pcsHost() {
        return System.getProperty("myreader.baidu.pcs.host", "https://d.pcs.baidu.com");
    }

    /**
     * Built once when the instance is created, unlike the request URLs, which call panHost again
     * on each attempt.
     */
    private String quotaUrl = panHost() + "/api/quota";
    /**
     * Counts API requests since the last reset. countCall increments it and takeCallCount reads it
     * and sets it back to 0.
     */
    private Integer callCount = 0;
    /**
     * Time in seconds at which the current count started, set when countCall finds the count at 0.
     */
    private long callWindowStart = 0L;


    /**
     * Result of readBlock. A byteCount of 0 and an empty blockMd5 mean nothing was read.
     */
    private class BlockChunk{
        protected int byteCount = 0;
        protected String blockMd5 = "";
    }
    /**
     * One entry of the folder listing, keyed in fileCache by name. errCode holds the listing's
     * errno (-1 if none had been read yet), and findRemoteFile uses 500 to mark a failed listing.
     */
    private class FileInfo {
        protected int errCode = -1;
        protected long size = 0;
        protected String name = "";
        protected String fsId = "";
        protected String md5 = "";
    }

    /**
     * One entry of the filemetas response. downloadUrl is the link that downloadToFile fetches,
     * and size drives the progress ratio.
     */
    private class DownloadInfo {
        int errCode = -1;
        long size = 0;
        String name = "";
        String fsId = "";
        String md5 = "";
        String downloadUrl = "";
    }

    /**
     * Reads up to size bytes starting at offset into buffer and hashes only the bytes actually
     * read. It returns an empty chunk for a null path or buffer, a missing file, an offset at or
     * past the end, or a short skip. Example: for a 5 MiB file, offset 4194304 and size 4194304
     * read until end of file, which gives a byteCount of 1048576.
     */
    private BlockChunk readBlock(byte[] buffer, String filePath, long offset, long size){
        BlockChunk chunk = new BlockChunk();

        if(filePath == null || buffer == null){
            return chunk;
        }

        File file = new File(filePath);
        if(!file.exists()){
            return chunk;
        }

        // An offset equal to the length returns an empty chunk, so a zero-length file has no block
        // at all.
        if(offset >= file.length()){
            return chunk;
        }


        try {
            FileInputStream  fis = new FileInputStream(file);
            // skip may move less than asked. A short skip is treated as failure rather than
            // hashing bytes from the wrong place.
            if(offset > 0) {
                long skip = fis.skip(offset);
                if (offset > skip) {
                    return chunk;
                }
            }
            long bytesLeft = size;
            int  sumOfBytesRead = 0;
            int  read = -1;
            // A single read may return fewer bytes than requested, so the loop keeps filling the
            // buffer after the bytes already read. It stops at end of file (read <= 0) or once
            // size bytes are in.
            while(true) {
                read = fis.read(buffer, 0 + sumOfBytesRead, (int) (bytesLeft - sumOfBytesRead));
                if (read <= 0) {
                    break;
                }
                sumOfBytesRead += read;
                if(sumOfBytesRead == (int)bytesLeft){
                    break;
                }
            }
            chunk.byteCount = sumOfBytesRead;
            // Hashing just sumOfBytesRead bytes keeps leftover bytes from an earlier, longer block
            // out of the MD5 of a short last block, since the buffer is shared.
            chunk.blockMd5 = Md5Util.md5Partial(buffer, sumOfBytesRead);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return  chunk;
    }

    /**
     * Builds the JSON array of per-block MD5 strings that precreate and create send, and also adds
     * each MD5 to result.blockMd5s. The block count rounds up: 10485760 bytes / 4194304 gives 2
     * with a remainder of 2097152, so 3 blocks, the last being 2 MiB. A size of 0 gives "[]".
     */
    private String buildBlockList(String filePath, long fileSize, UploadResult result){
        // Block size 4 MiB. It must match the chunk size in uploadPart, so that partseq n uploads
        // the same bytes whose MD5 sits at position n of this list.
        long  blockSize = 4194304L;
        long  blockCount = fileSize / blockSize +
                (fileSize % blockSize == 0 ? 0 : 1);
        // One buffer is reused for every block instead of allocating 4 MiB per block.
        byte[] buffer = new byte[(int)blockSize + 1];
        long byteOffset = 0;
        BlockChunk chunk = null;
        String list = "[";
        for(long i = 0; i < blockCount; ++i){
            byteOffset = i * blockSize;
            chunk = readBlock(buffer, filePath, byteOffset, blockSize);
            // A block that reads nothing is left out of both the JSON list and blockMd5s.
            if(chunk.byteCount <= 0 || chunk.blockMd5.length() <= 0){
                continue;
            }
            if(result != null && result.blockMd5s != null){
                result.blockMd5s.add(chunk.blockMd5);
            }
            // The first entry has no leading comma and later entries have one, which gives a valid
            // array such as ["a","b"].
            if(i == 0) {
                list += "\"" + chunk.blockMd5 + "\"";
            }
            else {
                list += ",\"" + chunk.blockMd5 + "\"";
            }
        }

        list += "]";
        return list;
    }

    /**
     * Returns the bytes of chunk chunkIndex, where chunkCapacity is the chunk size. It returns
     * null on a short skip or an IOException, and the last chunk comes back shorter than
     * chunkCapacity. Example: chunkIndex 2 with capacity 4194304 starts at byte 8388608.
     */
    private byte[] readFileChunk(String filePath, int chunkIndex, int chunkCapacity) {
        byte[] byteArray = null;

        byte[] buffer = new byte[chunkCapacity+1];
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        FileInputStream fis = null;
        try {
            fis = new FileInputStream(filePath);
            long byteOffset = chunkIndex * chunkCapacity;
            if(byteOffset > 0) {
                long skip = fis.skip(byteOffset);
                if (byteOffset > skip) {
                    return null;
                }
            }
            int read = -1;
            int sumOfBytesRead = 0;
            while(true) {
                // Fills the buffer across partial reads, in the same way readBlock does, until
                // chunkCapacity bytes are read or end of file is reached.
                read = fis.read(buffer, 0 + sumOfBytesRead, (int) (chunkCapacity - sumOfBytesRead));
                if (read <= 0) {
                    break;
                }
                sumOfBytesRead += read;
                if(chunkCapacity == sumOfBytesRead){
                    break;
                }
            }
            // Copying only sumOfBytesRead bytes makes the returned array exactly as long as the
            // data, so uploadPart can send it as it is.
            baos.write(buffer, 0, sumOfBytesRead);
            baos.flush();
            byteArray = baos.toByteArray();
            baos.close();
            fis.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return byteArray;
    }

    /**
     * Logs how many calls were made and over how many seconds, then resets the count so the next
     * countCall starts a new window. It returns the count read. handleErrno calls it when the
     * server reports errno 31034.
     */
    private int takeCallCount(){
        long window = -1;
        int count = 0;
        long now = System.currentTimeMillis() /1000;
        // The read, the log and the reset happen under one lock, so a countCall running at the
        // same moment is counted either in this window or in the next one.
        synchronized (callCount){
            window = now - callWindowStart;
            LogUtil.logMessage(SystemModule.MODULE_BAIDU_EVENT, "Interface called " + callCount + " times in " + window + " seconds!");
            count = callCount;
            callCount = 0;
        }
        return count;
    }

    /**
     * Called before each API request except the download stream. The first call after a reset
     * stamps callWindowStart in seconds.
     */
    private void countCall(){
        int count = 0;
        synchronized (callCount){
            if(callCount == 0){
                callWindowStart = System.currentTimeMillis() /1000;
            }
            callCount += 1;
            count = callCount;
        }
        LogUtil.logMessage(SystemModule.MODULE_BAIDU_EVENT, "Interface called times = " + count);
    }

    /**
     * Returns the new retry count, and callers loop again only while it is above 0. Errno 31034
     * adds one and blocks this thread for 60 s, up to 3 times; on the 4th it resets to 0 so the
     * caller stops. Errno -6 broadcasts the token-invalid action and returns 0.
     * Every other errno, 0 included, returns 0.
     */
    private int handleErrno(int retry, String errno, String op){
        // Parses errno from the text that JsonReader.nextString returned, so errno works whether
        // the server sent it as a number or as a string.
        int errcode = DateUtils.parseIntOrDefault(errno);
        SystemModule moduleName = SystemModule.MODULE_BAIDU_EVENT;
        if(31034 == errcode){
            takeCallCount();
            ++retry;
            if(retry <= 3) {
                LogUtil.logMessage(moduleName, op + " retry later");
                // Sleeps on the calling thread, which is the background thread when the caller
                // came through BackgroundThread. Other queued work on that thread waits the full
                // minute.
                SystemClock.sleep(60 * 1000);
                LogUtil.logMessage(moduleName, op + " retry begin");
            }
            else{
                retry = 0;
            }
        }
        else if(-6 == errcode){
            LogUtil.logMessage(moduleName, "sendAtInvalidCheckMessage");
            sendInvalidTokenBroadcast();
            retry = 0;
        }
        else{
            retry = 0;
        }
        return retry;
    }

    /**
     * Deletes one file from the app folder with a POST to the filemanager endpoint. It returns
     * true only when the response's errno is 0; an HTTP error, an IOException or a missing errno
     * leaves false. The argument is reduced to its short name by buildDeleteParams.
     */
    private boolean deleteRemoteFile(String oldFileName) {
        boolean result = false;

        int callResult = -1;
        SystemModule moduleName = SystemModule.MODULE_BAIDU_EVENT;
        URL url = null;
        int returnCode = -1;
        InputStream is = null;

        // The token is copied into the query once, so retries in this call keep the token that was
        // current when the call started.
        Bundle params = new Bundle();
        params.putString("method", "filemanager");
        params.putString("access_token", accessToken);
        params.putString("opera", "delete");

        LogUtil.logMessage(SystemModule.MODULE_BAIDU_EVENT, "cloudFileDelete");

        // Only the errno branch sets this flag, so a non-200 status or an IOException ends the
        // loop after one attempt.
        boolean tryUrlAgain = false;
        int retry = 0;
        do {
            try {
                // The URL is rebuilt on every attempt, so each retry reads the host property
                // again.
                url = new URL(panHost() + "/rest/2.0/xpan/file?" + UrlQueryBuilder.build(params));

                countCall();
                URLConnection connection = URLConnectionInstrumentation.openConnection(url.openConnection());

                HttpURLConnection conn = (HttpURLConnection) connection;
                conn.setRequestMethod("POST");
                String params2 = null;
                // isDir false selects async=0 in the body.
                params2 = buildDeleteParams(oldFileName, false);
                conn.setRequestProperty("User-Agent", "pan.baidu.com");
                conn.setUseCaches(false);
                conn.setAllowUserInteraction(false);
                conn.setConnectTimeout(60000);
                conn.setReadTimeout(60000);

                conn.setDoInput(true);
                conn.setDoOutput(true);
                conn.setRequestProperty("Content-Type", "text/plain; charset=UTF-8");
                OutputStreamWriter out = new OutputStreamWriter(conn.getOutputStream(), "UTF-8");
                out.write(params2);
                out.flush();
                out.close();
                returnCode = conn.getResponseCode();
                // A non-200 response is only logged. result stays false and no retry follows.
                if (HttpURLConnection.HTTP_OK != returnCode) {
                    String errorMs = conn.getResponseMessage();
                    LogUtil.logMessage(moduleName, "response = " + returnCode);
                    LogUtil.logMessage(moduleName, "errorMsg = " + errorMs);
                } else {
                    LogUtil.logMessage(moduleName, "response = " + returnCode);
                    conn.getContentType();
                    is = conn.getInputStream();
                    // The response is parsed as one top-level object, and each field is handled by
                    // name.
                    JsonReader jsonReader = new JsonReader(new InputStreamReader((InputStream) conn.getContent()));
                    try {
                        // If parsing fails, the error is only logged, and the errno, result and
                        // retry decision already read stay in effect.
                        while (jsonReader.hasNext()) {
                            jsonReader.beginObject();
                            while (jsonReader.hasNext()) {
                                String key = jsonReader.nextName();
                                String value = null;
                                switch (key) {
                                    case "errno":
                                        value = jsonReader.nextString();
                                        LogUtil.logMessage(moduleName, "errno = " + value);
                                        callResult = DateUtils.parseIntOrDefault(value);
                                        // result follows the most recent errno seen, so success
                                        // means errno 0 and nothing else.
                                        result = (callResult == 0) ? true : false;
                                        // handleErrno may block for 60 s here before the loop
                                        // repeats the request.
                                        retry = handleErrno(retry, value, "cloudFileDelete");
                                        tryUrlAgain = retry > 0 ? true : false;
                                        break;
                                    // Values in info objects are read with nextString, which
                                    // returns numbers in their string form. They are logged and
                                    // not kept.
                                    case "info":
                                        jsonReader.beginArray();
                                        while (jsonReader.hasNext()) {
                                            jsonReader.beginObject();
                                            while (jsonReader.hasNext()) {
                                                String name2 = jsonReader.nextName();

                                                String value2 = jsonReader.nextString();
                                                LogUtil.logMessage(moduleName, "info: name = " + name2 + ", value = " + value2);
                                            }
                                            jsonReader.endObject();
                                        }
                                        jsonReader.endArray();
                                        break;
                                    case "request_id":
                                        value = jsonReader.nextString();
                                        LogUtil.logMessage(moduleName, "request_id = " + value);
                                        break;
                                    // Any other field is read as a string and logged, which moves
                                    // the reader past its value.
                                    default:
                                        LogUtil.logMessage(moduleName, "token = " + key);
                                        value = jsonReader.nextString();
                                        LogUtil.logMessage(moduleName, "name = " + value);
                                        break;
                                }

                            }
                            jsonReader.endObject();
                        }
                        jsonReader.endArray();

                    } catch (IOException ex) {
                        String errm = ex.getLocalizedMessage();
                        LogUtil.logMessage(moduleName, "JsonReader exception : " + errm);
                    } catch (Exception ex) {
                        String errm = ex.getLocalizedMessage();
                        LogUtil.logMessage(moduleName, "JsonReader exception : " + errm);
                    }

                }
            } catch (IOException ex) {
                ex.printStackTrace();
            }
        }while (tryUrlAgain);
        return result;
    }

    /**
     * Time in seconds of the last successful listing. 0 forces findRemoteFile to list again on its
     * next miss.
     */
    private long lastListTime = 0;
    /**
     * Maps server file names to their listing entries for the app folder, filled only by
     * refreshFileList.
     */
    HashMap<String, FileInfo> fileCache = new HashMap<>();
    /**
     * Lists the app folder with a limit of 10000 entries and rebuilds fileCache from the response.
     * It returns false on a non-200 status or an IOException, while a nonzero errno does not
     * change the result. On success lastListTime becomes the current time in seconds; on failure
     * it becomes 0.
     */
    private boolean refreshFileList(){
        boolean result = true;
        int listCount = 10000;

        int errCode = -1;

        SystemModule moduleName = SystemModule.MODULE_BAIDU_EVENT;
        URL url = null;
        int returnCode = -1;
        InputStream is = null;

        Bundle params = new Bundle();
        params.putString("method", "list");
        params.putString("access_token", accessToken);
        // The folder path has to stay identical to the one in buildDeleteParams and
        // uploadFileParts, since uploads, listings and deletes all target it.
        params.putString("dir", "/apps/myReader\u7535\u5b50\u4e66\u9605\u8bfb\u5668");
        params.putString("limit", Integer.toString(listCount));

        LogUtil.logMessage(SystemModule.MODULE_BAIDU_EVENT, "cloudFileListUpdate");

        FileInfo oneFile = null;
        boolean tryUrlAgain = false;
        int retry = 0;

        do {
            try {
                url = new URL(panHost() + "/rest/2.0/xpan/file?" + UrlQueryBuilder.build(params));

                countCall();
                // The cache is cleared before each attempt, so a failed attempt leaves it empty
                // rather than stale.
                fileCache.clear();
                URLConnection connection = URLConnectionInstrumentation.openConnection(url.openConnection());

                HttpURLConnection conn = (HttpURLConnection) connection;
                conn.setRequestMethod("GET");

                conn.setRequestProperty("User-Agent", "pan.baidu.com");
                conn.setUseCaches(false);
                conn.setAllowUserInteraction(false);
                conn.setConnectTimeout(60000);
                conn.setReadTimeout(60000);
                conn.setDoInput(true);
                conn.setDoOutput(true);
                returnCode = conn.getResponseCode();
                if (HttpURLConnection.HTTP_OK != returnCode) {
                    String errorMs = conn.getResponseMessage();
                    LogUtil.logMessage(moduleName, "response = " + returnCode);
                    LogUtil.logMessage(moduleName, "errorMsg = " + errorMs);
                    result = false;
                } else {
                    LogUtil.logMessage(moduleName, "response = " + returnCode);
                    conn.getContentType();
                    is = conn.getInputStream();
                    JsonReader jsonReader = new JsonReader(new InputStreamReader((InputStream) conn.getContent()));
                    try {
                        while (jsonReader.hasNext()) {
                            jsonReader.beginObject();
                            while (jsonReader.hasNext()) {
                                String key = jsonReader.nextName();
                                String value = null;
                                switch (key) {
                                    case "errno":
                                        value = jsonReader.nextString();
                                        LogUtil.logMessage(moduleName, "errno = " + value);
                                        // Each FileInfo built later copies this value. If the
                                        // server sends list before errno, the entries keep -1, and
                                        // callers treat them as not found because they require
                                        // errCode 0.
                                        errCode = DateUtils.parseIntOrDefault(value);
                                        retry = handleErrno(retry, value, "cloudFileSearch");
                                        tryUrlAgain = retry > 0 ? true : false;
                                        break;
                                    case "list":
                                        jsonReader.beginArray();
                                        while (jsonReader.hasNext()) {
                                            oneFile = new FileInfo();
                                            oneFile.errCode = errCode;
                                            jsonReader.beginObject();
                                            while (jsonReader.hasNext()) {
                                                String name2 = jsonReader.nextName();
                                                switch (name2) {
                                                    case "fs_id":
                                                        value = jsonReader.nextString();
                                                        LogUtil.logMessage(moduleName, "fs_id = " + value);
                                                        oneFile.fsId = value;
                                                        break;
                                                    case "server_filename":
                                                        value = jsonReader.nextString();
                                                        LogUtil.logMessage(moduleName, "server_filename = " + value);
                                                        oneFile.name = value;
                                                        break;
                                                    case "size":
                                                        value = jsonReader.nextString();
                                                        LogUtil.logMessage(moduleName, "size = " + value);
                                                        // The size is read as a string and parsed to a long;
                                                        // it later drives download progress.
                                                        oneFile.size = DateUtils.parseLongOrDefault(value);
                                                        break;
                                                    case "md5":
                                                        value = jsonReader.nextString();
                                                        LogUtil.logMessage(moduleName, "md5 = " + value);
                                                        oneFile.md5 = value;
                                                        break;
                                                    case "thumbs":
                                                        jsonReader.beginObject();
                                                        while (jsonReader.hasNext()) {
                                                            String name3 = jsonReader.nextName();
                                                            switch (name3) {

                                                                default:
                                                                    value = jsonReader.nextString();
                                                                    LogUtil.logMessage(moduleName, "thumbs: name = " + name3 + ", value = " + value);
                                                                    break;
                                                            }
                                                        }
                                                        jsonReader.endObject();
                                                        break;
                                                    default:
                                                        value = jsonReader.nextString();
                                                        LogUtil.logMessage(moduleName, "LIST: name = " + name2 + ", value = " + value);
                                                        break;
                                                }
                                            }
                                            jsonReader.endObject();
                                            // Keyed by server_filename, so two entries with the
                                            // same name leave only the later one in the cache.
                                            fileCache.put(oneFile.name, oneFile);
                                        }
                                        jsonReader.endArray();
                                        break;
                                    case "contentlist":
                                        jsonReader.beginArray();
                                        while (jsonReader.hasNext()) {
                                            String name2 = jsonReader.nextName();
                                            switch (name2) {
                                                default:
                                                    LogUtil.logMessage(moduleName, "contentlist: name = " + name2 + ", value = " + value);
                                                    break;
                                            }
                                        }
                                        jsonReader.endArray();
                                        break;
                                    default:
                                        LogUtil.logMessage(moduleName, "token = " + key);
                                        LogUtil.logMessage(moduleName, "name = " + jsonReader.nextString());
                                        break;
                                }

                            }
                            jsonReader.endObject();
                        }
                        jsonReader.endArray();
                    } catch (IOException ex) {
                        String errm = ex.getLocalizedMessage();
                        LogUtil.logMessage(moduleName, "JsonReader exception : " + errm);
                    } catch (Exception ex) {
                        String errm = ex.getLocalizedMessage();
                        LogUtil.logMessage(moduleName, "JsonReader exception : " + errm);
                    }
                }
            } catch (IOException ex) {
                ex.printStackTrace();
                result = false;
            }
        }while (tryUrlAgain);
        // A failed listing resets lastListTime to 0, so the next lookup miss lists again without
        // waiting 300 s.
        if(result){
            lastListTime = System.currentTimeMillis() / 1000;
        }
        else{
            lastListTime = 0;
        }
        return result;
    }

    /**
     * Sends the precreate request with the remote path, the size and the block MD5 list. The
     * returned UploadResult carries errno, uploadId, the block indexes the server still needs, and
     * the block list JSON that create must repeat later. The block list is rebuilt on each
     * attempt, which reads the whole file again.
     */
    private UploadResult preCreateUpload(String filePath ,String remotePath , long fileSize){

        UploadResult result = new UploadResult();

        SystemModule moduleName = SystemModule.MODULE_BAIDU_EVENT;
        URL url = null;
        int returnCode = -1;
        InputStream is = null;

        Bundle params = new Bundle();
        params.putString("method", "precreate");
        params.putString("access_token", accessToken);

        LogUtil.logMessage(SystemModule.MODULE_BAIDU_EVENT, "cloudFilePreUpload");

        boolean tryUrlAgain = false;
        int retry = 0;
        do {

            try {
                url = new URL(panHost() + "/rest/2.0/xpan/file?" + UrlQueryBuilder.build(params));

                countCall();
                URLConnection connection = URLConnectionInstrumentation.openConnection(url.openConnection());

                HttpURLConnection conn = (HttpURLConnection) connection;
                conn.setRequestMethod("POST");
                String params2 = null;
                String blockList = null;
                {
                    blockList = buildBlockList(filePath, fileSize, result);
                    // The JSON block list is kept in the result because the create step must send
                    // the same list.
                    result.blockListJson = blockList;
                    params2 = buildPreCreateBody(remotePath, fileSize, blockList);
                }

                conn.setRequestProperty("User-Agent", "pan.baidu.com");
                conn.setUseCaches(false);
                conn.setAllowUserInteraction(false);
                conn.setConnectTimeout(60000);
                conn.setReadTimeout(60000);

                conn.setDoInput(true);
                conn.setDoOutput(true);

                conn.setRequestProperty("Content-Type", "text/plain; charset=UTF-8");

                OutputStreamWriter out = new OutputStreamWriter(conn.getOutputStream(), "UTF-8");
                out.write(params2);
                out.flush();
                out.close();
                returnCode = conn.getResponseCode();
                if (HttpURLConnection.HTTP_OK != returnCode) {
                    String errorMs = conn.getResponseMessage();
                    LogUtil.logMessage(moduleName, "response = " + returnCode);
                    LogUtil.logMessage(moduleName, "errorMsg = " + errorMs);
                } else {
                    LogUtil.logMessage(moduleName, "response = " + returnCode);
                    conn.getContentType();
                    is = conn.getInputStream();
                    JsonReader jsonReader = new JsonReader(new InputStreamReader((InputStream) conn.getContent()));
                    try {
                        while (jsonReader.hasNext()) {
                            jsonReader.beginObject();
                            String value = null;
                            while (jsonReader.hasNext()) {
                                String key = jsonReader.nextName();
                                switch (key) {
                                    case "errno":
                                        value = jsonReader.nextString();
                                        LogUtil.logMessage(moduleName, "errno = " + value);
                                        // errCode comes straight from errno. uploadFileParts goes
                                        // on only when it is 0.
                                        result.errCode = DateUtils.parseIntOrDefault(value);
                                        retry = handleErrno(retry, value, "cloudFilePreUpload");
                                        tryUrlAgain = retry > 0? true : false;
                                        break;
                                    case "path":
                                        value = jsonReader.nextString();
                                        LogUtil.logMessage(moduleName, "path = " + value);
                                        result.path = value;
                                        break;
                                    case "uploadid":
                                        value = jsonReader.nextString();
                                        LogUtil.logMessage(moduleName, "uploadid = " + value);
                                        result.uploadId = value;
                                        break;
                                    case "return_type":
                                        value = jsonReader.nextString();
                                        LogUtil.logMessage(moduleName, "return_type = " + value);
                                        result.returnType = DateUtils.parseIntOrDefault(value);
                                        break;
                                    // The array holds the indexes of the blocks the server still
                                    // wants. uploadFileParts uploads exactly these, and an empty
                                    // array means no block is sent before create.
                                    case "block_list":
                                        jsonReader.beginArray();
                                        LogUtil.logMessage(moduleName, "block_list = " + value);
                                        while (jsonReader.hasNext()) {
                                            if(result.blockIndexes != null) {
                                                result.blockIndexes.add(jsonReader.nextInt());
                                            }
                                        }
                                        jsonReader.endArray();
                                        break;
                                    case "request_id":
                                        value = jsonReader.nextString();
                                        LogUtil.logMessage(moduleName, "request_id = " + value);
                                        break;
                                    default:
                                        LogUtil.logMessage(moduleName, "token = " + key);
                                        value = jsonReader.nextString();
                                        LogUtil.logMessage(moduleName, "name = " + value);
                                        break;
                                }

                            }
                            jsonReader.endObject();
                        }
                        jsonReader.endArray();

                    } catch (IOException ex) {
                        String errm = ex.getLocalizedMessage();
                        LogUtil.logMessage(moduleName, "JsonReader exception : " + errm);
                    } catch (Exception ex) {
                        String errm = ex.getLocalizedMessage();
                        LogUtil.logMessage(moduleName, "JsonReader exception : " + errm);
                    }

                }
            } catch (IOException ex) {
                ex.printStackTrace();
            }
        }while (tryUrlAgain);


        return result;
    }

    /**
     * Looks up a local file by its short name in fileCache, listing the folder again only when the
     * name is missing and the cache is more than 300 s old. It returns the entry, null when the
     * name is missing from a fresh listing, or a FileInfo with errCode 500 when a refresh fails.
     * Example: with lastListTime 1000 and the time now 1200, the age is 200, so it returns null
     * without any network call; at 1400 it lists once and then looks again.
     */
    private FileInfo findRemoteFile(String realLocalFilePath) {
        List<String> contentList = new ArrayList<>();
        FileInfo file = null;

        String shortName = BookFileUtils.name(realLocalFilePath);
        LogUtil.logMessage(SystemModule.MODULE_BAIDU_EVENT, "cloudFileSearch : " + shortName);
        int loop = 0;
        do{
            file = fileCache.get(shortName);
            if(file == null){
                long now = System.currentTimeMillis() / 1000;
                long age = now - lastListTime;
                // Within 300 s of a listing, a miss is final and no request is made.
                if(age <= 300){
                    break;
                }
                //Cache expired or failed
                ++loop;
                boolean refresh = refreshFileList();
                if(refresh){
                    // After a successful refresh the loop looks again. The refresh set
                    // lastListTime to now, so a second miss ends at the age check with null.
                    continue;
                }
                else {
                    // A failed listing is reported as errCode 500, which syncFile maps to
                    // notifyStart and fetchFile to notifyFailed.
                    file = new FileInfo();
                    file.errCode = 500;
                    lastListTime = 0;
                    break;
                }
            }
            else{
                break;
            }
        } while (loop < 2);

        return file;
    }

    // Create remote file
    private UploadResult createRemoteFile(String realLocalFilePath , String pathIndropbox , String uploadId, String block_list, long fileSize){
        UploadResult result = new UploadResult();

        SystemModule moduleName = SystemModule.MODULE_BAIDU_EVENT;
        URL url = null;
        int returnCode = -1;
        InputStream is = null;

        Bundle params = new Bundle();
        params.putString("method", "create");
        params.putString("access_token", accessToken);

        LogUtil.logMessage(SystemModule.MODULE_BAIDU_EVENT, "cloudFileUploadCreate");

        boolean tryUrlAgain = false;
        int retry = 0;
        do {
            try {
                url = new URL(panHost() + "/rest/2.0/xpan/file?" + UrlQueryBuilder.build(params));

                countCall();
                URLConnection connection = URLConnectionInstrumentation.openConnection(url.openConnection());

                HttpURLConnection conn = (HttpURLConnection) connection;
                conn.setRequestMethod("POST");
                String params2 = null;
                String blockList = null;
                blockList = block_list;
                // The block list is passed through as given. buildCreateBody leaves the field out
                // when it is null.
                params2 = buildCreateBody(pathIndropbox, fileSize, uploadId, blockList);

                conn.setRequestProperty("User-Agent", "pan.baidu.com");
                conn.setUseCaches(false);
                conn.setAllowUserInteraction(false);
                conn.setConnectTimeout(60000);
                conn.setReadTimeout(60000);

                conn.setDoInput(true);
                conn.setDoOutput(true);

                conn.setRequestProperty("Content-Type", "text/plain; charset=UTF-8");

                OutputStreamWriter out = new OutputStreamWriter(conn.getOutputStream(), "UTF-8");
                out.write(params2);
                out.flush();
                out.close();
                returnCode = conn.getResponseCode();
                if (HttpURLConnection.HTTP_OK != returnCode) {
                    String errorMs = conn.getResponseMessage();
                    LogUtil.logMessage(moduleName, "response = " + returnCode);
                    LogUtil.logMessage(moduleName, "errorMsg = " + errorMs);
                } else {
                    LogUtil.logMessage(moduleName, "response = " + returnCode);
                    conn.getContentType();
                    is = conn.getInputStream();
                    JsonReader jsonReader = new JsonReader(new InputStreamReader((InputStream) conn.getContent()));
                    try {
                        while (jsonReader.hasNext()) {
                            jsonReader.beginObject();
                            String value = null;
                            while (jsonReader.hasNext()) {
                                String key = jsonReader.nextName();
                                switch (key) {
                                    case "errno":
                                        value = jsonReader.nextString();
                                        LogUtil.logMessage(moduleName, "errno = " + value);
                                        result.errCode = DateUtils.parseIntOrDefault(value);
                                        retry = handleErrno(retry, value, "cloudFileUploadCreate");
                                        tryUrlAgain = retry > 0? true : false;
                                        break;
                                    case "path":
                                        value = jsonReader.nextString();
                                        LogUtil.logMessage(moduleName, "path = " + value);
                                        result.path = value;
                                        break;
                                    case "uploadid":
                                        value = jsonReader.nextString();
                                        LogUtil.logMessage(moduleName, "uploadid = " + value);
                                        result.uploadId = value;
                                        break;
                                    case "return_type":
                                        value = jsonReader.nextString();
                                        LogUtil.logMessage(moduleName, "return_type = " + value);
                                        result.returnType = DateUtils.parseIntOrDefault(value);
                                        break;
                                    case "block_list":
                                        jsonReader.beginArray();
                                        LogUtil.logMessage(moduleName, "block_list = " + value);
                                        while (jsonReader.hasNext()) {
                                            if(result.blockIndexes != null) {
                                                result.blockIndexes.add(jsonReader.nextInt());
                                            }
                                        }
                                        jsonReader.endArray();
                                        break;
                                    case "request_id":
                                        value = jsonReader.nextString();
                                        LogUtil.logMessage(moduleName, "request_id = " + value);
                                        break;
                                    default:
                                        LogUtil.logMessage(moduleName, "token = " + key);
                                        value = jsonReader.nextString();
                                        LogUtil.logMessage(moduleName, "name = " + value);
                                        break;
                                }
                            }
                            jsonReader.endObject();
                        }
                        jsonReader.endArray();

                    } catch (IOException ex) {
                        String errm = ex.getLocalizedMessage();
                        LogUtil.logMessage(moduleName, "JsonReader exception : " + errm);
                    } catch (Exception ex) {
                        String errm = ex.getLocalizedMessage();
                        LogUtil.logMessage(moduleName, "JsonReader exception : " + errm);
                    }

                }
            } catch (IOException ex) {
                ex.printStackTrace();
            }
        }while (tryUrlAgain);


        return result;
    }

    // Upload one part
    private UploadResult uploadPart(String filePath ,String remotePath , long fileSize, String uploadId, int partseq){
        UploadResult result = new UploadResult();
        result.uploadId = uploadId;

        SystemModule moduleName = SystemModule.MODULE_BAIDU_EVENT;
        URL url = null;
        int returnCode = -1;
        InputStream is = null;

        Bundle params = new Bundle();
        params.putString("method", "upload");
        params.putString("access_token", accessToken);
        params.putString("type", "tmpfile");
        params.putString("path", remotePath);
        params.putString("uploadid", uploadId);
        params.putString("partseq", String.valueOf(partseq));

        LogUtil.logMessage(SystemModule.MODULE_BAIDU_EVENT, "cloudFileUploadPart");

        boolean tryUrlAgain = false;
        int retry = 0;
        do {
            try {
                url = new URL(pcsHost() + "/rest/2.0/pcs/superfile2?" + UrlQueryBuilder.build(params));

                countCall();
                URLConnection connection = URLConnectionInstrumentation.openConnection(url.openConnection());

                HttpURLConnection conn = (HttpURLConnection) connection;
                conn.setRequestMethod("POST");

                conn.setRequestProperty("User-Agent", "pan.baidu.com");
                conn.setUseCaches(false);
                conn.setAllowUserInteraction(false);
                conn.setConnectTimeout(60000);
                conn.setReadTimeout(60000);

                conn.setDoInput(true);
                conn.setDoOutput(true);

                // The 4194304-byte chunk size matches blockSize in buildBlockList, so partseq
                // selects the same block whose MD5 precreate sent.
                byte [] rawData = readFileChunk(filePath, partseq, 4194304);
                String boundary = ""+System.currentTimeMillis();		// 使用当前时间作为boundary
                conn.setRequestProperty("Content-Type", "multipart/form-data;charset=UTF-8;boundary="+boundary);
                DataOutputStream ds = new DataOutputStream(conn.getOutputStream());
                // When the chunk is null or empty, no file part is written and the body holds only
                // the closing boundary.
                if(rawData != null) {
                    if(rawData.length > 0) {
                        // multi-part form-data
                        ds.writeBytes("--" + boundary + "\r\n");
                        URLEncoder.encode(new File(remotePath).getName(), "utf-8");
                        // The part is named file, and its filename attribute is the literal text
                        // filename, not the book's name.
                        ds.writeBytes("Content-Disposition: form-data; name=\"file\"; filename=\"" + "filename" + "\"\r\n");
                        ds.writeBytes("Content-Type: application/octet-stream" + "\r\n");
                        ds.writeBytes("\r\n");
                        ds.write(rawData);
                        ds.writeBytes("\r\n");
                    }
                }

                // The closing delimiter adds two dashes after the boundary, as multipart framing
                // requires.
                ds.writeBytes("--" + boundary + "--" + "\r\n");
                ds.flush();
                ds.close();
                returnCode = conn.getResponseCode();
                if (HttpURLConnection.HTTP_OK != returnCode) {
                    String errorMs = conn.getResponseMessage();
                    LogUtil.logMessage(moduleName, "response = " + returnCode);
                    LogUtil.logMessage(moduleName, "errorMsg = " + errorMs);
                } else {
                    LogUtil.logMessage(moduleName, "response = " + returnCode);
                    conn.getContentType();
                    is = conn.getInputStream();
                    JsonReader jsonReader = new JsonReader(new InputStreamReader((InputStream) conn.getContent()));
                    try {
                        while (jsonReader.hasNext()) {
                            jsonReader.beginObject();
                            String value = null;
                            while (jsonReader.hasNext()) {
                                String key = jsonReader.nextName();
                                switch (key) {
                                    case "block_list":
                                        jsonReader.beginArray();
                                        LogUtil.logMessage(moduleName, "block_list = " + value);
                                        while (jsonReader.hasNext()) {
                                            if(result.blockIndexes != null) {
                                                result.blockIndexes.add(jsonReader.nextInt());
                                            }
                                        }
                                        jsonReader.endArray();
                                        break;
                                    case "errno":
                                        value = jsonReader.nextString();
                                        LogUtil.logMessage(moduleName, "errno = " + value);
                                        result.errCode = DateUtils.parseIntOrDefault(value);
                                        retry = handleErrno(retry, value, "cloudFileUploadPart");
                                        tryUrlAgain = retry > 0 ? true : false;
                                        break;
                                    case "path":
                                        value = jsonReader.nextString();
                                        LogUtil.logMessage(moduleName, "path = " + value);
                                        result.path = value;
                                        break;
                                    case "uploadid":
                                        value = jsonReader.nextString();
                                        LogUtil.logMessage(moduleName, "uploadid = " + value);
                                        result.uploadId = value;
                                        break;
                                    case "return_type":
                                        value = jsonReader.nextString();
                                        LogUtil.logMessage(moduleName, "return_type = " + value);
                                        result.returnType = DateUtils.parseIntOrDefault(value);
                                        break;
                                    // A response carrying md5 counts as success: errCode becomes 0
                                    // even if a nonzero errno was read earlier in the same object.
                                    case "md5":
                                        value = jsonReader.nextString();
                                        LogUtil.logMessage(moduleName, "md5 = " + value);
                                        result.errCode = 0;
                                        break;
                                    case "request_id":
                                        value = jsonReader.nextString();
                                        LogUtil.logMessage(moduleName, "request_id = " + value);
                                        break;
                                    default:
                                        LogUtil.logMessage(moduleName, "token = " + key);
                                        value = jsonReader.nextString();
                                        LogUtil.logMessage(moduleName, "name = " + value);
                                        break;
                                }
                            }
                            jsonReader.endObject();
                        }
                        jsonReader.endArray();

                    } catch (IOException ex) {
                        String errm = ex.getLocalizedMessage();
                        LogUtil.logMessage(moduleName, "JsonReader exception : " + errm);
                    } catch (Exception ex) {
                        String errm = ex.getLocalizedMessage();
                        LogUtil.logMessage(moduleName, "JsonReader exception : " + errm);
                    }
                }
            } catch (IOException ex) {
                ex.printStackTrace();
            }
        }while (tryUrlAgain);


        return result;
    }


    /**
     * Fetches a download link into toPath. The access token is appended to the first URL only, and
     * redirects are followed by hand until a URL repeats. A 200 response replaces the local file,
     * streams the body with progress callbacks and calls notifyComplete. Every failure path calls
     * notifyStart instead.
     */
    private void downloadToFile(DownloadInfo dfile, String toPath, Handler handler) {
        URL downurl = null;
        int returnCode = -1;
        InputStream is = null;

        if(dfile == null){
            return;
        }

        // Holds every URL requested in this call. A Location that is already in it ends the loop
        // instead of redirecting forever.
        HashSet<String> set = new HashSet<>();
        Bundle params = new Bundle();
        params.putString("access_token", accessToken);

        boolean tryUrlAgain = false;
        boolean nextSeg = false;
        String nextUrl = dfile.downloadUrl;
        do {
            // Cleared on each pass, so only the redirect branch can start another pass. An
            // IOException therefore ends the loop.
            tryUrlAgain = false;
            try {
                set.add(nextUrl);
                if(nextSeg){
                    downurl = new URL(nextUrl);
                }else {
                    // Chooses & or ? depending on whether the link already has a query string.
                    if (nextUrl.contains("?")) {
                        downurl = new URL(nextUrl + "&" + UrlQueryBuilder.build(params));
                    } else {
                        downurl = new URL(nextUrl + "?" + UrlQueryBuilder.build(params));
                    }
                }
                URLConnection connection = URLConnectionInstrumentation.openConnection(downurl.openConnection());
                HttpURLConnection conn = (HttpURLConnection) connection;
                conn.setRequestMethod("GET");
                conn.setRequestProperty("User-Agent", "pan.baidu.com");
                conn.setUseCaches(false);
                conn.setAllowUserInteraction(false);
                conn.setConnectTimeout(60000);
                conn.setReadTimeout(60000);
                conn.setDoInput(true);
                conn.setDoOutput(false);

                returnCode = conn.getResponseCode();
                // The four redirect statuses are handled here: the Location header becomes the
                // next URL.
                if ((returnCode == 301 ) || (returnCode == 302) || (returnCode == 307) || (returnCode == 303) ){
                    nextUrl = conn.getHeaderField("Location");
                    if (nextUrl == null){
                        LogUtil.logMessage(SystemModule.MODULE_BAIDU_EVENT, "Invalid redirect " + returnCode);
                        break;
                    }
                    // The query carries the access token, so only host and path are logged
                    String loggedUrl = downurl.getHost() + downurl.getPath();
                    LogUtil.logMessage(SystemModule.MODULE_BAIDU_EVENT, "continue with next part: " + loggedUrl);
                    if (set.contains(nextUrl)) {
                        LogUtil.logMessage(SystemModule.MODULE_BAIDU_EVENT, "Duplicate redirect " + loggedUrl);
                        notifyStart(toPath, handler);
                        break;
                    }

                    LogUtil.logMessage(SystemModule.MODULE_BAIDU_EVENT, "Response " + returnCode + ": redirect to " + loggedUrl);
                    tryUrlAgain = true;
                    // Redirect targets are requested exactly as given, without the token added
                    // again.
                    nextSeg = true;
                }else if (HttpURLConnection.HTTP_OK != returnCode) {
                    LogUtil.logMessage(SystemModule.MODULE_OPDSUTIL, "Error " + returnCode);
                    notifyStart(toPath, handler);
                    break;
                } else {
                    is = conn.getInputStream();
                    File downloadfile = new File(toPath);
                    // Any existing file at toPath is replaced, not appended to.
                    if (downloadfile.exists()) {
                        downloadfile.delete();
                    }
                    downloadfile.createNewFile();
                    // ownerOnly false makes the file readable and writable for all users as far as
                    // the file system allows.
                    downloadfile.setReadable(true, false);
                    downloadfile.setWritable(true, false);
                    FileOutputStream fos = new FileOutputStream(downloadfile);
                    byte[] buffer = new byte[8192];
                    int offset;
                    long sumLength = dfile.size;
                    // A size of 0 or less falls back to 100 so the progress division never divides
                    // by zero. The ratio can then go above 1: for example, 250 bytes read against
                    // 100 gives 2.5.
                    if(sumLength <= 0){
                        // Invalid length
                        sumLength = 100;
                    }
                    long readLength = 0;
                    try {
                        while ((offset = is.read(buffer)) != -1) {
                            fos.write(buffer, 0, offset);
                            fos.flush();
                            readLength += offset;
                            // The ratio is bytes read so far over the expected size. For example,
                            // a 10000-byte file reports 0.8192 after the first 8192-byte read.
                            notifyProgress(toPath, (double) ((readLength) / (double) sumLength), handler);
                        }
                        // Syncing to storage before notifyComplete means the data is written down
                        // by the time callers are told the download finished.
                        if (fos.getFD() != null) {
                            fos.getFD().sync();
                        }
                    } finally {
                        fos.flush();
                        fos.close();
                        is.close();
                    }
                    LogUtil.logMessage(SystemModule.MODULE_BAIDU_EVENT, "download complete, fileSize= " + downloadfile.length());
                    notifyComplete(toPath, handler);
                }
            } catch (IOException ex) {
                ex.printStackTrace();
                notifyStart(toPath, handler);
            }
        }while (tryUrlAgain);
        set.clear();
    }

    /**
     * Builds the form body for the delete call: async=0 for a file or async=2 for a directory,
     * then a JSON filelist with one path in the app folder. Example: "book.epub" gives
     * async=0&filelist=["<app folder>/book.epub"]. The path is not URL-encoded here.
     */
    private String buildDeleteParams(String localFilePath, boolean isDir) {
        String shortFileName = BookFileUtils.name(localFilePath);
        String params = "";
        if (isDir) {
            params += "async=2";
        } else {
            params += "async=0";
        }
        params += "&";
        params += "filelist=[\"";
        params += "/apps/myReader\u7535\u5b50\u4e66\u9605\u8bfb\u5668/" + shortFileName;
        params += "\"]";
        return params;
    }

    /**
     * Builds the URL-encoded form body for precreate. autoinit=1 and rtype=3 are sent as fixed
     * values. Example: a 10485760-byte file gives size=10485760. If UTF-8 were unsupported, the
     * exception would be caught and the body left partly built or null.
     */
    private String buildPreCreateBody(String toCloudFilePath, long fileSize, String block_list){
        String params = null;
        try {
            params = "path=" + URLEncoder.encode(toCloudFilePath, "utf-8");
            params += "&";
            params += "size=" + String.valueOf(fileSize);
            params += "&";
            params += "isdir=0";
            params += "&";
            params += "autoinit=1";
            params += "&";
            params += "rtype=3";
            params += "&";
            params += "block_list=" + URLEncoder.encode(block_list, "utf-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        return params;
    }

    /**
     * Builds the create body: the same fields as precreate without autoinit, plus uploadid.
     * uploadId must not be null, because URLEncoder.encode throws on null. block_list is optional.
     */
    private String buildCreateBody( String path, long fileSize,String uploadId, String block_list){
        String params = null;
        try {
            params = "path=" + URLEncoder.encode(path, "utf-8");
            params += "&";
            params += "size=" + String.valueOf(fileSize);
            params += "&";
            params += "isdir=0";
            params += "&";
            params += "rtype=3";
            params += "&";
            params += "uploadid=" + URLEncoder.encode(uploadId, "utf-8");
            if(block_list != null){
                params += "&";
                params += "block_list=" + URLEncoder.encode(block_list, "utf-8");
            }
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        return params;
    }

    /**
     * Refreshes the cached token from the SDK's token manager when both exist, and otherwise
     * returns the value last set by handleIntent, which may be null.
     */
    final String getAccessToken() {
        if(sdk != null){
            AccessTokenManager manager = sdk.getAccessTokenManager();
            if(manager != null){
                accessToken = manager.getAccessToken();
            }
        }
        return accessToken;
    }


    /**
     * Works like getAccessToken: the SDK's expiry time replaces the cached value when available.
     */
    final long getTokenExpiry() {
        if(sdk != null){
            AccessTokenManager manager = sdk.getAccessTokenManager();
            if(manager != null){
                tokenExpiry = manager.getExpireTime();
            }
        }
        return tokenExpiry;
    }

    /**
     * Creates the instance lazily on the first call, without locking.
     */
    public static BaiduCloudStorage getInstance(){
        if(instance == null){
            instance = new BaiduCloudStorage();
        }
        return instance;
    }

    @Override
    public int getVersion() {
        return 1;
    }

    @Override
    public void deleteFile(List<String> filesToDownload, Handler handler) {
        BackgroundThread.getInstance().post(()-> deleteFiles(filesToDownload, handler));
    }

    /**
     * Deletes each name in turn, reduced to its short name. The outcome of each delete is not
     * checked, and message 19 goes to the handler once all attempts have finished, whether they
     * succeeded or not.
     */
    private void deleteFiles(List files, Handler handler) {
        for (String name : (List<String>) files) {
            deleteRemoteFile(BookFileUtils.name(name));
        }
        if(handler != null){
            handler.sendEmptyMessage(19);
        }
    }

    @Override
    public boolean isLoggedIn() {
        return true;
    }

    @Override
    public boolean downloadFile(String localFilePath, String toLocalFile, Handler handler) {
        BackgroundThread.getInstance().post(()-> syncFile(localFilePath, toLocalFile, handler));
        return true;
    }

    /**
     * Queues the whole sync again through downloadFile, so a retry repeats the lookup, the link
     * request and the download.
     */
    private void retrySync(String localFilePath, String toLocalFile, Handler handler){
        downloadFile(localFilePath, toLocalFile, handler);
    }

    /**
     * Downloads the remote copy of a book. It finds the listing entry, gets a download link, and
     * streams the file to toLocalFile. If no link comes back, it lists the folder again and
     * retries once. An entry with errCode 500 leads to notifyStart, and a missing entry or any
     * other errCode leads to notifyCancel.
     */
    private void syncFile(String localFilePath, String toLocalFile, Handler handler){
        int loop = 0;
        do {
            FileInfo finfo = findRemoteFile(localFilePath);
            if (finfo != null && finfo.errCode == 0) {
                DownloadInfo info = getDownloadInfo(finfo);
                if(info == null || info.downloadUrl == null || info.downloadUrl.length() <= 0){
                    if(finfo.errCode == 31034) {
                        // try again
                        Runnable retry = () -> {
                            retrySync(localFilePath, toLocalFile, handler);
                        };
                        BackgroundThread.getInstance().postDelayed(retry, 60 * 1000);
                    }
                    else if(finfo.errCode == -6){
                        sendInvalidTokenBroadcast();
                        notifyStart(toLocalFile, handler);
                    }
                    else{
                        // On the first pass it lists again and retries. continue skips the reset
                        // below, so the loop condition sees 1 and the body runs once more; on the
                        // second pass it gives up with notifyStart.
                        if (loop == 0) {
                            LogUtil.logMessage(SystemModule.MODULE_CLOUD_SYNC_FSM, "Meta NO-MATCH, Update and try again!");
                            refreshFileList();
                            loop = 1; //try again
                            continue;
                        } else {
                            notifyStart(toLocalFile, handler);
                        }
                    }
                }
                else{
                    // A mismatch between the listing MD5 and the filemetas MD5 is only logged, and
                    // the download still goes ahead.
                    if(!info.md5.equals(finfo.md5)){
                        LogUtil.logMessage(SystemModule.MODULE_BAIDU_EVENT, "File md5 NO-MATCH");
                    }
                    if(FileUtils2.fileExists(toLocalFile)) {
                        FileUtils2.deleteFile(toLocalFile);
                    }
                    downloadToFile(info, toLocalFile, handler);
                }
            }
            else if(finfo != null && finfo.errCode == 500) {
                notifyStart(toLocalFile, handler);
            }
            else {
                notifyCancel(toLocalFile, handler);
            }
            // Every path that does not continue resets loop to 0, so the loop ends.
            loop = 0;
        } while (loop != 0);
    }

    /**
     * Queues an upload of localFilePath, with no handler, via uploadFile. Returns true for any
     * non-empty path, even one that does not exist.
     */
    @Override
    public boolean pushFile(String localFilePath) {
        boolean ok = false;

        if(localFilePath != null && localFilePath.length() > 0){
            BackgroundThread.getInstance().post(()-> uploadFileQuiet(localFilePath));
            ok = true;
        }

        return ok;
    }

    /**
     * Passes a null handler, so no upload messages are sent. uploadFile then queues the actual
     * upload as a separate task.
     */
    private void uploadFileQuiet(String localFilePath){
        uploadFile(localFilePath, null);
    }

    /**
     * Returns true for any non-empty path. A path that does not exist sends message 8 at once, the
     * same code as a finished upload, and nothing is uploaded. The existence check runs on the
     * calling thread, and the upload runs on the background thread.
     */
    @Override
    public boolean uploadFile(String localFilePath, Handler handler) {
        boolean ok = false;

        if(localFilePath != null && localFilePath.length() > 0){
            if(FileUtils2.fileExists(localFilePath)) {
                BackgroundThread.getInstance().post(() -> uploadFileParts(localFilePath, handler));
            }
            else{
                if(handler != null) {
                    handler.sendEmptyMessage(8);
                }
            }
            ok = true;
        }

        return ok;
    }

    /**
     * Runs the three upload steps in order: precreate, then the blocks the server asked for, then
     * create. The same remote path and uploadId must go to all three. Message 9 reports a failure
     * at any step, and message 8 reports success.
     */
    private void uploadFileParts(String localFilePath, Handler handler){
        String path = "/apps/myReader\u7535\u5b50\u4e66\u9605\u8bfb\u5668/";
        String remotePath = path + BookFileUtils.name(localFilePath);
        long fileSize = FileUtils2.getFileLength(localFilePath);
        UploadResult result = null;
        result = preCreateUpload(localFilePath, remotePath ,fileSize);

        // Handle failed preCreate
        if(result.errCode != 0){
            if(handler != null){
                handler.sendEmptyMessage(9);
            }
            return;
        }

        // Keep a copy
        String uploadId = result.uploadId;
        // The block list JSON and uploadId are copied out first, because result is overwritten by
        // each part upload.
        String blockListJson = result.blockListJson;

        int partIndex = -1;
        List<Integer> blockIndexes = result.blockIndexes;
        List<String> blockMd5s = result.blockMd5s;
        // Parts are uploaded in the server's order, and the loop stops at the first failure,
        // leaving that part's errCode in result so create is skipped. If the server listed no
        // blocks, result is still the successful precreate result and create runs directly.
        for(int blockIndex : blockIndexes){
            partIndex = blockIndex;
            result = uploadPart(localFilePath , remotePath, fileSize, uploadId, partIndex);

            if(result.errCode != 0){
                break;
            }
        }

        // Clears the index and MD5 lists returned by precreate now that the parts are done.
        blockIndexes.clear();
        blockMd5s.clear();

        if(result.errCode == 0){
            result = createRemoteFile(localFilePath ,remotePath , uploadId, blockListJson, fileSize);
        }
        // Handle failed create
        if(result.errCode != 0){
            if(handler != null){
                handler.sendEmptyMessage(9);
            }
            return;
        }

        // The cached listing lacks the new file, so the next lookup lists the folder again.
        lastListTime = 0;
        if(handler != null){
            handler.sendEmptyMessage(8);
        }
    }

    @Override
    public boolean fileExists(String filePath, Handler handler) {
        boolean ok = false;

        if(filePath != null && filePath.length() > 0){
            BackgroundThread.getInstance().post(()-> fetchFile(filePath, handler));
            ok = true;
        }

        return ok;
    }

    /**
     * A remote entry with errCode 0 means a copy already exists, which is reported as
     * notifyConflict. A missing entry, an errno other than 0 or a failed listing is reported as
     * notifyFailed.
     */
    private void fetchFile(String filePath, Handler handler) {
        FileInfo meta = findRemoteFile(filePath);
        if(meta == null || meta.errCode != 0) {
            notifyFailed(filePath,handler);
        } else{
            notifyConflict(filePath, handler);
        }
    }

    @Override
    public boolean authorize(Activity activity, Fragment ui, Handler handler) {
        this.activity = activity;
        this.handler = handler;

        LogUtil.logMessage(SystemModule.MODULE_BAIDU_EVENT, "signIn");
        TaskExecutor.getInstance().execute(()-> startSignIn());

        return true;
    }

    @Override
    public boolean handleIntent(Intent intent) {
        accessToken = intent.getStringExtra("ACCESS_TOKEN");
        tokenExpiry = intent.getLongExtra("TOKEN_EXPIRES", tokenExpiry);
        signInResult = intent.getIntExtra("SIGNIN_RESULT", 0);
        if(signInResult == 0){
            sendMessage(2001, 0);
        }
        else{
            sendMessage(2001, 1);
        }

        return true;
    }

    /**
     * Needs authorize to have set activity first, because the SDK object is built with it. The
     * callback gets this instance so it can deliver the result.
     */
    private void startSignIn(){
        sdk = new Baidu(appKey, activity);
        sdk.authorize(activity, autoLogin, showLoginUi, new SignInCallback(this));
    }

    @Override
    public void logout() {
        if (handler != null) {
            handler = null;
        }
    }

    /**
     * setPackage limits the broadcast to this app's own package. Before authorize there is no
     * activity and nothing is sent.
     */
    private void sendInvalidTokenBroadcast() {
        if(activity != null) {
            Intent intReturn = new Intent("android.intent.action.AT_INVALID");
            intReturn.setPackage(activity.getPackageName());
            activity.sendBroadcast(intReturn);
        }
    }

    /**
     * varA goes into arg1 and varB into what, so handleIntent's sendMessage(2001, 0) gives arg1
     * 2001 and what 0. Without a handler the call does nothing.
     */
    final void sendMessage(int varA, int varB){
        if(handler == null){
            return;
        }

        Message msg = new Message();
        msg.arg1 = varA;
        msg.what = varB;
        handler.sendMessage(msg);
    }

    /**
     * Requests filemetas for one fs_id with dlink=1 and returns the entry whose fsId matches, with
     * errCode set from errno. It returns null for a null argument, a failed request, or a response
     * without a matching entry.
     */
    DownloadInfo getDownloadInfo(FileInfo finfo) {
        if(finfo == null){
            return null;
        }
        Bundle params = new Bundle();
        params.putString("method", "filemetas");
        params.putString("access_token", accessToken);
        // fsids is a JSON array holding the single id, for example [12345].
        params.putString("fsids", "[" + finfo.fsId + "]");
        params.putString("thumb", "0");
        params.putString("dlink", "1");
        List<DownloadInfo> downFileList = new ArrayList<>();

        LogUtil.logMessage(SystemModule.MODULE_BAIDU_EVENT, "cloudFileDownloadLinkGet");

        boolean tryUrlAgain = false;
        int retry = 0;
        // Starts at 0 rather than -1, so a response without errno still counts as success on the
        // returned entry.
        int errCode = 0;
        DownloadInfo info = null;
        do {
            try {
                URL url = new URL(panHost() + "/rest/2.0/xpan/multimedia?" + UrlQueryBuilder.build(params));

                countCall();
                URLConnection connection = URLConnectionInstrumentation.openConnection(url.openConnection());

                HttpURLConnection conn = (HttpURLConnection) connection;
                conn.setRequestMethod("GET");

                conn.setRequestProperty("User-Agent", "pan.baidu.com");
                conn.setUseCaches(false);
                conn.setAllowUserInteraction(false);
                conn.setConnectTimeout(60000);
                conn.setReadTimeout(60000);
                conn.setDoInput(true);
                conn.setDoOutput(true);
                int returnCode = conn.getResponseCode();
                if (HttpURLConnection.HTTP_OK != returnCode) {
                    String errorMs = conn.getResponseMessage();
                    LogUtil.logMessage(SystemModule.MODULE_BAIDU_EVENT, "response = " + returnCode);
                    LogUtil.logMessage(SystemModule.MODULE_BAIDU_EVENT, "errorMsg = " + errorMs);
                } else {
                    LogUtil.logMessage(SystemModule.MODULE_BAIDU_EVENT, "response = " + returnCode);
                    conn.getContentType();
                    InputStream is = conn.getInputStream();
                    JsonReader jsonReader = new JsonReader(new InputStreamReader((InputStream) conn.getContent()));
                    try {
                        while (jsonReader.hasNext()) {
                            jsonReader.beginObject();
                            while (jsonReader.hasNext()) {
                                String name = jsonReader.nextName();
                                String value = null;
                                switch (name) {
                                    case "errno":
                                        value = jsonReader.nextString();
                                        LogUtil.logMessage(SystemModule.MODULE_BAIDU_EVENT, "errno = " + value);
                                        errCode = DateUtils.parseIntOrDefault(value);
                                        retry = handleErrno(retry, value, "cloudFileDownloadLinkGet");
                                        tryUrlAgain = retry > 0 ? true : false;
                                        break;
                                    case "names":
                                        jsonReader.beginObject();
                                        while (jsonReader.hasNext()) {
                                            String name2 = jsonReader.nextName();
                                            switch (name2) {
                                                default:
                                                    value = jsonReader.nextString();
                                                    LogUtil.logMessage(SystemModule.MODULE_BAIDU_EVENT, "names: name = " + name2 + ", value = " + value);
                                                    break;
                                            }
                                        }
                                        jsonReader.endObject();
                                        break;
                                    case "list":
                                        jsonReader.beginArray();
                                        while (jsonReader.hasNext()) {
                                            // A new DownloadInfo is made for each list element and
                                            // collected, so the match below can choose by fsId
                                            // even if several come back.
                                            info = new DownloadInfo();
                                            jsonReader.beginObject();
                                            while (jsonReader.hasNext()) {
                                                String name2 = jsonReader.nextName();
                                                switch (name2) {
                                                    case "fs_id":
                                                        value = jsonReader.nextString();
                                                        LogUtil.logMessage(SystemModule.MODULE_BAIDU_EVENT, "fs_id = " + value);
                                                        info.fsId = value;
                                                        break;
                                                    case "dlink":
                                                        value = jsonReader.nextString();
                                                        LogUtil.logMessage(SystemModule.MODULE_BAIDU_EVENT, "dlink = " + value);
                                                        info.downloadUrl = value;
                                                        break;
                                                    case "md5":
                                                        value = jsonReader.nextString();
                                                        LogUtil.logMessage(SystemModule.MODULE_BAIDU_EVENT, "md5 = " + value);
                                                        info.md5 = value;
                                                        break;
                                                    case "filename":
                                                        value = jsonReader.nextString();
                                                        LogUtil.logMessage(SystemModule.MODULE_BAIDU_EVENT, "filename = " + value);
                                                        info.name = value;
                                                        break;
                                                    case "size":
                                                        value = jsonReader.nextString();
                                                        LogUtil.logMessage(SystemModule.MODULE_BAIDU_EVENT, "size = " + value);
                                                        info.size = DateUtils.parseLongOrDefault(value);
                                                        break;
                                                    case "thumbs":
                                                        jsonReader.beginObject();
                                                        while (jsonReader.hasNext()) {
                                                            String name3 = jsonReader.nextName();
                                                            switch (name3) {

                                                                default:
                                                                    value = jsonReader.nextString();
                                                                    LogUtil.logMessage(SystemModule.MODULE_BAIDU_EVENT, "thumbs: name = " + name3 + ", value = " + value);
                                                                    break;
                                                            }
                                                        }
                                                        jsonReader.endObject();
                                                        break;
                                                    default:
                                                        value = jsonReader.nextString();
                                                        LogUtil.logMessage(SystemModule.MODULE_BAIDU_EVENT, "LIST: name = " + name2 + ", value = " + value);
                                                        break;
                                                }
                                            }
                                            jsonReader.endObject();
                                            downFileList.add(info);
                                        }
                                        jsonReader.endArray();
                                        break;
                                    case "contentlist":
                                        jsonReader.beginArray();
                                        while (jsonReader.hasNext()) {
                                            String name2 = jsonReader.nextName();
                                            switch (name2) {
                                                default:
                                                    LogUtil.logMessage(SystemModule.MODULE_BAIDU_EVENT, "contentlist: name = " + name2 + ", value = " + value);
                                                    break;
                                            }
                                        }
                                        jsonReader.endArray();
                                        break;
                                    default:
                                        LogUtil.logMessage(SystemModule.MODULE_BAIDU_EVENT, "token = " + name);
                                        LogUtil.logMessage(SystemModule.MODULE_BAIDU_EVENT, "name = " + jsonReader.nextString());
                                        break;
                                }

                            }
                            jsonReader.endObject();
                        }
                        jsonReader.endArray();
                    } catch (IOException ex) {
                        String errm = ex.getLocalizedMessage();
                        LogUtil.logMessage(SystemModule.MODULE_BAIDU_EVENT, "JsonReader exception : " + errm);
                    } catch (Exception ex) {
                        String errm = ex.getLocalizedMessage();
                        LogUtil.logMessage(SystemModule.MODULE_BAIDU_EVENT, "JsonReader exception : " + errm);
                    }
                }
            } catch (IOException ex) {
                ex.printStackTrace();
            }
        }while (tryUrlAgain);

        for(DownloadInfo iter : downFileList){
            // The match is by fs_id, not by name, so the entry returned is the one the listing
            // pointed to.
            if(iter.fsId.equals(finfo.fsId)){
                downFileList.clear();
                iter.errCode = errCode;
                return iter;
            }
        }
        return null;
    }

}
