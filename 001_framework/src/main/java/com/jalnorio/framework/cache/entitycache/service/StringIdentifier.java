/*
 * Identifier for entities whose primary key is already a String.
 */
package com.jalnorio.framework.cache.entitycache.service;

public interface StringIdentifier extends Identifier<String>
{
	/**
	 * 需要实现setIdentifier(String id)，getIdentifier()
	 */
}
