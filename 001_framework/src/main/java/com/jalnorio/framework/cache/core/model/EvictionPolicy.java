package com.jalnorio.framework.cache.core.model;

/**
 * first in first out
 * least recently used
 * least frequently used
 */
public enum EvictionPolicy {
    FIFO,
    LRU,
    LFU,
    /**
     * Never a real policy: callers replace it with the service setting, and EhCache maps it to
     * LRU.
     */
    Default //调用的时候判断，如果是这个，取缓存service配置为准
}
