/*
 * Turns ids and entities into the string keys the entity cache is addressed by, keeping input
 * order so keys pair with values by index.
 */
package com.jalnorio.framework.cache.entitycache.service;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class IdHelper
{
    public static List<String> getStringList(Collection<? extends Serializable> ids)
    {
        List<String> ret = new ArrayList<String>();
        for(Serializable id : ids)
        {
            ret.add(String.valueOf(id));
        }
        return ret;
    }

    /**
     * 获取实体List的主键List
     * 
     * @param list
     */
    public static <T extends Identifier> List<String> getStringIdentifiers(Collection<T> list)
    {
        List<String> ret = new ArrayList<String>();
        for (T t : list)
        {
            // A null entity yields a null key rather than being skipped, so the key list stays the
            // same length as the input.
            if(t == null)
            {
                ret.add(null);
            }
            else
            {
                ret.add(String.valueOf(t.getIdentifier()));
            }
        }
        return ret;
    }
}
