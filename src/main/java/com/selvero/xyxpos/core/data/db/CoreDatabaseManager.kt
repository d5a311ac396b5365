/*
 * Keeps one process-wide Room CoreRoomDatabase and lets startup open it early on a background
 * thread. init stores the application context first. It then forces the writable connection under
 * openLock, so file creation and migrations finish before the first data access. getDatabase
 * builds the instance lazily and caches it, and the database property goes through it. Any
 * getDatabase call needs applicationContext to be set first, either by init or by assigning it
 * directly.
 */
package com.selvero.xyxpos.core.data.db

import android.content.Context
import android.os.Looper
import androidx.room.Room

/**
 * 核心数据库管理器。
 *
 * 负责：
 * 1. 提前打开核心库、执行迁移。
 * 2. 为核心模块提供统一数据库实例。
 */
object CoreDatabaseManager {

    /** 数据库文件名。 */
    private const val DATABASE_NAME = "core_room.db"

    /**
     * Guards only the one-time open in init; getDatabase uses its own monitor.
     */
    private val openLock = Any()

    @Volatile
    private var cachedDatabase: CoreRoomDatabase? = null

    @Volatile
    var applicationContext: Context? = null

    @Volatile
    private var initialized = false

    /** True once init has opened the database (and run its migrations). */
    val isInitialized: Boolean get() = initialized

    /**
     * 初始化并提前打开数据库。
     *
     * 该方法必须在后台线程调用。
     */
    fun init(context: Context) {
        applicationContext = context.applicationContext
        // The context is refreshed before this check, so a repeat call only updates it and never
        // reopens the file.
        if (initialized) return

        // 迁移和数据库打开禁止放在主线程执行。
        check(Looper.myLooper() != Looper.getMainLooper()) {
            "数据库打开和迁移必须在后台线程执行"
        }

        synchronized(openLock) {
            // Checked again inside the lock because two threads can both pass the unlocked check;
            // only the first one opens the file.
            if (!initialized) {
                val database = getDatabase()
                val openHelper = database.openHelper
                // 强制触发底层文件打开和 Room 建库/迁移回调。
                openHelper.writableDatabase
                initialized = true
            }
        }
    }

    @get:JvmName("database")
    val database: CoreRoomDatabase
        get() = getDatabase()

    /**
     * 获取核心数据库实例。
     */
    fun getDatabase(): CoreRoomDatabase {
        // Lock-free fast path once cached; the volatile field makes the published instance visible
        // to other threads.
        cachedDatabase?.let { return it }
        return synchronized(this) {
            cachedDatabase ?: run {
                val context = appContext
                val database = Room.databaseBuilder(
                    context,
                    CoreRoomDatabase::class.java,
                    DATABASE_NAME
                ).addMigrations(*CoreDatabaseMigrations.ALL).build()
                // 缓存同一个 Room 实例。
                cachedDatabase = database
                database
            }
        }
    }

    /**
     * 获取应用级的 Context 实例。
     *
     * @return 应用级的 Context 实例
     * @throws IllegalStateException 当应用级的 Context 实例为空时
     */
    private val appContext: Context
        get() = applicationContext
            ?: error("CoreDatabaseManager 缺少应用上下文，请先在 Application 中调用 prepare(context)")
}
