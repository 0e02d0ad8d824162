/*
 * Resolves the cache and the key for one call to a Cacheable method. getCache either returns the
 * service's default cache or finds a per-method cache by name, creating and registering it on
 * first use. getKey turns the extension setting, evaluated against the call's arguments, into the
 * key. CacheAspect calls getCache and then getKey for each intercepted call.
 */
package com.jalnorio.framework.cache.aopcache.aop;

import com.jalnorio.framework.cache.aopcache.annotation.Cacheable;
import com.jalnorio.framework.cache.core.model.Cache;
import com.jalnorio.framework.cache.core.model.EvictionPolicy;
import com.jalnorio.framework.cache.core.service.CacheService;

import java.lang.reflect.Method;

import ognl.Ognl;
import ognl.OgnlException;

import org.apache.commons.lang.StringUtils;

public class AopCacheHelper {
    public static Cache getCache(CacheService cacheService, Object[] args, Cacheable cacheable, Class claz, Method method) {
        boolean useDefaultCache = cacheable.useDefaultCache();
        Cache cache = null;
        if (useDefaultCache) {
            cache = cacheService.getDefaultCache();
        } else {
            String cacheName = cacheable.name();
            if (StringUtils.isBlank(cacheName)) {
                // Example: method bar on com.x.Foo gives com.x.Foo_bar before MethodCachePrefix is
                // added.
                cacheName = claz.getName() + "_" + method.getName();
            }
            cacheName = CacheService.MethodCachePrefix + cacheName;
            cache = cacheService.getCache(cacheName, false);
            if (cache == null) {
                int maxSize = cacheable.maxSize();
                boolean eternal = cacheable.eternal();
                int tTLSeconds = cacheable.tTLSeconds();
                EvictionPolicy evictionPolicy = cacheable.evictionPolicy();
                // Zero and Default mean unset, so the service-wide values apply; eternal has no
                // fallback.
                if (maxSize == 0) {
                    maxSize = cacheService.getMaxSize();
                }
                if (tTLSeconds == 0) {
                    tTLSeconds = cacheService.getTTLSeconds();
                }
                if (evictionPolicy == EvictionPolicy.Default) {
                    evictionPolicy = cacheService.getEvictionPolicy();
                }
                //缓存未初始化，先配置，加入到缓存服务中
                cache = cacheService.addCache(cacheName, maxSize, eternal, tTLSeconds, evictionPolicy);
            }
        }
        return cache;
    }

    public static String getKey(Object[] args, Cacheable cacheable, Class claz, Method method) throws OgnlException, KeyException {
        boolean useDefaultCache = cacheable.useDefaultCache();

        //判断是否有主控参数，拓展位
        String key = null;
        // With no arguments, or with the default extension, the extension text itself is the key,
        // so every call of that method shares one entry.
        if (CacheService.DEFAULT_EXTENSION.equals(cacheable.extension()) || (args == null || args.length == 0)) {
            key = cacheable.extension();
        } else if (CacheService.DEFAULT_EXTENSION.equals(cacheable.extension())) {
            throw new KeyException("extension must be set.");
        }else{
            // OGNL evaluates the expression with the argument array as root; for args {42}, the
            // expression "[0]" gives 42 and the key "42".
            key = Ognl.getValue(cacheable.extension(), args).toString();
        }
        if (useDefaultCache) {
            // The default cache is shared, so the class and method name keep keys apart, e.g.
            // com.x.Foo_bar_42.
            key = claz.getName() + "_" + method.getName() + "_" + key;
        }
        return key;
    }
}
