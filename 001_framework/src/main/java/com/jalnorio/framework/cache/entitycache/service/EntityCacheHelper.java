/*
 * Read-through and write-through caching of entities by primary key, layered over an
 * IEntityDaoAdapter and a Cache. Each entity is stored under the string form of its id, so reads,
 * update hooks and delete hooks meet on the same key as long as the id type stringifies
 * consistently. Reads try the cache first, load the misses from the DAO and store them. The update
 * hooks overwrite entries after a database write, and the delete hooks remove them. Each cached
 * operation has a variant taking tTLSeconds, which is handed to the cache's put; the other variant
 * calls put without one.
 */
package com.jalnorio.framework.cache.entitycache.service;

import com.jalnorio.framework.cache.core.model.Cache;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang.ArrayUtils;

public class EntityCacheHelper
{
    /**
     * With useCache false this goes straight to the DAO and leaves the cache alone. On a hit the
     * stored object is cast to MODEL without checking, so each key in this cache must only ever
     * hold an entity of that type.
     */
    public static <KEY extends Serializable, MODEL extends Identifier> MODEL getById( boolean useCache,
            Class< MODEL > entityClass,
            IEntityDaoAdapter< KEY , MODEL > jdbcDao,
            Cache entityCache,
            KEY id )
    {
        if( useCache )
        {
            // For example, a Long id 42 becomes the key "42", the same form IdHelper produces for
            // the bulk methods.
            String strid = String.valueOf( id );

            Object o = entityCache.get( strid );
            if( o != null )
            {
                @SuppressWarnings( "unchecked" )
                MODEL ret = ( MODEL ) o;
                return ret;
            }
            else
            {
                // On a miss the entity is loaded and written back before it is returned; a null
                // result from the DAO is handed to put as well.
                MODEL byId = jdbcDao.getById( id );

                entityCache.put( strid, byId );

                return byId;
            }
        }

        return jdbcDao.getById( id );
    }

    /**
     * Same flow as the overload above, but a loaded entity is stored with tTLSeconds. A hit does
     * not rewrite the entry, so its expiry is not renewed.
     */
    public static <KEY extends Serializable, MODEL extends Identifier> MODEL getById( boolean useCache,
            int tTLSeconds,
            Class< MODEL > entityClass,
            IEntityDaoAdapter< KEY , MODEL > jdbcDao,
            Cache entityCache,
            KEY id )
    {
        if( useCache )
        {
            String strid = String.valueOf( id );

            Object o = entityCache.get( strid );
            if( o != null )
            {
                @SuppressWarnings( "unchecked" )
                MODEL ret = ( MODEL ) o;
                return ret;
            }
            else
            {
                MODEL byId = jdbcDao.getById( id );

                entityCache.put( strid, byId, tTLSeconds );

                return byId;
            }
        }
        // 如果不使用缓存，还是使用普通的方式获取数据
        return jdbcDao.getById( id );
    }

    /**
     * 
     * 批量获取实体，缓存中没有的从数据库补齐并放入缓存
     * 
     * @param useCache
     * @param entityClass
     * @param jdbcDao
     * @param entityCache
     * @param ids
     */
    public static <KEY extends Serializable, MODEL extends Identifier> List< MODEL > findByIds( boolean useCache,
            Class< MODEL > entityClass,
            IEntityDaoAdapter< KEY , MODEL > jdbcDao,
            Cache entityCache,
            List< KEY > ids )
    {
        // A null or empty id list returns an immutable empty list without calling the cache or the
        // DAO.
        if( CollectionUtils.isEmpty( ids ) )
        {
            return Collections. emptyList();
        }

        if( useCache )
        {
            // 取出可用的缓存
            Map< String , Object > multi = entityCache.getMulti( IdHelper.getStringList( ids ) );

            // 获取没有缓存的id(null),缓存中的
            List< KEY > nullids = new ArrayList< KEY >();
            // An id is a miss when getMulti's map has no entry for its key or maps it to null.
            // Misses keep request order, and a repeated id is collected once per occurrence.
            for( KEY key : ids )
            {
                Object o = multi.get( key.toString() );
                if( o == null )
                {
                    nullids.add( key );
                }
            }

            // 完成id所确定的实体
            List< MODEL > tofill = jdbcDao.findByIds( nullids );
            // The result is rebuilt in the order of ids: hits come from the map and misses are
            // taken in turn from tofill. This needs the DAO to return exactly one entity per
            // missing id, in the order of nullids; a shorter list makes tofill.get throw
            // IndexOutOfBoundsException.
            List< MODEL > ret = new ArrayList< MODEL >();
            int count = 0;
            for( KEY key : ids )
            {
                MODEL o = (MODEL) multi.get( key.toString() );
                if( o != null )
                {
                    ret.add( o );
                }
                else
                {
                    // count is the cursor into tofill. For example, with ids [1,2,3] and only 2
                    // cached, nullids is [1,3], tofill is [e1,e3], and ret becomes [e1,c2,e3] as
                    // count goes 0, 1, 2.
                    ret.add( tofill.get( count++ ) );
                }
            }

            // 把db新获取的数据放入缓存
            if( ret.size() == ids.size() )
            {
                // Only the entities just loaded are written back, each under its own identifier.
                // When every id hits, findByIds and putMulti are still called, with empty lists.
                List< String > tofillkeys = IdHelper.getStringIdentifiers( tofill );
                entityCache.putMulti( tofillkeys, tofill );
                return ret;
            }
            else
            {
                List< MODEL > fresh = jdbcDao.findByIds( ids );
                List< String > freshkeys = IdHelper.getStringIdentifiers( ret );
                entityCache.putMulti( freshkeys, fresh );
                return fresh;
            }
        }
        else
        {
            return jdbcDao.findByIds( ids );
        }
    }

    /**
     * 
     * 批量获取实体，缓存中没有的从数据库补齐并按指定有效期放入缓存
     * 
     * @param useCache
     * @param tTLSeconds
     * @param entityClass
     * @param jdbcDao
     * @param entityCache
     * @param ids
     */
    public static <KEY extends Serializable, MODEL extends Identifier> List< MODEL > findByIds( boolean useCache,
            int tTLSeconds,
            Class< MODEL > entityClass,
            IEntityDaoAdapter< KEY , MODEL > jdbcDao,
            Cache entityCache,
            List< KEY > ids )
    {
        // Null or empty ids return an immutable empty list before the cache or DAO is touched.
        if( CollectionUtils.isEmpty( ids ) )
        {
            return Collections. emptyList();
        }

        if( useCache )
        {
            // 取出可用的缓存
            Map< String , Object > multi = entityCache.getMulti( IdHelper.getStringList( ids ) );

            // 获取没有缓存的id(null),缓存中的
            List< KEY > nullids = new ArrayList< KEY >();
            for( KEY key : ids )
            {
                Object o = multi.get( key.toString() );
                if( o == null )
                {
                    nullids.add( key );
                }
            }

            // 完成id所确定的实体
            List< MODEL > tofill = jdbcDao.findByIds( nullids );
            List< MODEL > ret = new ArrayList< MODEL >();
            int count = 0;
            // The merge works as in the overload above: misses are consumed from tofill in order,
            // so the DAO result must line up one-to-one with nullids.
            for( KEY key : ids )
            {
                MODEL o = (MODEL) multi.get( key.toString() );
                if( o != null )
                {
                    ret.add( o );
                }
                else
                {
                    ret.add( tofill.get( count++ ) );
                }
            }

            // 把db新获取的数据放入缓存
            if( ret.size() == ids.size() )
            {
                List< String > tofillkeys = IdHelper.getStringIdentifiers( tofill );
                // Loaded entities are stored with tTLSeconds. Entries that were already cached
                // keep their existing expiry.
                entityCache.putMulti( tofillkeys, tofill, tTLSeconds );
                return ret;
            }
            else
            {
                List< MODEL > fresh = jdbcDao.findByIds( ids );
                List< String > freshkeys = IdHelper.getStringIdentifiers( ret );
                entityCache.putMulti( freshkeys, fresh, tTLSeconds );
                return fresh;
            }
        }
        else
        {
            return jdbcDao.findByIds( ids );
        }
    }

    /**
     * 数据库更新操作后，更新缓存
     * 
     * @param entityCache
     * @param entities
     */
    public static <MODEL extends Identifier> void onEntityUpdate( Cache entityCache, MODEL... entities )
    {
        // A null or empty varargs array is a no-op.
        if( ArrayUtils.isEmpty( entities ) )
        {
            return;
        }

        // The given instances are cached as they are, keyed by their own identifiers, so they
        // should be the state just written to the database.
        List< MODEL > list = Arrays.asList( entities );
        List< String > ids = IdHelper.getStringIdentifiers( list );

        entityCache.putMulti( ids, list );
    }

    /**
     * 数据库更新操作后，更新缓存
     * 
     * @param tTLSeconds
     * @param entityCache
     * @param entities
     */
    public static <MODEL extends Identifier> void onEntityUpdate( int tTLSeconds,
            Cache entityCache,
            MODEL... entities )
    {
        // A null or empty varargs array is a no-op.
        if( ArrayUtils.isEmpty( entities ) )
        {
            return;
        }

        List< MODEL > list = Arrays.asList( entities );
        List< String > ids = IdHelper.getStringIdentifiers( list );

        entityCache.putMulti( ids, list, tTLSeconds );
    }

    /**
     * 数据库更新操作后，更新缓存
     * 
     * @param jdbcDao
     * @param entityCache
     * @param keys
     */
    public static <KEY extends Serializable, MODEL extends Identifier> void onEntityIdsUpdate( IEntityDaoAdapter< KEY , MODEL > jdbcDao,
            Cache entityCache,
            Collection< KEY > keys )
    {
        // The listed ids are reloaded from the DAO, and keys are paired with entities by position.
        // The DAO result must therefore match keys in count and iteration order.
        List< MODEL > list = jdbcDao.findByIds( keys );
        List< String > ids = IdHelper.getStringList( keys );
        entityCache.putMulti( ids, list );
    }

    /**
     * 数据库更新操作后，更新缓存
     * 
     * @param tTLSeconds
     * @param jdbcDao
     * @param entityCache
     * @param keys
     */
    public static <KEY extends Serializable, MODEL extends Identifier> void onEntityIdsUpdate( int tTLSeconds,
            IEntityDaoAdapter< KEY , MODEL > jdbcDao,
            Cache entityCache,
            Collection< KEY > keys )
    {
        // Same reload-and-store as the overload above, with each entry given tTLSeconds.
        List< MODEL > list = jdbcDao.findByIds( keys );
        List< String > ids = IdHelper.getStringList( keys );
        entityCache.putMulti( ids, list, tTLSeconds );
    }

    /**
     * 删除操作后，删除缓存
     * 
     * @param entityCache
     * @param entities
     */
    public static <MODEL extends Identifier> void onEntityDelete( Cache entityCache, MODEL... entities )
    {
        if( ArrayUtils.isEmpty( entities ) )
        {
            return;
        }
        // Removal uses each entity's identifier, so the instances only need their id set.
        entityCache.removeMulti( IdHelper.getStringIdentifiers( Arrays.asList( entities ) ) );
    }

    /**
     * 删除操作后，删除缓存
     * 
     * @param keys 要删除的对象主键
     */
    public static <KEY extends Serializable> void onEntityIdsDelete( Cache entityCache, Collection< KEY > keys )
    {
        if( CollectionUtils.isEmpty( keys ) )
        {
            return;
        }
        List< String > tmp = new ArrayList< String >();
        for( KEY key : keys )
        {
            // For a non-null key, toString gives the same string as the String.valueOf used when
            // storing, so this removes the entries written by the read methods.
            tmp.add( key.toString() );
        }
        entityCache.removeMulti( tmp );
    }

    /**
     * 删除操作后，删除缓存
     * 
     * @param keys 要删除的对象主键
     */
    public static <KEY extends Serializable> void onEntityIdsDelete( Cache entityCache, KEY... keys )
    {
        // Array form of the collection overload above; a null or empty array is a no-op.
        if( ArrayUtils.isEmpty( keys ) )
        {
            return;
        }
        List< String > tmp = new ArrayList< String >();
        for( KEY key : keys )
        {
            tmp.add( key.toString() );
        }
        entityCache.removeMulti( tmp );
    }

}
