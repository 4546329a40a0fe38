/*
 * Builds a string map of configuration values. The builder's constructor fills it from
 * ConfigLoader.loadValues, putValue adds or overwrites entries, and build passes the builder's map
 * itself to the new TranslateConfig, whose getValues returns that map.
 */
package com.huawei.hms.mlsdk.translate.engine;

import com.huawei.hms.mlsdk.common.MLApplication;

import java.util.HashMap;
import java.util.Map;

public class TranslateConfig {
    private Map<String, String> values = null;

    public Map<String, String> getValues() {
        return this.values;
    }

    private TranslateConfig(ConfigBuilder configBuilder) {
        this.values = configBuilder.values;
    }

    public static class ConfigBuilder {
        private Map<String, String> values = new HashMap();
        private ConfigLoader configLoader;

        public ConfigBuilder() {
            this(new ConfigLoader(MLApplication.getInstance()));
        }

        public ConfigBuilder(ConfigLoader configLoader) {
            this.configLoader = configLoader;
            // A null loader is replaced by one built on the MLApplication instance, so loadValues
            // always has a loader to run on.
            if (configLoader == null) {
                this.configLoader = new ConfigLoader(MLApplication.getInstance());
            }
            this.values = this.configLoader.loadValues(this);
        }

        public ConfigBuilder putValue(String str, String str2) {
            this.values.put(str, str2);
            return this;
        }

        public TranslateConfig build() {
            return new TranslateConfig(this);
        }
    }
}
