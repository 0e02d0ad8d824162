/*
 * EhCache variant whose Ehcache cache is clustered through Terracotta. The constructor builds a
 * CacheConfiguration from the same settings EhCache takes, with disk overflow off, and marks it
 * clustered. It then creates the cache and registers it with the CacheManager; all operations are
 * inherited.
 */
package com.jalnorio.framework.cache.core.model.impl;

import com.jalnorio.framework.cache.core.model.EvictionPolicy;

import net.sf.ehcache.Cache;
import net.sf.ehcache.CacheManager;
import net.sf.ehcache.config.CacheConfiguration;
import net.sf.ehcache.config.TerracottaConfiguration;
import net.sf.ehcache.store.MemoryStoreEvictionPolicy;

public class TerracottaEhCache extends EhCache {
    /**
     * Unlike the EhCache constructor, this one takes eternal before maxSize, so positional
     * arguments differ between the two.
     */
    public TerracottaEhCache(String name, CacheManager cacheManager, boolean eternal, int maxSize, int tTLSeconds, int tTISeconds, EvictionPolicy evictionPolicy) {
        this.name = name;
        this.cacheManager = cacheManager;
        this.maxSize = maxSize;
        this.eternal = eternal;
        this.tTLSeconds = tTLSeconds;
        this.tTISeconds = tTISeconds;
        CacheConfiguration conf = new CacheConfiguration(name, this.maxSize);
        conf.overflowToDisk(false);
        conf.setTimeToLiveSeconds(tTLSeconds);
        conf.setTimeToIdleSeconds(tTISeconds);
        MemoryStoreEvictionPolicy policy = MemoryStoreEvictionPolicy.LRU;
        // Default and unknown policies fall back to LRU, as in EhCache.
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
        conf.setMemoryStoreEvictionPolicyFromObject(policy);
        conf.setEternal(eternal);
        conf.setOverflowToDisk(false);
        conf.terracotta(new TerracottaConfiguration().clustered(true));


        // The cache is built from the configuration and then added; addCache fails if the name is
        // already registered.
        this.ehCache = new Cache(conf);
        this.cacheManager.addCache(ehCache);
        System.out.println("TerracottaEhCache init success: " + ehCache.getName());
    }
}
