package com.jalnorio.framework.cache;

import com.jalnorio.framework.cache.core.service.impl.EhCacheService;

/**
 * Starts and stops the cache services of the tests, from the test ehcache files.
 */
public class TestCaches {

    /**
     * The generic return type gives a subclass, such as TerracottaEhCacheService, back as its own
     * type.
     */
    public static <T extends EhCacheService> T start(T service, String config, String defaultCacheName) {
        service.setEhCacheConfig(config);
        service.setDefaultCacheName(defaultCacheName);
        service.init();
        return service;
    }

    public static EhCacheService start() {
        return start(new EhCacheService(), "ehcache-test.xml", "testDefaultCache");
    }

    /**
     * Empties the caches and shuts the manager down, so the next test starts again from its config
     * file.
     */
    public static void stop(EhCacheService service) {
        service.removeAll();
        service.getEhcacheManager().shutdown();
    }
}
