/*
 * Names three ways a call can combine cache lookup and invocation.
 */
package com.jalnorio.framework.cache.core.model;

public enum InvokeType {
    JustGetFromCache,
    GetAndInvokeIfCacheNotHit,
    Get_Invoke_Then_Put
}
