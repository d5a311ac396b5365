/*
 * Removes all locally stored bill logos. deleteAll bumps a global epoch counter, then finds the
 * app's files directory through CoreDatabaseManager and deletes the logo folder under it, children
 * before parents. A failed file deletion is logged as a warning and not thrown, so a partial
 * cleanup still returns normally.
 */
package com.selvero.xyxpos.core.data.shop;

import android.content.Context;

import com.selvero.xyxpos.core.data.db.CoreDatabaseManager;
import com.selvero.xyxpos.core.log.CoreLogger;

import java.io.File;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

public abstract class ShopPayeeBillLogoStore {


    private static final String TAG = "ShopPayeeBillLogo";

    private static final String LOGO_DIR_NAME = "shop_payee_bill_logo";


    public static final AtomicLong globalEpoch;

    static {
        new ConcurrentHashMap<>();
        new ConcurrentHashMap<>();
        globalEpoch = new AtomicLong(0L);
    }

    public static void deleteAll() {
        // The epoch advances before the context check, so it moves even when the call then throws.
        globalEpoch.incrementAndGet();
        Context applicationContext = CoreDatabaseManager.INSTANCE.getApplicationContext();
        // Without a prepared application context the method throws IllegalStateException and
        // deletes nothing.
        if (applicationContext == null) {
            throw new IllegalStateException("CoreDatabaseManager \u7f3a\u5c11\u5e94\u7528\u4e0a\u4e0b\u6587\uff0c\u8bf7\u5148\u5728 Application \u4e2d\u8c03\u7528 prepare(context)");
        }
        File filesDir = applicationContext.getFilesDir();
        deleteDirectoryContents(new File(filesDir, LOGO_DIR_NAME));
    }

    /** Recursively deletes the directory's contents and then the directory itself. */
    public static void deleteDirectoryContents(File directory) {
        if (!directory.exists()) {
            return;
        }
        File[] children = directory.listFiles();
        // listFiles returns null on an I/O error or a non-directory, and that case is treated as
        // having no children before the delete attempt.
        if (children == null) {
            children = new File[0];
        }
        for (File child : children) {
            // Subdirectories are emptied first because File.delete fails on a directory that still
            // has entries.
            if (child.isDirectory()) {
                deleteDirectoryContents(child);
            } else {
                deleteIfExists(child);
            }
        }
        deleteIfExists(directory);
    }

    public static void deleteIfExists(File file) {
        // The exists check keeps files that are already gone from producing a warning.
        if (file.exists() && !file.delete()) {
            CoreLogger.INSTANCE.w(TAG,
                    "\u7968\u636e Logo \u672c\u5730\u6587\u4ef6\u5220\u9664\u5931\u8d25 path=" + file.getAbsolutePath());
        }
    }
}
