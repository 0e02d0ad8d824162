/*
 * Runs Caller through a Spring context in which CacheAspect proxies the @Cacheable methods, using
 * an EhCacheService started from the test config. Each real call increments runs, so the number at
 * the end of a result shows whether the answer was computed or came from the cache. Each test
 * builds its own context. stop clears the caches and shuts down the cache manager before the
 * context is closed.
 */
package com.jalnorio.framework.cache.aopcache.aop;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import com.jalnorio.framework.cache.TestCaches;
import com.jalnorio.framework.cache.aopcache.annotation.Cacheable;
import com.jalnorio.framework.cache.core.service.impl.EhCacheService;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.EnableAspectJAutoProxy;

public class CacheAspectTest {

    public static class Caller {
        /**
         * This counts real invocations only. A cached answer leaves it unchanged, so the suffix of
         * a result names the call that produced it.
         */
        int runs;

        @Cacheable(extension = "[0]")
        public String compute(String key) {
            return key + (++runs);
        }

        @Cacheable
        public String shared(String key) {
            return key + (++runs);
        }

        @Cacheable(extension = "[0]")
        public String failFirst(String key) {
            if (++runs == 1) {
                throw new IllegalStateException("first call fails");
            }
            return key + runs;
        }
    }

    @Configuration
    @EnableAspectJAutoProxy(proxyTargetClass = true)
    static class Config {
        @Bean
        EhCacheService cacheService() {
            return TestCaches.start();
        }

        @Bean
        CacheAspect cacheAspect() {
            CacheAspect aspect = new CacheAspect();
            // Inside a @Configuration class, calling cacheService() returns the single bean, so
            // the aspect and the test share one service.
            aspect.setCacheService(cacheService());
            return aspect;
        }

        @Bean
        Caller caller() {
            return new Caller();
        }
    }

    private AnnotationConfigApplicationContext context;
    private Caller caller;

    @Before
    public void start() {
        context = new AnnotationConfigApplicationContext(Config.class);
        caller = context.getBean(Caller.class);
    }

    @After
    public void stop() {
        TestCaches.stop(context.getBean(EhCacheService.class));
        context.close();
    }

    @Test
    public void cachesOneResultPerKey() {
        assertEquals("a1", caller.compute("a"));
        // The second call with "a" is served from the cache, so runs stays at 1. The call with "b"
        // then runs the method again, giving b2.
        assertEquals("a1", caller.compute("a"));
        assertEquals("b2", caller.compute("b"));
    }

    @Test
    public void withoutExtensionAllCallsShareOneEntry() {
        assertEquals("a1", caller.shared("a"));
        // Without an extension the key does not depend on the argument, so "b" gets the result
        // cached for "a".
        assertEquals("a1", caller.shared("b"));
    }

    @Test
    public void thrownExceptionIsNotCached() {
        try {
            // The first call throws with runs at 1, and nothing is cached. The next call therefore
            // runs again and gives a2, and the third call gets that a2 from the cache.
            caller.failFirst("a");
            fail();
        } catch (IllegalStateException expected) {
        }
        assertEquals("a2", caller.failFirst("a"));
        assertEquals("a2", caller.failFirst("a"));
    }
}
