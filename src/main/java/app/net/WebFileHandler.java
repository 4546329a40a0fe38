/*
 * Serves a folder tree under rootPath over HTTP and accepts uploads into it. handle decodes the
 * request URI, resolves it under rootPath and rejects anything outside it. A GET on a directory
 * returns an HTML listing built by buildListingPage and appendFileRow, a GET on a readable file
 * streams it, and a missing /.wfs/ path falls back to the app's assets. A POST to a path that does
 * not exist is saved by saveUpload, which strips the multipart framing, writes to a ".tmp" file
 * and renames it, reporting bytes and completion to the given Handler. dbPaths, filled once from
 * the book list, decides whether a POST may replace an existing file.
 */
package app.net;

import android.content.Context;
import android.os.Handler;
import android.os.Message;

import com.elbelix.myreader.R;
import com.elbelix.myreader.common.FileUtils2;
import com.elbelix.myreader.common.LogUtil;
import com.elbelix.myreader.common.SystemModule;
import com.elbelix.myreader.ui.bookshelf.BookFileUtils;
import com.elbelix.myreader.ui.bookshelf.BookRecord;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLConnection;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpException;
import org.apache.http.HttpRequest;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.entity.AbstractHttpEntity;
import org.apache.http.entity.FileEntity;
import org.apache.http.entity.InputStreamEntity;
import org.apache.http.entity.StringEntity;
import org.apache.http.message.BasicHttpEntityEnclosingRequest;
import org.apache.http.protocol.HttpContext;
import org.apache.http.protocol.HttpRequestHandler;

public class WebFileHandler implements HttpRequestHandler
{
    /**
     * Upload messages sent to handler: MSG_UPLOAD_PROGRESS carries the bytes written so far in
     * arg1, and MSG_UPLOAD_DONE carries the saved target path in obj.
     */
    public static final int MSG_UPLOAD_DONE = 0x3;
    public static final int MSG_UPLOAD_PROGRESS = 0x2;
    private Context context;
    /**
     * Compared against File.getAbsolutePath() in handle, so an existing file counts as known only
     * when its absolute path is listed exactly.
     */
    private List<String> dbPaths = null;
    /**
     * Two-digit year, AM/PM marker and 12-hour clock, formatted in the default locale.
     */
    private SimpleDateFormat dateFormat = new SimpleDateFormat("yy-MM-dd ahh:mm");
    private Handler handler;
    private String pageTitle;
    private String rootPath;
    private String uploadDir;
    private String uploadLabel;
    private String downloadLabel;
    private String deleteLabel;

    public WebFileHandler(List<BookRecord> bookList, String rootPath, Context context, String uploadDir, Handler handler)
    {
        this.context = context;
        dbPaths = new ArrayList<String>();
        // A null book list leaves dbPaths empty rather than null, so every existing file that
        // receives a POST is treated as unknown and deleted.
        if (bookList != null) {
            for (BookRecord book : bookList)
            {
                dbPaths.add(book.fileName);
            }
        }
        this.rootPath = rootPath;
        this.pageTitle = "myReader Connection";
        this.uploadDir = uploadDir;
        this.handler = handler;
        // The labels are read once here, so context must be non-null at construction.
        uploadLabel = this.context.getResources().getString(R.string.upload_file);
        downloadLabel = this.context.getResources().getString(R.string.download_file);
        deleteLabel = this.context.getResources().getString(R.string.delete_file);
    }

    // escapes text for use inside HTML content and attribute values
    private static String escapeHtml(String text)
    {
        // Each of the five characters is replaced by its entity, so "a<b&c" becomes
        // "a&lt;b&amp;c"; a null text throws.
        StringBuilder sb = new StringBuilder(text.length());
        for (int i = 0; i < text.length(); i++)
        {
            char c = text.charAt(i);
            switch (c)
            {
                case '&':
                    sb.append("&amp;");
                    break;
                case '<':
                    sb.append("&lt;");
                    break;
                case '>':
                    sb.append("&gt;");
                    break;
                case '"':
                    sb.append("&quot;");
                    break;
                case '\'':
                    sb.append("&#39;");
                    break;
                default:
                    sb.append(c);
            }
        }
        return sb.toString();
    }

    // percent-encodes a file name for use as a link target
    private static String encodeName(String name)
    {
        try
        {
            // URLEncoder writes spaces as '+', but handle turns '+' into a literal plus before
            // decoding, so spaces must go out as %20: "my book.txt" links to "my%20book.txt".
            // Every Java platform must support UTF-8, so the fallback to the raw name is not
            // expected to run.
            return URLEncoder.encode(name, "UTF-8").replace("+", "%20");
        }
        catch (UnsupportedEncodingException e)
        {
            return name;
        }
    }

    private void appendFileRow(StringBuffer buf, File f)
    {
        // Directories never get a row, so the listing shows only plain files even though sortFiles
        // puts directories first.
        if (f.isDirectory())
        {
            return;
        }

        String name = f.getName();
        if (name != null && !name.isEmpty())
        {
            // The extension is the text after the last dot: "a.tar.gz" gives "gz", and a name
            // without a dot gives the whole name. The check below is case-sensitive, so
            // "photo.jpg" is hidden while "photo.JPG" is listed.
            String extension = name.substring(name.lastIndexOf('.') + 1);
            if (!extension.equals("jpeg") && !extension.equals("jpg") && !extension.equals("png"))
            {
                if (f.isDirectory())
                {
                    String displayName = f.getName();
                    return;
                }
                else
                {
                    String displayName = escapeHtml(f.getName());
                    String link = encodeName(f.getName());
                    String size = formatSize(f.length());

                    buf.append("<tr>\n");
                    buf.append("<td class=\"dataColumn\"><a ");
                    buf.append(" href=\"").append(link).append("\">").append(displayName).append("</a></td>\n");
                    buf.append("<td class=\"detailsColumn\">").append(size).append("</td>\n");
                    buf.append("<td class=\"detailsDateColumn\">").append(dateFormat.format(new Date(f.lastModified()))).append("</td>\n");
                    // Links are relative to the page URL. The "..zip" and "..del" suffixes are
                    // five characters long, which is what ZipDownloadHandler.decodeTarget strips
                    // to get the file path back.
                    buf.append("<td class=\"operateColumn\">")
                            .append("<span><a href=\"").append(link).append("..zip").append("\">").append(downloadLabel).append("</a></span>")
                            .append(" <span><a href=\"").append(link).append("..del").append("\">").append(deleteLabel).append("</a></span>")
                            .append("</td>\n");
                    buf.append("</tr>\n");
                }
            }
        }
    }

    private void appendUploadToolbar(StringBuffer buf)
    {
        if (buf == null)
        {
            return;
        }
        buf.append("<div style=\"margin:0 auto; width: 90% \">\n");
        buf.append("<span>\n");
        buf.append("<table id=\"table_fileop\"; class=\"table\" ;width=\"100%\">\n");
        buf.append("<tr class=\"header\";width=\"100%\">\n");
        // The upload link passes uploadDir to the page function js_upload_method; the progress
        // elements below start hidden at 0%.
        buf.append("<td class=\"files_op\";><a class=\"files_op\"; href=\"javascript:void(0)\"; ")
                .append("onclick=\"js_upload_method('").append(uploadDir).append("')\">")
                .append(uploadLabel)
                .append("</a></td>\n");
        buf.append("<td width=\"90px\";></td>\n");
        buf.append("<td width=\"80%\"; id=\"upload_progress\";>\n");
        buf.append("<div id=\"myProgress\"; style=\"display:none\";>\n");
        buf.append("<div id=\"myBar\">\n");
        buf.append("<div id=\"label\">0%</div>\n");
        buf.append("</div>\n");
        buf.append("</div>\n");
        buf.append("</td>\n");
        buf.append("</tr>\n");
        buf.append("</table>\n");
        buf.append("</span>\n");
        buf.append("</div>\n");
    }

    /**
     * The blank line (CRLF CRLF) that ends a multipart part's headers.
     */
    private static final byte[] HEADER_END = {'\r', '\n', '\r', '\n'};

    // like indexOfBytes(src, start, find), looking only at src[start..limit)
    public static int indexOfBytes(byte[] src, int start, int limit, byte[] find)
    {
        // A plain byte-by-byte search that returns the first match position j with j + find.length
        // <= limit, or -1. Example: in "ab\r\n\r\nxy" with start 0 and limit 8, HEADER_END is
        // found at 2. No null or bounds checks are made, so limit must not exceed src.length, and
        // an empty find matches at start.
        for (int j = start; j + find.length <= limit; j++)
        {
            int i = 0;
            while (i < find.length && src[j + i] == find[i])
            {
                i++;
            }
            if (i == find.length)
            {
                return j;
            }
        }
        return -1;
    }

    public static int indexOfBytes(byte[] src, int start, byte[] find)
    {
        // Returns -1 for a null array, a start at or past the end, or a pattern longer than src.
        // Otherwise it runs the same search as the bounded overload, with the array length as the
        // limit.
        if (src == null || src.length <= start || find == null || src.length < find.length)
        {
            return -1;
        }
        for (int j = start; j < src.length && src.length >= find.length + j; j++)
        {
            int i = 0;
            for (; i < find.length; i++)
            {
                if (src[j + i] != find[i])
                {
                    break;
                }
            }
            if (i == find.length)
            {
                return j;
            }
        }
        return -1;
    }

    private StringEntity buildListingPage(File f, String target) throws UnsupportedEncodingException
    {
        StringBuffer buf = new StringBuffer();
        // The icon, stylesheets and scripts are requested by absolute /.wfs/ paths, which handle
        // serves from the folder or, failing that, from the app's assets.
        buf.append("<html>\n<head>\n<meta http-equiv=\"Content-Type\" content=\"text/html; charset=UTF-8\">\n");
        buf.append("<title>").append(pageTitle + "</title>\n");
        buf.append("<link rel=\"shortcut icon\" href=\"/.wfs/img/application.png\">\n");
        buf.append("<link rel=\"stylesheet\" type=\"text/css\" href=\"/.wfs/css/wsf.css\">\n");
        buf.append("<link rel=\"stylesheet\" type=\"text/css\" href=\"/.wfs/css/examples.css\">\n");
        buf.append("<script type=\"text/javascript\" src=\"/.wfs/js/jquery-1.7.2.min.js\"></script>\n");
        buf.append("<script type=\"text/javascript\" src=\"/.wfs/js/jquery-impromptu.4.0.min.js\"></script>\n");
        buf.append("<script type=\"text/javascript\" src=\"/.wfs/js/wsf.js\"></script>\n");
        buf.append("</head>\n<body>\n");
        buf.append("<h1 id=\"header\">\n").append(pageTitle + "</h1>\n");

        appendUploadToolbar(buf);

        buf.append("<div style=\"margin:0 auto; width: 90% \">\n");
        buf.append("<table id=\"table\" class=\"table\">\n");
        buf.append("<tr class=\"header\">\n<td class=\"firstheader\"; >文件名</td>\n");
        buf.append("<td class=\"fixwidthheader\";>大小</td>\n");
        buf.append("<td class=\"header\";>修改日期</td>\n");
        buf.append("<td class=\"operateheader\";align=\"center\";>操作</td>\n</tr>\n");

        // link to the parent directory unless at the root
        if (!isAtRoot(f.getAbsolutePath(), rootPath))
        {
            // The href ".." sends the browser one level up from the current page URL; the row is
            // left out when isAtRoot finds the directory is rootPath itself.
            buf.append("<tr>\n");
            buf.append("<td class=\"dataColumn\"><a class=\"icon up\" href=\"..\">[上级目录]</a></td>\n");
            buf.append("<td></td>\n");
            buf.append("<td></td>\n");
            buf.append("<td></td>\n");
            buf.append("</tr>\n");
        }

        // listFiles returns null for an unreadable directory or an I/O error, which yields a
        // listing with headers only.
        File[] files = f.listFiles();
        if (files != null)
        {
            sortFiles(files);

            for (File child : files)
            {
                appendFileRow(buf, child);
            }
        }
        buf.append("</table>\n</div>\n");
        buf.append("</body>\n</html>");
        return new StringEntity(buf.toString(), "UTF-8");
    }

    private String formatSize(long size)
    {
        // Locale.US keeps the decimal point a dot. For example, 1023 gives "1023 B", 1536 gives
        // "1.50 KB" and 5242880 gives "5.00 MB"; the GB limit 1024*1024*1024 still fits in an int.
        if (size < 1024)
        {
            return size + " B";
        }
        else if (size < 1024 * 1024)
        {
            return String.format(java.util.Locale.US, "%.2f KB", size / 1024.0);
        }
        else if (size < 1024 * 1024 * 1024)
        {
            return String.format(java.util.Locale.US, "%.2f MB", size / (1024.0 * 1024));
        }
        else
        {
            return String.format(java.util.Locale.US, "%.2f GB", size / (1024.0 * 1024 * 1024));
        }
    }

    public static boolean isWfsPath(File f)
    {
        // A directory gets a trailing slash first, so "/root/.wfs" itself matches as well as
        // anything below it.
        String absPath = f.isDirectory() ? f.getAbsolutePath() + "/" : f.getAbsolutePath();
        if (absPath.indexOf("/.wfs/") == -1)
        {
            return false;
        }
        return true;
    }

    private boolean isAtRoot(String absPath, String rootPath)
    {
        // Looks only at what follows rootPath, assuming absPath begins with it. With root
        // "/sd/books", the root itself leaves "" and a trailing slash leaves "/", and both count
        // as root. "/sd/books/a" leaves "/a" and is not root.
        String suffix = absPath.substring(rootPath.length(), absPath.length());
        if (suffix.length() >= 2)
        {
            return false;
        }
        else if (suffix.length() != 1)
        {
            return true;
        }
        else if (suffix.equals("/"))
        {
            return true;
        }
        else
        {
            return false;
        }
    }

    private static boolean isInsideRoot(String root, File file) throws IOException
    {
        if (root == null || root.isEmpty())
        {
            return true;
        }
        // Canonical paths resolve ".." and symbolic links before comparing. The separator added to
        // the prefix keeps "/sd/books2" from counting as inside "/sd/books". A null or empty root
        // allows every path.
        String base = new File(root).getCanonicalPath();
        String path = file.getCanonicalPath();
        String prefix = base.endsWith(File.separator) ? base : base + File.separator;
        return path.equals(base) || path.startsWith(prefix);
    }

    private void notifyUploadDone(String info)
    {
        if (handler != null)
        {
            // Messages are delivered on the thread that owns handler; without a handler,
            // completion and progress are simply not reported.
            Message msg = new Message();
            msg.what = MSG_UPLOAD_DONE;
            msg.obj = info;
            handler.sendMessage(msg);
        }
    }

    private void notifyProgress(int fileLen)
    {
        if (handler != null)
        {
            Message msg = new Message();
            msg.what = MSG_UPLOAD_PROGRESS;
            msg.arg1 = fileLen;
            handler.sendMessage(msg);
        }
    }

    private void sortFiles(File[] files)
    {
        Arrays.sort(files, new Comparator<File>()
        {
            @Override
            public int compare(File lhs, File rhs)
            {
                // Directories sort before files; otherwise full paths compare ignoring case, which
                // for entries of one folder orders them by name.
                if (lhs.isDirectory() && !rhs.isDirectory())
                {
                    return -1;
                }
                else if (!lhs.isDirectory() && rhs.isDirectory())
                {
                    return 1;
                }
                else
                {
                    return lhs.toString().compareToIgnoreCase(rhs.toString());
                }
            }
        });
    }

    /**
     * Returns true only when the data was fully written and renamed. With paramName it expects a
     * multipart body whose first part is the file. State 0 waits for that part's headers, state 1
     * copies its content, and state 2 means the closing delimiter was found. Only the first part
     * is saved, and nothing after its delimiter is read in the loop.
     */
    private boolean saveUpload(InputStream is, String target, String paramName) throws IOException
    {
        byte[] buf = new byte[1024 * 1024];
        // Data goes to target + ".tmp", and only a successful upload is renamed to target, so a
        // failed one never shows under the real name. A leftover temporary file is removed first.
        String tmpName = target + ".tmp";
        FileUtils2.deleteFile(tmpName);

        FileOutputStream fos = null;

        int n = 0;
        boolean error = false;
        String errorMessage = "";
        int total = 0;
        int state = 0;
        int end = -1;
        // The part ends at CRLF "--" boundary. Bytes that could be the start of it are held back
        // (moved to the front of buf) until the next read, so a boundary split across reads is
        // still found, and only the n bytes read are searched.
        byte[] delimiter = (null == paramName) ? null : ("\r\n--" + paramName).getBytes();
        // Bytes held back from the last read, already moved to the front of buf; each read appends
        // after them.
        int held = 0;
        try
        {
            fos = new FileOutputStream(tmpName);
            while ((n = is.read(buf, held, buf.length - held)) != -1)
            {
                n += held;
                held = 0;
                int start = 0;
                if (state == 0 && null != paramName)
                {
                    //抓取到尾部标志为 0d 0a 0d 0a
                    end = indexOfBytes(buf, 0, n, HEADER_END);
                    if (end < 0)
                    {//part headers not complete yet: keep them and read on
                        // A full 1 MiB buffer without the blank line cannot gain more room, so the
                        // upload fails instead of looping.
                        if (n == buf.length)
                        {
                            throw new IOException("part headers too long");
                        }
                        held = n;
                        continue;
                    }
                    // Example: headers ending at index 120 put the first content byte at 124.
                    start = end + HEADER_END.length;
                    state = 1;
                }
                if (null == paramName)
                {//没有paramName，直接写入所有字节
                    fos.write(buf, 0, n);
                    fos.flush();
                    total += n;
                    notifyProgress(total);
                }
                else
                {//查找paramName，写入两者之间的内容
                    // Searched only from start to n, so part headers and stale bytes past n are
                    // never matched.
                    int boundaryPos = indexOfBytes(buf, start, n, delimiter);
                    if (boundaryPos != -1)
                    {//找到paramName，去掉前面的'\r\n--'即为尾部
                        fos.write(buf, start, boundaryPos - start);
                        fos.flush();
                        total += (boundaryPos - start);
                        notifyProgress(total);
                        state = 2;
                        break;
                    }
                    //没有找到，写入除可能是paramName开头的字节以外的所有字节
                    held = Math.min(delimiter.length - 1, n - start);
                    fos.write(buf, start, n - start - held);
                    fos.flush();
                    total += (n - start - held);
                    notifyProgress(total);
                    System.arraycopy(buf, n - held, buf, 0, held);
                }
                //give time to other threads
                try
                {
                    // An interruption marks the upload as failed, but the loop carries on reading.
                    Thread.sleep(0);
                }
                catch (InterruptedException e)
                {
                    e.printStackTrace();
                    error = true;
                }
            }
            if (null != paramName && state != 2)
            {
                // This also covers a stream that ended before the part headers were complete.
                error = true;
                errorMessage += "closing boundary not found";
            }
            fos.flush();
            fos.close();
            is.close();
        }
        catch (IOException e)
        {
            e.printStackTrace();
            error = true;
            errorMessage += e.getLocalizedMessage();
        }
        catch (Exception e)
        {
            e.printStackTrace();
            error = true;
            errorMessage += e.getLocalizedMessage();
        }

        if (!error)
        {
            // The completion message is sent only after renameFile returns, and it carries the
            // target path.
            BookFileUtils.renameFile(new File(tmpName), new File(target));
            notifyUploadDone(target);
        }
        else
        {
            // the rest of the body is read off (close does it) so the connection stays usable
            try { if (fos != null) fos.close(); is.close(); } catch (IOException e) { }
            FileUtils2.deleteFile(tmpName);
            String message = "Exception Found " + errorMessage;
        }
        return !error;
    }

    @Override
    public void handle(HttpRequest req, HttpResponse resp, HttpContext context)
            throws HttpException, IOException
    {
        String target = req.getRequestLine().getUri();
        if (target == null)
        {
            return;
        }

        try
        {
            // A '%' not followed by two hex digits becomes %25 and '+' becomes %2B, so both
            // survive decoding literally. "50%+off.txt" goes through "50%25%2Boff.txt" and decodes
            // back to "50%+off.txt" instead of failing or turning '+' into a space. Any remaining
            // malformed input ends in a 403.
            target = target.replaceAll("%(?![0-9a-fA-F]{2})", "%25").replace("+", "%2B");
            target = URLDecoder.decode(target, "UTF-8");
        }
        catch (Exception ex)
        {
            LogUtil.logMessage(SystemModule.MODULE_BOOKSHELF, "上传文件名（" + target + "）URL解码异常!");
            resp.setStatusCode(HttpStatus.SC_FORBIDDEN);
            StringEntity entity = new StringEntity("<html><body><h1>文件名包含非法字符</h1></body></html>", "UTF-8");
            resp.setHeader("Content-Type", "text/html");
            resp.setEntity(entity);
            return;
        }

        // The decoded target, which starts with '/', is taken as a path under rootPath.
        File file = new File(rootPath, target);

        if (!isInsideRoot(rootPath, file))
        {
            // Paths that resolve outside rootPath, for example through "..", are refused before
            // anything is read, deleted or written.
            resp.setStatusCode(HttpStatus.SC_FORBIDDEN);
            StringEntity entity = new StringEntity("<html><body><h1>Error 403, access denied.</h1></body></html>", "UTF-8");
            resp.setHeader("Content-Type", "text/html");
            resp.setEntity(entity);
            return;
        }

        // The page's own files (/.wfs/...) come from the app's assets when the served folder has
        // no copy of them (only <root>/books/.wfs is filled at start; fonts and Download are not).
        if (!file.exists() && target.startsWith("/.wfs/") && req.getRequestLine().getMethod().equals("GET"))
        {
            try
            {
                // "/.wfs/css/wsf.css" maps to the asset "wfs/css/wsf.css". The length -1 marks the
                // size as unknown, and a name without a known type is sent as
                // application/octet-stream.
                InputStream asset = this.context.getAssets().open("wfs/" + target.substring("/.wfs/".length()));
                String assetType = URLConnection.guessContentTypeFromName(target);
                InputStreamEntity assetBody = new InputStreamEntity(asset, -1);
                assetBody.setContentType(assetType == null ? "application/octet-stream" : assetType);
                resp.setStatusCode(HttpStatus.SC_OK);
                resp.setEntity(assetBody);
                return;
            }
            catch (IOException e)
            {
                // not among the assets either: answered below like any missing file
            }
        }

        String message = "";
        message = ("Process request: " + req.toString());
        message = ("Process request: METHOD = " + req.getRequestLine().getMethod());

        if (file.exists() && req.getRequestLine().getMethod().equals("POST"))
        {
            // For a POST on an existing path, a path missing from dbPaths is deleted so the upload
            // below replaces it. A listed path is kept, and the request falls through to the read
            // branches, returning the file instead of saving. delete() fails on a non-empty
            // directory, which then stays and is likewise answered as a read.
            if (dbPaths != null)
            {
                if (!dbPaths.contains(file.getAbsolutePath()))
                {
                    message = ("file " + file.getAbsolutePath() + " not in db, delete it!");
                    file.delete();
                }
                else
                {
                    message = ("file " + file.getAbsolutePath() + " exist in db, skip it!");
                }
            }
        }

        if (!file.exists())
        {
            //上传文件
            if (req.getRequestLine().getMethod().equals("POST"))
            {
                // A request with a body is expected to arrive as BasicHttpEntityEnclosingRequest;
                // any other type throws ClassCastException here.
                BasicHttpEntityEnclosingRequest entityReq = (BasicHttpEntityEnclosingRequest) req;
                HttpEntity entity = entityReq.getEntity();
                InputStream is = entity.getContent();
                long length = entity.getContentLength();
                Header header = entity.getContentType();
                // From "multipart/form-data; boundary=XYZ" this picks XYZ, which saveUpload turns
                // into the delimiter "\r\n--XYZ".
                NameValuePair boundary = (header == null || header.getElements().length == 0) ? null : header.getElements()[0].getParameterByName("boundary");
                if (boundary == null || boundary.getValue() == null || boundary.getValue().isEmpty())
                {
                    resp.setStatusCode(HttpStatus.SC_BAD_REQUEST);
                    resp.setHeader("Content-Type", "text/html");
                    resp.setEntity(new StringEntity("<html><body><h1>Error 400, multipart/form-data with a boundary expected.</h1></body></html>", "UTF-8"));
                    return;
                }
                String paramName = boundary.getValue();

                int sl = is.available();
                message = ("StreamLength = " + sl + ", Write to file " + file.getPath());
                // A failed save answers 500; success answers 200 with an empty body.
                if (!saveUpload(is, file.getPath(), paramName))
                {
                    resp.setStatusCode(HttpStatus.SC_INTERNAL_SERVER_ERROR);
                    resp.setHeader("Content-Type", "text/html");
                    resp.setEntity(new StringEntity("<html><body><h1>Error 500, the upload could not be saved.</h1></body></html>", "UTF-8"));
                    return;
                }

                resp.setStatusCode(HttpStatus.SC_OK);
                resp.setHeader("Content-Type", "text/html");
                resp.setEntity(new StringEntity(""));
            }
            else
            {
                // A request other than POST for a missing path gets 403, not 404.
                resp.setStatusCode(HttpStatus.SC_FORBIDDEN);
                StringEntity entity = new StringEntity("<html><body><h1>Error 403, access denied.</h1></body></html>", "UTF-8");
                resp.setHeader("Content-Type", "text/html");
                resp.setEntity(entity);
            }
            return;
        }

        // An existing but unreadable path also ends in 403.
        if (file.canRead())
        {
            message = ("Process request: target = " + target);
            resp.setStatusCode(HttpStatus.SC_OK);
            AbstractHttpEntity body = null;
            if (file.isDirectory())
            {
                body = buildListingPage(file, target);
                resp.setHeader("Content-Type", "text/html");
            }
            else
            {
                // A known type gets "; charset=UTF-8" appended, as in "text/plain; charset=UTF-8".
                // Unknown names are sent as application/octet-stream without a charset.
                String mimeType = URLConnection.guessContentTypeFromName(file.getAbsolutePath());
                if (mimeType == null)
                {
                    mimeType = "application/octet-stream";
                }
                else
                {
                    mimeType += "; charset=UTF-8";
                }
                // FileEntity streams the file from disk when the response is written.
                body = new FileEntity(file, mimeType);
                resp.setHeader("Content-Type", mimeType);
            }
            resp.setEntity(body);
            message = ("Return Response: " + resp.toString());
        }
        else
        {
            message = ("Process request: target = " + target + ", not readable!");
            resp.setStatusCode(HttpStatus.SC_FORBIDDEN);
            StringEntity entity = new StringEntity("<html><body><h1>Error 403, access denied.</h1></body></html>", "UTF-8");
            resp.setHeader("Content-Type", "text/html");
            resp.setEntity(entity);
        }
    }
}
