/*
 * Computes MD5 digests as 32 lowercase hex characters, either of a string's UTF-8 bytes or of the
 * first part of a byte array. Both methods return null when the digest cannot be made.
 */
package com.elbelix.myreader.common;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class Md5Util {
    // 用来将字节转换成 16 进制表示的字符
    private static final char HEX_DIGITS[] = {'0', '1', '2', '3', '4', '5', '6',
            '7', '8', '9', 'a', 'b', 'c', 'd', 'e', 'f'};

    /**
     * Each byte becomes two characters, high nibble first: 0x3C gives "3c", so a 16-byte digest
     * gives 32 characters.
     */
    private static String bytesToHex(byte[] bytes) {
        char[] chars = new char[bytes.length * 2];
        int k = 0;
        for (byte byt : bytes) {
            // >>> binds tighter than &, and the mask keeps only four bits, so a negative byte such
            // as -1 still gives 'f' and 'f'.
            chars[k++] = HEX_DIGITS[byt >>> 4 & 0xf];
            chars[k++] = HEX_DIGITS[byt & 0xf];
        }
        return new String(chars);
    }

    /**
     * 对字符串进行md5编码
     */
    public static String md5(String content) {
        // A null input returns null instead of throwing.
        if (content == null) {
            return null;
        }
        try {
            MessageDigest md = MessageDigest.getInstance("MD5");
            md.update(content.getBytes("utf-8"));
            String md5 = bytesToHex(md.digest());
            return md5;
        } catch (NoSuchAlgorithmException | UnsupportedEncodingException e) {
        }
        return null;
    }

    /**
     * Hashes only bytes 0 to size-1; a size larger than the array makes update throw instead of
     * returning null.
     */
    public static String md5Partial(byte[] bytes, int size) {
        try {
            MessageDigest md = MessageDigest.getInstance("MD5");
            md.update(bytes, 0, size);
            String md5 = bytesToHex(md.digest());
            return md5;
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }
        return null;
    }
}
