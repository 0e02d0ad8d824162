/*
 * Base for Cache implementations that builds the bulk operations on top of the single-key put, get
 * and remove a subclass supplies. putMulti loops over the keys, and getMulti splits large key
 * lists into bulkGetSize batches handled by doGetMulti. removeKeyStartWith scans keySet and hands
 * the matches to removeMulti. The fields hold configuration defaults that subclasses overwrite in
 * their constructors.
 */
package com.jalnorio.framework.cache.core.model.impl;

import com.jalnorio.framework.cache.core.model.Cache;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.Validate;

public abstract class AbstractCache implements Cache {



    /**
     * Returns true for null, a blank string, an empty collection or an empty object array.
     * Primitive arrays such as int[] are not Object[], so an empty int[] returns false.
     */
    public static boolean meanLessObject(Object o) {
        if (o == null)
            return true;
        if (o instanceof String && StringUtils.isBlank((String) o))
            return true;
        if (o instanceof Collection && ((Collection) o).size() == 0)
            return true;
        if (o instanceof Object[] && ((Object[]) o).length == 0)
            return true;

        return false;
    }

    protected int maxSize = 10000;
    protected boolean eternal = false;
    /**
     * Five minutes, in seconds.
     */
    protected int tTLSeconds = 5* 60;
    protected String name;
    protected boolean isInit = false;
    /**
     * Largest key count handed to doGetMulti at once; the default is 30.
     */
    protected int bulkGetSize = 30;

    @Override
    public int putMulti(List<String> keys, List values) {
        // Mismatched list sizes throw IllegalArgumentException. Null keys or values are skipped,
        // and the count includes only puts that returned true.
        Validate.isTrue(keys.size() == values.size());

        int ret = 0;
        for (int i = 0; i < keys.size(); i++) {
            if (keys.get(i) == null || values.get(i) == null)
                continue;

            boolean flag = put(keys.get(i), values.get(i));
            if (flag)
                ret++;
        }
        return ret;
    }

    @Override
    public int putMulti(List<String> keys, List values, int tTLSeconds) {
        // Repeats the single TTL once per key, e.g. three keys and 60 give [60, 60, 60].
        List<Integer> integers = new ArrayList<Integer>(keys.size());
        for (String s : keys) {
            integers.add(tTLSeconds);
        }
        return putMulti(keys, values, integers);
    }

    @Override
    public int putMulti(List<String> keys, List values, List<Integer> tTLSeconds) {
        Validate.isTrue(keys.size() == values.size() && keys.size() == tTLSeconds.size());

        int ret = 0;
        for (int i = 0; i < keys.size(); i++) {
            if (keys.get(i) == null || values.get(i) == null || tTLSeconds.get(i) == null)
                continue;

            boolean flag = put(keys.get(i), values.get(i), tTLSeconds.get(i));
            if (flag)
                ret++;
        }
        return ret;
    }

    /***
     * 如果要保证 batchSize个key之内的multi操作的原子性，不能直接这么写
     */
    @Override
    public Map<String, Object> getMulti(List<String> keys) {
        if (CollectionUtils.isEmpty(keys))
            return Collections.emptyMap();

        // Lists shorter than bulkGetSize go in one call; exactly bulkGetSize keys take the loop
        // with a single batch.
        if (keys.size() < getBulkGetSize())
            return doGetMulti(keys);

        Map<String, Object> ret = new HashMap<String, Object>();
        //batch
        int start = 0;
        do {
            // Batches are subList views: 70 keys with a batch size of 30 give [0,30), [30,60) and
            // [60,70).
            int end = Math.min(start + getBulkGetSize(), keys.size());
            List<String> subkey = keys.subList(start, end);
            ret.putAll(doGetMulti(subkey));
            start = end;
        } while (start < keys.size());

        return ret;
    }

    protected Map<String, Object> doGetMulti(List<String> keys) {
        if (CollectionUtils.isEmpty(keys))
            return Collections.emptyMap();

        Map<String, Object> ret = new HashMap<String, Object>();
        for (String s : keys) {
            // Null keys are skipped, but every other key gets an entry, so misses appear as keys
            // mapped to null when get returns null.
            if (s != null)
                ret.put(s, get(s));
        }
        return ret;
    }

    @Override
    public List<Object> removeMulti(List<String> keys) {
        // Returns one result per key, in key order, including null results.
        List<Object> ret = new ArrayList<Object>();
        for (String key : keys) {
            ret.add(remove(key));
        }
        return ret;
    }

    @Override
    public List<Object> removeKeyStartWith(String keyPrefix) {
        // A blank prefix removes nothing rather than matching every key.
        if (StringUtils.isBlank(keyPrefix))
            return Collections.emptyList();

        Set<String> keys = keySet();
        // Matches are collected first and removed afterwards, so the key set is not changed while
        // it is being iterated.
        List<String> toremove = new ArrayList<String>();
        for (String key : keys) {
            if (key != null && key.length() > 0 && key.startsWith(keyPrefix)) {
                toremove.add(key);
            }
        }
        return removeMulti(toremove);
    }


    @Override
    public String getName() {
        return name;
    }

    public void setName(String cacheName) {
        this.name = cacheName;
    }

    public int getMaxSize() {
        return maxSize;
    }

    public void setMaxSize(int maxSize) {
        this.maxSize = maxSize;
    }

    public boolean isEternal() {
        return eternal;
    }

    public void setEternal(boolean eternal) {
        this.eternal = eternal;
    }

    public int getTTLSeconds() {
        return tTLSeconds;
    }

    public void setTTLSeconds(int tTLSeconds) {
        this.tTLSeconds = tTLSeconds;
    }

    public int getBulkGetSize() {
        return bulkGetSize;
    }

    public void setBulkGetSize(int bulkGetSize) {
        this.bulkGetSize = bulkGetSize;
    }

    @Override
    public String toString() {
        final StringBuilder sb = new StringBuilder();
        sb.append(getClass().getSimpleName());
        sb.append("{name='").append(name).append('\'');
        sb.append(", maxSize=").append(maxSize);
        sb.append(", tTLSeconds=").append(tTLSeconds);
        sb.append('}');
        return sb.toString();
    }
}
