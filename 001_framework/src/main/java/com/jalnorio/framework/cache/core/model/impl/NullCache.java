/*
 * No-op Cache that stores nothing. Every put reports failure or a count of 0, every read finds
 * nothing, and removals and clear return empty or false results. Given a NullCache, CacheAspect
 * therefore runs the method on every call. Only the name is kept, and it can be changed after
 * construction.
 */
package com.jalnorio.framework.cache.core.model.impl;

import com.jalnorio.framework.cache.core.model.Cache;
import com.jalnorio.framework.cache.core.model.CacheType;

import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * 空缓存，实现缓存服务的 null object 设计模式
 */
public class NullCache implements Cache {
    String cacheName;

    public NullCache(String cacheName) {
        this.cacheName = cacheName;
    }

    public void setName(String cacheName) {
        this.cacheName = cacheName;
    }

    @Override
    public CacheType getType() {
        return CacheType.NULL_CACHE;
    }

    @Override
    public String getName() {
        return cacheName;
    }


    @Override
    public boolean put(String key, Object value) {
        // False tells callers the value was not cached.
        return false;
    }

    @Override
    public boolean put(String key, Object value, int TTL) {
        return false;
    }

    @Override
    public int putMulti(List<String> keys, List values) {
        return 0;
    }

    @Override
    public Object get(String key) {
        // Always null, so every lookup is a miss.
        return null;
    }

    @Override
    public Object remove(String key) {
        return null;
    }

    @Override
    public List<Object> removeKeyStartWith(String keyPrefix) {
        return Collections.EMPTY_LIST;
    }

    @Override
    public boolean clear() {
        // Returns false, even though there is nothing to clear.
        return false;
    }

    @Override
    public int size() {
        return 0;
    }

    @Override
    public Set<String> keySet() {
        return Collections.EMPTY_SET;
    }

    @Override
    public Collection<Object> values() {
        // An empty Set serves as the empty collection of values.
        return Collections.emptySet();
    }

    @Override
    public boolean containsKey(String key) {
        return false;
    }

    @Override
    public void destroy() {

    }

    @Override
    public Map getMulti(List<String> keys) {
        // Empty map, so no key appears in the result, unlike AbstractCache.getMulti, which maps
        // each key.
        return Collections.emptyMap();
    }


    @Override
    public List<Object> removeMulti(List<String> keys) {
        return Collections.emptyList();
    }

    @Override
    public int putMulti(List<String> keys, List values, int liveSeconds) {
        return 0;
    }

    @Override
    public int putMulti(List<String> keys, List values, List<Integer> liveSeconds) {
        return 0;
    }
}
