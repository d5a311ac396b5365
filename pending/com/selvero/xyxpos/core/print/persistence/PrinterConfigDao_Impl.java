package com.selvero.xyxpos.core.print.persistence;

import com.selvero.xyxpos.core.data.db.CoreRoomDatabase_Impl;

/**
 * Room access to the printer tables. PrinterConfigDao declares no members, so this only holds the
 * database the printer store works through.
 */
public final class PrinterConfigDao_Impl implements PrinterConfigDao {
  public final CoreRoomDatabase_Impl __db;

  public PrinterConfigDao_Impl(final CoreRoomDatabase_Impl __db) {
    this.__db = __db;
  }
}
