// Stand-in for Huawei AGConnect APMS's BitmapFactoryInstrumentation (not served by any registry here): passes each call to BitmapFactory.
package com.huawei.agconnect.apms.instrument;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

/**
 * Direct pass-through to BitmapFactory that records no decode timing, unlike the instrumented APMS
 * calls.
 */
public class BitmapFactoryInstrumentation {
    private BitmapFactoryInstrumentation() {
    }

    public static Bitmap decodeFile(String pathName) {
        return BitmapFactory.decodeFile(pathName);
    }

    public static Bitmap decodeFile(String pathName, BitmapFactory.Options opts) {
        return BitmapFactory.decodeFile(pathName, opts);
    }

    public static Bitmap decodeByteArray(byte[] data, int offset, int length) {
        return BitmapFactory.decodeByteArray(data, offset, length);
    }

    public static Bitmap decodeByteArray(byte[] data, int offset, int length, BitmapFactory.Options opts) {
        return BitmapFactory.decodeByteArray(data, offset, length, opts);
    }
}
