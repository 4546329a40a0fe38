/*
 * Holds the fields of one netdisk upload reply as public mutable state. Each field starts at an
 * empty or default value, so a field the reply did not fill reads as empty rather than null.
 */
package cloudutil;

import java.util.ArrayList;
import java.util.List;

/**
 * Reply of a netdisk upload step (precreate, part upload, create). errCode stays -1 until the
 * server reports one; 0 means ok.
 */
public class UploadResult {
    public int errCode = -1;
    public String path = "";
    public String uploadId = "";
    public int returnType = 0;
    public String blockListJson = "";
    /** Part indexes the server asks for. */
    public List<Integer> blockIndexes = new ArrayList<>();
    /** MD5 of each 4 MiB block of the local file, in order. */
    public List<String> blockMd5s = new ArrayList<>();
}
