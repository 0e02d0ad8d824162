/*
 * Builds ExampleEntity objects on demand from the id alone, with no stored data, and keeps a read
 * counter per id so the servlet can show how often the DAO itself was called.
 */
package com.jalnorio.framework.example;

import com.jalnorio.framework.cache.entitycache.service.IEntityDaoAdapter;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * An in-memory DAO that counts how often each id is read, to show what the entity cache saves.
 */
public class ExampleEntityDao implements IEntityDaoAdapter<String, ExampleEntity> {
    private final ConcurrentHashMap<String, AtomicInteger> reads = new ConcurrentHashMap<String, AtomicInteger>();

    @Override
    public ExampleEntity getById(String id) {
        // putIfAbsent keeps only the first counter when two threads race on a new id, so the
        // following get always finds one and no increment is lost.
        reads.putIfAbsent(id, new AtomicInteger());
        reads.get(id).incrementAndGet();
        return new ExampleEntity(id, "entity " + id);
    }

    @Override
    public List<ExampleEntity> findByIds(Collection<String> ids) {
        List<ExampleEntity> entities = new ArrayList<ExampleEntity>();
        for (String id : ids) {
            // Goes through getById, so each listed id counts as one read; an id listed twice
            // counts twice and yields two entities.
            entities.add(getById(id));
        }
        return entities;
    }

    public int getReads(String id) {
        AtomicInteger count = reads.get(id);
        // An id that was never read has no counter yet and reports 0.
        return null == count ? 0 : count.get();
    }
}
