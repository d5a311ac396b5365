package com.selvero.xyxpos.core.data.db;

import java.util.List;

/**
 * Key-value storage reached through CoreRoomDatabase.coreKeyValueDao(); the concrete class
 * supplies every method.
 */
public abstract class CoreKeyValueDao {

    public abstract CoreKeyValueEntity getByKey(String key);

    public abstract List<CoreKeyValueEntity> getByKeys(List<String> keys);

    public abstract List<CoreKeyValueEntity> getByKeyPrefix(String keyPrefix);

    /**
     * limit comes first and the two strings follow, so swapping keyPrefix and afterKey still
     * compiles.
     */
    public abstract List<CoreKeyValueEntity> getByKeyPrefixPage(int limit, String keyPrefix, String afterKey);

    public abstract void insertOrReplace(CoreKeyValueEntity entity);

    public abstract void insertOrReplaceAll(List<CoreKeyValueEntity> entities);

    public abstract void deleteByKey(String key);

    /**
     * Unlike deleteByKey, this returns an int the caller can check.
     */
    public abstract int deleteByKeyAndValue(String key, String value);

    public abstract void deleteByKeys(List<String> keys);

    /** Number of rows stored under key: 0 or 1. */
    public abstract int hasKey(String key);

    protected abstract void deleteKeyStatement(String key);

    protected abstract int deleteKeyAndValueStatement(String key, String expectedValue);

    protected abstract int deletePrefixStatement(String keyPrefix);

    public void put(CoreKeyValueEntity entity) {
        insertOrReplace(entity);
    }

    public void insert(CoreKeyValueEntity entity) {
        insertOrReplace(entity);
    }

    public void upsert(CoreKeyValueEntity entity) {
        insertOrReplace(entity);
    }

    /** Keeps a row already stored under the entity's key. */
    public void upsertIfAbsent(CoreKeyValueEntity entity) {
        if (getByKey(entity.getKey()) == null) {
            insertOrReplace(entity);
        }
    }

    public String value(String key) {
        CoreKeyValueEntity entity = getByKey(key);
        return entity == null ? null : entity.getValue();
    }

    public List<CoreKeyValueEntity> values(List<String> keys) {
        return getByKeys(keys);
    }

    public void delete(CoreKeyValueEntity entity) {
        deleteByKey(entity.getKey());
    }

    public int deleteIfValue(String key, String value) {
        return deleteByKeyAndValue(key, value);
    }

    /**
     * Replaces the value of [key] only while it still holds [expected]; 1 when written, 0 when the
     * row is gone or changed. Callers run it inside their transaction.
     */
    public int updateExact(String key, String expected, String value) {
        CoreKeyValueEntity current = getByKey(key);
        if (current == null || !current.getValue().equals(expected)) {
            return 0;
        }
        insertOrReplace(new CoreKeyValueEntity(key, value));
        return 1;
    }

    public int deleteByKeyPrefix(String keyPrefix) {
        return deletePrefixStatement(keyPrefix);
    }

    /**
     * The row stored under prefix + shopId + separator + ... + separator + suffixId, or null when
     * the shop holds none.
     */
    public CoreKeyValueEntity getByKeyPrefixAndSuffixId(String prefix, String separator, long shopId, long suffixId) {
        String suffix = separator + suffixId;
        for (CoreKeyValueEntity entity : getByKeyPrefix(prefix + shopId + separator)) {
            if (entity.getKey().endsWith(suffix)) {
                return entity;
            }
        }
        return null;
    }
}
