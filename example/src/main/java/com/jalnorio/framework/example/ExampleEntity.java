/*
 * A minimal entity for the entity cache: an id that the cache side can read and reassign, and a
 * name shown only through toString as id:name.
 */
package com.jalnorio.framework.example;

import com.jalnorio.framework.cache.entitycache.service.StringIdentifier;

public class ExampleEntity implements StringIdentifier {
    private String id;
    private final String name;

    public ExampleEntity(String id, String name) {
        this.id = id;
        this.name = name;
    }

    @Override
    public String getIdentifier() {
        return id;
    }

    @Override
    public void setIdentifier(String id) {
        this.id = id;
    }

    @Override
    public String toString() {
        return id + ":" + name;
    }
}
