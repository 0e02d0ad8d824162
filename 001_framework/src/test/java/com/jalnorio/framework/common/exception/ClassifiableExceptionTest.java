/*
 * Checks ClassifiableException.buildTypes and CacheException's table of types. Built with
 * "Default", the table has two entries. A CacheException made without a type gets Default. A blank
 * message or no message falls back to the type's text, while any other message is kept as given. A
 * type code that is not in the table is refused with IllegalArgumentException.
 */
package com.jalnorio.framework.common.exception;

import static org.junit.Assert.assertEquals;

import com.jalnorio.framework.cache.core.model.CacheException;

import java.util.Map;

import org.junit.Test;

public class ClassifiableExceptionTest {

    @Test
    public void typeTableGivesMessages() {
        Map<Integer, String> types = ClassifiableException.buildTypes(CacheException.class, "Default");
        assertEquals(2, types.size());
        assertEquals("缓存配置错误", types.get(CacheException.ConfigurationError));
        assertEquals(CacheException.Default, new CacheException().getType());
        assertEquals("缓存服务器错误", new CacheException(CacheException.ServerError).getMessage());
        assertEquals("缓存服务器错误", new CacheException(CacheException.ServerError, " ").getMessage());
        assertEquals("down", new CacheException(CacheException.ServerError, "down").getMessage());
    }

    @Test(expected = IllegalArgumentException.class)
    public void unknownTypeIsRefused() {
        new CacheException(99);
    }
}
