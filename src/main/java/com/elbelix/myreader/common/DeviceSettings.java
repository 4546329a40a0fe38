/*
 * Shared display constants, plus the platform SDK level, which is computed once and cached.
 */
package com.elbelix.myreader.common;

import android.graphics.Bitmap;
import android.os.Build;

public class DeviceSettings {
  public static final Bitmap.Config bitmapConfig = Bitmap.Config.ARGB_8888;

  public final static Integer defaultSize = 48;

  private static int cachedSdk = 0;
  public final static String fontFamily = "Roboto Condensed";

  public static int getSdkVersion() {
    // The SDK level is read once by reflection and cached; if the field lookup fails, 3 is cached
    // instead, so later calls skip the lookup.
    if (cachedSdk > 0) {
      return cachedSdk;
    }
    cachedSdk = 3;
    try {
      cachedSdk = Build.VERSION.class.getField("SDK_INT").getInt(Build.VERSION.class);
    } catch (SecurityException | NoSuchFieldException | IllegalArgumentException | IllegalAccessException except) {
    }
    return cachedSdk;
  }
}
