/*
 * Adapts an Ehcache cache to the Cache interface and inherits the bulk operations from
 * AbstractCache. One constructor wraps an existing Ehcache cache. The other builds one from size,
 * lifetime and eviction settings and registers it with the CacheManager, and destroy later removes
 * it by name. put, get, size, keySet and clear catch Ehcache's CacheException, print it and return
 * false, null, 0 or an empty set instead of throwing.
 */
package com.jalnorio.framework.cache.core.model.impl;

import com.jalnorio.framework.cache.core.model.Cache;
import com.jalnorio.framework.cache.core.model.CacheType;
import com.jalnorio.framework.cache.core.model.EvictionPolicy;

import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import net.sf.ehcache.CacheException;
import net.sf.ehcache.CacheManager;
import net.sf.ehcache.Element;
import net.sf.ehcache.store.MemoryStoreEvictionPolicy;

public class EhCache extends AbstractCache implements Cache {
    protected net.sf.ehcache.Cache ehCache;
    protected CacheManager cacheManager;
    /**
     * Five minutes, in seconds as ehcache takes it.
     */
    protected int tTISeconds = 5 * 60;

    public EhCache(net.sf.ehcache.Cache ehCache, CacheManager cacheManager, String name) {
        this.ehCache = ehCache;
        this.cacheManager = cacheManager;
        this.name = name;
    }

    public EhCache(){}

    public EhCache(String name, CacheManager cacheManager, int maxSize, boolean eternal, int tTLSeconds, int tTISeconds, EvictionPolicy evictionPolicy) {
        this.name = name;
        this.cacheManager = cacheManager;
        this.maxSize = maxSize;
        this.eternal = eternal;
        this.tTLSeconds = tTLSeconds;
        this.tTISeconds = tTISeconds;
        MemoryStoreEvictionPolicy policy = MemoryStoreEvictionPolicy.LRU;
        // Default and any other value map to LRU, matching the initial value.
        switch (evictionPolicy) {
            case FIFO:
                policy = MemoryStoreEvictionPolicy.FIFO;
                break;
            case LRU:
                policy = MemoryStoreEvictionPolicy.LRU;
                break;
            case LFU:
                policy = MemoryStoreEvictionPolicy.LFU;
                break;

            default:
                policy = MemoryStoreEvictionPolicy.LRU;
        }
        // Arguments in order: name, in-memory element limit, eviction policy, no disk overflow, no
        // disk path, eternal, time to live, time to idle, not disk-persistent, disk expiry
        // interval 0 and no listeners.
        this.ehCache = new net.sf.ehcache.Cache(name, maxSize, policy, false, null, eternal, tTLSeconds, tTISeconds, false, 0, null);
        // Ehcache's CacheManager rejects a second cache with the same name, so each name can be
        // built this way once per manager.
        cacheManager.addCache(ehCache);
        System.out.println("EhCache init success: " + ehCache.getName());
    }

    @Override
    public CacheType getType() {
        return CacheType.EHCACHE;
    }


    @Override
    public boolean put(String key, Object value) {
        try {
            ehCache.put(new Element(key, value));
            return true;
        } catch (CacheException e) {
            e.printStackTrace();
            return false;
        }
    }

    @Override
    public boolean put(String key, Object value, int tTLSeconds) {
        try {
            // Element-level settings: not eternal, idle time 0, and the given seconds to live for
            // this entry only.
            ehCache.put(new Element(key, value, false, 0, tTLSeconds));
            return true;
        } catch (CacheException e) {
            e.printStackTrace();
            return false;
        }
    }

    @Override
    public Object get(String key) {
        try {
            Element el = ehCache.get(key);
            // Absent keys and Ehcache errors both yield null, which CacheAspect treats as a miss.
            if (el == null)
                return null;
            return el.getValue();
        } catch (CacheException e) {
            e.printStackTrace();
            return null;
        }
    }


    @Override
    public Object remove(String key) {
        // Returns Ehcache's boolean result, boxed, which tells whether an element was removed.
        return ehCache.remove(key);
    }

    @Override
    public boolean containsKey(String key) {
        return ehCache.isKeyInCache(key);
    }

    @Override
    public int size() {
        try {
            return ehCache.getSize();
        } catch (CacheException e) {
            e.printStackTrace();
            return 0;
        }
    }

    @Override
    public Set<String> keySet() {
        try {
            List c = ehCache.getKeys();
            Set<String> ret = new HashSet<String>();
            for (Object o : c) {
                // Keys are converted with String.valueOf, so non-string keys become their string
                // forms.
                ret.add(String.valueOf(o));
            }
            return ret;
        } catch (CacheException e) {
            e.printStackTrace();
        }
        return Collections.emptySet();
    }

    @Override
    public Collection<Object> values() {
        // Values are not exposed; every call throws.
        throw new UnsupportedOperationException();
    }

    @Override
    public boolean clear() {
        try {
            ehCache.removeAll();
            return true;
        } catch (CacheException e) {
            e.printStackTrace();
            return false;
        }
    }


    @Override
    public void destroy() {
        // Unregisters the cache by name from the CacheManager; this wrapper keeps its reference to
        // the removed Ehcache cache.
        cacheManager.removeCache(name);
    }

    public int getTTISeconds() {
        return tTISeconds;
    }

    public void setTTISeconds(int tTISeconds) {
        this.tTISeconds = tTISeconds;
    }
}
