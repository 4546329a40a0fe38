/*
 * Serves delete requests over HTTP. handle decodes the request path with
 * ZipDownloadHandler.decodeTarget and resolves it under rootDir. It refuses anything outside the
 * root, and the root itself. It then removes the file or the whole folder tree through
 * deleteRecursively and redirects to the listing of the containing folder. Each failing check
 * answers with a small HTML page through reply and stops, so the checks run in a fixed order: 400
 * for an undecodable name, then 403, 404 and 500.
 */
package app.net;

import java.io.File;
import java.io.IOException;

import org.apache.http.HttpException;
import org.apache.http.HttpRequest;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.entity.StringEntity;
import org.apache.http.protocol.HttpContext;
import org.apache.http.protocol.HttpRequestHandler;

/**
 * Deletes the file or folder named by a request URI ending in "..del", then sends the browser back
 * to the listing of its folder. Like ZipDownloadHandler, it only acts inside the root: a path
 * outside it, or the root itself, gets 403.
 */
public class FileDeleteHandler implements HttpRequestHandler
{
    /**
     * Every target is resolved against this folder, and it is also the base for both the
     * inside-root check and the root check.
     */
    private String rootDir;

    public FileDeleteHandler(String rootDir)
    {
        this.rootDir = rootDir;
    }

    /**
     * A null or empty root counts as matching every file, so with no root set every delete gets
     * 403. Otherwise canonical paths are compared, so forms such as "a/.." and links that resolve
     * to the root also count as the root.
     */
    private static boolean isRoot(String root, File file) throws IOException
    {
        return root == null || root.isEmpty() || new File(root).getCanonicalPath().equals(file.getCanonicalPath());
    }

    /**
     * Only the parent is canonicalised, and the entry's canonical form is then compared with its
     * absolute form; the two differ only when the last name is itself a link. Example: with /r/a
     * linking to /r/b, the canonical /r/b differs from /r/a, so the result is true. An IOException
     * also counts as a link, so doubtful entries are never descended into.
     */
    private static boolean isSymlink(File file)
    {
        try
        {
            File parent = file.getParentFile();
            File inParent = parent == null ? file : new File(parent.getCanonicalFile(), file.getName());
            return !inParent.getCanonicalFile().equals(inParent.getAbsoluteFile());
        }
        catch (IOException e)
        {
            return true;
        }
    }

    private static boolean deleteRecursively(File file)
    {
        File[] children = file.listFiles();
        // Descends only into real folders, so a linked folder is removed as a link and what it
        // points to is left alone. listFiles gives null for plain files and unreadable folders,
        // which skips the loop.
        if (children != null && !isSymlink(file))
        {
            for (File child : children)
            {
                deleteRecursively(child);
            }
        }
        // The results of the child deletes are not checked, but any child left behind makes this
        // final delete of the folder fail, so false still surfaces.
        return file.delete();
    }

    private static void reply(HttpResponse response, int status, String text) throws IOException
    {
        response.setStatusCode(status);
        response.setHeader("Content-Type", "text/html");
        response.setEntity(new StringEntity("<html><body><h1>" + text + "</h1></body></html>", "UTF-8"));
    }

    @Override
    public void handle(HttpRequest request, HttpResponse response, HttpContext context) throws HttpException, IOException
    {
        String uri = request.getRequestLine().getUri();
        String target;
        try
        {
            // An invalid encoding throws IllegalArgumentException and is answered with 400 before
            // the file system is touched.
            target = ZipDownloadHandler.decodeTarget(uri);
        }
        catch (IllegalArgumentException e)
        {
            reply(response, HttpStatus.SC_BAD_REQUEST, "Error 400, bad file name.");
            return;
        }

        final File file = new File(this.rootDir, target);
        // This check runs before the existence check, so a path outside the root answers 403
        // whether or not it exists.
        if (!ZipDownloadHandler.isInsideRoot(this.rootDir, file) || isRoot(this.rootDir, file))
        {
            reply(response, HttpStatus.SC_FORBIDDEN, "Error 403, access denied.");
            return;
        }
        if (!file.exists())
        {
            reply(response, HttpStatus.SC_NOT_FOUND, "Error 404, file not found.");
            return;
        }
        // A folder that was only partly deleted also ends here with 500, and whatever was removed
        // stays removed.
        if (!deleteRecursively(file))
        {
            reply(response, HttpStatus.SC_INTERNAL_SERVER_ERROR, "Error 500, the file could not be deleted.");
            return;
        }
        // Back to the listing of the folder that held the file (the URI is still encoded).
        String folder = uri.substring(0, uri.lastIndexOf('/') + 1);
        // Example: a URI of /docs/old.txt..del gives /docs/ as the redirect target. A URI with no
        // slash gives an empty string, which falls back to /.
        response.setStatusCode(HttpStatus.SC_MOVED_TEMPORARILY);
        response.setHeader("Location", folder.isEmpty() ? "/" : folder);
    }
}
