/*
 * Binds entity fields into Room update and delete statements for three tables, with classId
 * selecting both the SQL text and the binding routine. Room compiles the createQuery string, calls
 * bind for each entity passed to an update or delete, runs the statement and hands back the number
 * of rows changed. Each update statement binds every column in its SET list first, then binds the
 * key again for the WHERE clause, so key values are written twice per call. The update cases use
 * UPDATE OR ABORT, which stops the statement and undoes its changes when a constraint is violated.
 */
package com.selvero.xyxpos.core.diningqueue;

import androidx.room.EntityDeletionOrUpdateAdapter;
import androidx.room.RoomDatabase;
import androidx.sqlite.db.SupportSQLiteStatement;

import com.selvero.xyxpos.core.data.db.TypeUtils$1;
import com.selvero.xyxpos.core.data.db.CoreRoomDatabase_Impl;
import com.selvero.xyxpos.core.data.generated.dao.ShopTaxFeeDao_Impl;
import com.selvero.xyxpos.core.data.order.OrderProcessUploadTaskEntity;
import com.selvero.xyxpos.core.data.shop.ShopTaxFeeEntity;

public final class DiningQueueDao_Impl_Adapter4 extends EntityDeletionOrUpdateAdapter {
    // Selects which entity and statement this shared adapter handles.
    public final int classId;

    /**
     * 0 selects the ticket update, 1 the shop tax fee delete and 2 the shop tax fee update; any
     * other value selects the order process upload task update.
     */
    public DiningQueueDao_Impl_Adapter4(RoomDatabase database, int classId) {
        super(database);
        this.classId = classId;
    }

    @Override
    public final void bind(SupportSQLiteStatement statement, Object obj) {
        switch (this.classId) {
            case 0:
                // Indexes 1 to 18 follow the SET list in createQuery case 0. That list uses the
                // same column order as the ticket insert, and index 19 is the WHERE key.
                DiningQueueTicket ticket = (DiningQueueTicket) obj;
                String ticketId = ticket.getId();
                if (ticketId == null) {
                    statement.bindNull(1);
                } else {
                    statement.bindString(1, ticketId);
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
                statement.bindLong(9, ticket.getSelfService() ? 1L : 0L);
                String status = ticket.getStatus();
                if (status == null) {
                    statement.bindNull(10);
                } else {
                    statement.bindString(10, status);
                }
                statement.bindLong(11, ticket.getPosition());
                statement.bindLong(12, ticket.getCalls());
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
                Integer issuedAvailableDeskCount = ticket.getIssuedAvailableDeskCount();
                if (issuedAvailableDeskCount == null) {
                    statement.bindNull(18);
                } else {
                    statement.bindLong(18, issuedAvailableDeskCount.intValue());
                }
                // The id is read again for the WHERE placeholder. When it is null, the condition
                // `id` = NULL is never true in SQL, so the update changes no row and reports 0.
                String idForWhere = ticket.getId();
                if (idForWhere == null) {
                    statement.bindNull(19);
                    return;
                } else {
                    statement.bindString(19, idForWhere);
                    return;
                }
            case 1:
                // Deletion needs only the key, so one parameter is bound. Example: an entity with
                // id 42 removes the rows whose id is 42.
                ShopTaxFeeEntity shopTaxFeeEntity = (ShopTaxFeeEntity) obj;
                statement.bindLong(1, shopTaxFeeEntity.getId());
                return;
            case 2:
                ShopTaxFeeEntity entity = (ShopTaxFeeEntity) obj;
                statement.bindLong(1, entity.getId());
                // status is a nullable Boolean that is checked before unboxing: true binds 1,
                // false binds 0 and null binds NULL.
                Boolean status2 = entity.getStatus();
                // serviceTaxableValue starts as null and becomes 1 or 0 only when
                // getServiceTaxable() returns a value. A null Boolean therefore reaches index 6 as
                // NULL instead of being unboxed.
                Integer serviceTaxableValue = null;
                if (status2 == null) {
                    statement.bindNull(2);
                } else {
                    statement.bindLong(2, status2 ? 1L : 0L);
                }
                String name = entity.getName();
                if (name == null) {
                    statement.bindNull(3);
                } else {
                    statement.bindString(3, name);
                }
                String paymentMethod = entity.getPaymentMethod();
                if (paymentMethod == null) {
                    statement.bindNull(4);
                } else {
                    statement.bindString(4, paymentMethod);
                }
                // rate and amount pass through TypeUtils$1.fromBigDecimal and are bound as text,
                // so decimal values are stored as strings. A null result from that call binds
                // NULL.
                String fromBigDecimal = TypeUtils$1.fromBigDecimal(entity.getRate());
                if (fromBigDecimal == null) {
                    statement.bindNull(5);
                } else {
                    statement.bindString(5, fromBigDecimal);
                }
                Boolean serviceTaxable = entity.getServiceTaxable();
                if (serviceTaxable != null) {
                    serviceTaxableValue = Integer.valueOf(serviceTaxable ? 1 : 0);
                }
                if (serviceTaxableValue == null) {
                    statement.bindNull(6);
                } else {
                    statement.bindLong(6, serviceTaxableValue.intValue());
                }
                Long deptId = entity.getDeptId();
                if (deptId == null) {
                    statement.bindNull(7);
                } else {
                    statement.bindLong(7, deptId.longValue());
                }
                String createBy = entity.getCreateBy();
                if (createBy == null) {
                    statement.bindNull(8);
                } else {
                    statement.bindString(8, createBy);
                }
                String createTime = entity.getCreateTime();
                if (createTime == null) {
                    statement.bindNull(9);
                } else {
                    statement.bindString(9, createTime);
                }
                String updateBy = entity.getUpdateBy();
                if (updateBy == null) {
                    statement.bindNull(10);
                } else {
                    statement.bindString(10, updateBy);
                }
                String updateTime = entity.getUpdateTime();
                if (updateTime == null) {
                    statement.bindNull(11);
                } else {
                    statement.bindString(11, updateTime);
                }
                String labelInfoList = entity.getLabelInfoList();
                if (labelInfoList == null) {
                    statement.bindNull(12);
                } else {
                    statement.bindString(12, labelInfoList);
                }
                String fromBigDecimal2 = TypeUtils$1.fromBigDecimal(entity.getAmount());
                if (fromBigDecimal2 == null) {
                    statement.bindNull(13);
                } else {
                    statement.bindString(13, fromBigDecimal2);
                }
                // The id is bound again at index 14 for the WHERE clause. Index 1 rewrites id with
                // the same value, so the matched row keeps its key.
                statement.bindLong(14, entity.getId());
                return;
            default:
                // Upload task rows are matched on dept_id and process_id together, which is why
                // both values are bound again at the end.
                OrderProcessUploadTaskEntity task = (OrderProcessUploadTaskEntity) obj;
                statement.bindLong(1, task.getDeptId());
                // processId is read once and bound at both index 2 and index 21, so within one
                // call the SET copy and the WHERE copy hold the same value.
                long processId = task.getProcessId();
                statement.bindLong(2, processId);
                Long orderId = task.getOrderId();
                if (orderId == null) {
                    statement.bindNull(3);
                } else {
                    statement.bindLong(3, orderId.longValue());
                }
                Long recordId = task.getRecordId();
                if (recordId == null) {
                    statement.bindNull(4);
                } else {
                    statement.bindLong(4, recordId.longValue());
                }
                String ownerSn = task.getOwnerSn();
                if (ownerSn == null) {
                    statement.bindNull(5);
                } else {
                    statement.bindString(5, ownerSn);
                }
                String transport = task.getTransport();
                if (transport == null) {
                    statement.bindNull(6);
                } else {
                    statement.bindString(6, transport);
                }
                String state = task.getState();
                if (state == null) {
                    statement.bindNull(7);
                } else {
                    statement.bindString(7, state);
                }
                String boundaryId = task.getBoundaryId();
                if (boundaryId == null) {
                    statement.bindNull(8);
                } else {
                    statement.bindString(8, boundaryId);
                }
                String boundaryType = task.getBoundaryType();
                if (boundaryType == null) {
                    statement.bindNull(9);
                } else {
                    statement.bindString(9, boundaryType);
                }
                String requestPayload = task.getRequestPayload();
                if (requestPayload == null) {
                    statement.bindNull(10);
                } else {
                    statement.bindString(10, requestPayload);
                }
                String requestDigest = task.getRequestDigest();
                if (requestDigest == null) {
                    statement.bindNull(11);
                } else {
                    statement.bindString(11, requestDigest);
                }
                // attempt_count, next_attempt_at_millis, lease_until_millis and the created and
                // updated times are primitive and always bound as numbers. lease_token, last_error
                // and acknowledged_at_millis may be NULL.
                statement.bindLong(12, task.getAttemptCount());
                statement.bindLong(13, task.getNextAttemptAtMillis());
                String leaseToken = task.getLeaseToken();
                if (leaseToken == null) {
                    statement.bindNull(14);
                } else {
                    statement.bindString(14, leaseToken);
                }
                statement.bindLong(15, task.getLeaseUntilMillis());
                String lastError = task.getLastError();
                if (lastError == null) {
                    statement.bindNull(16);
                } else {
                    statement.bindString(16, lastError);
                }
                statement.bindLong(17, task.getCreatedAtMillis());
                statement.bindLong(18, task.getUpdatedAtMillis());
                Long acknowledgedAtMillis = task.getAcknowledgedAtMillis();
                if (acknowledgedAtMillis == null) {
                    statement.bindNull(19);
                } else {
                    statement.bindLong(19, acknowledgedAtMillis.longValue());
                }
                statement.bindLong(20, task.getDeptId());
                statement.bindLong(21, processId);
                return;
        }
    }

    @Override
    public final String createQuery() {
        switch (this.classId) {
            case 0:
                // Every column, id included, is rewritten from the entity. The row is matched on
                // the id bound at index 19, which is the same value bound at index 1.
                return "UPDATE OR ABORT `dining_queue_ticket` SET `id` = ?,`shopId` = ?,`queueId` = ?,`queueName` = ?,`number` = ?,`guests` = ?,`phone` = ?,`issuedAt` = ?,`selfService` = ?,`status` = ?,`position` = ?,`calls` = ?,`closedAt` = ?,`deskId` = ?,`deskName` = ?,`deskRecordId` = ?,`issuedAhead` = ?,`issuedAvailableDeskCount` = ? WHERE `id` = ?";
            case 1:
                return "DELETE FROM `shop_tax_fee` WHERE `id` = ?";
            case 2:
                return "UPDATE OR ABORT `shop_tax_fee` SET `id` = ?,`status` = ?,`name` = ?,`paymentMethod` = ?,`rate` = ?,`serviceTaxable` = ?,`deptId` = ?,`createBy` = ?,`createTime` = ?,`updateBy` = ?,`updateTime` = ?,`labelInfoList` = ?,`amount` = ? WHERE `id` = ?";
            default:
                // The WHERE clause uses dept_id and process_id, filled at indexes 20 and 21. A
                // task whose key pair has no stored row updates nothing and reports 0.
                return "UPDATE OR ABORT `order_process_upload_task` SET `dept_id` = ?,`process_id` = ?,`order_id` = ?,`record_id` = ?,`owner_sn` = ?,`transport` = ?,`state` = ?,`boundary_id` = ?,`boundary_type` = ?,`request_payload` = ?,`request_digest` = ?,`attempt_count` = ?,`next_attempt_at_millis` = ?,`lease_token` = ?,`lease_until_millis` = ?,`last_error` = ?,`created_at_millis` = ?,`updated_at_millis` = ?,`acknowledged_at_millis` = ? WHERE `dept_id` = ? AND `process_id` = ?";
        }
    }

    /**
     * Sets classId to 2, so an adapter built this way always runs the full-row shop_tax_fee
     * update. Only coreRoomDatabase_Impl is passed to the superclass.
     */
    public DiningQueueDao_Impl_Adapter4(ShopTaxFeeDao_Impl shopTaxFeeDao_Impl, CoreRoomDatabase_Impl coreRoomDatabase_Impl) {
        super(coreRoomDatabase_Impl);
        this.classId = 2;
    }
}
