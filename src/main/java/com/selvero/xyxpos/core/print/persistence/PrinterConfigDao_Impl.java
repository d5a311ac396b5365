/*
 * Reads and writes the four printer tables: device config, scene binding, document rule and
 * runtime status. Every row of these tables carries a dept_id. Each reader runs one SELECT for a
 * single dept, ordered by id or by printer_id, and maps the rows to entities through the small
 * cursor helpers. Writers run one INSERT OR REPLACE per entity, or one DELETE of a dept's rows, on
 * the writable database. Nothing here opens a transaction, so each statement stands alone unless
 * the caller wraps them. migrateLegacyIfNeeded moves rows kept under dept_id -1 to a real dept
 * that has no devices yet.
 */
package com.selvero.xyxpos.core.print.persistence;

import android.database.Cursor;

import androidx.sqlite.db.SimpleSQLiteQuery;
import androidx.sqlite.db.SupportSQLiteDatabase;

import com.selvero.xyxpos.core.data.db.CoreRoomDatabase_Impl;

import java.util.ArrayList;
import java.util.List;

/**
 * Room access to the printer tables. Every statement takes its values as bound arguments.
 */
public final class PrinterConfigDao_Impl implements PrinterConfigDao {
  /**
   * Queries go through __db.query; writes go through the open helper's writable database.
   */
  public final CoreRoomDatabase_Impl __db;

  public PrinterConfigDao_Impl(final CoreRoomDatabase_Impl __db) {
    this.__db = __db;
  }

  private SupportSQLiteDatabase writable() {
    return __db.getOpenHelper().getWritableDatabase();
  }

  /**
   * A SQL NULL stays null here instead of reading as a number, so a missing USB id, port or baud
   * rate stays null.
   */
  private static Integer intOrNull(Cursor c, String column) {
    // A column absent from the result throws here rather than reading a wrong index.
    int index = c.getColumnIndexOrThrow(column);
    return c.isNull(index) ? null : c.getInt(index);
  }

  private static String text(Cursor c, String column) {
    int index = c.getColumnIndexOrThrow(column);
    return c.isNull(index) ? null : c.getString(index);
  }

  /**
   * Used for key columns, which are read without a null check.
   */
  private static long longValue(Cursor c, String column) {
    return c.getLong(c.getColumnIndexOrThrow(column));
  }

  /**
   * Any non-zero value is true, which matches the 1 and 0 that the insert methods write for
   * booleans.
   */
  private static boolean bool(Cursor c, String column) {
    return c.getInt(c.getColumnIndexOrThrow(column)) != 0;
  }

  @Override
  public List<PrinterDeviceConfigEntity> getDevicesForDept(long deptId) {
    List<PrinterDeviceConfigEntity> result = new ArrayList<>();
    // try-with-resources closes the cursor even when building an entity throws.
    try (Cursor c = __db.query(new SimpleSQLiteQuery(
        "SELECT * FROM `printer_device_config` WHERE `dept_id` = ? ORDER BY `id`", new Object[]{deptId}))) {
      while (c.moveToNext()) {
        // A NULL label gap becomes 0f, unlike the other optional numbers, which stay null.
        int gapIndex = c.getColumnIndexOrThrow("label_gap_mm");
        // The arguments follow the entity constructor's parameter order. String.valueOf turns a
        // NULL name, output type, connection type or hardware type into the text "null" rather
        // than a Java null.
        result.add(new PrinterDeviceConfigEntity(
            longValue(c, "dept_id"),
            longValue(c, "id"),
            String.valueOf(text(c, "name")),
            bool(c, "enabled"),
            String.valueOf(text(c, "output_type")),
            String.valueOf(text(c, "connection_type")),
            intOrNull(c, "usb_vendor_id"),
            intOrNull(c, "usb_product_id"),
            text(c, "usb_product_name"),
            text(c, "connection_raw_identifier"),
            text(c, "tcp_host"),
            intOrNull(c, "tcp_port"),
            text(c, "bluetooth_mac_address"),
            text(c, "serial_path"),
            intOrNull(c, "serial_baud_rate"),
            intOrNull(c, "connection_raw_type"),
            text(c, "connection_raw_feature"),
            String.valueOf(text(c, "hardware_type")),
            text(c, "receipt_paper_width"),
            text(c, "receipt_default_font"),
            bool(c, "supports_cut"),
            bool(c, "supports_cash_drawer"),
            intOrNull(c, "label_width_mm"),
            intOrNull(c, "label_height_mm"),
            c.isNull(gapIndex) ? 0f : c.getFloat(gapIndex),
            intOrNull(c, "label_density"),
            intOrNull(c, "label_speed"),
            text(c, "auto_assigned_device_type")));
      }
    }
    return result;
  }

  @Override
  public List<PrinterSceneBindingEntity> getBindingsForDept(long deptId) {
    List<PrinterSceneBindingEntity> result = new ArrayList<>();
    try (Cursor c = __db.query(new SimpleSQLiteQuery(
        "SELECT * FROM `printer_scene_binding` WHERE `dept_id` = ? ORDER BY `id`", new Object[]{deptId}))) {
      while (c.moveToNext()) {
        // A NULL stall list or action list is read back as the text "[]".
        String stalls = text(c, "selected_stall_ids");
        String actions = text(c, "kds_print_actions");
        result.add(new PrinterSceneBindingEntity(
            longValue(c, "dept_id"),
            longValue(c, "id"),
            longValue(c, "printer_id"),
            String.valueOf(text(c, "scene_type")),
            bool(c, "enabled"),
            String.valueOf(text(c, "dispatch_policy")),
            bool(c, "split_by_combo_item"),
            bool(c, "print_dish_code"),
            String.valueOf(text(c, "print_items_mode")),
            stalls == null ? "[]" : stalls,
            actions == null ? "[]" : actions));
      }
    }
    return result;
  }

  @Override
  public List<PrinterDocumentRuleEntity> getRulesForDept(long deptId) {
    List<PrinterDocumentRuleEntity> result = new ArrayList<>();
    try (Cursor c = __db.query(new SimpleSQLiteQuery(
        "SELECT * FROM `printer_document_rule` WHERE `dept_id` = ? ORDER BY `id`", new Object[]{deptId}))) {
      while (c.moveToNext()) {
        // Copies and priority are read with plain getInt, without the null handling of intOrNull.
        result.add(new PrinterDocumentRuleEntity(
            longValue(c, "dept_id"),
            longValue(c, "id"),
            longValue(c, "binding_id"),
            String.valueOf(text(c, "document_type")),
            bool(c, "enabled"),
            c.getInt(c.getColumnIndexOrThrow("copies")),
            c.getInt(c.getColumnIndexOrThrow("priority"))));
      }
    }
    return result;
  }

  @Override
  public List<PrinterRuntimeStatusEntity> getRuntimeStatusesForDept(long deptId) {
    List<PrinterRuntimeStatusEntity> result = new ArrayList<>();
    // Statuses have no separate id and are ordered by printer_id.
    try (Cursor c = __db.query(new SimpleSQLiteQuery(
        "SELECT * FROM `printer_runtime_status` WHERE `dept_id` = ? ORDER BY `printer_id`", new Object[]{deptId}))) {
      while (c.moveToNext()) {
        result.add(new PrinterRuntimeStatusEntity(
            longValue(c, "dept_id"), longValue(c, "printer_id"), bool(c, "is_working")));
      }
    }
    return result;
  }

  @Override
  public void insertDeviceConfigs(List<PrinterDeviceConfigEntity> entities) {
    SupportSQLiteDatabase db = writable();
    // An empty list writes nothing. A row that clashes on a unique key is overwritten rather than
    // failing.
    for (PrinterDeviceConfigEntity e : entities) {
      // The 28 column names and the 28 array entries line up by position, so a new column needs a
      // change in the column list, the placeholders and the array.
      db.execSQL("INSERT OR REPLACE INTO `printer_device_config` (`dept_id`,`id`,`name`,`enabled`,`output_type`,"
          + "`connection_type`,`usb_vendor_id`,`usb_product_id`,`usb_product_name`,`connection_raw_identifier`,`tcp_host`,"
          + "`tcp_port`,`bluetooth_mac_address`,`serial_path`,`serial_baud_rate`,`connection_raw_type`,`connection_raw_feature`,"
          + "`hardware_type`,`receipt_paper_width`,`receipt_default_font`,`supports_cut`,`supports_cash_drawer`,`label_width_mm`,"
          + "`label_height_mm`,`label_gap_mm`,`label_density`,`label_speed`,`auto_assigned_device_type`) "
          + "VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)",
          new Object[]{e.getDeptId(), e.getId(), e.getName(), e.getEnabled() ? 1 : 0, e.getOutputType(),
              e.getConnectionType(), e.getUsbVendorId(), e.getUsbProductId(), e.getUsbProductName(),
              e.getConnectionRawIdentifier(), e.getTcpHost(), e.getTcpPort(), e.getBluetoothMacAddress(),
              e.getSerialPath(), e.getSerialBaudRate(), e.getConnectionRawType(), e.getConnectionRawFeature(),
              e.getHardwareType(), e.getReceiptPaperWidth(), e.getReceiptDefaultFont(), e.getSupportsCut() ? 1 : 0,
              e.getSupportsCashDrawer() ? 1 : 0, e.getLabelWidthMm(), e.getLabelHeightMm(), e.getLabelGapMm(),
              e.getLabelDensity(), e.getLabelSpeed(), e.getAutoAssignedDeviceType()});
    }
  }

  @Override
  public void insertSceneBindings(List<PrinterSceneBindingEntity> entities) {
    SupportSQLiteDatabase db = writable();
    for (PrinterSceneBindingEntity e : entities) {
      // Eleven columns, matched by position to the array below; booleans are written as 1 or 0.
      db.execSQL("INSERT OR REPLACE INTO `printer_scene_binding` (`dept_id`,`id`,`printer_id`,`scene_type`,`enabled`,"
          + "`dispatch_policy`,`split_by_combo_item`,`print_dish_code`,`print_items_mode`,`selected_stall_ids`,`kds_print_actions`) "
          + "VALUES (?,?,?,?,?,?,?,?,?,?,?)",
          new Object[]{e.getDeptId(), e.getId(), e.getPrinterId(), e.getSceneType(), e.getEnabled() ? 1 : 0,
              e.getDispatchPolicy(), e.getSplitByComboItem() ? 1 : 0, e.getPrintDishCode() ? 1 : 0,
              e.getPrintItemsMode(), e.getSelectedStallIds(), e.getKdsPrintActions()});
    }
  }

  @Override
  public void insertDocumentRules(List<PrinterDocumentRuleEntity> entities) {
    SupportSQLiteDatabase db = writable();
    for (PrinterDocumentRuleEntity e : entities) {
      db.execSQL("INSERT OR REPLACE INTO `printer_document_rule` (`dept_id`,`id`,`binding_id`,`document_type`,`enabled`,"
          + "`copies`,`priority`) VALUES (?,?,?,?,?,?,?)",
          new Object[]{e.getDeptId(), e.getId(), e.getBindingId(), e.getDocumentType(), e.getEnabled() ? 1 : 0,
              e.getCopies(), e.getPriority()});
    }
  }

  @Override
  public void insertRuntimeStatuses(List<PrinterRuntimeStatusEntity> entities) {
    for (PrinterRuntimeStatusEntity e : entities) {
      // Each status is written by its own statement, and each one fetches the writable database
      // again.
      insertRuntimeStatus(e);
    }
  }

  @Override
  public void insertRuntimeStatus(PrinterRuntimeStatusEntity entity) {
    // Reads the entity's fields directly instead of through getters.
    writable().execSQL("INSERT OR REPLACE INTO `printer_runtime_status` (`dept_id`,`printer_id`,`is_working`) VALUES (?,?,?)",
        new Object[]{entity.deptId, entity.printerId, entity.isWorking ? 1 : 0});
  }

  @Override
  public void deleteDeviceConfigs(long deptId) {
    // Each delete removes all of one dept's rows from one table; the other three tables are
    // cleared by their own methods.
    writable().execSQL("DELETE FROM `printer_device_config` WHERE `dept_id` = ?", new Object[]{deptId});
  }

  @Override
  public void deleteSceneBindings(long deptId) {
    writable().execSQL("DELETE FROM `printer_scene_binding` WHERE `dept_id` = ?", new Object[]{deptId});
  }

  @Override
  public void deleteDocumentRules(long deptId) {
    writable().execSQL("DELETE FROM `printer_document_rule` WHERE `dept_id` = ?", new Object[]{deptId});
  }

  @Override
  public void deleteRuntimeStatuses(long deptId) {
    writable().execSQL("DELETE FROM `printer_runtime_status` WHERE `dept_id` = ?", new Object[]{deptId});
  }

  @Override
  public void migrateLegacyIfNeeded(long deptId) {
    // Non-positive ids never migrate, which includes 0 and the legacy id -1 itself.
    if (deptId <= 0L) {
      return;
    }
    boolean shopHasDevices;
    try (Cursor c = __db.query(new SimpleSQLiteQuery(
        "SELECT COUNT(*) FROM `printer_device_config` WHERE `dept_id` = ?", new Object[]{deptId}))) {
      // COUNT(*) yields exactly one row, so moveToFirst succeeds and its value decides.
      shopHasDevices = c.moveToFirst() && c.getLong(0) > 0L;
    }
    // Any device row already stored for the dept stops the migration. Once legacy devices have
    // been moved, later calls for that dept stop here.
    if (shopHasDevices) {
      return;
    }
    SupportSQLiteDatabase db = writable();
    // All four tables move, although only the device table was counted.
    for (String table : new String[]{"printer_device_config", "printer_scene_binding", "printer_document_rule",
        "printer_runtime_status"}) {
      // For example, deptId 42 turns every row with dept_id -1 into dept_id 42. OR IGNORE skips a
      // row whose moved key would break a unique constraint, and that row stays under -1. The
      // table name comes from the fixed array above, and the dept id is bound.
      db.execSQL("UPDATE OR IGNORE `" + table + "` SET `dept_id` = ? WHERE `dept_id` = -1", new Object[]{deptId});
    }
  }
}
