package com.jalnorio.framework.example;

import com.jalnorio.framework.cache.aopcache.annotation.Cacheable;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * A bean whose method results are cached by CacheAspect, one entry per key.
 */
public class ExampleCaller {
    /**
     * Each real call takes the next run number, so a repeated run number shows a result that came
     * from the cache.
     */
    private final AtomicInteger runs = new AtomicInteger();

    @Cacheable(extension = "[0]")
    public String compute(String key) {
        return key + " computed by run " + runs.incrementAndGet();
    }
}
