/*
 * Stand-in for the Terracotta toolkit and server, which cannot be had here. ehcache-core creates
 * this class by name when its configuration has a <terracottaConfig>; every clustered cache then
 * gets an InJvmTerracottaStore, held in this JVM by ehcache's own in-memory store. Nothing is shared with
 * other nodes.
 */
package net.sf.ehcache.terracotta;

import java.util.UUID;

import net.sf.ehcache.Ehcache;
import net.sf.ehcache.cluster.CacheCluster;
import net.sf.ehcache.cluster.NoopCacheCluster;
import net.sf.ehcache.config.TerracottaClientConfiguration;
import net.sf.ehcache.event.CacheEventListener;
import net.sf.ehcache.event.CacheEventListenerAdapter;
import net.sf.ehcache.store.Store;
import net.sf.ehcache.transaction.SoftLockManager;
import net.sf.ehcache.transaction.TransactionIDFactory;
import net.sf.ehcache.writer.writebehind.WriteBehind;

public class StandaloneTerracottaClusteredInstanceFactory implements ClusteredInstanceFactory {

    private final String uuid = UUID.randomUUID().toString();

    /**
     * The configuration is ignored and no server is contacted, unlike the real factory, which
     * connects to the Terracotta servers it names.
     */
    public StandaloneTerracottaClusteredInstanceFactory(TerracottaClientConfiguration configuration) {
    }

    @Override
    public Store createStore(Ehcache cache) {
        return new InJvmTerracottaStore(cache);
    }

    @Override
    public CacheCluster getTopology() {
        return NoopCacheCluster.INSTANCE;
    }

    @Override
    public String getUUID() {
        return uuid;
    }

    @Override
    public void shutdown() {
    }

    @Override
    public WriteBehind createWriteBehind(Ehcache cache) {
        throw new UnsupportedOperationException("write-behind is not available in the Terracotta stand-in");
    }

    /**
     * No other node holds the cache, so there is no event to pass on.
     */
    @Override
    public CacheEventListener createEventReplicator(Ehcache cache) {
        return new CacheEventListenerAdapter();
    }

    @Override
    public TransactionIDFactory createTransactionIDFactory(String uuid, String cacheManagerName) {
        throw new UnsupportedOperationException("transactions are not available in the Terracotta stand-in");
    }

    @Override
    public SoftLockManager getOrCreateSoftLockManager(Ehcache cache) {
        throw new UnsupportedOperationException("transactions are not available in the Terracotta stand-in");
    }
}
