/*
 * Keeps caches in a map keyed by prefix plus name, and leaves creation, cache-manager lookup and
 * the default cache to subclasses through three abstract hooks. A lookup checks the map first,
 * then the subclass's manager, and only then creates the cache through the five-argument addCache.
 * The shorter addCache overloads fill in missing settings from this service's fields. init must
 * run after those fields are set, because it builds the default cache from them. The map is
 * static, so every instance of every subclass shares it.
 */
package com.jalnorio.framework.cache.core.service.impl;

import com.jalnorio.framework.cache.core.model.Cache;
import com.jalnorio.framework.cache.core.model.EvictionPolicy;
import com.jalnorio.framework.cache.core.model.impl.NullCache;
import com.jalnorio.framework.cache.core.service.CacheService;

import java.util.AbstractMap;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * 缓存服务基类<br>
 * 
 * 该抽象类的主要功能是管理Cache的具体实现类，能获取、添加和移除缓存的操作 <br>
 */
public abstract class AbstractCacheService implements CacheService {

	//缺省的最大缓存个数
	protected int maxSize = 1000000;
	//是否永不过期
	protected boolean eternal = false;
	//缺省失效时间
	protected int tTLSeconds = 300000;
	//缺省的缓存失效规则
	protected EvictionPolicy evictionPolicy = EvictionPolicy.LRU;
	//无效模式
	protected boolean nullMode = false;

	/**
	 * Shared by all service instances, so a cache added by one is found by another that uses the
	 * same prefix.
	 */
	protected static ConcurrentHashMap<String, Cache> caches = new ConcurrentHashMap<String, Cache>();

	protected Cache defaultCache;

	protected String cacheNamePrefix = DEFAULT_CACHE_NAME_PREFIX;
	/**
	 * Defaults to the runtime class name, so each subclass starts with its own default name unless
	 * one is set.
	 */
	protected String defaultCacheName = getClass().getName();

	/**
	 * 初始化
	 */
	public void init() {
		defaultCache = initDefaultCache();
	}

	@Override
	public Cache getDefaultCache() {
		return defaultCache;
	}

	@Override
	public Cache getCache(String cacheName) {
		return getCache(cacheName, true);
	}

	@Override
	public Cache getCache(final String cacheName, boolean update) {

		Cache cache = null;
		//从本地Map中获取相应的缓存对象
		cache = getCacheFromMap(cacheName);
		if (cache != null) {
			return cache;
		}
		//从缓存管理器中获取相应的缓存对象
		cache = getCacheFromCacheManager(cacheName);
		if (cache != null) {
			return cache;
		}

		if (update) {
			//调用具体的实现类方法初始化Cache的实体对象
			return addCache(cacheName);
		} else {
			return cache;
		}

	}

	public Cache getCacheFromMap(String cacheName) {

		// For example, with the default prefix and the name "users", the key is
		// JALNORIO_CACHE_FRAMEWORK_users.
		return caches.get(cacheNamePrefix + cacheName);
	}

	/**
	 * 缓存该缓存的实体对象
	 * 
	 * @param cache
	 */
	@Override
	public void addCache(Cache cache) {
		// Uses cache.getName() as the key with no prefix added, and keeps any existing entry under
		// that key instead of replacing it.
		if (!AbstractCacheService.caches.containsKey(cache.getName())) {
			AbstractCacheService.caches.put(cache.getName(), cache);
		}
	}

	@Override
	public Cache addCache(String cacheName) {
		return addCache(cacheName, tTLSeconds);
	}

	@Override
	public Cache addCache(String cacheName, boolean eternal) {
		return addCache(cacheName, maxSize, eternal, tTLSeconds, evictionPolicy);
	}

	@Override
	public Cache addCache(String cacheName, int tTLSeconds) {
		return addCache(cacheName, maxSize, eternal, tTLSeconds, evictionPolicy);
	}

	@Override
	public synchronized Cache addCache(String cacheName, int maxSize, boolean eternal, int tTLSeconds, EvictionPolicy evictionPolicy) {


		// In null mode, each call returns a new NullCache that is never put in the map, so nothing
		// is reused between calls.
		if (nullMode) { // Cache不存储数据，即Cache失效
			return new NullCache(cacheNamePrefix + cacheName);
		} else {

			// Checks with update false so that a miss does not recurse back into addCache;
			// synchronized keeps two callers on this instance from both creating the same name.
			Cache ret = this.getCache(cacheName, false);
			if (ret == null) {
				ret = doAddCache(cacheNamePrefix + cacheName, maxSize, eternal, tTLSeconds, evictionPolicy);
			}

			return ret;
		}
	}

	protected abstract Cache doAddCache(String cacheName, int maxSize, boolean eternal, int tTLSeconds,
			EvictionPolicy evictionPolicy);

	protected abstract Cache initDefaultCache();

	protected abstract Cache getCacheFromCacheManager(String cacheName);

	@Override
	public Set<String> getCacheNameSet() {
		// Returns a live view of the map's keys, so the names are prefixed and later adds or
		// removes show up in it.
		return caches.keySet();
	}
	
	@Override
	public Set<Cache> getAllCaches() {
		return new HashSet<Cache>(caches.values());
	}

	@Override
	public void removeCache(String cacheName) {
		caches.remove(cacheNamePrefix + cacheName);

	}

	@Override
	public void removeAll() {
		caches.clear();
	}

	@Override
	public int clear(String cacheName) {
		int ret = 0;
		Cache cache = this.getCache(cacheName, false);
		if (cache != null) {
			if (cache.clear()) {
				ret++;
			}
		}
		return ret;
	}

	@Override
	public int clearAll() {
		int ret = 0;
		Set<Cache> allCaches = this.getAllCaches();
		// Iterates over a copy of the values, so caches added or removed during the loop do not
		// change the count.
		for(Cache cach:allCaches)
		{
			if (cach.clear()) {
				ret++;
			}			
		}

		return ret;
	}

	public int getMaxSize() {
		return maxSize;
	}

	public void setMaxSize(int maxSize) {
		this.maxSize = maxSize;
	}

	public boolean isEternal() {
		return eternal;
	}

	public void setEternal(boolean eternal) {
		this.eternal = eternal;
	}

	public int getTTLSeconds() {
		return tTLSeconds;
	}

	public void setTTLSeconds(int ttlSeconds) {
		tTLSeconds = ttlSeconds;
	}

	public EvictionPolicy getEvictionPolicy() {
		return evictionPolicy;
	}

	public void setEvictionPolicy(EvictionPolicy evictionPolicy) {
		this.evictionPolicy = evictionPolicy;
	}

	public boolean isNullMode() {
		return nullMode;
	}

	public void setNullMode(boolean nullMode) {
		this.nullMode = nullMode;
	}

	@Override
	public String getDefaultCacheName() {
		return defaultCacheName;
	}

	@Override
	public void setDefaultCacheName(String defaultCacheName) {
		this.defaultCacheName = defaultCacheName;
	}

	public String getCacheNamePrefix() {
		return cacheNamePrefix;
	}

	public void setCacheNamePrefix(String cacheNamePrefix) {
		this.cacheNamePrefix = cacheNamePrefix;
	}

}
