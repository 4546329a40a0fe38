// Stand-in for Huawei Drive Kit's HttpHeaders (not served by any registry here): the headers of a Drive reply, by name.
package com.huawei.cloud.base.http;

import java.util.HashMap;

public class HttpHeaders extends HashMap<String, Object> {
}
