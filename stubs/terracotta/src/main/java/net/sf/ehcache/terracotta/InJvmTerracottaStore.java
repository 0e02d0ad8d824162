/*
 * Part of the stand-in for the Terracotta toolkit (see StandaloneTerracottaClusteredInstanceFactory):
 * the store of a clustered cache, held in this JVM by ehcache's own MemoryStore.
 */
package net.sf.ehcache.terracotta;

import java.util.HashSet;
import java.util.Set;

import net.sf.ehcache.Ehcache;
import net.sf.ehcache.Element;
import net.sf.ehcache.config.CacheConfiguration;
import net.sf.ehcache.event.RegisteredEventListeners;
import net.sf.ehcache.pool.PoolAccessor;
import net.sf.ehcache.pool.impl.UnboundedPool;
import net.sf.ehcache.store.MemoryStore;
import net.sf.ehcache.store.TerracottaStore;
import net.sf.ehcache.store.chm.SelectableConcurrentHashMap;

class InJvmTerracottaStore extends MemoryStore implements TerracottaStore {
    private final CacheConfiguration configuration;

    InJvmTerracottaStore(Ehcache cache) {
        super(cache, new UnboundedPool(), false, new BackingFactory() {
            @Override
            public SelectableConcurrentHashMap newBackingMap(PoolAccessor<?> poolAccessor, boolean pinning,
                    int initialCapacity, float loadFactor, int concurrency, int maximumCapacity,
                    RegisteredEventListeners listeners) {
                return new SelectableConcurrentHashMap(poolAccessor, pinning, initialCapacity, loadFactor, concurrency,
                        maximumCapacity, listeners);
            }

            @Override
            public SelectableConcurrentHashMap newBackingMap(PoolAccessor<?> poolAccessor, boolean pinning,
                    int concurrency, int maximumCapacity, RegisteredEventListeners listeners) {
                return new SelectableConcurrentHashMap(poolAccessor, pinning, concurrency, maximumCapacity, listeners);
            }
        });
        configuration = cache.getCacheConfiguration();
        configuration.addConfigurationListener(this);
    }

    @Override
    public Element unsafeGet(Object key) {
        return get(key);
    }

    @Override
    public Element unsafeGetQuiet(Object key) {
        return getQuiet(key);
    }

    @Override
    public Element unlockedGet(Object key) {
        return get(key);
    }

    @Override
    public Element unlockedGetQuiet(Object key) {
        return getQuiet(key);
    }

    @Override
    public Set getLocalKeys() {
        // Returns every key in the store; under real Terracotta this covers only the keys cached
        // on this node, but here all entries live in this JVM.
        return new HashSet<Object>(getKeys());
    }

    @Override
    public CacheConfiguration.TransactionalMode getTransactionalMode() {
        return configuration.getTransactionalMode();
    }
}
