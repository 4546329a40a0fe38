// Stand-in for Huawei Drive Kit's About model (not served by any registry here): facts about the Drive service, read by key.
package com.huawei.cloud.services.drive.model;

import java.util.LinkedHashMap;
import java.util.Map;

public class About {
    private final Map<String, Object> values = new LinkedHashMap<>();

    public Object get(String key) {
        return values.get(key);
    }

    public About set(String key, Object value) {
        values.put(key, value);
        return this;
    }

    @Override
    public String toString() {
        return values.toString();
    }
}
