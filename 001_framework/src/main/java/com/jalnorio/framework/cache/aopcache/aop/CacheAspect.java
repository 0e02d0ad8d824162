/*
 * Around advice for methods carrying Cacheable. It looks up the cache and key through
 * AopCacheHelper and returns a stored value when one is found; otherwise it runs the method and
 * stores its result. The CacheService must be injected before use, which init checks.
 */
package com.jalnorio.framework.cache.aopcache.aop;

import com.jalnorio.framework.cache.aopcache.annotation.Cacheable;
import com.jalnorio.framework.cache.core.model.Cache;
import com.jalnorio.framework.cache.core.service.CacheService;

import java.lang.reflect.Method;

import javax.annotation.PostConstruct;

import org.apache.commons.lang.Validate;
import org.aspectj.lang.ProceedingJoinPoint;
import org.aspectj.lang.annotation.Around;
import org.aspectj.lang.annotation.Aspect;
import org.aspectj.lang.reflect.MethodSignature;
import org.springframework.beans.factory.annotation.Configurable;

/**
 * Cache Aspect
 * caches the results of methods annotated with @Cacheable, using org.aspectj
 */
@Aspect
@Configurable
public class CacheAspect {
    private CacheService cacheService;

    public CacheService getCacheService() {
        return cacheService;
    }

    public void setCacheService(CacheService cacheService) {
        this.cacheService = cacheService;
    }

    @PostConstruct
    public void init() {
        // Fails at startup with IllegalArgumentException if no CacheService was injected.
        Validate.notNull(cacheService, "cacheService must be set");
    }

     @Around("@annotation(cacheable)")
    public Object doInCache(ProceedingJoinPoint joinPoint, Cacheable cacheable) throws Throwable {
        Object ret = null;
        // Uses the target's runtime class, so the default cache name is built from the
        // implementing class, not the declaring interface.
        Class claz = joinPoint.getTarget().getClass();
        Method method = ((MethodSignature)joinPoint.getSignature()).getMethod();
        Cacheable cacheableAnnotation = method.getAnnotation(Cacheable.class);
        Object[] args = joinPoint.getArgs();

        //获取声明的cache
        Cache cache = AopCacheHelper.getCache(cacheService, args, cacheableAnnotation, claz, method);



        //获取key
        String key = AopCacheHelper.getKey(args, cacheableAnnotation, claz, method);


        Object tmp = cache.get(key);
        // A null result cannot be told apart from a miss, so methods returning null run on every
        // call.
        if (tmp != null) {
            return tmp;
        }
        //execute the method
        ret = joinPoint.proceed();
        putToCache(cache, key, ret);
        return ret;
    }

    void putToCache(final Cache targetCache, final String targetKey, final Object result) {
        if (targetCache != null) {
            targetCache.put(targetKey, result);
        }
    }


}
