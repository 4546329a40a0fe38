/*
 * Immutable two-value holder: equality compares both components with equals, and the hash is the
 * sum of their hashes, so equal pairs hash equally.
 */
package com.huawei.hms.mlkit.tts.synthesis;

public class Pair2<First, Second> {

    public final First first;
    public final Second second;

    public Pair2(First first, Second second) {
        this.first = first;
        this.second = second;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        // Only exact Pair2 instances can match, never subclasses; both fields are dereferenced, so
        // they must be non-null.
        if (o != null && o.getClass() == Pair2.class) {
            Pair2 other = (Pair2) o;
            return other.first.equals(first) && other.second.equals(second);
        }
        return false;
    }

    @Override
    public int hashCode() {
        return first.hashCode() + second.hashCode();
    }
}
