/*
 * Reads one JSON value from a stream into a class the caller names, using the Jackson ObjectMapper
 * given at construction.
 */
package com.huawei.tts.voicesynthesizer.parsers;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.io.InputStream;
import java.util.Objects;

public class ObjectParser {
    public final ObjectMapper objectMapper;

    public ObjectParser(ObjectMapper objectMapper) {
        // A null mapper fails here, at construction, rather than at the first parse.
        Objects.requireNonNull(objectMapper);
        this.objectMapper = objectMapper;
    }

    public <T> T getObject(InputStream inputStream, Class<T> tClass) throws IOException {
        Objects.requireNonNull(inputStream);
        return objectMapper.readValue(inputStream, tClass);
    }
}
