// Stand-in for Huawei Drive Kit's File model (not served by any registry here): a Drive file's metadata.
package com.huawei.cloud.services.drive.model;

import java.util.List;

/**
 * Drive file metadata held in nullable fields, with chaining setters. toString prints only id,
 * file name, MIME type and size, and leaves out description, favorite and parent folders.
 */
public class File {
    private String id;
    private String fileName;
    private String mimeType;
    private String description;
    private Boolean favorite;
    private List<String> parentFolder;
    private Long size;

    public String getId() {
        return id;
    }

    public File setId(String id) {
        this.id = id;
        return this;
    }

    public String getFileName() {
        return fileName;
    }

    public File setFileName(String fileName) {
        this.fileName = fileName;
        return this;
    }

    public String getMimeType() {
        return mimeType;
    }

    public File setMimeType(String mimeType) {
        this.mimeType = mimeType;
        return this;
    }

    public String getDescription() {
        return description;
    }

    public File setDescription(String description) {
        this.description = description;
        return this;
    }

    public Boolean getFavorite() {
        return favorite;
    }

    public File setFavorite(Boolean favorite) {
        this.favorite = favorite;
        return this;
    }

    public List<String> getParentFolder() {
        return parentFolder;
    }

    public File setParentFolder(List<String> parentFolder) {
        this.parentFolder = parentFolder;
        return this;
    }

    public Long getSize() {
        return size;
    }

    public File setSize(Long size) {
        this.size = size;
        return this;
    }

    @Override
    public String toString() {
        return "{id=" + id + ", fileName=" + fileName + ", mimeType=" + mimeType + ", size=" + size + "}";
    }
}
