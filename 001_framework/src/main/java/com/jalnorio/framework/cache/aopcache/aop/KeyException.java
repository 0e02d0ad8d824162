package com.jalnorio.framework.cache.aopcache.aop;

/**
 * Thrown when AopCacheHelper cannot build a cache key for a method call.
 */
public class KeyException extends Exception {

    /**
     * Checked, so every caller that builds a cache key must handle a key that cannot be built.
     */
    public KeyException(String message) {
        super(message);
    }
}
