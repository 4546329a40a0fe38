/*
 * Describes a selectable background texture by id, display name and flags, and works out from the
 * id whether the texture is tiled. Equality and hashing use id, name and flags but not the derived
 * tiled value, so two records built from the same three arguments compare equal and hash alike.
 */
package com.elbelix.myreader.ui.bookshelf;

public class BackgroundTextureInfo {

    public String id;
    public String name;
    public boolean tiled;
    public int flags;

    public BackgroundTextureInfo(String id, String name, int flags) {
        this.id = id;
        this.name = name;
        this.flags = flags;
        // Example: "tx_paper" is tiled through the prefix, and "/sdcard/textures/a.png" is tiled
        // because "/textures/" occurs after index 0. "/textures/a.png" is not tiled, since its
        // match is at index 0. A null id throws a NullPointerException here.
        this.tiled = id.startsWith("tx_") || id.indexOf("/textures/") > 0;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        if (getClass() != obj.getClass())
            return false;
        BackgroundTextureInfo other = (BackgroundTextureInfo) obj;
        if (id == null) {
            if (other.id != null)
                return false;
        } else if (!id.equals(other.id))
            return false;
        if (name == null) {
            if (other.name != null)
                return false;
        } else if (!name.equals(other.name))
            return false;
        if (flags != other.flags)
        	return false;
        return true;
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        result = prime * result + ((id == null) ? 0 : id.hashCode());
        result = prime * result + ((name == null) ? 0 : name.hashCode());
        result = prime * result + flags; 
        return result;
    }

    @Override
    public String toString() {
        return "BackgroundTextureInfo[id=" + id + ", name=" + name + ", tiled="
                + tiled + "]";
    }
    

}
