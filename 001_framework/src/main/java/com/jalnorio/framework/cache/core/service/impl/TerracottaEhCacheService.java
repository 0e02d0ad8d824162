package com.jalnorio.framework.cache.core.service.impl;

import com.jalnorio.framework.cache.core.model.Cache;
import com.jalnorio.framework.cache.core.model.EvictionPolicy;
import com.jalnorio.framework.cache.core.model.impl.TerracottaEhCache;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

public class TerracottaEhCacheService extends EhCacheService{
	
	@Override
	public Cache doAddCache(String cacheName, int maxSize, boolean eternal, int tTLSeconds, EvictionPolicy evictionPolicy) {

		// The argument order differs from EhCache: eternal comes before maxSize.
		Cache ret = new TerracottaEhCache(cacheName, ehcacheManager, eternal,maxSize, tTLSeconds, tTISeconds, evictionPolicy);
		caches.put(cacheName, ret);

		return ret;
	}

	@Override
	public Set<String> getCacheNameSet() {

		// Lists every cache the manager holds, not only the ones in the local map.
		return new HashSet<String>(	Arrays.asList(this.ehcacheManager.getCacheNames()))	;
	}
	
	@Override
	public Set<Cache> getAllCaches() {
		
		Set<Cache> cacheSet = new HashSet<Cache>();
		Set<String> cacheNameSet = getCacheNameSet();
		for(String cacheName:cacheNameSet)
		{
			// The manager's names are the keys of the map (prefix included), so the cache made by
			// this service is kept; only a cache not yet in the map is taken from the manager,
			// which also puts it in the map.
			Cache cache = caches.get(cacheName);
			if (cache == null)
			{
				cache = this.getCacheFromCacheManager(cacheName);
			}
			cacheSet.add(cache);
		}
		
		return cacheSet;
	}	

}
