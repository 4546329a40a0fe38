/*
 * Marks a type that can be restarted later through a single resume call.
 */
package com.elbelix.myreader.common;

/**
 * Types that can be continued through one argument-less resume call.
 */
public interface ProtocolCallback {
    void resume();
}
