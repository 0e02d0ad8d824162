package com.jalnorio.framework.common.security;

/**
 * Thrown by a SecurityFilter, or by the multipart wrapper, to refuse a request. It extends
 * java.lang.SecurityException, so that callers catching either type get the refusal.
 */
public class SecurityException extends java.lang.SecurityException {

    /**
     * The message reaches the caller unchanged.
     */
    public SecurityException(String message) {
        super(message);
    }
}
