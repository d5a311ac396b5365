/*
 * A Room row of core_key_value: a primary-key string, its value and an updatedAt timestamp.
 */
package com.selvero.xyxpos.core.data.db

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * 核心键值表 core_key_value 的实体。
 */
@Entity(tableName = "core_key_value")
data class CoreKeyValueEntity(
    @PrimaryKey
    @ColumnInfo(name = "key")
    val key: String,

    @ColumnInfo(name = "value")
    val value: String,

    @ColumnInfo(name = "updated_at")
    val updatedAt: Long
) {
    /**
     * Stamps updatedAt in epoch milliseconds when the object is built, not when it is inserted.
     */
    constructor(key: String, value: String) : this(
        key = key,
        value = value,
        updatedAt = System.currentTimeMillis()
    )
}
