/*
 * Runtime method annotation read by AopCacheHelper when a method is first cached; a zero maxSize
 * or tTLSeconds and the Default eviction policy each fall back to the CacheService settings at
 * creation.
 */
package com.jalnorio.framework.cache.aopcache.annotation;

import com.jalnorio.framework.cache.core.model.EvictionPolicy;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Inherited;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * 由@Cacheable注解的方法，会被CacheAspect切入
 * 如果命中缓存，则直接返回结果
 * 未命中缓存，则执行方法并缓存结果，如果方法抛异常，不缓存结果
 */

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
@Inherited
@Documented
public @interface Cacheable {
    /**
     * true 则使用默认缓存，类名和方法名作为key的一部分
     */
    boolean useDefaultCache() default false;


    /**
     * Blank means the cache name becomes the class name, an underscore and the method name.
     */
    String name() default "";

    /**
     * 拓展位，ognl表达式，以方法参数数组为根求值，结果作为缓存key
     */
    String extension() default "DEFAULT_EXTENSION";

    int maxSize() default 0;

    boolean eternal() default false;

    int tTLSeconds() default 0;

    EvictionPolicy evictionPolicy() default EvictionPolicy.Default;

}
