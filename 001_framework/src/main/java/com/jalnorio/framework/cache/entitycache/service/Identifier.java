/*
 * Entity contract that exposes a serializable primary key, which the cache helpers stringify into
 * cache keys.
 */
package com.jalnorio.framework.cache.entitycache.service;

import java.io.Serializable;

public interface  Identifier<KEY extends Serializable >  extends Serializable
{
	public KEY getIdentifier();
	public void setIdentifier(KEY id);
}
