/*
 * Binds entity fields into Room insert statements for six tables. One adapter class serves all of
 * them, and classId picks both the SQL text and the binding routine. Room compiles the string from
 * createQuery into a statement, then calls bind once for each entity being inserted. The two
 * switches must therefore agree: each parameter index in bind matches the column at the same
 * position in that case's INSERT column list. Queue tickets use INSERT OR IGNORE, so a conflicting
 * stored row is kept, while the counter and the four printer tables use INSERT OR REPLACE, so a
 * conflicting stored row is replaced by the new one.
 */
package com.selvero.xyxpos.core.diningqueue;

import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.sqlite.db.SupportSQLiteStatement;

import com.selvero.xyxpos.core.print.persistence.PrinterDeviceConfigEntity;
import com.selvero.xyxpos.core.print.persistence.PrinterDocumentRuleEntity;
import com.selvero.xyxpos.core.print.persistence.PrinterRuntimeStatusEntity;
import com.selvero.xyxpos.core.print.persistence.PrinterSceneBindingEntity;

/**
 * Booleans are written as the integers 1 and 0, and absent strings or boxed numbers are written as
 * SQL NULL, so every placeholder in the chosen statement always receives a value.
 */
public final class DiningQueueDao_Impl_Adapter2 extends EntityInsertionAdapter {
    // Selects which entity and table this shared adapter handles.
    public final int classId;

    /**
     * classId is final because the statement compiled from createQuery can be reused for later
     * inserts through this adapter. 0 selects tickets, 1 counters, 2 printer device configs, 3
     * scene bindings and 4 document rules; any other value selects printer runtime status.
     */
    public DiningQueueDao_Impl_Adapter2(RoomDatabase database, int classId) {
        super(database);
        this.classId = classId;
    }

    @Override // androidx.room.EntityInsertionAdapter
    public final void bind(SupportSQLiteStatement statement, Object obj) {
        // flag starts at 1 on every call and is cleared to 0 only when the one boolean it stands
        // for is false. Each case that uses it reads it once. Example: a ticket whose
        // getSelfService() is false binds 0 at index 9, and one whose value is true binds 1.
        int flag = 1;
        switch (this.classId) {
            case 0:
                DiningQueueTicket ticket = (DiningQueueTicket) obj;
                String id = ticket.getId();
                // NULL is bound explicitly instead of leaving the slot alone. SQLite keeps a
                // parameter's earlier binding when a statement is reused, so skipping the slot
                // would carry over the previous entity's id.
                if (id == null) {
                    statement.bindNull(1);
                } else {
                    statement.bindString(1, id);
                }
                statement.bindLong(2, ticket.getShopId());
                statement.bindLong(3, ticket.getQueueId());
                String queueName = ticket.getQueueName();
                if (queueName == null) {
                    statement.bindNull(4);
                } else {
                    statement.bindString(4, queueName);
                }
                String number = ticket.getNumber();
                if (number == null) {
                    statement.bindNull(5);
                } else {
                    statement.bindString(5, number);
                }
                statement.bindLong(6, ticket.getGuests());
                String phone = ticket.getPhone();
                if (phone == null) {
                    statement.bindNull(7);
                } else {
                    statement.bindString(7, phone);
                }
                statement.bindLong(8, ticket.getIssuedAt());
                if (!ticket.getSelfService()) {
                    flag = 0;
                }
                statement.bindLong(9, flag);
                String status = ticket.getStatus();
                if (status == null) {
                    statement.bindNull(10);
                } else {
                    statement.bindString(10, status);
                }
                statement.bindLong(11, ticket.getPosition());
                statement.bindLong(12, ticket.getCalls());
                // Boxed Long and Integer fields are unboxed only after the null check. A missing
                // closedAt, deskId or deskRecordId therefore becomes SQL NULL instead of throwing
                // NullPointerException.
                Long closedAt = ticket.getClosedAt();
                if (closedAt == null) {
                    statement.bindNull(13);
                } else {
                    statement.bindLong(13, closedAt.longValue());
                }
                Long deskId = ticket.getDeskId();
                if (deskId == null) {
                    statement.bindNull(14);
                } else {
                    statement.bindLong(14, deskId.longValue());
                }
                String deskName = ticket.getDeskName();
                if (deskName == null) {
                    statement.bindNull(15);
                } else {
                    statement.bindString(15, deskName);
                }
                Long deskRecordId = ticket.getDeskRecordId();
                if (deskRecordId == null) {
                    statement.bindNull(16);
                } else {
                    statement.bindLong(16, deskRecordId.longValue());
                }
                statement.bindLong(17, ticket.getIssuedAhead());
                // This is the last ticket column, and both branches return here. Example: a count
                // of 3 binds 3 at index 18, and a null count binds NULL.
                Integer issuedAvailableDeskCount = ticket.getIssuedAvailableDeskCount();
                if (issuedAvailableDeskCount == null) {
                    statement.bindNull(18);
                    return;
                } else {
                    statement.bindLong(18, issuedAvailableDeskCount.intValue());
                    return;
                }
            case 1:
                // Counter values are read as plain fields with no null checks, and all three are
                // bound directly as numbers in column order: shopId, queueId, nextNumber.
                DiningQueueCounter counter = (DiningQueueCounter) obj;
                statement.bindLong(1, counter.shopId);
                statement.bindLong(2, counter.queueId);
                statement.bindLong(3, counter.nextNumber);
                return;
            case 2:
                // Printer device config binds 28 parameters in the order of the
                // printer_device_config column list. enabled and supports_cut become 1 or 0
                // through a conditional expression, and supports_cash_drawer becomes 1 or 0
                // through flag.
                PrinterDeviceConfigEntity printerDeviceConfigEntity = (PrinterDeviceConfigEntity) obj;
                statement.bindLong(1, printerDeviceConfigEntity.getDeptId());
                statement.bindLong(2, printerDeviceConfigEntity.getId());
                String name = printerDeviceConfigEntity.getName();
                if (name == null) {
                    statement.bindNull(3);
                } else {
                    statement.bindString(3, name);
                }
                statement.bindLong(4, printerDeviceConfigEntity.getEnabled() ? 1L : 0L);
                String outputType = printerDeviceConfigEntity.getOutputType();
                if (outputType == null) {
                    statement.bindNull(5);
                } else {
                    statement.bindString(5, outputType);
                }
                String connectionType = printerDeviceConfigEntity.getConnectionType();
                if (connectionType == null) {
                    statement.bindNull(6);
                } else {
                    statement.bindString(6, connectionType);
                }
                // The USB ids, TCP port, serial baud rate, raw connection type and the label size,
                // density and speed are boxed Integers. Each is stored as NULL when unset, not as
                // 0.
                Integer usbVendorId = printerDeviceConfigEntity.getUsbVendorId();
                if (usbVendorId == null) {
                    statement.bindNull(7);
                } else {
                    statement.bindLong(7, usbVendorId.intValue());
                }
                Integer usbProductId = printerDeviceConfigEntity.getUsbProductId();
                if (usbProductId == null) {
                    statement.bindNull(8);
                } else {
                    statement.bindLong(8, usbProductId.intValue());
                }
                String usbProductName = printerDeviceConfigEntity.getUsbProductName();
                if (usbProductName == null) {
                    statement.bindNull(9);
                } else {
                    statement.bindString(9, usbProductName);
                }
                String connectionRawIdentifier = printerDeviceConfigEntity.getConnectionRawIdentifier();
                if (connectionRawIdentifier == null) {
                    statement.bindNull(10);
                } else {
                    statement.bindString(10, connectionRawIdentifier);
                }
                String tcpHost = printerDeviceConfigEntity.getTcpHost();
                if (tcpHost == null) {
                    statement.bindNull(11);
                } else {
                    statement.bindString(11, tcpHost);
                }
                Integer tcpPort = printerDeviceConfigEntity.getTcpPort();
                if (tcpPort == null) {
                    statement.bindNull(12);
                } else {
                    statement.bindLong(12, tcpPort.intValue());
                }
                String bluetoothMacAddress = printerDeviceConfigEntity.getBluetoothMacAddress();
                if (bluetoothMacAddress == null) {
                    statement.bindNull(13);
                } else {
                    statement.bindString(13, bluetoothMacAddress);
                }
                String serialPath = printerDeviceConfigEntity.getSerialPath();
                if (serialPath == null) {
                    statement.bindNull(14);
                } else {
                    statement.bindString(14, serialPath);
                }
                Integer serialBaudRate = printerDeviceConfigEntity.getSerialBaudRate();
                if (serialBaudRate == null) {
                    statement.bindNull(15);
                } else {
                    statement.bindLong(15, serialBaudRate.intValue());
                }
                Integer connectionRawType = printerDeviceConfigEntity.getConnectionRawType();
                if (connectionRawType == null) {
                    statement.bindNull(16);
                } else {
                    statement.bindLong(16, connectionRawType.intValue());
                }
                String connectionRawFeature = printerDeviceConfigEntity.getConnectionRawFeature();
                if (connectionRawFeature == null) {
                    statement.bindNull(17);
                } else {
                    statement.bindString(17, connectionRawFeature);
                }
                String hardwareType = printerDeviceConfigEntity.getHardwareType();
                if (hardwareType == null) {
                    statement.bindNull(18);
                } else {
                    statement.bindString(18, hardwareType);
                }
                String receiptPaperWidth = printerDeviceConfigEntity.getReceiptPaperWidth();
                if (receiptPaperWidth == null) {
                    statement.bindNull(19);
                } else {
                    statement.bindString(19, receiptPaperWidth);
                }
                String receiptDefaultFont = printerDeviceConfigEntity.getReceiptDefaultFont();
                if (receiptDefaultFont == null) {
                    statement.bindNull(20);
                } else {
                    statement.bindString(20, receiptDefaultFont);
                }
                // supports_cut and supports_cash_drawer reach the same kind of 1 or 0 result by
                // two routes. Example: cut true and cash drawer false binds 1 at index 21 and 0 at
                // index 22.
                statement.bindLong(21, printerDeviceConfigEntity.getSupportsCut() ? 1L : 0L);
                if (!printerDeviceConfigEntity.getSupportsCashDrawer()) {
                    flag = 0;
                }
                statement.bindLong(22, flag);
                Integer labelWidthMm = printerDeviceConfigEntity.getLabelWidthMm();
                if (labelWidthMm == null) {
                    statement.bindNull(23);
                } else {
                    statement.bindLong(23, labelWidthMm.intValue());
                }
                Integer labelHeightMm = printerDeviceConfigEntity.getLabelHeightMm();
                if (labelHeightMm == null) {
                    statement.bindNull(24);
                } else {
                    statement.bindLong(24, labelHeightMm.intValue());
                }
                // label_gap_mm is the only value bound with bindDouble, so the column receives a
                // floating-point value instead of an integer.
                statement.bindDouble(25, printerDeviceConfigEntity.getLabelGapMm());
                Integer labelDensity = printerDeviceConfigEntity.getLabelDensity();
                if (labelDensity == null) {
                    statement.bindNull(26);
                } else {
                    statement.bindLong(26, labelDensity.intValue());
                }
                Integer labelSpeed = printerDeviceConfigEntity.getLabelSpeed();
                if (labelSpeed == null) {
                    statement.bindNull(27);
                } else {
                    statement.bindLong(27, labelSpeed.intValue());
                }
                String autoAssignedDeviceType = printerDeviceConfigEntity.getAutoAssignedDeviceType();
                if (autoAssignedDeviceType == null) {
                    statement.bindNull(28);
                    return;
                } else {
                    statement.bindString(28, autoAssignedDeviceType);
                    return;
                }
            case 3:
                // Scene binding uses 11 parameters. The printer_id at index 3 is a plain number,
                // and selected_stall_ids and kds_print_actions are each stored as a single string
                // or NULL.
                PrinterSceneBindingEntity printerSceneBindingEntity = (PrinterSceneBindingEntity) obj;
                statement.bindLong(1, printerSceneBindingEntity.getDeptId());
                statement.bindLong(2, printerSceneBindingEntity.getId());
                statement.bindLong(3, printerSceneBindingEntity.getPrinterId());
                String sceneType = printerSceneBindingEntity.getSceneType();
                if (sceneType == null) {
                    statement.bindNull(4);
                } else {
                    statement.bindString(4, sceneType);
                }
                statement.bindLong(5, printerSceneBindingEntity.getEnabled() ? 1L : 0L);
                String dispatchPolicy = printerSceneBindingEntity.getDispatchPolicy();
                if (dispatchPolicy == null) {
                    statement.bindNull(6);
                } else {
                    statement.bindString(6, dispatchPolicy);
                }
                // split_by_combo_item and print_dish_code are read as primitive booleans and
                // stored as 1 for true, 0 for false.
                statement.bindLong(7, printerSceneBindingEntity.getSplitByComboItem() ? 1L : 0L);
                statement.bindLong(8, printerSceneBindingEntity.getPrintDishCode() ? 1L : 0L);
                String printItemsMode = printerSceneBindingEntity.getPrintItemsMode();
                if (printItemsMode == null) {
                    statement.bindNull(9);
                } else {
                    statement.bindString(9, printItemsMode);
                }
                String selectedStallIds = printerSceneBindingEntity.getSelectedStallIds();
                if (selectedStallIds == null) {
                    statement.bindNull(10);
                } else {
                    statement.bindString(10, selectedStallIds);
                }
                String kdsPrintActions = printerSceneBindingEntity.getKdsPrintActions();
                if (kdsPrintActions == null) {
                    statement.bindNull(11);
                    return;
                } else {
                    statement.bindString(11, kdsPrintActions);
                    return;
                }
            case 4:
                // Document rule binds copies and priority as plain numbers, with no range check
                // here. Whatever the entity holds, including zero or a negative value, is stored
                // as is.
                PrinterDocumentRuleEntity printerDocumentRuleEntity = (PrinterDocumentRuleEntity) obj;
                statement.bindLong(1, printerDocumentRuleEntity.getDeptId());
                statement.bindLong(2, printerDocumentRuleEntity.getId());
                statement.bindLong(3, printerDocumentRuleEntity.getBindingId());
                String documentType = printerDocumentRuleEntity.getDocumentType();
                if (documentType == null) {
                    statement.bindNull(4);
                } else {
                    statement.bindString(4, documentType);
                }
                if (!printerDocumentRuleEntity.getEnabled()) {
                    flag = 0;
                }
                statement.bindLong(5, flag);
                statement.bindLong(6, printerDocumentRuleEntity.getCopies());
                statement.bindLong(7, printerDocumentRuleEntity.getPriority());
                return;
            default:
                // Any classId outside 0 to 4 lands here and expects a PrinterRuntimeStatusEntity.
                // Its values are read as fields rather than through getters, and is_working is
                // stored as 1 or 0 through flag.
                PrinterRuntimeStatusEntity printerRuntimeStatusEntity = (PrinterRuntimeStatusEntity) obj;
                statement.bindLong(1, printerRuntimeStatusEntity.deptId);
                statement.bindLong(2, printerRuntimeStatusEntity.printerId);
                if (!printerRuntimeStatusEntity.isWorking) {
                    flag = 0;
                }
                statement.bindLong(3, flag);
                return;
        }
    }

    @Override // androidx.room.EntityInsertionAdapter
    public final String createQuery() {
        switch (this.classId) {
            case 0:
                // OR IGNORE means that when a ticket would break a uniqueness or primary-key
                // constraint, SQLite skips it without error and the stored ticket stays unchanged.
                return "INSERT OR IGNORE INTO `dining_queue_ticket` (`id`,`shopId`,`queueId`,`queueName`,`number`,`guests`,`phone`,`issuedAt`,`selfService`,`status`,`position`,`calls`,`closedAt`,`deskId`,`deskName`,`deskRecordId`,`issuedAhead`,`issuedAvailableDeskCount`) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)";
            case 1:
                // OR REPLACE deletes any row that conflicts with the new one and then inserts it.
                // Storing a counter that clashes with a saved one therefore overwrites its
                // nextNumber.
                return "INSERT OR REPLACE INTO `dining_queue_counter` (`shopId`,`queueId`,`nextNumber`) VALUES (?,?,?)";
            case 2:
                // Column order here fixes the indexes used in case 2 of bind. For example, dept_id
                // is 1, id is 2, label_gap_mm is 25 and auto_assigned_device_type is 28.
                return "INSERT OR REPLACE INTO `printer_device_config` (`dept_id`,`id`,`name`,`enabled`,`output_type`,`connection_type`,`usb_vendor_id`,`usb_product_id`,`usb_product_name`,`connection_raw_identifier`,`tcp_host`,`tcp_port`,`bluetooth_mac_address`,`serial_path`,`serial_baud_rate`,`connection_raw_type`,`connection_raw_feature`,`hardware_type`,`receipt_paper_width`,`receipt_default_font`,`supports_cut`,`supports_cash_drawer`,`label_width_mm`,`label_height_mm`,`label_gap_mm`,`label_density`,`label_speed`,`auto_assigned_device_type`) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)";
            case 3:
                return "INSERT OR REPLACE INTO `printer_scene_binding` (`dept_id`,`id`,`printer_id`,`scene_type`,`enabled`,`dispatch_policy`,`split_by_combo_item`,`print_dish_code`,`print_items_mode`,`selected_stall_ids`,`kds_print_actions`) VALUES (?,?,?,?,?,?,?,?,?,?,?)";
            case 4:
                return "INSERT OR REPLACE INTO `printer_document_rule` (`dept_id`,`id`,`binding_id`,`document_type`,`enabled`,`copies`,`priority`) VALUES (?,?,?,?,?,?,?)";
            default:
                return "INSERT OR REPLACE INTO `printer_runtime_status` (`dept_id`,`printer_id`,`is_working`) VALUES (?,?,?)";
        }
    }
}
