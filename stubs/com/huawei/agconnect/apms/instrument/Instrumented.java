// Stand-in for Huawei AGConnect APMS's @Instrumented marker (not served by any registry here): a plain annotation, no effect.
package com.huawei.agconnect.apms.instrument;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Retention(RetentionPolicy.CLASS)
public @interface Instrumented {
}
