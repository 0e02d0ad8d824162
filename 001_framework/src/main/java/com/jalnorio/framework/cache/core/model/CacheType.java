/*
 * Backends a Cache reports through getType, including the no-op one.
 */
package com.jalnorio.framework.cache.core.model;

public enum CacheType {
    MEMCACHED, //远端
    EHCACHE,
    LOCAL_MAP,  //本地map
    NULL_CACHE;
}
