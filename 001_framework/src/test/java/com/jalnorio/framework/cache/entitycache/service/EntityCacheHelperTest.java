/*
 * Checks EntityCacheHelper's read-through against a Dao that records every id it is asked for. The
 * asked list therefore shows exactly which ids missed the cache. Each test starts a fresh service
 * with the cache "Entity_test", and stop shuts it down afterwards.
 */
package com.jalnorio.framework.cache.entitycache.service;

import static org.junit.Assert.assertEquals;

import com.jalnorio.framework.cache.TestCaches;
import com.jalnorio.framework.cache.core.model.Cache;
import com.jalnorio.framework.cache.core.service.impl.EhCacheService;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class EntityCacheHelperTest {

    /**
     * Entity does not override equals, so assertEquals on two entities passes only when they are
     * the same instance.
     */
    static class Entity implements StringIdentifier {
        String id;

        Entity(String id) {
            this.id = id;
        }

        public String getIdentifier() {
            return id;
        }

        public void setIdentifier(String id) {
            this.id = id;
        }
    }

    static class Dao implements IEntityDaoAdapter<String, Entity> {
        final List<String> asked = new ArrayList<String>();

        public Entity getById(String id) {
            // Each load through the Dao is recorded, including loads made by findByIds, which
            // calls getById once per id.
            asked.add(id);
            return new Entity(id);
        }

        public List<Entity> findByIds(Collection<String> ids) {
            List<Entity> ret = new ArrayList<Entity>();
            for (String id : ids) {
                ret.add(getById(id));
            }
            return ret;
        }
    }

    private EhCacheService service;
    private Cache cache;
    private final Dao dao = new Dao();

    @Before
    public void start() {
        service = TestCaches.start();
        cache = service.addCache("Entity_test");
    }

    @After
    public void stop() {
        TestCaches.stop(service);
    }

    @Test
    public void getByIdReadsThroughTheCache() {
        Entity first = EntityCacheHelper.getById(true, Entity.class, dao, cache, "1");
        // The second read returns the cached instance, and the Dao was asked only once. Passing
        // false skips the cache, so the Dao is asked again.
        assertEquals(first, EntityCacheHelper.getById(true, Entity.class, dao, cache, "1"));
        assertEquals(Arrays.asList("1"), dao.asked);
        EntityCacheHelper.getById(false, Entity.class, dao, cache, "1");
        assertEquals(Arrays.asList("1", "1"), dao.asked);
    }

    @Test
    public void findByIdsMergesCachedAndLoadedInOrder() {
        EntityCacheHelper.getById(true, Entity.class, dao, cache, "2");
        // With "2" already cached, only "1" and "3" are loaded, so asked becomes 2, 1, 3. The
        // results still follow the requested order, 1, 2, 3.
        List<Entity> found = EntityCacheHelper.findByIds(true, Entity.class, dao, cache, Arrays.asList("1", "2", "3"));
        assertEquals(Arrays.asList("1", "2", "3"), IdHelper.getStringIdentifiers(found));
        assertEquals(Arrays.asList("2", "1", "3"), dao.asked);
        EntityCacheHelper.findByIds(true, Entity.class, dao, cache, Arrays.asList("3", "1"));
        // Every id is now cached, so this call asks the Dao for nothing.
        assertEquals(3, dao.asked.size());
        // Deleting id 1 evicts only that entity, so the next findByIds reloads "1" and takes "2"
        // from the cache.
        EntityCacheHelper.onEntityIdsDelete(cache, "1");
        EntityCacheHelper.findByIds(true, Entity.class, dao, cache, Arrays.asList("1", "2"));
        assertEquals(Arrays.asList("2", "1", "3", "1"), dao.asked);
    }
}
