package com.selvero.xyxpos.core.data.db;

import java.util.ArrayList;
import java.util.List;

/**
 * Key-value storage reached through CoreRoomDatabase.coreKeyValueDao(); the concrete class
 * supplies every method.
 */
public abstract class CoreKeyValueDao {

    public abstract CoreKeyValueEntity getByKey(String key);

    public abstract ArrayList getByKeys(List keys);

    public abstract ArrayList getByKeyPrefix(String keyPrefix);

    /**
     * limit comes first and the two strings follow, so swapping keyPrefix and afterKey still
     * compiles.
     */
    public abstract ArrayList getByKeyPrefixPage(int limit, String keyPrefix, String afterKey);

    public abstract void insertOrReplace(CoreKeyValueEntity entity);

    public abstract void insertOrReplaceAll(List entities);

    public abstract void deleteByKey(String key);

    /**
     * Unlike deleteByKey, this returns an int the caller can check.
     */
    public abstract int deleteByKeyAndValue(String key, String value);

    public abstract void deleteByKeys(List keys);
}
