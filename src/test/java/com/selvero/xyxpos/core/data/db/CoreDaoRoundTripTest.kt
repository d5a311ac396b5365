/*
 * Opens core_room.db through CoreDatabaseManager, lists every user table from sqlite_master and
 * inserts one row per table, with 1 in integer-typed columns and the string 1 elsewhere. It then
 * gets each DAO by reflection from CoreRoomDatabase's abstract no-argument methods and calls every
 * public method in two passes. The first pass calls methods whose parameters are all plain values
 * and keeps one entity of each class they return. The second pass calls the methods that take
 * entities or entity lists, using what the first pass read. Exceptions classed as schema faults
 * are collected by method name and must come out empty, while a floor on the call count stops the
 * test from passing with few calls. A second test reads the first page of a key prefix with a null
 * after key.
 */
package com.selvero.xyxpos.core.data.db

import android.app.Application
import android.database.SQLException
import com.selvero.xyxpos.testing.forgetOpenedDatabase
import com.selvero.xyxpos.testing.onBackgroundThread
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import java.lang.reflect.InvocationTargetException
import java.lang.reflect.Method
import java.lang.reflect.Modifier
import java.lang.reflect.ParameterizedType
import java.lang.reflect.Type

/**
 * Job 22: every DAO of `core_room.db` works against the schema the open helper creates. With one row
 * in each table, each DAO method taking plain values runs (its SQL and cursor columns), then the
 * entities read back go through the methods taking entities (the insert/update/delete adapters).
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class CoreDaoRoundTripTest {

    /**
     * Runs both before and after, so neither this test nor the next sees a database handle left
     * open.
     */
    @Before
    @After
    fun resetDatabase() = forgetOpenedDatabase()

    @Test
    fun everyDaoRunsAgainstTheCreatedSchema() {
        val application = RuntimeEnvironment.getApplication()
        onBackgroundThread { CoreDatabaseManager.init(application) }
        // Fetched on the test thread; the queries below run on a background thread, because Room
        // rejects main-thread queries by default.
        val database = CoreDatabaseManager.getDatabase()
        val faults = mutableListOf<String>()
        // Holds one instance per entity class, filled by the first pass and used as arguments in
        // the second.
        val read = HashMap<Class<*>, Any>()
        var calls = 0
        onBackgroundThread {
            val db = database.openHelper.writableDatabase
            // Skips the internal tables whose names start with sqlite_, room_ or android_.
            val tables = db.query(
                "SELECT name FROM sqlite_master WHERE type = 'table' AND name NOT LIKE 'sqlite_%' " +
                    "AND name NOT LIKE 'room_%' AND name NOT LIKE 'android_%'",
            ).use { c -> buildList { while (c.moveToNext()) add(c.getString(0)) } }
            for (table in tables) {
                // Each table_info row gives a column's name at index 1 and its declared type at
                // index 2.
                val columns = db.query("PRAGMA table_info(`$table`)")
                    .use { c -> buildList { while (c.moveToNext()) add(c.getString(1) to c.getString(2).orEmpty()) } }
                // Any type containing INT, such as INTEGER, gets 1L, and every other column gets
                // the string 1, so every column of the row is filled.
                val values = columns.map { (_, type) -> if (type.contains("INT", true)) 1L else "1" }
                // Values are bound as parameters, and names are quoted in backticks so reserved
                // words still work as column names.
                db.execSQL(
                    "INSERT INTO `$table` (${columns.joinToString { "`${it.first}`" }}) VALUES (${values.joinToString { "?" }})",
                    values.toTypedArray(),
                )
            }
            // The abstract no-argument methods of the database class are taken as the DAO getters
            // and invoked to get their concrete implementations.
            val daos = CoreRoomDatabase::class.java.declaredMethods
                .filter { it.parameterCount == 0 && Modifier.isAbstract(it.modifiers) }
                .map { it.invoke(database) }
            // Plain-argument methods run first, so the read map is filled before the entity-taking
            // methods need it.
            for (withEntities in listOf(false, true)) {
                for (dao in daos) {
                    for (method in dao.javaClass.declaredMethods) {
                        // Only public, non-synthetic methods are called.
                        if (!Modifier.isPublic(method.modifiers) || method.isSynthetic) continue
                        // A method joins the pass whose flag equals whether it has any non-plain
                        // parameter; a method with no parameters counts as plain.
                        if (method.genericParameterTypes.any { !isPlain(it) } != withEntities) continue
                        val args = method.genericParameterTypes.map { argument(it, read) }
                        // Skips a method when an entity it needs was never read, for example when
                        // every query for that class returned nothing.
                        if (args.any { it == null }) continue
                        calls++
                        val result = try {
                            method.invoke(dao, *args.toTypedArray())
                        } catch (e: InvocationTargetException) {
                            // Errors outside isSchemaFault are ignored, but the method still
                            // counts toward calls.
                            if (isSchemaFault(e.cause)) faults += describe(method, e.cause)
                            null
                        }
                        // A list result contributes its first element, and any other result is
                        // used as it is.
                        val row = (result as? List<*>)?.firstOrNull() ?: result
                        // Only the program's own classes are kept, so results such as Long or
                        // String are never stored as entities.
                        if (row != null && row.javaClass.name.startsWith("com.selvero.")) read[row.javaClass] = row
                    }
                }
            }
        }
        // More than 300 calls guards against reflection finding few methods and the fault list
        // being empty for that reason alone.
        assertTrue("only $calls DAO calls ran", calls > 300)
        assertEquals(emptyList<String>(), faults)
    }

    @Test
    fun aNullAfterKeyReadsTheFirstPageOfThePrefix() {
        onBackgroundThread { CoreDatabaseManager.init(RuntimeEnvironment.getApplication()) }
        val dao = CoreDatabaseManager.getDatabase().coreKeyValueDao()
        val keys = onBackgroundThread {
            // Three keys under the prefix, with a page size of 2 and no after key.
            listOf("s:a", "s:b", "s:c").forEach { dao.insertOrReplace(CoreKeyValueEntity(it, "v")) }
            dao.getByKeyPrefixPage(2, "s:", null).map { it.key }
        }
        // The first two keys in order, s:a and s:b.
        assertEquals(listOf("s:a", "s:b"), keys)
    }

    /**
     * Plain means a primitive, an enum, String, or boxed Long, Integer or Boolean, or a generic
     * type whose first argument is String, Long or Integer.
     */
    private fun isPlain(type: Type): Boolean = when {
        type is ParameterizedType -> type.actualTypeArguments[0].let { it == String::class.java || it == java.lang.Long::class.java || it == Integer::class.java }
        type is Class<*> -> type.isPrimitive || type.isEnum || type == String::class.java ||
            type == java.lang.Long::class.java || type == Integer::class.java || type == java.lang.Boolean::class.java
        else -> false
    }

    /**
     * Numbers become 1, 1L or 1.0 and strings become "1", matching the inserted row; Boolean gets
     * false, an enum gets its first constant, and an entity type gets the instance read earlier,
     * or null so the method is skipped.
     */
    private fun argument(type: Type, read: Map<Class<*>, Any>): Any? = when {
        type == java.lang.Long.TYPE || type == java.lang.Long::class.java -> 1L
        type == Integer.TYPE || type == Integer::class.java -> 1
        type == java.lang.Boolean.TYPE || type == java.lang.Boolean::class.java -> false
        type == java.lang.Double.TYPE -> 1.0
        type == String::class.java -> "1"
        type is Class<*> && type.isEnum -> type.enumConstants[0]
        type is Class<*> -> read[type]
        // A list-like parameter that an ArrayList can fill gets a one-element list; an entity
        // element with nothing read gives null, which skips the method.
        type is ParameterizedType && (type.rawType as Class<*>).isAssignableFrom(ArrayList::class.java) ->
            when (val element = type.actualTypeArguments[0]) {
                String::class.java -> listOf("1")
                Integer::class.java -> listOf(1)
                java.lang.Long::class.java -> listOf(1L)
                is Class<*> -> read[element]?.let { listOf(it) }
                else -> null
            }
        else -> null
    }

    /** A statement the schema rejects, or a cursor column or bound value the schema doesn't match. */
    private fun isSchemaFault(error: Throwable?): Boolean =
        error is SQLException || error is ClassCastException || error is NullPointerException ||
            (error is IllegalArgumentException && error.message.orEmpty().contains("column"))

    /**
     * Formats a fault as Dao.method: ExceptionType: message.
     */
    private fun describe(method: Method, error: Throwable?) =
        "${method.declaringClass.simpleName}.${method.name}: ${error?.javaClass?.simpleName}: ${error?.message}"
}
