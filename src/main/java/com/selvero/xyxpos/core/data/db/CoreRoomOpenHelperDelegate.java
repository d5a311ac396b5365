/*
 * Gives Room the schema of the core database as fixed SQL. TABLE_COLUMNS is the one list of table
 * and column names that dropAllTables and onValidateSchema both walk. createAllTables carries the
 * full CREATE statements with types and primary keys, in the same table order as that list. Room
 * runs createAllTables for a new file, dropAllTables for a destructive rebuild and
 * onValidateSchema to accept or reject an existing file, while onCreate and onOpen pass the
 * connection on to the owning CoreRoomDatabase. A table or column added to a CREATE statement must
 * also go into its TABLE_COLUMNS entry, or the drop and the check do not see it.
 */
package com.selvero.xyxpos.core.data.db;

import android.database.Cursor;
import androidx.annotation.NonNull;
import androidx.room.RoomOpenHelper;
import androidx.sqlite.db.SupportSQLiteDatabase;

import java.util.HashSet;
import java.util.Set;

/**
 * Schema of core_room.db: creates the tables the DAOs read and write, drops them for a destructive
 * rebuild, and on open checks that every table holds the columns the DAOs name.
 */
final class CoreRoomOpenHelperDelegate extends RoomOpenHelper.Delegate {
  /**
   * The owning database, kept only to pass each newly created or opened connection to its
   * onSchemaCreated and onSchemaOpened.
   */
  private final CoreRoomDatabase database;

  /**
   * version becomes the schema version that Room's open helper compares with the version stored in
   * the database file to decide whether creation or an upgrade runs.
   */
  CoreRoomOpenHelperDelegate(@NonNull final CoreRoomDatabase database, final int version) {
    super(version);
    this.database = database;
  }

  /** Table name, then its columns, one entry per table. */
  private static final String[][] TABLE_COLUMNS = {
      {"core_key_value", "key", "value", "updated_at"},
      {"employee_user", "user_id", "shop_id", "username", "lock_flag", "password_expire_flag", "phone", "avatar", "nickname", "name", "short_password", "email", "role_id", "role_name", "role_code", "role_desc", "ds_type", "ds_scope", "role_type", "dept_id", "support_terminal_codes", "role_create_by", "role_create_time"},
      {"ad_plan", "id", "positionCode", "positionName", "terminalType", "targetSrc", "planName", "planCode", "coverUrl", "playType", "playStartTime", "playEndTime", "status", "deptId", "publish", "materialCount", "createBy", "createTime", "updateBy", "updateTime"},
      {"ad_material", "id", "planId", "name", "type", "url", "thumbnailUrl", "duration", "linkType", "linkUrl", "linkParam", "sortOrder", "status", "deptId", "positionCode", "createBy", "createTime", "updateBy", "updateTime"},
      {"desk_area", "id", "deptId", "name", "remark"},
      {"desk_info", "id", "name", "sort", "status", "useStatus", "areaId", "modelId", "deptId", "remark"},
      {"desk_model", "id", "name", "standard", "deptId", "remark"},
      {"desk_record", "id", "deskId", "dinerNumber", "orderId", "memberId", "memberText", "serviceStaffText", "openDeskRemarkText", "closeTime", "status", "deptId", "orderFlowStatus", "deskFlowStatus", "orderType", "createBy", "createTime", "updateBy", "updateTime", "is_deleted", "deleted_at"},
      {"goods_category", "id", "pid", "name", "status", "sort", "level", "dept_id"},
      {"goods_unit", "id", "name", "dept_id"},
      {"goods_label", "id", "type", "name", "dept_id", "create_by", "create_time"},
      {"goods_info", "id", "category_id", "cover", "name", "code", "price", "taxes", "vip_price", "discount_status", "discount_rate", "unit_id", "stall_id", "status", "has_specification", "has_ingredient", "ingredient_limit", "has_practice", "required_practice", "practice_multiple", "weight_dishes", "exclusive", "remark", "make_time", "ingredient_max_count", "date_range", "week_range", "time_range", "temp_price_change", "used_discount", "min_count", "increment_count", "description", "stock_strategy", "dept_id", "create_by", "create_time", "update_by", "update_time"},
      {"goods_package", "id", "cover", "code", "name", "status", "price", "category_id", "description", "stock_strategy", "dept_id", "create_by", "create_time"},
      {"goods_inventory", "dept_id", "target_type", "target_id", "spec_id", "is_spec", "goods_name", "spec_name", "count", "version", "deduct_count", "remain_today", "inventory_mode", "daily_limit", "warning_enabled", "warning_percent"},
      {"goods_inventory_lock", "dept_id", "owner_id", "target_type", "target_id", "locked_count", "create_time", "update_time"},
      {"goods_specification", "id", "name", "dept_id", "create_by", "create_time"},
      {"goods_practice_category", "id", "name", "sort", "dept_id", "create_by", "create_time"},
      {"goods_practice", "id", "name", "category_id", "category_name", "price_type", "price", "status", "dept_id", "create_by", "create_time", "update_by", "update_time"},
      {"goods_ingredient_category", "id", "name", "dept_id", "create_by", "create_time"},
      {"goods_ingredient", "id", "name", "category_id", "category_name", "price", "cost_price", "remark", "stall_id", "temp_price_change", "manual_discount", "status", "image", "dept_id", "stock_strategy", "create_by", "create_time", "update_by", "update_time"},
      {"ass_goods_specification", "id", "dept_id", "goods_id", "cover", "specification_id", "price", "vip_price", "discount_status", "discount_rate", "cost_price", "status", "stock_strategy", "create_by", "create_time"},
      {"ass_goods_practice", "id", "dept_id", "goods_id", "practice_id", "create_by", "create_time"},
      {"ass_goods_ingredient", "id", "dept_id", "goods_id", "ingredient_id", "max_count"},
      {"ass_package_goods", "id", "dept_id", "package_id", "goods_id", "quantity", "price", "goods_name", "stall_id"},
      {"ass_goods_label", "dept_id", "goods_id", "label_id", "label_name"},
      {"order_info", "id", "order_sn", "take_no", "order_type", "order_method", "dining_type", "order_status", "order_source", "vip_mem_id", "phone", "total_amount", "coupon_amount", "discount_amount", "pay_amount", "erase_amount", "change_amount", "actual_amount", "discount_type", "discount_value", "discount_diff_amount", "service_rate", "service_fee", "meal_end_time", "remark", "pay_type", "desk_record_id", "desk_id", "desk_area_id", "tax_no", "service_staff_id", "service_staff_name", "additional_fee_item", "reason", "settle_amount", "settle_time", "dept_id", "revision", "create_by", "create_time", "update_by", "update_time", "order_mode", "additional_fee", "tax_amount", "goods_income", "calculate", "currency_point", "currency_calculation", "reception_pay", "billing_date", "handover_id", "reported", "device_sn", "auto_settle", "settle_user_id", "settle_source", "locked", "is_deleted", "deleted_at"},
      {"order_info_detail", "id", "order_id", "source", "lot_num", "lot_time", "action", "remark", "approve_status", "audit_name", "audit_time", "dept_id", "create_by", "create_time", "update_by", "update_time", "source_sn"},
      {"order_audit_request_snapshot", "detail_id", "shop_id", "order_id", "source_sn", "goods_items_json", "package_items_json", "display_order_type", "display_table_name", "display_take_no", "received_at", "is_deleted", "deleted_at"},
      {"order_approval_continuation", "detail_id", "shop_id", "order_id", "action_type", "context_json", "state", "created_at", "updated_at", "is_deleted", "deleted_at"},
      {"order_flow_config", "id", "order_type", "pay_model", "auto_settle", "pay_timeout_min", "create_by", "create_time", "auto_receiving", "dept_id"},
      {"order_goods_item", "id", "detail_id", "goods_id", "name", "category_id", "code", "price", "discount_price", "vip_price", "discount_status", "discount_rate", "unit_id", "stall_id", "has_specification", "has_ingredient", "ingredient_limit", "haspractice", "required_practice", "practice_multiple", "weight_dishes", "exclusive", "ingredient_items", "practice_items", "remark", "make_time", "max_count", "date_range", "week_range", "time_range", "temp_price_change", "used_discount", "min_count", "increment_count", "description", "order_id", "category_name", "unit_name", "serve_meal", "kdsprocess", "meal_end_time", "quantity", "mealed_count", "refund_count", "dept_id", "create_by", "create_time", "update_by", "update_time", "cover", "spec_id", "practice_amount", "ingredient_amount", "rush_status", "rush_time", "spec_name"},
      {"order_package_item", "id", "detail_id", "package_id", "code", "name", "status", "price", "category_id", "remark", "order_id", "category_name", "serve_meal", "cover", "meal_end_time", "quantity", "mealed_count", "refund_count", "dept_id", "items", "create_by", "create_time", "update_by", "update_time", "kdsprocess"},
      {"order_payment", "id", "order_id", "pay_no", "pay_status", "total_amount", "pay_type", "channel_type", "qr_code", "pay_time", "expire_time", "remark", "dept_id", "create_by", "create_time", "update_by", "update_time", "pay_type_name", "pay_source", "vip_mem_id", "source", "fee_rate", "fee_amount", "routing_type", "target_id", "handover_id", "collection_staff_id", "collection_staff_name", "collection_source_sn", "refund_staff_id", "refund_staff_name", "refund_source_sn", "confirmed_change_amount", "confirmed_change_time", "refunded_amount"},
      {"order_payment_transaction", "id", "payment_id", "transaction_id", "channel", "transaction_state", "pay_status", "code_url", "pay_app_name", "callback_msg", "actual_fee", "total_fee", "sub_mch_id", "create_time", "update_time", "dept_id"},
      {"order_tax_record", "id", "status", "order_id", "tax_id", "tax_name", "tax_amount", "dept_id", "create_by", "create_time"},
      {"order_additional_record", "id", "status", "order_id", "additional_id", "additional_name", "additional_amount", "dept_id", "create_by", "create_time"},
      {"order_process", "id", "record_id", "process_type", "operation_source", "create_by", "create_time", "description", "dept_id", "order_id", "operator_id", "operator_name", "order_sn", "goods_id", "goods_snapshot_id", "operation_quantity", "authorizer_id", "authorizer_name", "authorization_time", "order_amount", "impact_amount", "before_amount", "after_amount", "reason_id", "reason_type", "reason_text", "reason_remark", "order_type", "settle_time", "business_date", "source_desk_name", "target_desk_name"},
      {"order_process_order_link", "dept_id", "process_id", "order_id", "relation_type"},
      {"order_process_upload_boundary", "dept_id", "boundary_id", "boundary_type", "required_order_revisions_json", "process_ids_json", "business_receipt", "owner_sn", "created_at_millis", "dependencies_confirmed"},
      {"order_process_upload_task", "dept_id", "process_id", "order_id", "record_id", "owner_sn", "transport", "state", "boundary_id", "boundary_type", "request_payload", "request_digest", "attempt_count", "next_attempt_at_millis", "lease_token", "lease_until_millis", "last_error", "created_at_millis", "updated_at_millis", "acknowledged_at_millis"},
      {"order_backend_acknowledgement", "dept_id", "order_id", "revision", "confirmed_at_millis"},
      {"handover_record", "id", "dept_id", "emp_id", "begin_time", "end_time", "original_cash_reserve", "modified_cash_reserve", "original_cash", "modified_cash", "cashier_payment", "other_payment", "create_time", "remote_handover_id", "is_deleted", "deleted_at"},
      {"member_recharge_record", "id", "dept_id", "member_id", "staff_id", "staff_name", "amount", "pay_type_code", "pay_type_name", "payment_method_id", "pay_channel_id", "pay_no", "create_time", "handover_id"},
      {"mem_recharge_setting", "id", "type", "standards", "value", "status", "remark", "dept_id", "create_time", "create_by", "update_time", "update_by"},
      {"pay_channel", "id", "name", "icon", "status", "code", "create_by", "create_time"},
      {"shop_additional_fee", "id", "name", "paymentType", "paymentValue", "applicableType", "status", "feeLimit", "chargeType", "purchasesOver", "gst", "service", "deptId", "createBy", "createTime", "updateBy", "updateTime", "费用"},
      {"shop_cash_denomination", "id", "amount", "scenes", "sortOrder", "deptId", "createBy", "createTime"},
      {"shop_erase_config", "id", "enabled", "rule", "name", "precision", "autoEnabled", "deptId", "createBy", "createTime"},
      {"shop_info", "id", "name", "currencyId", "currencyPoint", "currencyCalculation", "locationId", "address", "businessStatus", "businessTime", "controlPassword", "startDate", "endDate", "status", "delFlag", "logo", "number", "code", "taxNumPrefix", "timeZone", "productTax", "deptId", "createBy", "createTime", "updateBy", "updateTime", "managePassword", "sysUser", "currencyFormat", "currencyType_createBy", "currencyType_createTime", "currencyType_id", "currencyType_countryId", "currencyType_name", "currencyType_originCurrency", "currencyType_standardCurrency", "currencyType_chineseName"},
      {"shop_note", "id", "code", "details", "is_default", "dept_id", "create_by", "create_time"},
      {"shop_pay_channel", "id", "channel_id", "name", "icon", "status", "type", "dept_id", "create_by", "create_time", "is_accounting_payment"},
      {"shop_payee_bill", "id", "logo", "showNumber", "billName", "companyName", "companyAddress", "taxNumber", "phone", "position", "deptId", "createBy", "createTime"},
      {"shop_scan_config", "id", "open", "source", "type", "mode", "orderType", "payModel", "autoReceiving", "autoSettle", "current", "payTimeout", "payTimeoutMin", "deptId", "createBy", "createTime"},
      {"shop_stall", "id", "name", "deptId"},
      {"shop_service_fee", "id", "status", "rate", "take", "deptId", "createBy", "createTime", "updateBy", "updateTime", "amount"},
      {"shop_tax_fee", "id", "status", "name", "paymentMethod", "rate", "serviceTaxable", "deptId", "createBy", "createTime", "updateBy", "updateTime", "labelInfoList", "amount"},
      {"printer_device_config", "dept_id", "id", "name", "enabled", "output_type", "connection_type", "usb_vendor_id", "usb_product_id", "usb_product_name", "connection_raw_identifier", "tcp_host", "tcp_port", "bluetooth_mac_address", "serial_path", "serial_baud_rate", "connection_raw_type", "connection_raw_feature", "hardware_type", "receipt_paper_width", "receipt_default_font", "supports_cut", "supports_cash_drawer", "label_width_mm", "label_height_mm", "label_gap_mm", "label_density", "label_speed", "auto_assigned_device_type"},
      {"printer_scene_binding", "dept_id", "id", "printer_id", "scene_type", "enabled", "dispatch_policy", "split_by_combo_item", "print_dish_code", "print_items_mode", "selected_stall_ids", "kds_print_actions"},
      {"printer_document_rule", "dept_id", "id", "binding_id", "document_type", "enabled", "copies", "priority"},
      {"printer_runtime_status", "dept_id", "printer_id", "is_working"},
      {"hold_order", "id", "dept_id", "order_type", "table_name", "waiter_name", "total_amount", "item_count", "remark", "create_time", "is_deleted", "deleted_at"},
      {"sync_outbox_event", "event_id", "shop_id", "source_sn", "event_type", "aggregate_id", "payload_json", "target_sns_json", "acknowledged_sns_json", "peer_acknowledged", "backend_required", "backend_acknowledged", "state", "retry_count", "next_retry_at", "last_error", "created_at", "updated_at"},
      {"sync_inbox_event", "event_id", "shop_id", "source_sn", "event_type", "state", "received_at", "processed_at", "last_error"},
      {"dining_queue_ticket", "id", "shopId", "queueId", "queueName", "number", "guests", "phone", "issuedAt", "selfService", "status", "position", "calls", "closedAt", "deskId", "deskName", "deskRecordId", "issuedAhead", "issuedAvailableDeskCount"},
      {"dining_queue_counter", "shopId", "queueId", "nextNumber"},
  };

  /**
   * Every statement uses IF NOT EXISTS, so a table already in the file under the same name keeps
   * its old shape and gains no column; onValidateSchema is what reports such a table. No column is
   * declared NOT NULL and no FOREIGN KEY is declared, so links such as ad_material.planId to
   * ad_plan.id hold only by value, and SQLite enforces nothing beyond the primary keys.
   */
  @Override
  public void createAllTables(@NonNull final SupportSQLiteDatabase db) {
    // key is TEXT, so unlike the INTEGER ids of most tables it is not an alias of SQLite's rowid,
    // and SQLite builds a separate unique index for it. There is one row per key, with updated_at
    // stored as INTEGER.
    db.execSQL("CREATE TABLE IF NOT EXISTS `core_key_value` (`key` TEXT, `value` TEXT, `updated_at` INTEGER, PRIMARY KEY(`key`))");
    // Keyed by user_id and shop_id together, so one user can have a row per shop, and a second
    // insert of the same pair conflicts. dept_id is a plain column outside the key.
    db.execSQL("CREATE TABLE IF NOT EXISTS `employee_user` (`user_id` INTEGER, `shop_id` INTEGER, `username` TEXT, `lock_flag` TEXT, `password_expire_flag` TEXT, `phone` TEXT, `avatar` TEXT, `nickname` TEXT, `name` TEXT, `short_password` TEXT, `email` TEXT, `role_id` INTEGER, `role_name` TEXT, `role_code` TEXT, `role_desc` TEXT, `ds_type` INTEGER, `ds_scope` TEXT, `role_type` TEXT, `dept_id` INTEGER, `support_terminal_codes` TEXT, `role_create_by` TEXT, `role_create_time` TEXT, PRIMARY KEY(`user_id`, `shop_id`))");
    // A single INTEGER column named in PRIMARY KEY(...) becomes an alias of SQLite's rowid, so
    // inserting a NULL id stores a new rowid instead of NULL; every other table here keyed by one
    // INTEGER column behaves the same. Play start and end times are TEXT.
    db.execSQL("CREATE TABLE IF NOT EXISTS `ad_plan` (`id` INTEGER, `positionCode` TEXT, `positionName` TEXT, `terminalType` TEXT, `targetSrc` TEXT, `planName` TEXT, `planCode` TEXT, `coverUrl` TEXT, `playType` TEXT, `playStartTime` TEXT, `playEndTime` TEXT, `status` INTEGER, `deptId` INTEGER, `publish` INTEGER, `materialCount` INTEGER, `createBy` TEXT, `createTime` TEXT, `updateBy` TEXT, `updateTime` TEXT, PRIMARY KEY(`id`))");
    // planId ties a material to an ad_plan row by value only. duration and sortOrder are INTEGER,
    // while the URLs and link fields are TEXT.
    db.execSQL("CREATE TABLE IF NOT EXISTS `ad_material` (`id` INTEGER, `planId` INTEGER, `name` TEXT, `type` TEXT, `url` TEXT, `thumbnailUrl` TEXT, `duration` INTEGER, `linkType` TEXT, `linkUrl` TEXT, `linkParam` TEXT, `sortOrder` INTEGER, `status` INTEGER, `deptId` INTEGER, `positionCode` TEXT, `createBy` TEXT, `createTime` TEXT, `updateBy` TEXT, `updateTime` TEXT, PRIMARY KEY(`id`))");
    // desk_info.areaId refers to this id by value.
    db.execSQL("CREATE TABLE IF NOT EXISTS `desk_area` (`id` INTEGER, `deptId` INTEGER, `name` TEXT, `remark` TEXT, PRIMARY KEY(`id`))");
    // status is stored as INTEGER and useStatus as TEXT. areaId and modelId refer to desk_area and
    // desk_model by value.
    db.execSQL("CREATE TABLE IF NOT EXISTS `desk_info` (`id` INTEGER, `name` TEXT, `sort` INTEGER, `status` INTEGER, `useStatus` TEXT, `areaId` INTEGER, `modelId` INTEGER, `deptId` INTEGER, `remark` TEXT, PRIMARY KEY(`id`))");
    db.execSQL("CREATE TABLE IF NOT EXISTS `desk_model` (`id` INTEGER, `name` TEXT, `standard` INTEGER, `deptId` INTEGER, `remark` TEXT, PRIMARY KEY(`id`))");
    // is_deleted and deleted_at are INTEGER columns on the row itself, so a deleted record stays
    // in the table. order_info, order_audit_request_snapshot, order_approval_continuation,
    // handover_record and hold_order carry the same pair.
    db.execSQL("CREATE TABLE IF NOT EXISTS `desk_record` (`id` INTEGER, `deskId` INTEGER, `dinerNumber` INTEGER, `orderId` INTEGER, `memberId` INTEGER, `memberText` TEXT, `serviceStaffText` TEXT, `openDeskRemarkText` TEXT, `closeTime` TEXT, `status` INTEGER, `deptId` INTEGER, `orderFlowStatus` TEXT, `deskFlowStatus` TEXT, `orderType` TEXT, `createBy` TEXT, `createTime` TEXT, `updateBy` TEXT, `updateTime` TEXT, `is_deleted` INTEGER, `deleted_at` INTEGER, PRIMARY KEY(`id`))");
    // pid holds another category's id by value; sort and level are INTEGER.
    db.execSQL("CREATE TABLE IF NOT EXISTS `goods_category` (`id` INTEGER, `pid` INTEGER, `name` TEXT, `status` INTEGER, `sort` INTEGER, `level` INTEGER, `dept_id` INTEGER, PRIMARY KEY(`id`))");
    db.execSQL("CREATE TABLE IF NOT EXISTS `goods_unit` (`id` INTEGER, `name` TEXT, `dept_id` INTEGER, PRIMARY KEY(`id`))");
    db.execSQL("CREATE TABLE IF NOT EXISTS `goods_label` (`id` INTEGER, `type` TEXT, `name` TEXT, `dept_id` INTEGER, `create_by` TEXT, `create_time` TEXT, PRIMARY KEY(`id`))");
    // Money columns such as price, vip_price and taxes are TEXT, so SQLite keeps each value
    // exactly as written but compares them as text: ORDER BY price puts '10.00' before '9.50'.
    // Flags like has_specification and weight_dishes are INTEGER, the usual 0/1 form for booleans
    // in SQLite, which has no boolean type.
    db.execSQL("CREATE TABLE IF NOT EXISTS `goods_info` (`id` INTEGER, `category_id` INTEGER, `cover` TEXT, `name` TEXT, `code` TEXT, `price` TEXT, `taxes` TEXT, `vip_price` TEXT, `discount_status` INTEGER, `discount_rate` INTEGER, `unit_id` INTEGER, `stall_id` INTEGER, `status` INTEGER, `has_specification` INTEGER, `has_ingredient` INTEGER, `ingredient_limit` INTEGER, `has_practice` INTEGER, `required_practice` INTEGER, `practice_multiple` INTEGER, `weight_dishes` INTEGER, `exclusive` INTEGER, `remark` TEXT, `make_time` INTEGER, `ingredient_max_count` INTEGER, `date_range` TEXT, `week_range` TEXT, `time_range` TEXT, `temp_price_change` INTEGER, `used_discount` INTEGER, `min_count` INTEGER, `increment_count` INTEGER, `description` TEXT, `stock_strategy` TEXT, `dept_id` INTEGER, `create_by` TEXT, `create_time` TEXT, `update_by` TEXT, `update_time` TEXT, PRIMARY KEY(`id`))");
    // The package price is TEXT like goods_info.price; stock_strategy is TEXT as well.
    db.execSQL("CREATE TABLE IF NOT EXISTS `goods_package` (`id` INTEGER, `cover` TEXT, `code` TEXT, `name` TEXT, `status` INTEGER, `price` TEXT, `category_id` INTEGER, `description` TEXT, `stock_strategy` TEXT, `dept_id` INTEGER, `create_by` TEXT, `create_time` TEXT, PRIMARY KEY(`id`))");
    // Keyed by dept_id, target_type, target_id and spec_id together. SQLite treats NULLs in a
    // unique key as distinct, so two rows with equal first three values and a NULL spec_id are
    // both accepted, and uniqueness holds only for non-null spec_id. count, deduct_count,
    // remain_today and daily_limit are TEXT, and version is INTEGER.
    db.execSQL("CREATE TABLE IF NOT EXISTS `goods_inventory` (`dept_id` INTEGER, `target_type` TEXT, `target_id` INTEGER, `spec_id` INTEGER, `is_spec` INTEGER, `goods_name` TEXT, `spec_name` TEXT, `count` TEXT, `version` INTEGER, `deduct_count` TEXT, `remain_today` TEXT, `inventory_mode` TEXT, `daily_limit` TEXT, `warning_enabled` INTEGER, `warning_percent` INTEGER, PRIMARY KEY(`dept_id`, `target_type`, `target_id`, `spec_id`))");
    // One lock per shop, owner and target. owner_id is TEXT, and locked_count is TEXT like the
    // counts in goods_inventory.
    db.execSQL("CREATE TABLE IF NOT EXISTS `goods_inventory_lock` (`dept_id` INTEGER, `owner_id` TEXT, `target_type` TEXT, `target_id` INTEGER, `locked_count` TEXT, `create_time` TEXT, `update_time` TEXT, PRIMARY KEY(`dept_id`, `owner_id`, `target_type`, `target_id`))");
    db.execSQL("CREATE TABLE IF NOT EXISTS `goods_specification` (`id` INTEGER, `name` TEXT, `dept_id` INTEGER, `create_by` TEXT, `create_time` TEXT, PRIMARY KEY(`id`))");
    db.execSQL("CREATE TABLE IF NOT EXISTS `goods_practice_category` (`id` INTEGER, `name` TEXT, `sort` INTEGER, `dept_id` INTEGER, `create_by` TEXT, `create_time` TEXT, PRIMARY KEY(`id`))");
    // price_type and price are TEXT, and category_name is stored beside category_id.
    db.execSQL("CREATE TABLE IF NOT EXISTS `goods_practice` (`id` INTEGER, `name` TEXT, `category_id` INTEGER, `category_name` TEXT, `price_type` TEXT, `price` TEXT, `status` INTEGER, `dept_id` INTEGER, `create_by` TEXT, `create_time` TEXT, `update_by` TEXT, `update_time` TEXT, PRIMARY KEY(`id`))");
    db.execSQL("CREATE TABLE IF NOT EXISTS `goods_ingredient_category` (`id` INTEGER, `name` TEXT, `dept_id` INTEGER, `create_by` TEXT, `create_time` TEXT, PRIMARY KEY(`id`))");
    // price and cost_price are TEXT; stall_id, temp_price_change and manual_discount are INTEGER.
    db.execSQL("CREATE TABLE IF NOT EXISTS `goods_ingredient` (`id` INTEGER, `name` TEXT, `category_id` INTEGER, `category_name` TEXT, `price` TEXT, `cost_price` TEXT, `remark` TEXT, `stall_id` INTEGER, `temp_price_change` INTEGER, `manual_discount` INTEGER, `status` INTEGER, `image` TEXT, `dept_id` INTEGER, `stock_strategy` TEXT, `create_by` TEXT, `create_time` TEXT, `update_by` TEXT, `update_time` TEXT, PRIMARY KEY(`id`))");
    // Keyed by its own id, not by goods_id and specification_id, so the schema accepts the same
    // goods and specification pair twice. ass_goods_practice, ass_goods_ingredient and
    // ass_package_goods are keyed the same way.
    db.execSQL("CREATE TABLE IF NOT EXISTS `ass_goods_specification` (`id` INTEGER, `dept_id` INTEGER, `goods_id` INTEGER, `cover` TEXT, `specification_id` INTEGER, `price` TEXT, `vip_price` TEXT, `discount_status` INTEGER, `discount_rate` INTEGER, `cost_price` TEXT, `status` INTEGER, `stock_strategy` TEXT, `create_by` TEXT, `create_time` TEXT, PRIMARY KEY(`id`))");
    db.execSQL("CREATE TABLE IF NOT EXISTS `ass_goods_practice` (`id` INTEGER, `dept_id` INTEGER, `goods_id` INTEGER, `practice_id` INTEGER, `create_by` TEXT, `create_time` TEXT, PRIMARY KEY(`id`))");
    db.execSQL("CREATE TABLE IF NOT EXISTS `ass_goods_ingredient` (`id` INTEGER, `dept_id` INTEGER, `goods_id` INTEGER, `ingredient_id` INTEGER, `max_count` INTEGER, PRIMARY KEY(`id`))");
    db.execSQL("CREATE TABLE IF NOT EXISTS `ass_package_goods` (`id` INTEGER, `dept_id` INTEGER, `package_id` INTEGER, `goods_id` INTEGER, `quantity` INTEGER, `price` TEXT, `goods_name` TEXT, `stall_id` INTEGER, PRIMARY KEY(`id`))");
    // Keyed by goods_id and label_id with dept_id outside the key, so a goods and label pair can
    // exist only once across all shops, and a second shop's row for the same pair conflicts.
    db.execSQL("CREATE TABLE IF NOT EXISTS `ass_goods_label` (`dept_id` INTEGER, `goods_id` INTEGER, `label_id` INTEGER, `label_name` TEXT, PRIMARY KEY(`goods_id`, `label_id`))");
    // The amounts from total_amount to settle_amount, plus additional_fee, tax_amount and
    // goods_income, are TEXT. revision, currency_point and locked are INTEGER, and billing_date is
    // TEXT. order_sn and take_no are plain columns, not keys, so duplicates are accepted.
    db.execSQL("CREATE TABLE IF NOT EXISTS `order_info` (`id` INTEGER, `order_sn` TEXT, `take_no` TEXT, `order_type` TEXT, `order_method` TEXT, `dining_type` TEXT, `order_status` TEXT, `order_source` TEXT, `vip_mem_id` INTEGER, `phone` TEXT, `total_amount` TEXT, `coupon_amount` TEXT, `discount_amount` TEXT, `pay_amount` TEXT, `erase_amount` TEXT, `change_amount` TEXT, `actual_amount` TEXT, `discount_type` TEXT, `discount_value` TEXT, `discount_diff_amount` TEXT, `service_rate` TEXT, `service_fee` TEXT, `meal_end_time` TEXT, `remark` TEXT, `pay_type` TEXT, `desk_record_id` INTEGER, `desk_id` INTEGER, `desk_area_id` INTEGER, `tax_no` TEXT, `service_staff_id` INTEGER, `service_staff_name` TEXT, `additional_fee_item` TEXT, `reason` TEXT, `settle_amount` TEXT, `settle_time` TEXT, `dept_id` INTEGER, `revision` INTEGER, `create_by` TEXT, `create_time` TEXT, `update_by` TEXT, `update_time` TEXT, `order_mode` TEXT, `additional_fee` TEXT, `tax_amount` TEXT, `goods_income` TEXT, `calculate` INTEGER, `currency_point` INTEGER, `currency_calculation` TEXT, `reception_pay` INTEGER, `billing_date` TEXT, `handover_id` INTEGER, `reported` INTEGER, `device_sn` TEXT, `auto_settle` INTEGER, `settle_user_id` INTEGER, `settle_source` TEXT, `locked` INTEGER, `is_deleted` INTEGER, `deleted_at` INTEGER, PRIMARY KEY(`id`))");
    // Detail rows point at order_info through order_id by value; lot_num is INTEGER and source_sn
    // is TEXT.
    db.execSQL("CREATE TABLE IF NOT EXISTS `order_info_detail` (`id` INTEGER, `order_id` INTEGER, `source` TEXT, `lot_num` INTEGER, `lot_time` TEXT, `action` TEXT, `remark` TEXT, `approve_status` TEXT, `audit_name` TEXT, `audit_time` TEXT, `dept_id` INTEGER, `create_by` TEXT, `create_time` TEXT, `update_by` TEXT, `update_time` TEXT, `source_sn` TEXT, PRIMARY KEY(`id`))");
    // Keyed by detail_id alone, so a detail has at most one snapshot. The goods and package lists
    // are held as TEXT in the _json columns, and received_at is INTEGER.
    db.execSQL("CREATE TABLE IF NOT EXISTS `order_audit_request_snapshot` (`detail_id` INTEGER, `shop_id` INTEGER, `order_id` INTEGER, `source_sn` TEXT, `goods_items_json` TEXT, `package_items_json` TEXT, `display_order_type` TEXT, `display_table_name` TEXT, `display_take_no` TEXT, `received_at` INTEGER, `is_deleted` INTEGER, `deleted_at` INTEGER, PRIMARY KEY(`detail_id`))");
    // Also keyed by detail_id alone, so each detail has at most one continuation. state is TEXT,
    // while created_at and updated_at are INTEGER.
    db.execSQL("CREATE TABLE IF NOT EXISTS `order_approval_continuation` (`detail_id` INTEGER, `shop_id` INTEGER, `order_id` INTEGER, `action_type` TEXT, `context_json` TEXT, `state` TEXT, `created_at` INTEGER, `updated_at` INTEGER, `is_deleted` INTEGER, `deleted_at` INTEGER, PRIMARY KEY(`detail_id`))");
    // pay_timeout_min, auto_settle and auto_receiving are INTEGER; order_type and pay_model are
    // TEXT.
    db.execSQL("CREATE TABLE IF NOT EXISTS `order_flow_config` (`id` INTEGER, `order_type` TEXT, `pay_model` TEXT, `auto_settle` INTEGER, `pay_timeout_min` INTEGER, `create_by` TEXT, `create_time` TEXT, `auto_receiving` INTEGER, `dept_id` INTEGER, PRIMARY KEY(`id`))");
    // quantity, mealed_count and refund_count are TEXT here but INTEGER in order_package_item, so
    // comparisons on them behave differently in the two tables. The practice flag is spelled
    // haspractice, unlike has_practice in goods_info, and the process column is kdsprocess;
    // queries must use these exact names, which onValidateSchema also checks.
    db.execSQL("CREATE TABLE IF NOT EXISTS `order_goods_item` (`id` INTEGER, `detail_id` INTEGER, `goods_id` INTEGER, `name` TEXT, `category_id` INTEGER, `code` TEXT, `price` TEXT, `discount_price` TEXT, `vip_price` TEXT, `discount_status` INTEGER, `discount_rate` INTEGER, `unit_id` INTEGER, `stall_id` INTEGER, `has_specification` INTEGER, `has_ingredient` INTEGER, `ingredient_limit` INTEGER, `haspractice` INTEGER, `required_practice` INTEGER, `practice_multiple` INTEGER, `weight_dishes` INTEGER, `exclusive` INTEGER, `ingredient_items` TEXT, `practice_items` TEXT, `remark` TEXT, `make_time` INTEGER, `max_count` INTEGER, `date_range` TEXT, `week_range` TEXT, `time_range` TEXT, `temp_price_change` INTEGER, `used_discount` INTEGER, `min_count` INTEGER, `increment_count` INTEGER, `description` TEXT, `order_id` INTEGER, `category_name` TEXT, `unit_name` TEXT, `serve_meal` INTEGER, `kdsprocess` TEXT, `meal_end_time` TEXT, `quantity` TEXT, `mealed_count` TEXT, `refund_count` TEXT, `dept_id` INTEGER, `create_by` TEXT, `create_time` TEXT, `update_by` TEXT, `update_time` TEXT, `cover` TEXT, `spec_id` INTEGER, `practice_amount` TEXT, `ingredient_amount` TEXT, `rush_status` INTEGER, `rush_time` TEXT, `spec_name` TEXT, PRIMARY KEY(`id`))");
    // quantity, mealed_count and refund_count are INTEGER here, and items is TEXT.
    db.execSQL("CREATE TABLE IF NOT EXISTS `order_package_item` (`id` INTEGER, `detail_id` INTEGER, `package_id` INTEGER, `code` TEXT, `name` TEXT, `status` INTEGER, `price` TEXT, `category_id` INTEGER, `remark` TEXT, `order_id` INTEGER, `category_name` TEXT, `serve_meal` INTEGER, `cover` TEXT, `meal_end_time` TEXT, `quantity` INTEGER, `mealed_count` INTEGER, `refund_count` INTEGER, `dept_id` INTEGER, `items` TEXT, `create_by` TEXT, `create_time` TEXT, `update_by` TEXT, `update_time` TEXT, `kdsprocess` TEXT, PRIMARY KEY(`id`))");
    // total_amount, refunded_amount and confirmed_change_amount are TEXT. pay_no, qr_code and the
    // staff and source_sn fields are plain columns, and handover_id is INTEGER.
    db.execSQL("CREATE TABLE IF NOT EXISTS `order_payment` (`id` INTEGER, `order_id` INTEGER, `pay_no` TEXT, `pay_status` TEXT, `total_amount` TEXT, `pay_type` TEXT, `channel_type` TEXT, `qr_code` TEXT, `pay_time` TEXT, `expire_time` TEXT, `remark` TEXT, `dept_id` INTEGER, `create_by` TEXT, `create_time` TEXT, `update_by` TEXT, `update_time` TEXT, `pay_type_name` TEXT, `pay_source` TEXT, `vip_mem_id` INTEGER, `source` TEXT, `fee_rate` TEXT, `fee_amount` TEXT, `routing_type` TEXT, `target_id` INTEGER, `handover_id` INTEGER, `collection_staff_id` INTEGER, `collection_staff_name` TEXT, `collection_source_sn` TEXT, `refund_staff_id` INTEGER, `refund_staff_name` TEXT, `refund_source_sn` TEXT, `confirmed_change_amount` TEXT, `confirmed_change_time` TEXT, `refunded_amount` TEXT, PRIMARY KEY(`id`))");
    // actual_fee and total_fee are INTEGER here, while order_payment keeps its total_amount as
    // TEXT. payment_id refers to order_payment by value.
    db.execSQL("CREATE TABLE IF NOT EXISTS `order_payment_transaction` (`id` INTEGER, `payment_id` INTEGER, `transaction_id` TEXT, `channel` TEXT, `transaction_state` TEXT, `pay_status` TEXT, `code_url` TEXT, `pay_app_name` TEXT, `callback_msg` TEXT, `actual_fee` INTEGER, `total_fee` INTEGER, `sub_mch_id` TEXT, `create_time` TEXT, `update_time` TEXT, `dept_id` INTEGER, PRIMARY KEY(`id`))");
    // One row per tax line, with tax_amount as TEXT and tax_id and order_id as INTEGER.
    db.execSQL("CREATE TABLE IF NOT EXISTS `order_tax_record` (`id` INTEGER, `status` INTEGER, `order_id` INTEGER, `tax_id` INTEGER, `tax_name` TEXT, `tax_amount` TEXT, `dept_id` INTEGER, `create_by` TEXT, `create_time` TEXT, PRIMARY KEY(`id`))");
    // Same shape as order_tax_record, for additional fees.
    db.execSQL("CREATE TABLE IF NOT EXISTS `order_additional_record` (`id` INTEGER, `status` INTEGER, `order_id` INTEGER, `additional_id` INTEGER, `additional_name` TEXT, `additional_amount` TEXT, `dept_id` INTEGER, `create_by` TEXT, `create_time` TEXT, PRIMARY KEY(`id`))");
    // before_amount, after_amount, impact_amount and order_amount are TEXT, as are business_date
    // and settle_time.
    db.execSQL("CREATE TABLE IF NOT EXISTS `order_process` (`id` INTEGER, `record_id` INTEGER, `process_type` TEXT, `operation_source` TEXT, `create_by` TEXT, `create_time` TEXT, `description` TEXT, `dept_id` INTEGER, `order_id` INTEGER, `operator_id` INTEGER, `operator_name` TEXT, `order_sn` TEXT, `goods_id` INTEGER, `goods_snapshot_id` INTEGER, `operation_quantity` TEXT, `authorizer_id` INTEGER, `authorizer_name` TEXT, `authorization_time` TEXT, `order_amount` TEXT, `impact_amount` TEXT, `before_amount` TEXT, `after_amount` TEXT, `reason_id` INTEGER, `reason_type` TEXT, `reason_text` TEXT, `reason_remark` TEXT, `order_type` TEXT, `settle_time` TEXT, `business_date` TEXT, `source_desk_name` TEXT, `target_desk_name` TEXT, PRIMARY KEY(`id`))");
    // Keyed by dept_id, process_id and order_id, so a process links to a given order at most once
    // per shop. relation_type sits outside the key, so the same pair cannot hold two relation
    // types.
    db.execSQL("CREATE TABLE IF NOT EXISTS `order_process_order_link` (`dept_id` INTEGER, `process_id` INTEGER, `order_id` INTEGER, `relation_type` TEXT, PRIMARY KEY(`dept_id`, `process_id`, `order_id`))");
    // Keyed by dept_id and the TEXT boundary_id. required_order_revisions_json and
    // process_ids_json are TEXT, while dependencies_confirmed and created_at_millis are INTEGER.
    db.execSQL("CREATE TABLE IF NOT EXISTS `order_process_upload_boundary` (`dept_id` INTEGER, `boundary_id` TEXT, `boundary_type` TEXT, `required_order_revisions_json` TEXT, `process_ids_json` TEXT, `business_receipt` TEXT, `owner_sn` TEXT, `created_at_millis` INTEGER, `dependencies_confirmed` INTEGER, PRIMARY KEY(`dept_id`, `boundary_id`))");
    // One task per shop and process_id. attempt_count, next_attempt_at_millis, lease_token and
    // lease_until_millis live on the task row, with the millisecond times as INTEGER, and
    // request_payload and request_digest are TEXT.
    db.execSQL("CREATE TABLE IF NOT EXISTS `order_process_upload_task` (`dept_id` INTEGER, `process_id` INTEGER, `order_id` INTEGER, `record_id` INTEGER, `owner_sn` TEXT, `transport` TEXT, `state` TEXT, `boundary_id` TEXT, `boundary_type` TEXT, `request_payload` TEXT, `request_digest` TEXT, `attempt_count` INTEGER, `next_attempt_at_millis` INTEGER, `lease_token` TEXT, `lease_until_millis` INTEGER, `last_error` TEXT, `created_at_millis` INTEGER, `updated_at_millis` INTEGER, `acknowledged_at_millis` INTEGER, PRIMARY KEY(`dept_id`, `process_id`))");
    // One row per shop and order, so only a single confirmed revision is held per order.
    db.execSQL("CREATE TABLE IF NOT EXISTS `order_backend_acknowledgement` (`dept_id` INTEGER, `order_id` INTEGER, `revision` INTEGER, `confirmed_at_millis` INTEGER, PRIMARY KEY(`dept_id`, `order_id`))");
    // The cash figures are TEXT, and remote_handover_id is an INTEGER separate from the local id.
    db.execSQL("CREATE TABLE IF NOT EXISTS `handover_record` (`id` INTEGER, `dept_id` INTEGER, `emp_id` INTEGER, `begin_time` TEXT, `end_time` TEXT, `original_cash_reserve` TEXT, `modified_cash_reserve` TEXT, `original_cash` TEXT, `modified_cash` TEXT, `cashier_payment` TEXT, `other_payment` TEXT, `create_time` TEXT, `remote_handover_id` INTEGER, `is_deleted` INTEGER, `deleted_at` INTEGER, PRIMARY KEY(`id`))");
    // amount is TEXT, and handover_id ties the recharge to a handover_record id by value.
    db.execSQL("CREATE TABLE IF NOT EXISTS `member_recharge_record` (`id` INTEGER, `dept_id` INTEGER, `member_id` INTEGER, `staff_id` INTEGER, `staff_name` TEXT, `amount` TEXT, `pay_type_code` TEXT, `pay_type_name` TEXT, `payment_method_id` INTEGER, `pay_channel_id` INTEGER, `pay_no` TEXT, `create_time` TEXT, `handover_id` INTEGER, PRIMARY KEY(`id`))");
    db.execSQL("CREATE TABLE IF NOT EXISTS `mem_recharge_setting` (`id` INTEGER, `type` TEXT, `standards` TEXT, `value` TEXT, `status` INTEGER, `remark` TEXT, `dept_id` INTEGER, `create_time` TEXT, `create_by` TEXT, `update_time` TEXT, `update_by` TEXT, PRIMARY KEY(`id`))");
    db.execSQL("CREATE TABLE IF NOT EXISTS `pay_channel` (`id` INTEGER, `name` TEXT, `icon` TEXT, `status` INTEGER, `code` TEXT, `create_by` TEXT, `create_time` TEXT, PRIMARY KEY(`id`))");
    // The last column, 费用, has no declared type. SQLite therefore gives it BLOB affinity and keeps
    // each value in the storage class it was bound with, without converting numbers to text.
    db.execSQL("CREATE TABLE IF NOT EXISTS `shop_additional_fee` (`id` INTEGER, `name` TEXT, `paymentType` TEXT, `paymentValue` TEXT, `applicableType` TEXT, `status` INTEGER, `feeLimit` TEXT, `chargeType` TEXT, `purchasesOver` TEXT, `gst` INTEGER, `service` INTEGER, `deptId` INTEGER, `createBy` TEXT, `createTime` TEXT, `updateBy` TEXT, `updateTime` TEXT, `费用`, PRIMARY KEY(`id`))");
    db.execSQL("CREATE TABLE IF NOT EXISTS `shop_cash_denomination` (`id` INTEGER, `amount` TEXT, `scenes` TEXT, `sortOrder` INTEGER, `deptId` INTEGER, `createBy` TEXT, `createTime` TEXT, PRIMARY KEY(`id`))");
    db.execSQL("CREATE TABLE IF NOT EXISTS `shop_erase_config` (`id` INTEGER, `enabled` INTEGER, `rule` TEXT, `name` TEXT, `precision` TEXT, `autoEnabled` INTEGER, `deptId` INTEGER, `createBy` TEXT, `createTime` TEXT, PRIMARY KEY(`id`))");
    // The eight currencyType_ columns are declared without a type and store values the same way as
    // 费用 in shop_additional_fee. timeZone and delFlag are TEXT.
    db.execSQL("CREATE TABLE IF NOT EXISTS `shop_info` (`id` INTEGER, `name` TEXT, `currencyId` INTEGER, `currencyPoint` INTEGER, `currencyCalculation` TEXT, `locationId` INTEGER, `address` TEXT, `businessStatus` INTEGER, `businessTime` TEXT, `controlPassword` TEXT, `startDate` TEXT, `endDate` TEXT, `status` INTEGER, `delFlag` TEXT, `logo` TEXT, `number` TEXT, `code` TEXT, `taxNumPrefix` TEXT, `timeZone` TEXT, `productTax` INTEGER, `deptId` INTEGER, `createBy` TEXT, `createTime` TEXT, `updateBy` TEXT, `updateTime` TEXT, `managePassword` TEXT, `sysUser` TEXT, `currencyFormat` TEXT, `currencyType_createBy`, `currencyType_createTime`, `currencyType_id`, `currencyType_countryId`, `currencyType_name`, `currencyType_originCurrency`, `currencyType_standardCurrency`, `currencyType_chineseName`, PRIMARY KEY(`id`))");
    db.execSQL("CREATE TABLE IF NOT EXISTS `shop_note` (`id` INTEGER, `code` TEXT, `details` TEXT, `is_default` INTEGER, `dept_id` INTEGER, `create_by` TEXT, `create_time` TEXT, PRIMARY KEY(`id`))");
    // is_accounting_payment likewise has no declared type.
    db.execSQL("CREATE TABLE IF NOT EXISTS `shop_pay_channel` (`id` INTEGER, `channel_id` INTEGER, `name` TEXT, `icon` TEXT, `status` INTEGER, `type` TEXT, `dept_id` INTEGER, `create_by` TEXT, `create_time` TEXT, `is_accounting_payment`, PRIMARY KEY(`id`))");
    db.execSQL("CREATE TABLE IF NOT EXISTS `shop_payee_bill` (`id` INTEGER, `logo` TEXT, `showNumber` INTEGER, `billName` TEXT, `companyName` TEXT, `companyAddress` TEXT, `taxNumber` TEXT, `phone` TEXT, `position` TEXT, `deptId` INTEGER, `createBy` TEXT, `createTime` TEXT, PRIMARY KEY(`id`))");
    // The open and auto flags and both pay timeouts are INTEGER.
    db.execSQL("CREATE TABLE IF NOT EXISTS `shop_scan_config` (`id` INTEGER, `open` INTEGER, `source` TEXT, `type` TEXT, `mode` TEXT, `orderType` TEXT, `payModel` TEXT, `autoReceiving` INTEGER, `autoSettle` INTEGER, `current` INTEGER, `payTimeout` INTEGER, `payTimeoutMin` INTEGER, `deptId` INTEGER, `createBy` TEXT, `createTime` TEXT, PRIMARY KEY(`id`))");
    db.execSQL("CREATE TABLE IF NOT EXISTS `shop_stall` (`id` INTEGER, `name` TEXT, `deptId` INTEGER, PRIMARY KEY(`id`))");
    // rate and amount are TEXT, and take is INTEGER.
    db.execSQL("CREATE TABLE IF NOT EXISTS `shop_service_fee` (`id` INTEGER, `status` INTEGER, `rate` TEXT, `take` INTEGER, `deptId` INTEGER, `createBy` TEXT, `createTime` TEXT, `updateBy` TEXT, `updateTime` TEXT, `amount` TEXT, PRIMARY KEY(`id`))");
    db.execSQL("CREATE TABLE IF NOT EXISTS `shop_tax_fee` (`id` INTEGER, `status` INTEGER, `name` TEXT, `paymentMethod` TEXT, `rate` TEXT, `serviceTaxable` INTEGER, `deptId` INTEGER, `createBy` TEXT, `createTime` TEXT, `updateBy` TEXT, `updateTime` TEXT, `labelInfoList` TEXT, `amount` TEXT, PRIMARY KEY(`id`))");
    // Keyed by dept_id and id, so a printer id can be configured once per shop. label_gap_mm is
    // the only REAL column in this schema, while label width, height, density and speed are
    // INTEGER.
    db.execSQL("CREATE TABLE IF NOT EXISTS `printer_device_config` (`dept_id` INTEGER, `id` INTEGER, `name` TEXT, `enabled` INTEGER, `output_type` TEXT, `connection_type` TEXT, `usb_vendor_id` INTEGER, `usb_product_id` INTEGER, `usb_product_name` TEXT, `connection_raw_identifier` TEXT, `tcp_host` TEXT, `tcp_port` INTEGER, `bluetooth_mac_address` TEXT, `serial_path` TEXT, `serial_baud_rate` INTEGER, `connection_raw_type` INTEGER, `connection_raw_feature` TEXT, `hardware_type` TEXT, `receipt_paper_width` TEXT, `receipt_default_font` TEXT, `supports_cut` INTEGER, `supports_cash_drawer` INTEGER, `label_width_mm` INTEGER, `label_height_mm` INTEGER, `label_gap_mm` REAL, `label_density` INTEGER, `label_speed` INTEGER, `auto_assigned_device_type` TEXT, PRIMARY KEY(`dept_id`, `id`))");
    // Bindings use the same per-shop key; selected_stall_ids and kds_print_actions are each held
    // in one TEXT column.
    db.execSQL("CREATE TABLE IF NOT EXISTS `printer_scene_binding` (`dept_id` INTEGER, `id` INTEGER, `printer_id` INTEGER, `scene_type` TEXT, `enabled` INTEGER, `dispatch_policy` TEXT, `split_by_combo_item` INTEGER, `print_dish_code` INTEGER, `print_items_mode` TEXT, `selected_stall_ids` TEXT, `kds_print_actions` TEXT, PRIMARY KEY(`dept_id`, `id`))");
    // One rule per shop and id. copies and priority are INTEGER, and binding_id refers to a
    // binding by value.
    db.execSQL("CREATE TABLE IF NOT EXISTS `printer_document_rule` (`dept_id` INTEGER, `id` INTEGER, `binding_id` INTEGER, `document_type` TEXT, `enabled` INTEGER, `copies` INTEGER, `priority` INTEGER, PRIMARY KEY(`dept_id`, `id`))");
    // One working flag per shop and printer.
    db.execSQL("CREATE TABLE IF NOT EXISTS `printer_runtime_status` (`dept_id` INTEGER, `printer_id` INTEGER, `is_working` INTEGER, PRIMARY KEY(`dept_id`, `printer_id`))");
    // total_amount is TEXT and item_count is INTEGER, alongside the soft-delete pair.
    db.execSQL("CREATE TABLE IF NOT EXISTS `hold_order` (`id` INTEGER, `dept_id` INTEGER, `order_type` TEXT, `table_name` TEXT, `waiter_name` TEXT, `total_amount` TEXT, `item_count` INTEGER, `remark` TEXT, `create_time` TEXT, `is_deleted` INTEGER, `deleted_at` INTEGER, PRIMARY KEY(`id`))");
    // event_id is a TEXT key, so it is not a rowid alias. retry_count, next_retry_at and the
    // acknowledged flags are INTEGER, while target_sns_json and acknowledged_sns_json are TEXT.
    db.execSQL("CREATE TABLE IF NOT EXISTS `sync_outbox_event` (`event_id` TEXT, `shop_id` INTEGER, `source_sn` TEXT, `event_type` TEXT, `aggregate_id` TEXT, `payload_json` TEXT, `target_sns_json` TEXT, `acknowledged_sns_json` TEXT, `peer_acknowledged` INTEGER, `backend_required` INTEGER, `backend_acknowledged` INTEGER, `state` TEXT, `retry_count` INTEGER, `next_retry_at` INTEGER, `last_error` TEXT, `created_at` INTEGER, `updated_at` INTEGER, PRIMARY KEY(`event_id`))");
    // Keyed by event_id alone, so the same event id arriving from two source_sn values fits only
    // one row.
    db.execSQL("CREATE TABLE IF NOT EXISTS `sync_inbox_event` (`event_id` TEXT, `shop_id` INTEGER, `source_sn` TEXT, `event_type` TEXT, `state` TEXT, `received_at` INTEGER, `processed_at` INTEGER, `last_error` TEXT, PRIMARY KEY(`event_id`))");
    // id is TEXT here, unlike the INTEGER ids of the desk tables, so it is not a rowid alias.
    db.execSQL("CREATE TABLE IF NOT EXISTS `dining_queue_ticket` (`id` TEXT, `shopId` INTEGER, `queueId` INTEGER, `queueName` TEXT, `number` TEXT, `guests` INTEGER, `phone` TEXT, `issuedAt` INTEGER, `selfService` INTEGER, `status` TEXT, `position` INTEGER, `calls` INTEGER, `closedAt` INTEGER, `deskId` INTEGER, `deskName` TEXT, `deskRecordId` INTEGER, `issuedAhead` INTEGER, `issuedAvailableDeskCount` INTEGER, PRIMARY KEY(`id`))");
    // One counter per shop and queue, holding nextNumber as INTEGER.
    db.execSQL("CREATE TABLE IF NOT EXISTS `dining_queue_counter` (`shopId` INTEGER, `queueId` INTEGER, `nextNumber` INTEGER, PRIMARY KEY(`shopId`, `queueId`))");
  }

  /**
   * Drops by the names in TABLE_COLUMNS, with IF EXISTS so a table absent from the file is
   * skipped; a table created in createAllTables but left out of the list would survive the
   * rebuild.
   */
  @Override
  public void dropAllTables(@NonNull final SupportSQLiteDatabase db) {
    for (final String[] table : TABLE_COLUMNS) {
      db.execSQL("DROP TABLE IF EXISTS `" + table[0] + "`");
    }
  }

  /**
   * Room calls this once the tables of a new file exist, and the owning database receives the
   * connection.
   */
  @Override
  public void onCreate(@NonNull final SupportSQLiteDatabase db) {
    database.onSchemaCreated(db);
  }

  /**
   * Called when the file is opened; the owning database receives the connection.
   */
  @Override
  public void onOpen(@NonNull final SupportSQLiteDatabase db) {
    database.onSchemaOpened(db);
  }

  /**
   * No step runs before Room's migrations.
   */
  @Override
  public void onPreMigrate(@NonNull final SupportSQLiteDatabase db) {
  }

  /**
   * No step runs after them either.
   */
  @Override
  public void onPostMigrate(@NonNull final SupportSQLiteDatabase db) {
  }

  /** Every table must exist and hold every column listed for it. */
  @Override
  @NonNull
  public RoomOpenHelper.ValidationResult onValidateSchema(@NonNull final SupportSQLiteDatabase db) {
    // Tables are checked in TABLE_COLUMNS order and the first failure returns at once, so a
    // problem in a later table shows only after the earlier ones pass.
    for (final String[] table : TABLE_COLUMNS) {
      final Set<String> found = new HashSet<String>();
      final Cursor cursor = db.query("PRAGMA table_info(`" + table[0] + "`)");
      try {
        final int nameIndex = cursor.getColumnIndexOrThrow("name");
        while (cursor.moveToNext()) {
          found.add(cursor.getString(nameIndex));
        }
      } finally {
        // Closed in finally, so the cursor is released even if reading throws.
        cursor.close();
      }
      // No columns means no table. For a missing hold_order, the message reads hold_order,
      // Expected: table, Found: none, on separate lines.
      if (found.isEmpty()) {
        return new RoomOpenHelper.ValidationResult(false, table[0] + "\n Expected: table\n Found: none");
      }
      // Starts at 1 because entry 0 is the table name. Only presence is tested, by exact string:
      // types, primary keys and extra columns are not compared. A column created as Price would
      // not match price, although SQLite treats column names without regard to case.
      for (int i = 1; i < table.length; i++) {
        if (!found.contains(table[i])) {
          return new RoomOpenHelper.ValidationResult(false,
              table[0] + "\n Expected: column " + table[i] + "\n Found: " + found);
        }
      }
    }
    // Reached only when every listed table has every listed column.
    return new RoomOpenHelper.ValidationResult(true, null);
  }
}
