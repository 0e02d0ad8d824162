/*
 * Runtime method annotation that bundles several Cacheable settings with a list of cache group ids
 * for one method; both default to empty arrays.
 */
package com.jalnorio.framework.cache.aopcache.annotation;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Inherited;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
@Inherited
@Documented
/**
 * 联合指定多个cache（cacheable）及关联的缓存组（cacheId）
 */
public @interface CacheChain {
    Cacheable[] cacheable()  default {};

    String[] cacheId()  default {};
}
