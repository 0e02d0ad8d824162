package com.jalnorio.framework.cache.core.model;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * 缓存接口，需要能增删改查，需要能一次get多个key，记录缓存名称（调试使用）
 * 在各种缓存实现，例如LocalMap，EhCache，memcached间切换
 */
public interface Cache {
    /**
     * Identifies the backing implementation, so callers can tell a NullCache apart from a real
     * store.
     */
    CacheType getType();

    String getName();

    /**
     * @param key
     * @param value
     * @return 缓存成功？
     */
    boolean put(String key, Object value);

    /**
     * @param key
     * @param value
     * @param tTLSeconds  缓存超时时间，秒
     * @return true 缓存成功
     */
    boolean put(String key, Object value, int tTLSeconds);

    /**
     * non-atomic
     */
    int putMulti(List<String> keys, List values);
    /**
     * non-atomic
     */
    int putMulti(List<String> keys, List values, int tTLSeconds);
    /**
     * non-atomic
     */
    int putMulti(List<String> key, List values, List<Integer> tTLSeconds);

    /**
     * 不要直接操作缓存的内容，由于实现方式问题（例如本地map操作），直接使用set，remove之类会影响缓存内容（例如缓存一个List<Object>，外部操作list内容）
     * @param key
     */
    Object get(String key);

    /**
     * non-atomic
     */
    Map<String, Object> getMulti(List<String> keys);


    /**
     * 删除指定缓存
     *
     * @param key
     * @return 原先的缓存值
     */
    Object remove(String key);

    /**
     * non-atomic
     * @param keys
     * @return 原先的缓存值列表
     */
    List<Object> removeMulti(List<String> keys);

    /**
     * 根据前缀删除缓存值
     * @param keyPrefix
     * @return 原先的缓存值列表
     */
    List<Object> removeKeyStartWith(String keyPrefix);

    /**
     * Returns false when the store reports a failure, or for NullCache.
     */
    boolean clear();

    int size();

    Set<String> keySet();

    Collection<Object> values();

    boolean containsKey(String key);

    /**
     * 销毁缓存
     */
    void destroy();

}
