/*
 * Answers requests whose URI ends in "..zip" with a zip archive of the named file or directory.
 * handle strips the suffix and decodes the path with decodeTarget, resolves it under rootDir,
 * refuses paths outside it with isInsideRoot, and returns 404 for missing ones. writeZip and
 * addToZip produce the archive while the server writes the response body, so nothing is staged on
 * disk and no length is sent.
 */
package app.net;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.apache.http.HttpException;
import org.apache.http.HttpRequest;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.entity.ContentProducer;
import org.apache.http.entity.EntityTemplate;
import org.apache.http.protocol.HttpContext;
import org.apache.http.protocol.HttpRequestHandler;

public class ZipDownloadHandler implements HttpRequestHandler
{
    private String rootDir;

    public ZipDownloadHandler(String rootDir)
    {
        this.rootDir = rootDir;
    }

    /** Whether file lies inside root (or is root); also used by FileDeleteHandler. */
    static boolean isInsideRoot(String root, File file) throws IOException
    {
        if (root == null || root.isEmpty())
        {
            return true;
        }
        // As in WebFileHandler, canonical paths make "/sd/books/../x" resolve to "/sd/x", which
        // lies outside "/sd/books".
        String base = new File(root).getCanonicalPath();
        String path = file.getCanonicalPath();
        String prefix = base.endsWith(File.separator) ? base : base + File.separator;
        return path.equals(base) || path.startsWith(prefix);
    }

    /**
     * The file path of a request URI that ends in a 5-character suffix ("..zip", "..del"): a '%'
     * not followed by two hex digits and a '+' are taken literally. Also used by FileDeleteHandler.
     */
    static String decodeTarget(String uri) throws UnsupportedEncodingException
    {
        // Example: "/a%20b.txt..zip" loses "..zip" to give "/a%20b.txt", which decodes to "/a
        // b.txt". Malformed escapes make URLDecoder throw IllegalArgumentException, which handle
        // turns into a 400.
        String target = uri.substring(0, uri.length() - 5);
        return URLDecoder.decode(target.replaceAll("%(?![0-9a-fA-F]{2})", "%25").replace("+", "%2B"), "utf-8");
    }

    private void writeZip(File file, OutputStream out) throws IOException
    {
        ZipOutputStream zos;
        try
        {
            zos = new ZipOutputStream(out);
            // The top entry is named after the file itself, so the archive holds "notes.txt" or
            // "books/..." rather than full paths. close writes the archive's central directory,
            // and an error from it is ignored.
            addToZip(zos, file, file.getName());
        }
        catch (IOException e)
        {
            throw e;
        }
        try
        {
            zos.close();
        }
        catch (IOException e)
        {
        }
    }

    private void addToZip(ZipOutputStream zos, File entry, String fullPath)
            throws IOException
    {
        // A file gets one entry with its bytes. A directory gets a "name/" entry, kept even when
        // empty, and then its children by recursion. A folder "books" holding "a.txt" and
        // "sub/b.txt" yields "books/", "books/a.txt", "books/sub/" and "books/sub/b.txt".
        if (!entry.isDirectory())
        {
            ZipEntry zi = new ZipEntry(fullPath);
            zos.putNextEntry(zi);

            FileInputStream fdi = new FileInputStream(entry);
            byte[] buf = new byte[1024 * 1024];
            while (true)
            {
                int n = fdi.read(buf);
                if (n == -1)
                {
                    break;
                }
                zos.write(buf, 0, n);
                zos.flush();
            }
            fdi.close();

            return;
        }

        File[] files = entry.listFiles();

        ZipEntry zi = new ZipEntry(fullPath + "/");
        zos.putNextEntry(zi);

        String dir = fullPath.length() == 0 ? "" : fullPath + "/";
        if ((files != null) && (files.length > 0))
        {
            for (File zipEntry : files)
            {
                addToZip(zos, zipEntry, dir + zipEntry.getName());
            }
        }
    }

    @Override
    public void handle(HttpRequest request, HttpResponse response, HttpContext context) throws HttpException, IOException
    {
        String target;
        try {
            target = decodeTarget(request.getRequestLine().getUri());
        } catch (IllegalArgumentException e) {
            response.setStatusCode(HttpStatus.SC_BAD_REQUEST);
            return;
        }

        final File file = new File(this.rootDir, target);
        if (!isInsideRoot(this.rootDir, file))
        {
            response.setStatusCode(HttpStatus.SC_FORBIDDEN);
            return;
        }
        if (!file.exists())
        {
            response.setStatusCode(HttpStatus.SC_NOT_FOUND);
            return;
        }
        EntityTemplate body = new EntityTemplate(new ContentProducer()
        {
            @Override
            public void writeTo(OutputStream output) throws IOException
            {
                writeZip(file, output);
            }
        });
        response.setStatusCode(HttpStatus.SC_OK);
        response.setHeader("Content-Type", "application/octet-stream");
        // The download name is the file name plus ".zip", as in "notes.txt.zip".
        response.addHeader("Content-Disposition", "attachment;filename=" + file.getName() + ".zip");
        response.addHeader("Location", target);
        response.setEntity(body);
    }
}
