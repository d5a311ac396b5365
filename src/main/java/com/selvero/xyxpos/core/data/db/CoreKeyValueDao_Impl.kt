/*
 * Implements CoreKeyValueDao over the core_key_value table with raw SQLite statements on a
 * CoreRoomDatabase_Impl. Writes use one REPLACE insertion adapter and three shared delete
 * statements, which TransitionStateStatement builds with ids 0, 1 and 2. Each write opens its own
 * transaction, and deleteByKey and deleteByKeyAndValue nest those writes inside an outer one.
 * Reads bind their arguments into a pooled RoomSQLiteQuery and map each cursor row to a
 * CoreKeyValueEntity. They close the cursor and release the query in finally blocks. Every path
 * asserts it is not inside a suspending transaction, so these are blocking calls.
 */
package com.selvero.xyxpos.core.data.db

import android.database.Cursor
import androidx.room.EntityInsertionAdapter
import androidx.room.RoomSQLiteQuery
import androidx.room.SharedSQLiteStatement
import androidx.room.util.appendPlaceholders
import androidx.room.util.getColumnIndexOrThrow
import androidx.sqlite.db.SupportSQLiteStatement

internal class CoreKeyValueDao_Impl(
    __db: CoreRoomDatabase_Impl,
) : CoreKeyValueDao() {
    /**
     * The database used for every transaction, query and compiled statement here; the shared
     * statements below are tied to it.
     */
    internal val __db: CoreRoomDatabase_Impl

    private val __insertionAdapterOfCoreKeyValueEntity: EntityInsertionAdapter<CoreKeyValueEntity>

    private val __preparedStmtOfDeleteKeyStatement: SharedSQLiteStatement

    private val __preparedStmtOfDeleteKeyAndValueStatement: SharedSQLiteStatement

    private val __preparedStmtOfDeletePrefixStatement: SharedSQLiteStatement
    init {
        this.__db = __db
        // REPLACE INTO deletes any existing row with the same key before inserting, so it acts as
        // an upsert; the binds follow the column order key, value, updated_at.
        this.__insertionAdapterOfCoreKeyValueEntity = object : EntityInsertionAdapter<CoreKeyValueEntity>(__db) {
            override fun createQuery(): String = "REPLACE INTO `core_key_value` (`key`,`value`,`updated_at`) VALUES (?,?,?)"

            override fun bind(statement: SupportSQLiteStatement, entity: CoreKeyValueEntity) {
                statement.bindString(1, entity.key)
                statement.bindString(2, entity.value)
                statement.bindLong(3, entity.updatedAt)
            }
        }
        // The id picks the SQL in TransitionStateStatement.createQuery: 0 deletes by key, 1 by key
        // and value, 2 by key prefix.
        this.__preparedStmtOfDeleteKeyStatement = TransitionStateStatement(__db, 0)
        this.__preparedStmtOfDeleteKeyAndValueStatement = TransitionStateStatement(__db, 1)
        this.__preparedStmtOfDeletePrefixStatement = TransitionStateStatement(__db, 2)
    }

    /**
     * All entities are written in one transaction, so an exception on any row rolls back the whole
     * batch.
     */
    public override fun insertOrReplaceAll(entities: List<CoreKeyValueEntity>) {
        __db.assertNotSuspendingTransaction()
        __db.beginTransaction()
        try {
            __insertionAdapterOfCoreKeyValueEntity.insert(entities)
            __db.setTransactionSuccessful()
        } finally {
            __db.endTransaction()
        }
    }

    /**
     * A single upsert that replaces the whole row, updatedAt included, with the entity's values.
     */
    public override fun insertOrReplace(entity: CoreKeyValueEntity) {
        __db.assertNotSuspendingTransaction()
        __db.beginTransaction()
        try {
            __insertionAdapterOfCoreKeyValueEntity.insert(entity)
            __db.setTransactionSuccessful()
        } finally {
            __db.endTransaction()
        }
    }

    /**
     * A key that does not exist deletes zero rows without error; the result count is discarded
     * here.
     */
    public override fun deleteKeyStatement(key: String) {
        __db.assertNotSuspendingTransaction()
        val _stmt: SupportSQLiteStatement = __preparedStmtOfDeleteKeyStatement.acquire()
        _stmt.bindString(1, key)
        __db.beginTransaction()
        try {
            _stmt.executeUpdateDelete()
            __db.setTransactionSuccessful()
        } finally {
            __db.endTransaction()
            // Released after endTransaction, even when the delete throws, so the shared compiled
            // statement can be handed out again.
            __preparedStmtOfDeleteKeyStatement.release(_stmt)
        }
    }

    /**
     * Compare-and-delete that returns the number of rows removed. It returns 1 when the stored
     * value equals expectedValue. It returns 0 when the key is missing or holds another value, and
     * nothing is deleted then.
     */
    public override fun deleteKeyAndValueStatement(key: String, expectedValue: String): Int {
        __db.assertNotSuspendingTransaction()
        val _stmt: SupportSQLiteStatement = __preparedStmtOfDeleteKeyAndValueStatement.acquire()
        _stmt.bindString(1, key)
        _stmt.bindString(2, expectedValue)
        __db.beginTransaction()
        try {
            val _result: Int = _stmt.executeUpdateDelete()
            __db.setTransactionSuccessful()
            return _result
        } finally {
            __db.endTransaction()
            __preparedStmtOfDeleteKeyAndValueStatement.release(_stmt)
        }
    }

    /**
     * Removes every key that starts with keyPrefix and returns the count. % and _ inside keyPrefix
     * act as LIKE wildcards, and SQLite LIKE ignores ASCII case by default.
     */
    public override fun deletePrefixStatement(keyPrefix: String): Int {
        __db.assertNotSuspendingTransaction()
        val _stmt: SupportSQLiteStatement = __preparedStmtOfDeletePrefixStatement.acquire()
        _stmt.bindString(1, keyPrefix)
        __db.beginTransaction()
        try {
            val _result: Int = _stmt.executeUpdateDelete()
            __db.setTransactionSuccessful()
            return _result
        } finally {
            __db.endTransaction()
            __preparedStmtOfDeletePrefixStatement.release(_stmt)
        }
    }

    /**
     * Builds one placeholder per key, so three keys give IN (?,?,?). The statement is compiled
     * fresh on each call rather than shared.
     */
    public override fun deleteByKeys(keys: List<String>) {
        __db.assertNotSuspendingTransaction()
        val _stringBuilder: StringBuilder = StringBuilder()
        _stringBuilder.append("DELETE FROM core_key_value WHERE `key` IN (")
        val _inputSize: Int = keys.size
        appendPlaceholders(_stringBuilder, _inputSize)
        _stringBuilder.append(")")
        val _sql: String = _stringBuilder.toString()
        val _stmt: SupportSQLiteStatement = __db.compileStatement(_sql)
        var _argIndex: Int = 1
        for (_item: String? in keys) {
            if (_item == null) {
                _stmt.bindNull(_argIndex)
            } else {
                _stmt.bindString(_argIndex, _item)
            }
            _argIndex++
        }
        // The binding happens outside the transaction; only the delete itself runs inside it.
        __db.beginTransaction()
        try {
            _stmt.executeUpdateDelete()
            __db.setTransactionSuccessful()
        } finally {
            __db.endTransaction()
        }
    }

    /**
     * Wraps deleteKeyAndValueStatement, whose own begin and end nest inside this transaction. The
     * change is committed only at this outer endTransaction, and not at all if the inner call
     * throws.
     */
    public override fun deleteByKeyAndValue(key: String, expectedValue: String): Int {
        __db.beginTransaction()
        try {
            val _result: Int = deleteKeyAndValueStatement(key, expectedValue)
            __db.setTransactionSuccessful()
            return _result
        } finally {
            __db.endTransaction()
        }
    }

    /**
     * Same nesting as deleteByKeyAndValue, but the deleted-row count is not returned.
     */
    public override fun deleteByKey(key: String) {
        __db.beginTransaction()
        try {
            deleteKeyStatement(key)
            __db.setTransactionSuccessful()
        } finally {
            __db.endTransaction()
        }
    }

    /**
     * COUNT(*) on the primary key yields 1 when the key exists and 0 otherwise; an empty cursor is
     * also read as 0.
     */
    public override fun hasKey(key: String): Int {
        val _statement: RoomSQLiteQuery = RoomSQLiteQuery.acquire("SELECT COUNT(*) FROM core_key_value WHERE `key` = ?", 1)
        _statement.bindString(1, key)
        __db.assertNotSuspendingTransaction()
        val _cursor: Cursor = __db.query(_statement, null)
        try {
            return if (_cursor.moveToFirst()) _cursor.getInt(0) else 0
        } finally {
            _cursor.close()
            _statement.release()
        }
    }

    /**
     * A null key binds NULL, and `key = NULL` matches no row in SQL, so the result is then null.
     */
    public override fun getByKey(key: String?): CoreKeyValueEntity? {
        val _sql: String = "SELECT * FROM core_key_value WHERE `key` = ? LIMIT 1"
        val _statement: RoomSQLiteQuery = RoomSQLiteQuery.acquire(_sql, 1)
        var _argIndex: Int = 1
        if (key == null) {
            _statement.bindNull(_argIndex)
        } else {
            _statement.bindString(_argIndex, key)
        }
        __db.assertNotSuspendingTransaction()
        val _cursor: Cursor = __db.query(_statement, null)
        try {
            // Columns are looked up by name, so the column order of SELECT * does not matter; a
            // missing column throws.
            val _cursorIndexOfKey: Int = getColumnIndexOrThrow(_cursor, "key")
            val _cursorIndexOfValue: Int = getColumnIndexOrThrow(_cursor, "value")
            val _cursorIndexOfUpdatedAt: Int = getColumnIndexOrThrow(_cursor, "updated_at")
            val _result: CoreKeyValueEntity?
            if (_cursor.moveToFirst()) {
                val _tmpKey: String?
                if (_cursor.isNull(_cursorIndexOfKey)) {
                    _tmpKey = null
                } else {
                    _tmpKey = _cursor.getString(_cursorIndexOfKey)
                }
                val _tmpValue: String?
                if (_cursor.isNull(_cursorIndexOfValue)) {
                    _tmpValue = null
                } else {
                    _tmpValue = _cursor.getString(_cursorIndexOfValue)
                }
                val _tmpUpdatedAt: Long
                _tmpUpdatedAt = _cursor.getLong(_cursorIndexOfUpdatedAt)
                // The !! operators throw NullPointerException if a stored key or value is NULL,
                // because the entity fields are non-null.
                _result = CoreKeyValueEntity(_tmpKey!!, _tmpValue!!, _tmpUpdatedAt)
            } else {
                _result = null
            }
            return _result
        } finally {
            _cursor.close()
            _statement.release()
        }
    }

    /**
     * Keys absent from the table are simply missing from the result, and a key passed twice still
     * yields one row. No ORDER BY is used, so the row order is not defined.
     */
    public override fun getByKeys(keys: List<String>): List<CoreKeyValueEntity> {
        val _stringBuilder: StringBuilder = StringBuilder()
        _stringBuilder.append("SELECT * FROM core_key_value WHERE `key` IN (")
        val _inputSize: Int = keys.size
        appendPlaceholders(_stringBuilder, _inputSize)
        _stringBuilder.append(")")
        val _sql: String = _stringBuilder.toString()
        var _argCount: Int = 0
        _argCount = _argCount + _inputSize
        val _statement: RoomSQLiteQuery = RoomSQLiteQuery.acquire(_sql, _argCount)
        var _argIndex: Int = 1
        for (_item: String? in keys) {
            if (_item == null) {
                _statement.bindNull(_argIndex)
            } else {
                _statement.bindString(_argIndex, _item)
            }
            _argIndex++
        }
        __db.assertNotSuspendingTransaction()
        val _cursor: Cursor = __db.query(_statement, null)
        try {
            val _cursorIndexOfKey: Int = getColumnIndexOrThrow(_cursor, "key")
            val _cursorIndexOfValue: Int = getColumnIndexOrThrow(_cursor, "value")
            val _cursorIndexOfUpdatedAt: Int = getColumnIndexOrThrow(_cursor, "updated_at")
            // Presized to the cursor's row count to avoid growing the list while reading.
            val _result: MutableList<CoreKeyValueEntity> = ArrayList<CoreKeyValueEntity>(_cursor.count)
            while (_cursor.moveToNext()) {
                val _item_1: CoreKeyValueEntity
                val _tmpKey: String?
                if (_cursor.isNull(_cursorIndexOfKey)) {
                    _tmpKey = null
                } else {
                    _tmpKey = _cursor.getString(_cursorIndexOfKey)
                }
                val _tmpValue: String?
                if (_cursor.isNull(_cursorIndexOfValue)) {
                    _tmpValue = null
                } else {
                    _tmpValue = _cursor.getString(_cursorIndexOfValue)
                }
                val _tmpUpdatedAt: Long
                _tmpUpdatedAt = _cursor.getLong(_cursorIndexOfUpdatedAt)
                _item_1 = CoreKeyValueEntity(_tmpKey!!, _tmpValue!!, _tmpUpdatedAt)
                _result.add(_item_1)
            }
            return _result
        } finally {
            _cursor.close()
            _statement.release()
        }
    }

    public override fun getByKeyPrefix(prefix: String): List<CoreKeyValueEntity> {
        // The || operator appends % to the bound prefix, so "cfg." becomes the pattern "cfg.%";
        // the wildcard and case rules of deletePrefixStatement apply.
        val _sql: String = "SELECT * FROM core_key_value WHERE `key` LIKE ? || '%'"
        val _statement: RoomSQLiteQuery = RoomSQLiteQuery.acquire(_sql, 1)
        var _argIndex: Int = 1
        val _prefix: String? = prefix
        if (_prefix == null) {
            _statement.bindNull(_argIndex)
        } else {
            _statement.bindString(_argIndex, _prefix)
        }
        __db.assertNotSuspendingTransaction()
        val _cursor: Cursor = __db.query(_statement, null)
        try {
            val _cursorIndexOfKey: Int = getColumnIndexOrThrow(_cursor, "key")
            val _cursorIndexOfValue: Int = getColumnIndexOrThrow(_cursor, "value")
            val _cursorIndexOfUpdatedAt: Int = getColumnIndexOrThrow(_cursor, "updated_at")
            val _result: MutableList<CoreKeyValueEntity> = ArrayList<CoreKeyValueEntity>(_cursor.count)
            while (_cursor.moveToNext()) {
                val _item: CoreKeyValueEntity
                val _tmpKey: String?
                if (_cursor.isNull(_cursorIndexOfKey)) {
                    _tmpKey = null
                } else {
                    _tmpKey = _cursor.getString(_cursorIndexOfKey)
                }
                val _tmpValue: String?
                if (_cursor.isNull(_cursorIndexOfValue)) {
                    _tmpValue = null
                } else {
                    _tmpValue = _cursor.getString(_cursorIndexOfValue)
                }
                val _tmpUpdatedAt: Long
                _tmpUpdatedAt = _cursor.getLong(_cursorIndexOfUpdatedAt)
                _item = CoreKeyValueEntity(_tmpKey!!, _tmpValue!!, _tmpUpdatedAt)
                _result.add(_item)
            }
            return _result
        } finally {
            _cursor.close()
            _statement.release()
        }
    }

    /**
     * Keyset paging by key. For example, with keys a:1, a:2 and a:3, limit 2, prefix "a:" and a
     * null afterKey, the call returns a:1 and a:2. Passing the last returned key "a:2" as afterKey
     * on the next call returns a:3.
     */
    public override fun getByKeyPrefixPage(
        limit: Int,
        prefix: String,
        afterKey: String?,
    ): List<CoreKeyValueEntity> {
        // ORDER BY key together with `key > ?` keeps pages disjoint and in a stable order even
        // when rows are added between calls.
        val _sql: String = "SELECT * FROM core_key_value WHERE `key` LIKE ? || '%' AND `key` > ? ORDER BY `key` LIMIT ?"
        val _statement: RoomSQLiteQuery = RoomSQLiteQuery.acquire(_sql, 3)
        var _argIndex: Int = 1
        val _prefix: String? = prefix
        if (_prefix == null) {
            _statement.bindNull(_argIndex)
        } else {
            _statement.bindString(_argIndex, _prefix)
        }
        _argIndex = 2
        // A null afterKey starts from the first key, as an empty one does.
        if (afterKey == null) {
            _statement.bindString(_argIndex, "")
        } else {
            _statement.bindString(_argIndex, afterKey)
        }
        _argIndex = 3
        // The limit is bound as an integer; in SQLite a negative LIMIT means no upper bound.
        _statement.bindLong(_argIndex, limit.toLong())
        __db.assertNotSuspendingTransaction()
        val _cursor: Cursor = __db.query(_statement, null)
        try {
            val _cursorIndexOfKey: Int = getColumnIndexOrThrow(_cursor, "key")
            val _cursorIndexOfValue: Int = getColumnIndexOrThrow(_cursor, "value")
            val _cursorIndexOfUpdatedAt: Int = getColumnIndexOrThrow(_cursor, "updated_at")
            val _result: MutableList<CoreKeyValueEntity> = ArrayList<CoreKeyValueEntity>(_cursor.count)
            while (_cursor.moveToNext()) {
                val _item_1: CoreKeyValueEntity
                val _tmpKey: String?
                if (_cursor.isNull(_cursorIndexOfKey)) {
                    _tmpKey = null
                } else {
                    _tmpKey = _cursor.getString(_cursorIndexOfKey)
                }
                val _tmpValue: String?
                if (_cursor.isNull(_cursorIndexOfValue)) {
                    _tmpValue = null
                } else {
                    _tmpValue = _cursor.getString(_cursorIndexOfValue)
                }
                val _tmpUpdatedAt: Long
                _tmpUpdatedAt = _cursor.getLong(_cursorIndexOfUpdatedAt)
                _item_1 = CoreKeyValueEntity(_tmpKey!!, _tmpValue!!, _tmpUpdatedAt)
                _result.add(_item_1)
            }
            return _result
        } finally {
            _cursor.close()
            _statement.release()
        }
    }
}
