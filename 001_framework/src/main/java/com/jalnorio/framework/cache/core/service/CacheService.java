/*
 * Declares the contract for a registry of named caches: looking caches up and optionally creating
 * one on a miss, adding caches with explicit or default size, expiry and eviction settings,
 * listing, removing and clearing them, and reading the defaults and name prefix that
 * implementations apply.
 */
package com.jalnorio.framework.cache.core.service;

import com.jalnorio.framework.cache.core.model.Cache;
import com.jalnorio.framework.cache.core.model.EvictionPolicy;

import java.util.Set;

/**
 * 缓存服务接口<br>
 * 
 * 该接口的主要功能是管理Cache的具体实现类，能获取、添加和移除缓存的操作 <br>
 * 
 */
public interface CacheService {

	public final static String DEFAULT_CACHE_NAME = "DEFAULT_CACHE_NAME";

	/**
	 * Implementations put this in front of a cache name to form the key the cache is stored under.
	 */
	public final static String DEFAULT_CACHE_NAME_PREFIX = "JALNORIO_CACHE_FRAMEWORK_";
	
	public final static String DEFAULT_EXTENSION = "DEFAULT_EXTENSION";
	
	public static final String EntityCachePrefix = "Entity_";
	public static final String PageCachePrefix = "Page_";
	public static final String MethodCachePrefix = "Method_";

	public Cache getDefaultCache();	
	public Cache getCache(String cacheName);
	/**
	 * When update is true, a missing cache is created; when false, a miss yields null.
	 */
	public Cache getCache(final String cacheName, boolean update);
	public void addCache(Cache cache);
	public Cache addCache(String cacheName);
	public Cache addCache(String cacheName, boolean eternal);
	public Cache addCache(String cacheName, int tTLSeconds);
	public Cache addCache(String cacheName, int maxSize, boolean eternal, int tTLSeconds, EvictionPolicy evictionPolicy);
	public Set<String> getCacheNameSet();
	public Set<Cache> getAllCaches();
	public void removeCache(String cacheName);
	public void removeAll();
	/**
	 * Returns how many caches reported a successful clear, so 0 or 1 here, and up to the number of
	 * caches for clearAll.
	 */
	public int clear(String cacheName);
	public int clearAll();
	public String getDefaultCacheName();	
	public void setDefaultCacheName(String defaultCacheName);
	public String getCacheNamePrefix();
	public void setCacheNamePrefix(String cacheNamePrefix);
	public int getMaxSize();
	public int getTTLSeconds();
	public EvictionPolicy getEvictionPolicy();
}
