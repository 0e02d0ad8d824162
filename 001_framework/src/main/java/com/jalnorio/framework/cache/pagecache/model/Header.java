package com.jalnorio.framework.cache.pagecache.model;

import java.io.Serializable;

/**
 * A response header kept with a cached page; the type tells how it must be set again.
 */
public class Header<T extends Serializable> implements Serializable {

    public enum Type {
        STRING, DATE, INT
    }

    /**
     * The header is Serializable so that it can be stored with a cached page.
     */
    private final String name;
    private final T value;
    private final Type type;

    public Header(String name, T value, Type type) {
        this.name = name;
        this.value = value;
        this.type = type;
    }

    public String getName() {
        return name;
    }

    public T getValue() {
        return value;
    }

    public Type getType() {
        return type;
    }
}
