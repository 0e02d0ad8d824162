/*
 * Checks EhCacheService against the test ehcache files. It covers settings read from the config,
 * adding, getting, clearing and removing named caches, null mode, and the Terracotta subclass with
 * a name prefix. Each test starts its own service into the service field, which the @After method
 * then stops. A test that leaves that field unset would fail in shutdown.
 */
package com.jalnorio.framework.cache.core.service.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.jalnorio.framework.cache.TestCaches;
import com.jalnorio.framework.cache.core.model.Cache;
import com.jalnorio.framework.cache.core.model.CacheType;
import com.jalnorio.framework.cache.core.model.EvictionPolicy;
import com.jalnorio.framework.cache.core.model.impl.TerracottaEhCache;
import com.jalnorio.framework.cache.core.service.CacheService;

import org.junit.After;
import org.junit.Test;

public class EhCacheServiceTest {
    private EhCacheService service;

    @After
    public void shutdown() {
        TestCaches.stop(service);
    }

    @Test
    public void defaultCacheAndSettingsComeFromTheConfig() {
        service = TestCaches.start();
        // These values are expected to come from ehcache-test.xml, not from code defaults.
        assertEquals(500, service.getMaxSize());
        assertEquals(120, service.getTTLSeconds());
        assertEquals(EvictionPolicy.FIFO, service.getEvictionPolicy());
        Cache defaultCache = service.getDefaultCache();
        assertEquals(CacheType.EHCACHE, defaultCache.getType());
        assertTrue(defaultCache.put("k", "v"));
        // A value put through the default cache can be read back by the config name
        // testDefaultCache, which shows that the default cache is that named cache.
        assertEquals("v", service.getCache("testDefaultCache", false).get("k"));
    }

    @Test
    public void addGetClearAndRemoveCaches() {
        service = TestCaches.start();
        Cache cache = service.addCache("a");
        // addCache stores the cache under DEFAULT_CACHE_NAME_PREFIX plus the short name, while
        // lookups still take the short name.
        assertEquals(CacheService.DEFAULT_CACHE_NAME_PREFIX + "a", cache.getName());
        assertSame(cache, service.getCache("a", false));
        // Adding a name that already exists returns the existing instance rather than a new cache.
        assertSame(cache, service.addCache("a"));
        assertNull(service.getCache("b", false));
        cache.put("k", "v");
        // clear returns how many entries it removed: 1 here, and 0 for the unknown cache "b".
        assertEquals(1, service.clear("a"));
        assertNull(cache.get("k"));
        assertEquals(0, service.clear("b"));
        service.removeCache("a");
        assertNull(service.getCache("a", false));
        // Removal reaches the ehcache manager too, not just the service's own lookup.
        assertFalse(service.getEhcacheManager().cacheExists(cache.getName()));
    }

    @Test
    public void nullModeGivesCachesThatStoreNothing() {
        service = TestCaches.start();
        // In null mode, new caches have the NULL_CACHE type. put returns false, get gives null,
        // and the cache is not registered, so getCache returns null.
        service.setNullMode(true);
        Cache cache = service.addCache("n");
        assertEquals(CacheType.NULL_CACHE, cache.getType());
        assertFalse(cache.put("k", "v"));
        assertNull(cache.get("k"));
        assertNull(service.getCache("n", false));
    }

    @Test
    public void terracottaCachesStoreThroughTheStandIn() {
        service = TestCaches.start(new TerracottaEhCacheService(), "ehcache-terracotta-test.xml", "terracottaTestDefaultCache");
        // With the prefix "TC_", the cache added as "a" is stored in the manager as "TC_a".
        service.setCacheNamePrefix("TC_");
        Cache cache = service.addCache("a");
        assertTrue(cache instanceof TerracottaEhCache);
        assertTrue(service.getEhcacheManager().getCache("TC_a").isTerracottaClustered());
        assertTrue(cache.put("k", "v"));
        assertEquals("v", cache.get("k"));
        cache.remove("k");
        assertNull(cache.get("k"));
        assertTrue(service.getCacheNameSet().contains("TC_a"));
        assertTrue(service.getCacheNameSet().contains("terracottaTestDefaultCache"));
        // The service holds two caches: the default cache from the Terracotta config and TC_a.
        assertEquals(2, service.getAllCaches().size());
        // The one-argument getCache finds the same instance by its short name.
        assertSame(cache, service.getCache("a"));
    }
}
