/*
 * Backs the cache service with an Ehcache CacheManager: an injected one, one built from a
 * classpath configuration file, or the library's default. init copies the size, expiry, idle time
 * and eviction policy of the manager's cache named by defaultCacheName into the inherited
 * defaults, then lets the base init build the default cache. defaultCacheName must therefore be
 * set beforehand and must name a configured cache. New caches become EhCache wrappers registered
 * in the shared map, and removals go to both the manager and the map.
 */
package com.jalnorio.framework.cache.core.service.impl;

import com.jalnorio.framework.cache.core.model.Cache;
import com.jalnorio.framework.cache.core.model.EvictionPolicy;
import com.jalnorio.framework.cache.core.model.impl.EhCache;

import java.io.IOException;
import java.io.InputStream;

import net.sf.ehcache.CacheManager;
import net.sf.ehcache.store.MemoryStoreEvictionPolicy;

import org.springframework.core.io.ClassPathResource;

/**
 * EhCache缓存服务实现类<br>
 * 
 * 该类主要用于管理EhCache的实现类，<br>
 * 
 */
public class EhCacheService extends AbstractCacheService {

	protected net.sf.ehcache.CacheManager ehcacheManager;
	protected String ehCacheConfig;
	/**
	 * Hides the base field of the same name; the overridden getter and setter use this one, which
	 * starts out null.
	 */
	protected String defaultCacheName;

	//缺省的空闲超时时间
	protected int tTISeconds = 300000;

	public void init() {
		System.out.println("init~~~~~~~~~~~~");
		if (ehcacheManager == null) {
			// 如果配置了ehCacheConfig，则使用该配置文件初始化Cache Manager
			if (ehCacheConfig != null) {
				// The stream is closed in finally even if the manager constructor throws, and an
				// IOException is rethrown unchecked, so init fails.
				ClassPathResource resource = new ClassPathResource(ehCacheConfig);
				try {
					InputStream in = resource.getInputStream();
					try {
						ehcacheManager = new net.sf.ehcache.CacheManager(in);
					} finally {
						in.close();
					}
				} catch (IOException e) {
					throw new RuntimeException(e);
				}
			} else {
				// 使用缺省属性文件初始化Cache Manager
				ehcacheManager = net.sf.ehcache.CacheManager.create();
			}
		}

		maxSize = ehcacheManager.getCache(defaultCacheName).getCacheConfiguration().getMaxElementsInMemory();
		eternal = ehcacheManager.getCache(defaultCacheName).getCacheConfiguration().isEternal();
		// 缓存过期时间单位为秒
		tTLSeconds = (int) ehcacheManager.getCache(defaultCacheName).getCacheConfiguration().getTimeToLiveSeconds();

		tTISeconds = (int) ehcacheManager.getCache(defaultCacheName).getCacheConfiguration().getTimeToIdleSeconds();
		

		// 互相映射
		MemoryStoreEvictionPolicy policy = ehcacheManager.getCache(defaultCacheName).getCacheConfiguration().getMemoryStoreEvictionPolicy();
		// 不区分大小写
		if (policy.toString().equalsIgnoreCase("LRU")) {
			evictionPolicy = EvictionPolicy.LRU;
		} else if (policy.toString().equalsIgnoreCase("LFU")) {
			evictionPolicy = EvictionPolicy.LFU;
		} else if (policy.toString().equalsIgnoreCase("FIFO")) {
			evictionPolicy = EvictionPolicy.FIFO;
		} else {
			evictionPolicy = EvictionPolicy.LRU;
		}

		// Runs last so the default cache is built from the values just read. addCache prefixes the
		// name for the map lookup, but the manager is asked for the plain defaultCacheName. That
		// cache exists, so it is wrapped instead of created anew.
		super.init();
	}

	@Override
	protected Cache doAddCache(String cacheName, int maxSize, boolean eternal, int tTLSeconds, EvictionPolicy evictionPolicy) {

		// The idle time is the service's tTISeconds, from the default cache or its setter.
		Cache ret = new EhCache(cacheName, ehcacheManager, maxSize, eternal, tTLSeconds, tTISeconds, evictionPolicy);
		// Stored under the name as passed in, which addCache has already prefixed.
		caches.put(cacheName, ret);

		return ret;
	}

	@Override
	protected Cache initDefaultCache() {
		return addCache(defaultCacheName, maxSize, eternal, tTLSeconds, evictionPolicy);

	}

	@Override
	protected Cache getCacheFromCacheManager(String cacheName) {

		net.sf.ehcache.Cache ehCache = ehcacheManager.getCache(cacheName);
		if (ehCache == null) {
			return null;
		} else {
			// The wrapper is registered through addCache(Cache), which keeps any entry already
			// stored under the wrapper's name.
			Cache cache = new EhCache(ehCache, ehcacheManager, cacheName);
			addCache(cache);
			return cache;
		}

	}

	@Override
	public void removeCache(String cacheName) {
		// The prefixed name is used for both the manager and the map.
		ehcacheManager.removeCache(cacheNamePrefix + cacheName);
		caches.remove(cacheNamePrefix + cacheName);
	}

	@Override
	public void removeAll() {
		ehcacheManager.removalAll();
		caches.clear();
	}

	public net.sf.ehcache.CacheManager getEhcacheManager() {
		return ehcacheManager;
	}

	public void setEhcacheManager(net.sf.ehcache.CacheManager ehcacheManager) {
		this.ehcacheManager = ehcacheManager;
	}

	public String getEhCacheConfig() {
		return ehCacheConfig;
	}

	public void setEhCacheConfig(String ehCacheConfig) {
		System.out.println("setmthod~~~~~~~~~~~~");
		this.ehCacheConfig = ehCacheConfig;
	}

	public EhCacheService() {
		System.out.println("构造器~~~~~~~~~~~~");
	}

	@Override
	public String getDefaultCacheName() {
		return defaultCacheName;
	}

	@Override
	public void setDefaultCacheName(String defaultCacheName) {
		this.defaultCacheName = defaultCacheName;
	}

	public int getTTISeconds() {
		return tTISeconds;
	}

	public void setTTISeconds(int ttiSeconds) {
		tTISeconds = ttiSeconds;
	}

}
