/*
 * Cache-specific ClassifiableException whose int type codes say which kind of cache failure
 * occurred; the constructors pass the type, message and cause to the base class.
 */
package com.jalnorio.framework.cache.core.model;

import com.jalnorio.framework.common.exception.ClassifiableException;
import com.jalnorio.framework.common.exception.ExceptionDesc;

/**
 * 缓存异常
 */
public class CacheException extends ClassifiableException {
    @ExceptionDesc("缓存服务错误")
    public final static int Default = 0;
    @ExceptionDesc("缓存配置错误")
    public final static int ConfigurationError = Default + 1;
    @ExceptionDesc("缓存服务器错误")
    public final static int ServerError = Default + 2;

    public CacheException() {
    }

    public CacheException(int type) {
        super(type);
    }

    public CacheException(int type, Throwable cause) {
        super(type, cause);
    }

    public CacheException(int type, String message) {
        super(type, message);
    }

    public CacheException(int type, String message, Throwable cause) {
        super(type, message, cause);
    }

    @Override
    protected int getDefaultType() {
        return Default;
    }
}
