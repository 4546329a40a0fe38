/*
 * Turns one matched string into a value of type R for Utils' matcher helpers.
 */
package com.huawei.texttospeech.frontend.services.utils;

@FunctionalInterface
public interface StringFunction<R> {
  R exec(String str);
}
