/*
 * Reads a JSON object from a stream into a map from string keys to integer values, using the
 * ObjectMapper given at construction.
 */
package com.huawei.tts.voicesynthesizer.parsers;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

public class TfDictionaryParser {
    public final ObjectMapper objectMapper;

    public TfDictionaryParser(ObjectMapper objectMapper) {
        Objects.requireNonNull(objectMapper);
        this.objectMapper = objectMapper;
    }

    public Map<String, Integer> getMap(InputStream inputStream) throws IOException {
        Objects.requireNonNull(inputStream);
        // The anonymous TypeReference subclass keeps the generic type at runtime, so Jackson
        // builds a HashMap<String, Integer> rather than an untyped map.
        return objectMapper.readValue(inputStream, new TypeReference<HashMap<String, Integer>>() {
        });
    }
}
