/*
 * Holds a named list of LocalFileInfo entries and converts it to and from a comma-separated string
 * of paths: joinIds writes each entry's getPath(), and parseIds splits such a string and adds one
 * entry per non-empty piece.
 */
package app.cloud.drive;

import com.elbelix.myreader.ui.bookshelf.LocalFileInfo;

import java.util.ArrayList;
import java.util.List;

public class FileItemList {

    private List<LocalFileInfo> items = new ArrayList<>();
    private String name = "";

    public void addItem(LocalFileInfo _item) {
        // Recreates the list when setFiles stored null, so adding still works after it.
        if (items == null) {
            items = new ArrayList<>();
        }
        items.add(_item);
    }

    public String joinIds() {
        String rs = "";
        // Example: paths "a" and "b/c" give "a,b/c"; an empty list gives "".
        for(LocalFileInfo si : items) {
            if (rs.length() > 0) {
                rs += ",";
            }
            rs += si.getPath();
        }
        return rs;
    }

    public List<LocalFileInfo> getFiles() {
        return items;
    }

    public void setFiles(List<LocalFileInfo> files) {
        items = files;
    }

    public String getName() {
        return name;
    }

    public void parseIds(String ids) {
        if (ids == null) {
            return;
        }

        // Empty pieces are skipped, so "a,,b" or "a,b," adds only two entries; existing entries
        // are kept, not replaced.
        String[] strItems = ids.split(",");
        for(String spath : strItems) {
            if (spath == null || spath.length() == 0) {
                continue;
            }
            addItem(new LocalFileInfo(spath));
        }
    }

    public void addItems(List<LocalFileInfo> nDocs) {
        if (nDocs == null) {
            return;
        }
        for(LocalFileInfo docItem : nDocs) {
            addItem(docItem);
        }
    }

    public void setName(String _name) {
        name = _name;
    }

}
