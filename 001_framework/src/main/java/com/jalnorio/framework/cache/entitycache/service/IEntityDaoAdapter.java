/*
 * Loading contract that EntityCacheHelper calls to read entities by key, singly or in bulk, on
 * cache misses.
 */
package com.jalnorio.framework.cache.entitycache.service;

import java.io.Serializable;
import java.util.Collection;
import java.util.List;

public interface IEntityDaoAdapter<KEY extends Serializable, MODEL>
{

	public MODEL getById(KEY id);

	public List<MODEL> findByIds(Collection<KEY> ids);

}
