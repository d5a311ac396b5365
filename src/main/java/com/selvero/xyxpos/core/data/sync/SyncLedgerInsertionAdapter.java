/*
 * Writes rows into thirty SQLite tables through Room's insertion machinery, with one adapter class
 * whose table is chosen by an integer code fixed at construction. Room asks createQuery for the
 * SQL text, compiles it into a statement, then calls bind once per entity to fill the positional
 * parameters before running the insert. Both methods switch on the same code, so case N of bind
 * must fill exactly the columns, in exactly the order, that case N of createQuery lists. Codes 0
 * to 28 each name one table, and any other value falls to the default branches for the dining
 * queue ticket table. Nullable values become SQL NULL, Boolean flags become 1, 0 or NULL, and
 * BigDecimal amounts are passed as text from TypeUtils$1.fromBigDecimal.
 */
package com.selvero.xyxpos.core.data.sync;

import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.sqlite.db.SupportSQLiteStatement;

import com.selvero.xyxpos.core.data.db.TypeUtils$1;
import com.selvero.xyxpos.core.data.db.CoreRoomDatabase_Impl;
import com.selvero.xyxpos.core.data.order.OrderApprovalContinuationEntity;
import com.selvero.xyxpos.core.data.order.OrderAuditRequestSnapshotEntity;
import com.selvero.xyxpos.core.data.order.OrderBackendAcknowledgementEntity;
import com.selvero.xyxpos.core.data.order.OrderFlowConfigEntity;
import com.selvero.xyxpos.core.data.order.OrderGoodsItemEntity;
import com.selvero.xyxpos.core.data.order.OrderInfoDetailEntity;
import com.selvero.xyxpos.core.data.order.OrderInfoEntity;
import com.selvero.xyxpos.core.data.order.OrderPackageItemEntity;
import com.selvero.xyxpos.core.data.order.OrderPaymentEntity;
import com.selvero.xyxpos.core.data.order.OrderPaymentTransactionEntity;
import com.selvero.xyxpos.core.data.order.OrderProcessEntity;
import com.selvero.xyxpos.core.data.order.OrderProcessOrderLinkEntity;
import com.selvero.xyxpos.core.data.order.OrderProcessUploadBoundaryEntity;
import com.selvero.xyxpos.core.data.order.OrderProcessUploadTaskEntity;
import com.selvero.xyxpos.core.data.order.OrderTaxRecordEntity;
import com.selvero.xyxpos.core.data.shop.PayChannelEntity;
import com.selvero.xyxpos.core.data.shop.ShopAdditionalFeeEntity;
import com.selvero.xyxpos.core.data.shop.ShopCashDenominationEntity;
import com.selvero.xyxpos.core.data.shop.ShopCurrencyType;
import com.selvero.xyxpos.core.data.shop.ShopEraseConfigEntity;
import com.selvero.xyxpos.core.data.shop.ShopInfoEntity;
import com.selvero.xyxpos.core.data.shop.ShopNoteEntity;
import com.selvero.xyxpos.core.data.shop.ShopPayChannelEntity;
import com.selvero.xyxpos.core.data.shop.ShopPayeeBillEntity;
import com.selvero.xyxpos.core.data.shop.ShopScanConfigEntity;
import com.selvero.xyxpos.core.data.shop.ShopServiceFeeEntity;
import com.selvero.xyxpos.core.data.shop.ShopStallEntity;
import com.selvero.xyxpos.core.data.shop.ShopTaxFeeEntity;
import com.selvero.xyxpos.core.diningqueue.DiningQueueTicket;

/**
 * Carries no row data of its own: its only state is the final type code, so an instance always
 * targets the same table and can serve any number of inserts into it. Inserting into another table
 * takes another instance built with that table's code.
 */
public final class SyncLedgerInsertionAdapter extends EntityInsertionAdapter {
    // Selects which entity type this adapter binds and which insert statement it uses
    public final int adapterType;

    /**
     * Hands the database to Room's base class, which builds the statement from createQuery and
     * gives it to bind. The code is stored as given, with no range check, so the fallback
     * described on the field applies to any unexpected value.
     */
    public SyncLedgerInsertionAdapter(RoomDatabase database, int adapterType) {
        super(database);
        this.adapterType = adapterType;
    }

    /**
     * Takes the generated database implementation directly, passes it to the base class, and
     * stores the type code unchanged, just as the other constructor does.
     */
    public SyncLedgerInsertionAdapter(Object owner, CoreRoomDatabase_Impl database, int adapterType) {
        super(database);
        this.adapterType = adapterType;
    }

    /**
     * Fills the 24 columns of the code 7 order_package_item query, in the order that query lists
     * them. Every field is nullable here and each null becomes SQL NULL, so a partly filled entity
     * still writes a complete row. Because that query uses OR REPLACE, a row that clashes with a
     * stored key or unique value removes the stored row, and these values, NULLs included, take
     * its place.
     */
    private final void bindOrderPackageItem(SupportSQLiteStatement statement, Object value) {
        OrderPackageItemEntity orderPackageItemEntity = (OrderPackageItemEntity) value;
        Long id = orderPackageItemEntity.getId();
        // A null id binds NULL to the first column. SQLite assigns a fresh rowid only when that
        // column is declared INTEGER PRIMARY KEY; otherwise NULL is what gets stored.
        if (id == null) {
            statement.bindNull(1);
        } else {
            statement.bindLong(1, id.longValue());
        }
        Long detailId = orderPackageItemEntity.getDetailId();
        if (detailId == null) {
            statement.bindNull(2);
        } else {
            statement.bindLong(2, detailId.longValue());
        }
        Long packageId = orderPackageItemEntity.getPackageId();
        if (packageId == null) {
            statement.bindNull(3);
        } else {
            statement.bindLong(3, packageId.longValue());
        }
        String code = orderPackageItemEntity.getCode();
        if (code == null) {
            statement.bindNull(4);
        } else {
            statement.bindString(4, code);
        }
        String name = orderPackageItemEntity.getName();
        if (name == null) {
            statement.bindNull(5);
        } else {
            statement.bindString(5, name);
        }
        // The Boolean is first mapped to a boxed Integer, so all three states survive: TRUE gives
        // 1, FALSE gives 0, and null stays null and is bound as NULL. For example, status FALSE
        // binds 0 at index 6, not NULL.
        Boolean status = orderPackageItemEntity.getStatus();
        Integer statusValue = status == null ? null : Integer.valueOf(status.booleanValue() ? 1 : 0);
        if (statusValue == null) {
            statement.bindNull(6);
        } else {
            statement.bindLong(6, statusValue.intValue());
        }
        // The price goes through the BigDecimal-to-text converter and is bound with bindString, so
        // the digits reach SQLite exactly as the converter writes them and never pass through a
        // double. Whenever the converter returns null, the column gets NULL instead.
        String price = TypeUtils$1.fromBigDecimal(orderPackageItemEntity.getPrice());
        if (price == null) {
            statement.bindNull(7);
        } else {
            statement.bindString(7, price);
        }
        Long categoryId = orderPackageItemEntity.getCategoryId();
        if (categoryId == null) {
            statement.bindNull(8);
        } else {
            statement.bindLong(8, categoryId.longValue());
        }
        String remark = orderPackageItemEntity.getRemark();
        if (remark == null) {
            statement.bindNull(9);
        } else {
            statement.bindString(9, remark);
        }
        Long orderId = orderPackageItemEntity.getOrderId();
        if (orderId == null) {
            statement.bindNull(10);
        } else {
            statement.bindLong(10, orderId.longValue());
        }
        String categoryName = orderPackageItemEntity.getCategoryName();
        if (categoryName == null) {
            statement.bindNull(11);
        } else {
            statement.bindString(11, categoryName);
        }
        Boolean serveMeal = orderPackageItemEntity.getServeMeal();
        Integer serveMealValue = serveMeal != null ? Integer.valueOf(serveMeal.booleanValue() ? 1 : 0) : null;
        if (serveMealValue == null) {
            statement.bindNull(12);
        } else {
            statement.bindLong(12, serveMealValue.intValue());
        }
        String cover = orderPackageItemEntity.getCover();
        if (cover == null) {
            statement.bindNull(13);
        } else {
            statement.bindString(13, cover);
        }
        String mealEndTime = orderPackageItemEntity.getMealEndTime();
        if (mealEndTime == null) {
            statement.bindNull(14);
        } else {
            statement.bindString(14, mealEndTime);
        }
        // In this table the three counts are Integer values, widened to long by bindLong. The code
        // 4 goods item binding instead passes its quantity, mealedCount and refundCount through
        // the BigDecimal converter as text, so the two tables hold these counts in different
        // forms.
        Integer quantity = orderPackageItemEntity.getQuantity();
        if (quantity == null) {
            statement.bindNull(15);
        } else {
            statement.bindLong(15, quantity.intValue());
        }
        Integer mealedCount = orderPackageItemEntity.getMealedCount();
        if (mealedCount == null) {
            statement.bindNull(16);
        } else {
            statement.bindLong(16, mealedCount.intValue());
        }
        Integer refundCount = orderPackageItemEntity.getRefundCount();
        if (refundCount == null) {
            statement.bindNull(17);
        } else {
            statement.bindLong(17, refundCount.intValue());
        }
        Long deptId = orderPackageItemEntity.getDeptId();
        if (deptId == null) {
            statement.bindNull(18);
        } else {
            statement.bindLong(18, deptId.longValue());
        }
        String items = orderPackageItemEntity.getItems();
        if (items == null) {
            statement.bindNull(19);
        } else {
            statement.bindString(19, items);
        }
        String createBy = orderPackageItemEntity.getCreateBy();
        if (createBy == null) {
            statement.bindNull(20);
        } else {
            statement.bindString(20, createBy);
        }
        String createTime = orderPackageItemEntity.getCreateTime();
        if (createTime == null) {
            statement.bindNull(21);
        } else {
            statement.bindString(21, createTime);
        }
        String updateBy = orderPackageItemEntity.getUpdateBy();
        if (updateBy == null) {
            statement.bindNull(22);
        } else {
            statement.bindString(22, updateBy);
        }
        String updateTime = orderPackageItemEntity.getUpdateTime();
        if (updateTime == null) {
            statement.bindNull(23);
        } else {
            statement.bindString(23, updateTime);
        }
        // Index 24 is the final column, `kdsprocess`, in the code 7 query. A new field needs a new
        // column name and placeholder at the end of that query and a matching bind at index 25
        // here; otherwise the statement is left with a parameter that is never filled, or a bind
        // index that the statement does not have.
        String kdsProcess = orderPackageItemEntity.getKdsProcess();
        if (kdsProcess == null) {
            statement.bindNull(24);
        } else {
            statement.bindString(24, kdsProcess);
        }
    }

    /**
     * Fills the 34 columns of the code 8 order_payment query, which replaces a clashing row. Five
     * monetary or rate values (totalAmount, feeRate, feeAmount, confirmedChangeAmount,
     * refundedAmount) are passed as converter text. Ids are bound as integers, and times, statuses
     * and names as plain strings. Each null gives SQL NULL.
     */
    private final void bindOrderPayment(SupportSQLiteStatement statement, Object value) {
        OrderPaymentEntity orderPaymentEntity = (OrderPaymentEntity) value;
        // The payment's own id comes first and may be null. The order it belongs to is referenced
        // by orderId at index 2, not by position in any list.
        Long id = orderPaymentEntity.getId();
        if (id == null) {
            statement.bindNull(1);
        } else {
            statement.bindLong(1, id.longValue());
        }
        Long orderId = orderPaymentEntity.getOrderId();
        if (orderId == null) {
            statement.bindNull(2);
        } else {
            statement.bindLong(2, orderId.longValue());
        }
        String payNo = orderPaymentEntity.getPayNo();
        if (payNo == null) {
            statement.bindNull(3);
        } else {
            statement.bindString(3, payNo);
        }
        String payStatus = orderPaymentEntity.getPayStatus();
        if (payStatus == null) {
            statement.bindNull(4);
        } else {
            statement.bindString(4, payStatus);
        }
        // The total is converted to text before binding. A null from the converter gives NULL at
        // index 5 rather than zero, so "no amount" and "0" stay distinct in the stored row.
        String totalAmount = TypeUtils$1.fromBigDecimal(orderPaymentEntity.getTotalAmount());
        if (totalAmount == null) {
            statement.bindNull(5);
        } else {
            statement.bindString(5, totalAmount);
        }
        String payType = orderPaymentEntity.getPayType();
        if (payType == null) {
            statement.bindNull(6);
        } else {
            statement.bindString(6, payType);
        }
        String channelType = orderPaymentEntity.getChannelType();
        if (channelType == null) {
            statement.bindNull(7);
        } else {
            statement.bindString(7, channelType);
        }
        String qrCode = orderPaymentEntity.getQrCode();
        if (qrCode == null) {
            statement.bindNull(8);
        } else {
            statement.bindString(8, qrCode);
        }
        String payTime = orderPaymentEntity.getPayTime();
        if (payTime == null) {
            statement.bindNull(9);
        } else {
            statement.bindString(9, payTime);
        }
        String expireTime = orderPaymentEntity.getExpireTime();
        if (expireTime == null) {
            statement.bindNull(10);
        } else {
            statement.bindString(10, expireTime);
        }
        String remark = orderPaymentEntity.getRemark();
        if (remark == null) {
            statement.bindNull(11);
        } else {
            statement.bindString(11, remark);
        }
        // dept_id sits at index 12 in this table, in the middle of the row, whereas the
        // transaction table puts it last. Each binding follows its own query, so index numbers
        // cannot be copied from one table to another.
        Long deptId = orderPaymentEntity.getDeptId();
        if (deptId == null) {
            statement.bindNull(12);
        } else {
            statement.bindLong(12, deptId.longValue());
        }
        String createBy = orderPaymentEntity.getCreateBy();
        if (createBy == null) {
            statement.bindNull(13);
        } else {
            statement.bindString(13, createBy);
        }
        String createTime = orderPaymentEntity.getCreateTime();
        if (createTime == null) {
            statement.bindNull(14);
        } else {
            statement.bindString(14, createTime);
        }
        String updateBy = orderPaymentEntity.getUpdateBy();
        if (updateBy == null) {
            statement.bindNull(15);
        } else {
            statement.bindString(15, updateBy);
        }
        String updateTime = orderPaymentEntity.getUpdateTime();
        if (updateTime == null) {
            statement.bindNull(16);
        } else {
            statement.bindString(16, updateTime);
        }
        String payTypeName = orderPaymentEntity.getPayTypeName();
        if (payTypeName == null) {
            statement.bindNull(17);
        } else {
            statement.bindString(17, payTypeName);
        }
        String paySource = orderPaymentEntity.getPaySource();
        if (paySource == null) {
            statement.bindNull(18);
        } else {
            statement.bindString(18, paySource);
        }
        // The member id is a nullable Long bound as an integer. A payment with no member link
        // stores NULL, not 0.
        Long vipMemId = orderPaymentEntity.getVipMemId();
        if (vipMemId == null) {
            statement.bindNull(19);
        } else {
            statement.bindLong(19, vipMemId.longValue());
        }
        String source = orderPaymentEntity.getSource();
        if (source == null) {
            statement.bindNull(20);
        } else {
            statement.bindString(20, source);
        }
        // fee_rate comes at index 21 and fee_amount at 22. Both are converter text, so swapping
        // these two binds would raise no error and would quietly store each value in the other's
        // column.
        String feeRate = TypeUtils$1.fromBigDecimal(orderPaymentEntity.getFeeRate());
        if (feeRate == null) {
            statement.bindNull(21);
        } else {
            statement.bindString(21, feeRate);
        }
        String feeAmount = TypeUtils$1.fromBigDecimal(orderPaymentEntity.getFeeAmount());
        if (feeAmount == null) {
            statement.bindNull(22);
        } else {
            statement.bindString(22, feeAmount);
        }
        // routingType is a plain string and targetId, just below, a nullable Long; they are bound
        // to indices 23 and 24 respectively.
        String routingType = orderPaymentEntity.getRoutingType();
        if (routingType == null) {
            statement.bindNull(23);
        } else {
            statement.bindString(23, routingType);
        }
        Long targetId = orderPaymentEntity.getTargetId();
        if (targetId == null) {
            statement.bindNull(24);
        } else {
            statement.bindLong(24, targetId.longValue());
        }
        // handoverId is a nullable Long at index 25. A payment not tied to a handover stores NULL
        // here.
        Long handoverId = orderPaymentEntity.getHandoverId();
        if (handoverId == null) {
            statement.bindNull(25);
        } else {
            statement.bindLong(25, handoverId.longValue());
        }
        // The collection group (indices 26 to 28) and the refund group (29 to 31) follow the same
        // id, name, source_sn pattern. The ids are bound as integers and the other two as text,
        // matching collection_staff_id through refund_source_sn in the query, one for one.
        Long collectionStaffId = orderPaymentEntity.getCollectionStaffId();
        if (collectionStaffId == null) {
            statement.bindNull(26);
        } else {
            statement.bindLong(26, collectionStaffId.longValue());
        }
        String collectionStaffName = orderPaymentEntity.getCollectionStaffName();
        if (collectionStaffName == null) {
            statement.bindNull(27);
        } else {
            statement.bindString(27, collectionStaffName);
        }
        String collectionSourceSn = orderPaymentEntity.getCollectionSourceSn();
        if (collectionSourceSn == null) {
            statement.bindNull(28);
        } else {
            statement.bindString(28, collectionSourceSn);
        }
        // The refund group starts here at index 29. It mirrors the collection group above, so an
        // edit to one group usually needs the same edit to the other at its own indices.
        Long refundStaffId = orderPaymentEntity.getRefundStaffId();
        if (refundStaffId == null) {
            statement.bindNull(29);
        } else {
            statement.bindLong(29, refundStaffId.longValue());
        }
        String refundStaffName = orderPaymentEntity.getRefundStaffName();
        if (refundStaffName == null) {
            statement.bindNull(30);
        } else {
            statement.bindString(30, refundStaffName);
        }
        String refundSourceSn = orderPaymentEntity.getRefundSourceSn();
        if (refundSourceSn == null) {
            statement.bindNull(31);
        } else {
            statement.bindString(31, refundSourceSn);
        }
        // The confirmed change amount (index 32) is converter text, while the confirmed change
        // time just below (index 33) is bound as the entity's string unchanged.
        String confirmedChangeAmount = TypeUtils$1.fromBigDecimal(orderPaymentEntity.getConfirmedChangeAmount());
        if (confirmedChangeAmount == null) {
            statement.bindNull(32);
        } else {
            statement.bindString(32, confirmedChangeAmount);
        }
        String confirmedChangeTime = orderPaymentEntity.getConfirmedChangeTime();
        if (confirmedChangeTime == null) {
            statement.bindNull(33);
        } else {
            statement.bindString(33, confirmedChangeTime);
        }
        // The last column, refunded_amount at index 34, is converter text like the other amounts.
        // A null result gives NULL, leaving the column empty rather than zero.
        String refundedAmount = TypeUtils$1.fromBigDecimal(orderPaymentEntity.getRefundedAmount());
        if (refundedAmount == null) {
            statement.bindNull(34);
        } else {
            statement.bindString(34, refundedAmount);
        }
    }

    /**
     * Fills the 15 columns of the code 9 order_payment_transaction query, which replaces a
     * clashing row. Unlike most money fields in this file, both fee values are Long values bound
     * with bindLong, so they reach SQLite as integers and not as converter text. The row refers to
     * its payment through paymentId at index 2.
     */
    private final void bindOrderPaymentTransaction(SupportSQLiteStatement statement, Object value) {
        OrderPaymentTransactionEntity orderPaymentTransactionEntity = (OrderPaymentTransactionEntity) value;
        Long id = orderPaymentTransactionEntity.getId();
        if (id == null) {
            statement.bindNull(1);
        } else {
            statement.bindLong(1, id.longValue());
        }
        // paymentId is nullable; a transaction with no payment link binds NULL at index 2 instead
        // of failing.
        Long paymentId = orderPaymentTransactionEntity.getPaymentId();
        if (paymentId == null) {
            statement.bindNull(2);
        } else {
            statement.bindLong(2, paymentId.longValue());
        }
        // The transaction id at index 3 is a string, separate from the numeric row id at index 1;
        // both are nullable.
        String transactionId = orderPaymentTransactionEntity.getTransactionId();
        if (transactionId == null) {
            statement.bindNull(3);
        } else {
            statement.bindString(3, transactionId);
        }
        String channel = orderPaymentTransactionEntity.getChannel();
        if (channel == null) {
            statement.bindNull(4);
        } else {
            statement.bindString(4, channel);
        }
        String transactionState = orderPaymentTransactionEntity.getTransactionState();
        if (transactionState == null) {
            statement.bindNull(5);
        } else {
            statement.bindString(5, transactionState);
        }
        String payStatus = orderPaymentTransactionEntity.getPayStatus();
        if (payStatus == null) {
            statement.bindNull(6);
        } else {
            statement.bindString(6, payStatus);
        }
        String codeUrl = orderPaymentTransactionEntity.getCodeUrl();
        if (codeUrl == null) {
            statement.bindNull(7);
        } else {
            statement.bindString(7, codeUrl);
        }
        String payAppName = orderPaymentTransactionEntity.getPayAppName();
        if (payAppName == null) {
            statement.bindNull(8);
        } else {
            statement.bindString(8, payAppName);
        }
        String callbackMsg = orderPaymentTransactionEntity.getCallbackMsg();
        if (callbackMsg == null) {
            statement.bindNull(9);
        } else {
            statement.bindString(9, callbackMsg);
        }
        // actualFee and totalFee are Long values, so a fee of 1250 binds as the integer 1250
        // rather than as the text that fromBigDecimal would give for a BigDecimal. A null from
        // either getter binds NULL.
        Long actualFee = orderPaymentTransactionEntity.getActualFee();
        if (actualFee == null) {
            statement.bindNull(10);
        } else {
            statement.bindLong(10, actualFee.longValue());
        }
        Long totalFee = orderPaymentTransactionEntity.getTotalFee();
        if (totalFee == null) {
            statement.bindNull(11);
        } else {
            statement.bindLong(11, totalFee.longValue());
        }
        String subMchId = orderPaymentTransactionEntity.getSubMchId();
        if (subMchId == null) {
            statement.bindNull(12);
        } else {
            statement.bindString(12, subMchId);
        }
        String createTime = orderPaymentTransactionEntity.getCreateTime();
        if (createTime == null) {
            statement.bindNull(13);
        } else {
            statement.bindString(13, createTime);
        }
        String updateTime = orderPaymentTransactionEntity.getUpdateTime();
        if (updateTime == null) {
            statement.bindNull(14);
        } else {
            statement.bindString(14, updateTime);
        }
        // dept_id is last in this table, at index 15, after both time columns.
        Long deptId = orderPaymentTransactionEntity.getDeptId();
        if (deptId == null) {
            statement.bindNull(15);
        } else {
            statement.bindLong(15, deptId.longValue());
        }
    }

    /**
     * Fills the 31 columns of the code 10 order_process query. That query uses INSERT OR IGNORE,
     * so when a process row clashes with a stored key or unique value, the stored row is kept and
     * these values are dropped without any error. Five quantities or amounts go through the
     * BigDecimal converter as text; every other field apart from the id is nullable.
     */
    private final void bindOrderProcess(SupportSQLiteStatement statement, Object value) {
        OrderProcessEntity orderProcessEntity = (OrderProcessEntity) value;
        // The id is bound straight from its getter, with no null branch, so this row never binds
        // NULL as its id, unlike the nullable ids of the package, payment and tax rows.
        statement.bindLong(1, orderProcessEntity.getId());
        Long recordId = orderProcessEntity.getRecordId();
        if (recordId == null) {
            statement.bindNull(2);
        } else {
            statement.bindLong(2, recordId.longValue());
        }
        // processType and operationSource are stored as text just as the entity holds them; this
        // binding does not check their values.
        String processType = orderProcessEntity.getProcessType();
        if (processType == null) {
            statement.bindNull(3);
        } else {
            statement.bindString(3, processType);
        }
        String operationSource = orderProcessEntity.getOperationSource();
        if (operationSource == null) {
            statement.bindNull(4);
        } else {
            statement.bindString(4, operationSource);
        }
        String createBy = orderProcessEntity.getCreateBy();
        if (createBy == null) {
            statement.bindNull(5);
        } else {
            statement.bindString(5, createBy);
        }
        String createTime = orderProcessEntity.getCreateTime();
        if (createTime == null) {
            statement.bindNull(6);
        } else {
            statement.bindString(6, createTime);
        }
        String description = orderProcessEntity.getDescription();
        if (description == null) {
            statement.bindNull(7);
        } else {
            statement.bindString(7, description);
        }
        Long deptId = orderProcessEntity.getDeptId();
        if (deptId == null) {
            statement.bindNull(8);
        } else {
            statement.bindLong(8, deptId.longValue());
        }
        // orderId and the order serial orderSn (index 12) are stored separately and are both
        // nullable, so a row can carry either one, both, or neither.
        Long orderId = orderProcessEntity.getOrderId();
        if (orderId == null) {
            statement.bindNull(9);
        } else {
            statement.bindLong(9, orderId.longValue());
        }
        Long operatorId = orderProcessEntity.getOperatorId();
        if (operatorId == null) {
            statement.bindNull(10);
        } else {
            statement.bindLong(10, operatorId.longValue());
        }
        String operatorName = orderProcessEntity.getOperatorName();
        if (operatorName == null) {
            statement.bindNull(11);
        } else {
            statement.bindString(11, operatorName);
        }
        String orderSn = orderProcessEntity.getOrderSn();
        if (orderSn == null) {
            statement.bindNull(12);
        } else {
            statement.bindString(12, orderSn);
        }
        // goodsId and goodsSnapshotId fill indices 13 and 14 as separate nullable integers.
        Long goodsId = orderProcessEntity.getGoodsId();
        if (goodsId == null) {
            statement.bindNull(13);
        } else {
            statement.bindLong(13, goodsId.longValue());
        }
        Long goodsSnapshotId = orderProcessEntity.getGoodsSnapshotId();
        if (goodsSnapshotId == null) {
            statement.bindNull(14);
        } else {
            statement.bindLong(14, goodsSnapshotId.longValue());
        }
        // The operation quantity is a BigDecimal passed as text, so fractional quantities keep
        // their digits exactly as the converter writes them.
        String operationQuantity = TypeUtils$1.fromBigDecimal(orderProcessEntity.getOperationQuantity());
        if (operationQuantity == null) {
            statement.bindNull(15);
        } else {
            statement.bindString(15, operationQuantity);
        }
        // The authorizer id, name and authorization time fill indices 16 to 18 in that order; any
        // of them may be NULL on its own.
        Long authorizerId = orderProcessEntity.getAuthorizerId();
        if (authorizerId == null) {
            statement.bindNull(16);
        } else {
            statement.bindLong(16, authorizerId.longValue());
        }
        String authorizerName = orderProcessEntity.getAuthorizerName();
        if (authorizerName == null) {
            statement.bindNull(17);
        } else {
            statement.bindString(17, authorizerName);
        }
        String authorizationTime = orderProcessEntity.getAuthorizationTime();
        if (authorizationTime == null) {
            statement.bindNull(18);
        } else {
            statement.bindString(18, authorizationTime);
        }
        // orderAmount, impactAmount, beforeAmount and afterAmount fill indices 19 to 22 in that
        // order, all as converter text. A bind in the wrong order raises no runtime error; it
        // would, for example, store the before amount in the after_amount column.
        String orderAmount = TypeUtils$1.fromBigDecimal(orderProcessEntity.getOrderAmount());
        if (orderAmount == null) {
            statement.bindNull(19);
        } else {
            statement.bindString(19, orderAmount);
        }
        String impactAmount = TypeUtils$1.fromBigDecimal(orderProcessEntity.getImpactAmount());
        if (impactAmount == null) {
            statement.bindNull(20);
        } else {
            statement.bindString(20, impactAmount);
        }
        String beforeAmount = TypeUtils$1.fromBigDecimal(orderProcessEntity.getBeforeAmount());
        if (beforeAmount == null) {
            statement.bindNull(21);
        } else {
            statement.bindString(21, beforeAmount);
        }
        String afterAmount = TypeUtils$1.fromBigDecimal(orderProcessEntity.getAfterAmount());
        if (afterAmount == null) {
            statement.bindNull(22);
        } else {
            statement.bindString(22, afterAmount);
        }
        // The reason group fills indices 23 to 26: an integer reasonId, then reasonType,
        // reasonText and reasonRemark as strings.
        Long reasonId = orderProcessEntity.getReasonId();
        if (reasonId == null) {
            statement.bindNull(23);
        } else {
            statement.bindLong(23, reasonId.longValue());
        }
        String reasonType = orderProcessEntity.getReasonType();
        if (reasonType == null) {
            statement.bindNull(24);
        } else {
            statement.bindString(24, reasonType);
        }
        String reasonText = orderProcessEntity.getReasonText();
        if (reasonText == null) {
            statement.bindNull(25);
        } else {
            statement.bindString(25, reasonText);
        }
        String reasonRemark = orderProcessEntity.getReasonRemark();
        if (reasonRemark == null) {
            statement.bindNull(26);
        } else {
            statement.bindString(26, reasonRemark);
        }
        String orderType = orderProcessEntity.getOrderType();
        if (orderType == null) {
            statement.bindNull(27);
        } else {
            statement.bindString(27, orderType);
        }
        String settleTime = orderProcessEntity.getSettleTime();
        if (settleTime == null) {
            statement.bindNull(28);
        } else {
            statement.bindString(28, settleTime);
        }
        // businessDate is a string at index 29, bound separately from settleTime at index 28; this
        // binding does not relate the two.
        String businessDate = orderProcessEntity.getBusinessDate();
        if (businessDate == null) {
            statement.bindNull(29);
        } else {
            statement.bindString(29, businessDate);
        }
        // The source and target desk names are the last two columns, indices 30 and 31, both
        // nullable text.
        String sourceDeskName = orderProcessEntity.getSourceDeskName();
        if (sourceDeskName == null) {
            statement.bindNull(30);
        } else {
            statement.bindString(30, sourceDeskName);
        }
        String targetDeskName = orderProcessEntity.getTargetDeskName();
        if (targetDeskName == null) {
            statement.bindNull(31);
        } else {
            statement.bindString(31, targetDeskName);
        }
    }

    /**
     * Fills the 9 columns of the code 11 order_tax_record query, which replaces a clashing row.
     * The tax amount is converter text, status is a Boolean stored as 1, 0 or NULL, and every id
     * is a nullable integer.
     */
    private final void bindOrderTaxRecord(SupportSQLiteStatement statement, Object value) {
        OrderTaxRecordEntity orderTaxRecordEntity = (OrderTaxRecordEntity) value;
        Long id = orderTaxRecordEntity.getId();
        if (id == null) {
            statement.bindNull(1);
        } else {
            statement.bindLong(1, id.longValue());
        }
        // Here status sits at index 2, right after the id, while in most shop tables it comes
        // later. The position follows this table's own query.
        Boolean status = orderTaxRecordEntity.getStatus();
        Integer statusValue = status == null ? null : Integer.valueOf(status.booleanValue() ? 1 : 0);
        if (statusValue == null) {
            statement.bindNull(2);
        } else {
            statement.bindLong(2, statusValue.intValue());
        }
        Long orderId = orderTaxRecordEntity.getOrderId();
        if (orderId == null) {
            statement.bindNull(3);
        } else {
            statement.bindLong(3, orderId.longValue());
        }
        Long taxId = orderTaxRecordEntity.getTaxId();
        if (taxId == null) {
            statement.bindNull(4);
        } else {
            statement.bindLong(4, taxId.longValue());
        }
        String taxName = orderTaxRecordEntity.getTaxName();
        if (taxName == null) {
            statement.bindNull(5);
        } else {
            statement.bindString(5, taxName);
        }
        // The tax amount is converter text at index 6. A null result from the converter gives
        // NULL, not zero.
        String taxAmount = TypeUtils$1.fromBigDecimal(orderTaxRecordEntity.getTaxAmount());
        if (taxAmount == null) {
            statement.bindNull(6);
        } else {
            statement.bindString(6, taxAmount);
        }
        Long deptId = orderTaxRecordEntity.getDeptId();
        if (deptId == null) {
            statement.bindNull(7);
        } else {
            statement.bindLong(7, deptId.longValue());
        }
        String createBy = orderTaxRecordEntity.getCreateBy();
        if (createBy == null) {
            statement.bindNull(8);
        } else {
            statement.bindString(8, createBy);
        }
        String createTime = orderTaxRecordEntity.getCreateTime();
        if (createTime == null) {
            statement.bindNull(9);
        } else {
            statement.bindString(9, createTime);
        }
    }

    /**
     * Fills the 7 columns of the code 12 pay_channel query, which replaces a clashing row. Only
     * the id is bound without a null check; name, icon, status, code and the creation columns may
     * all be NULL.
     */
    private final void bindPayChannel(SupportSQLiteStatement statement, Object value) {
        PayChannelEntity payChannelEntity = (PayChannelEntity) value;
        // Binding the id from its getter with no null branch means every row this method writes
        // carries an explicit integer id.
        statement.bindLong(1, payChannelEntity.getId());
        String name = payChannelEntity.getName();
        if (name == null) {
            statement.bindNull(2);
        } else {
            statement.bindString(2, name);
        }
        String icon = payChannelEntity.getIcon();
        if (icon == null) {
            statement.bindNull(3);
        } else {
            statement.bindString(3, icon);
        }
        // The channel status is stored as 1, 0 or NULL; a null status does not default to enabled
        // or disabled.
        Boolean status = payChannelEntity.getStatus();
        Integer statusValue = status == null ? null : Integer.valueOf(status.booleanValue() ? 1 : 0);
        if (statusValue == null) {
            statement.bindNull(4);
        } else {
            statement.bindLong(4, statusValue.intValue());
        }
        String code = payChannelEntity.getCode();
        if (code == null) {
            statement.bindNull(5);
        } else {
            statement.bindString(5, code);
        }
        String createBy = payChannelEntity.getCreateBy();
        if (createBy == null) {
            statement.bindNull(6);
        } else {
            statement.bindString(6, createBy);
        }
        String createTime = payChannelEntity.getCreateTime();
        if (createTime == null) {
            statement.bindNull(7);
        } else {
            statement.bindString(7, createTime);
        }
    }

    /**
     * Fills the 17 columns of the code 13 shop_additional_fee query, which replaces a clashing
     * row. Unlike the order tables, this query names its columns in camelCase. Four values
     * (paymentValue, feeLimit, purchasesOver and the final fee value) are converter text, and
     * three Boolean flags (status, gst, service) become 1, 0 or NULL.
     */
    private final void bindShopAdditionalFee(SupportSQLiteStatement statement, Object value) {
        ShopAdditionalFeeEntity shopAdditionalFeeEntity = (ShopAdditionalFeeEntity) value;
        statement.bindLong(1, shopAdditionalFeeEntity.getId());
        String name = shopAdditionalFeeEntity.getName();
        if (name == null) {
            statement.bindNull(2);
        } else {
            statement.bindString(2, name);
        }
        String paymentType = shopAdditionalFeeEntity.getPaymentType();
        if (paymentType == null) {
            statement.bindNull(3);
        } else {
            statement.bindString(3, paymentType);
        }
        // paymentValue is converter text at index 4, bound separately from paymentType at index 3;
        // this binding does not check that the two fit together.
        String paymentValue = TypeUtils$1.fromBigDecimal(shopAdditionalFeeEntity.getPaymentValue());
        if (paymentValue == null) {
            statement.bindNull(4);
        } else {
            statement.bindString(4, paymentValue);
        }
        String applicableType = shopAdditionalFeeEntity.getApplicableType();
        if (applicableType == null) {
            statement.bindNull(5);
        } else {
            statement.bindString(5, applicableType);
        }
        Boolean status = shopAdditionalFeeEntity.getStatus();
        Integer statusValue = status == null ? null : Integer.valueOf(status.booleanValue() ? 1 : 0);
        if (statusValue == null) {
            statement.bindNull(6);
        } else {
            statement.bindLong(6, statusValue.intValue());
        }
        // feeLimit at index 7 and purchasesOver at index 9 are both converter text, so a limit of
        // 50 and a threshold of 100 are stored as the strings the converter produces for those
        // amounts.
        String feeLimit = TypeUtils$1.fromBigDecimal(shopAdditionalFeeEntity.getFeeLimit());
        if (feeLimit == null) {
            statement.bindNull(7);
        } else {
            statement.bindString(7, feeLimit);
        }
        String chargeType = shopAdditionalFeeEntity.getChargeType();
        if (chargeType == null) {
            statement.bindNull(8);
        } else {
            statement.bindString(8, chargeType);
        }
        String purchasesOver = TypeUtils$1.fromBigDecimal(shopAdditionalFeeEntity.getPurchasesOver());
        if (purchasesOver == null) {
            statement.bindNull(9);
        } else {
            statement.bindString(9, purchasesOver);
        }
        // gst and service are independent tri-state flags at indices 10 and 11, each 1, 0 or NULL.
        Boolean gst = shopAdditionalFeeEntity.getGst();
        Integer gstValue = gst == null ? null : Integer.valueOf(gst.booleanValue() ? 1 : 0);
        if (gstValue == null) {
            statement.bindNull(10);
        } else {
            statement.bindLong(10, gstValue.intValue());
        }
        // This conversion tests for non-null first and the earlier ones test for null first; both
        // forms give the same result, 1, 0 or null.
        Boolean service = shopAdditionalFeeEntity.getService();
        Integer serviceValue = service != null ? Integer.valueOf(service.booleanValue() ? 1 : 0) : null;
        if (serviceValue == null) {
            statement.bindNull(11);
        } else {
            statement.bindLong(11, serviceValue.intValue());
        }
        Long deptId = shopAdditionalFeeEntity.getDeptId();
        if (deptId == null) {
            statement.bindNull(12);
        } else {
            statement.bindLong(12, deptId.longValue());
        }
        String createBy = shopAdditionalFeeEntity.getCreateBy();
        if (createBy == null) {
            statement.bindNull(13);
        } else {
            statement.bindString(13, createBy);
        }
        String createTime = shopAdditionalFeeEntity.getCreateTime();
        if (createTime == null) {
            statement.bindNull(14);
        } else {
            statement.bindString(14, createTime);
        }
        String updateBy = shopAdditionalFeeEntity.getUpdateBy();
        if (updateBy == null) {
            statement.bindNull(15);
        } else {
            statement.bindString(15, updateBy);
        }
        String updateTime = shopAdditionalFeeEntity.getUpdateTime();
        if (updateTime == null) {
            statement.bindNull(16);
        } else {
            statement.bindString(16, updateTime);
        }
        // The last BigDecimal getter fills index 17, the column that the code 13 query spells with
        // Unicode escapes inside backticks. Java turns those escapes into real characters at
        // compile time, so the SQL that Room compiles contains the characters and not backslash
        // sequences.
        String fee = TypeUtils$1.fromBigDecimal(shopAdditionalFeeEntity.get费用());
        if (fee == null) {
            statement.bindNull(17);
        } else {
            statement.bindString(17, fee);
        }
    }

    /**
     * Fills the 7 columns of the code 14 shop_cash_denomination query, which replaces a clashing
     * row. The denomination amount is converter text, sortOrder is a nullable Integer, and only
     * the id is bound without a null check.
     */
    private final void bindShopCashDenomination(SupportSQLiteStatement statement, Object value) {
        ShopCashDenominationEntity shopCashDenominationEntity = (ShopCashDenominationEntity) value;
        statement.bindLong(1, shopCashDenominationEntity.getId());
        // Storing the denomination as converter text keeps a value such as 0.5 exactly as the
        // converter writes it, rather than as an approximate double.
        String amount = TypeUtils$1.fromBigDecimal(shopCashDenominationEntity.getAmount());
        if (amount == null) {
            statement.bindNull(2);
        } else {
            statement.bindString(2, amount);
        }
        String scenes = shopCashDenominationEntity.getScenes();
        if (scenes == null) {
            statement.bindNull(3);
        } else {
            statement.bindString(3, scenes);
        }
        // sortOrder is bound as an integer when present and as NULL otherwise; this binding does
        // not fill in a default position.
        Integer sortOrder = shopCashDenominationEntity.getSortOrder();
        if (sortOrder == null) {
            statement.bindNull(4);
        } else {
            statement.bindLong(4, sortOrder.intValue());
        }
        Long deptId = shopCashDenominationEntity.getDeptId();
        if (deptId == null) {
            statement.bindNull(5);
        } else {
            statement.bindLong(5, deptId.longValue());
        }
        String createBy = shopCashDenominationEntity.getCreateBy();
        if (createBy == null) {
            statement.bindNull(6);
        } else {
            statement.bindString(6, createBy);
        }
        String createTime = shopCashDenominationEntity.getCreateTime();
        if (createTime == null) {
            statement.bindNull(7);
        } else {
            statement.bindString(7, createTime);
        }
    }

    /**
     * Fills the 9 columns of the code 15 shop_erase_config query, which replaces a clashing row.
     * precision is converter text and the two flags, enabled and autoEnabled, become 1, 0 or NULL.
     * Backticks in the query make each name, precision included, a quoted identifier.
     */
    private final void bindShopEraseConfig(SupportSQLiteStatement statement, Object value) {
        ShopEraseConfigEntity shopEraseConfigEntity = (ShopEraseConfigEntity) value;
        statement.bindLong(1, shopEraseConfigEntity.getId());
        // enabled at index 2 and autoEnabled at index 6 are bound independently, so a row can
        // store any mix, including NULL for either one.
        Boolean enabled = shopEraseConfigEntity.getEnabled();
        Integer enabledValue = enabled == null ? null : Integer.valueOf(enabled.booleanValue() ? 1 : 0);
        if (enabledValue == null) {
            statement.bindNull(2);
        } else {
            statement.bindLong(2, enabledValue.intValue());
        }
        String rule = shopEraseConfigEntity.getRule();
        if (rule == null) {
            statement.bindNull(3);
        } else {
            statement.bindString(3, rule);
        }
        String name = shopEraseConfigEntity.getName();
        if (name == null) {
            statement.bindNull(4);
        } else {
            statement.bindString(4, name);
        }
        // The precision is converter text, so a step such as 0.05 reaches SQLite as the
        // converter's string and never passes through a floating-point value.
        String precision = TypeUtils$1.fromBigDecimal(shopEraseConfigEntity.getPrecision());
        if (precision == null) {
            statement.bindNull(5);
        } else {
            statement.bindString(5, precision);
        }
        Boolean autoEnabled = shopEraseConfigEntity.getAutoEnabled();
        Integer autoEnabledValue = autoEnabled != null ? Integer.valueOf(autoEnabled.booleanValue() ? 1 : 0) : null;
        if (autoEnabledValue == null) {
            statement.bindNull(6);
        } else {
            statement.bindLong(6, autoEnabledValue.intValue());
        }
        Long deptId = shopEraseConfigEntity.getDeptId();
        if (deptId == null) {
            statement.bindNull(7);
        } else {
            statement.bindLong(7, deptId.longValue());
        }
        String createBy = shopEraseConfigEntity.getCreateBy();
        if (createBy == null) {
            statement.bindNull(8);
        } else {
            statement.bindString(8, createBy);
        }
        String createTime = shopEraseConfigEntity.getCreateTime();
        if (createTime == null) {
            statement.bindNull(9);
        } else {
            statement.bindString(9, createTime);
        }
    }

    /**
     * Fills the 36 columns of the code 16 shop_info query, which replaces a clashing row. Indices
     * 1 to 28 come from the shop entity itself; indices 29 to 36 come from its embedded currency
     * type and fill the columns prefixed currencyType_. The currency type may be absent, so the
     * method has two exits that must leave all 36 indices bound.
     */
    private final void bindShopInfo(SupportSQLiteStatement statement, Object value) {
        ShopInfoEntity shopInfoEntity = (ShopInfoEntity) value;
        // The shop id is bound with no null branch, so every shop_info row written here carries an
        // explicit id.
        statement.bindLong(1, shopInfoEntity.getId());
        String name = shopInfoEntity.getName();
        if (name == null) {
            statement.bindNull(2);
        } else {
            statement.bindString(2, name);
        }
        // currencyId at index 3 is a separate nullable column, and this binding does not compare
        // it with the embedded currency type's id bound at index 31.
        Long currencyId = shopInfoEntity.getCurrencyId();
        if (currencyId == null) {
            statement.bindNull(3);
        } else {
            statement.bindLong(3, currencyId.longValue());
        }
        // currencyPoint here is a nullable Integer and binds NULL when absent, whereas the order
        // info binding writes its own currencyPoint without a null check.
        Integer currencyPoint = shopInfoEntity.getCurrencyPoint();
        if (currencyPoint == null) {
            statement.bindNull(4);
        } else {
            statement.bindLong(4, currencyPoint.intValue());
        }
        String currencyCalculation = shopInfoEntity.getCurrencyCalculation();
        if (currencyCalculation == null) {
            statement.bindNull(5);
        } else {
            statement.bindString(5, currencyCalculation);
        }
        Long locationId = shopInfoEntity.getLocationId();
        if (locationId == null) {
            statement.bindNull(6);
        } else {
            statement.bindLong(6, locationId.longValue());
        }
        String address = shopInfoEntity.getAddress();
        if (address == null) {
            statement.bindNull(7);
        } else {
            statement.bindString(7, address);
        }
        // businessStatus at index 8 and status at index 13 are separate tri-state flags, each
        // stored as 1, 0 or NULL.
        Boolean businessStatus = shopInfoEntity.getBusinessStatus();
        Integer businessStatusValue = businessStatus == null ? null : Integer.valueOf(businessStatus.booleanValue() ? 1 : 0);
        if (businessStatusValue == null) {
            statement.bindNull(8);
        } else {
            statement.bindLong(8, businessStatusValue.intValue());
        }
        String businessTime = shopInfoEntity.getBusinessTime();
        if (businessTime == null) {
            statement.bindNull(9);
        } else {
            statement.bindString(9, businessTime);
        }
        String controlPassword = shopInfoEntity.getControlPassword();
        if (controlPassword == null) {
            statement.bindNull(10);
        } else {
            statement.bindString(10, controlPassword);
        }
        String startDate = shopInfoEntity.getStartDate();
        if (startDate == null) {
            statement.bindNull(11);
        } else {
            statement.bindString(11, startDate);
        }
        String endDate = shopInfoEntity.getEndDate();
        if (endDate == null) {
            statement.bindNull(12);
        } else {
            statement.bindString(12, endDate);
        }
        Boolean status = shopInfoEntity.getStatus();
        Integer statusValue = status == null ? null : Integer.valueOf(status.booleanValue() ? 1 : 0);
        if (statusValue == null) {
            statement.bindNull(13);
        } else {
            statement.bindLong(13, statusValue.intValue());
        }
        String delFlag = shopInfoEntity.getDelFlag();
        if (delFlag == null) {
            statement.bindNull(14);
        } else {
            statement.bindString(14, delFlag);
        }
        String logo = shopInfoEntity.getLogo();
        if (logo == null) {
            statement.bindNull(15);
        } else {
            statement.bindString(15, logo);
        }
        String number = shopInfoEntity.getNumber();
        if (number == null) {
            statement.bindNull(16);
        } else {
            statement.bindString(16, number);
        }
        String code = shopInfoEntity.getCode();
        if (code == null) {
            statement.bindNull(17);
        } else {
            statement.bindString(17, code);
        }
        String taxNumPrefix = shopInfoEntity.getTaxNumPrefix();
        if (taxNumPrefix == null) {
            statement.bindNull(18);
        } else {
            statement.bindString(18, taxNumPrefix);
        }
        String timeZone = shopInfoEntity.getTimeZone();
        if (timeZone == null) {
            statement.bindNull(19);
        } else {
            statement.bindString(19, timeZone);
        }
        // productTax is the last flag of the shop's own fields, at index 20; the deptId and audit
        // columns follow it.
        Boolean productTax = shopInfoEntity.getProductTax();
        Integer productTaxValue = productTax != null ? Integer.valueOf(productTax.booleanValue() ? 1 : 0) : null;
        if (productTaxValue == null) {
            statement.bindNull(20);
        } else {
            statement.bindLong(20, productTaxValue.intValue());
        }
        Long deptId = shopInfoEntity.getDeptId();
        if (deptId == null) {
            statement.bindNull(21);
        } else {
            statement.bindLong(21, deptId.longValue());
        }
        String createBy = shopInfoEntity.getCreateBy();
        if (createBy == null) {
            statement.bindNull(22);
        } else {
            statement.bindString(22, createBy);
        }
        String createTime = shopInfoEntity.getCreateTime();
        if (createTime == null) {
            statement.bindNull(23);
        } else {
            statement.bindString(23, createTime);
        }
        String updateBy = shopInfoEntity.getUpdateBy();
        if (updateBy == null) {
            statement.bindNull(24);
        } else {
            statement.bindString(24, updateBy);
        }
        String updateTime = shopInfoEntity.getUpdateTime();
        if (updateTime == null) {
            statement.bindNull(25);
        } else {
            statement.bindString(25, updateTime);
        }
        String managePassword = shopInfoEntity.getManagePassword();
        if (managePassword == null) {
            statement.bindNull(26);
        } else {
            statement.bindString(26, managePassword);
        }
        String sysUser = shopInfoEntity.getSysUser();
        if (sysUser == null) {
            statement.bindNull(27);
        } else {
            statement.bindString(27, sysUser);
        }
        String currencyFormat = shopInfoEntity.getCurrencyFormat();
        if (currencyFormat == null) {
            statement.bindNull(28);
        } else {
            statement.bindString(28, currencyFormat);
        }
        // Embedded currency type columns; all null when no currency type is set
        ShopCurrencyType currencyType = shopInfoEntity.getCurrencyType();
        // When the currency type is present, its eight fields fill indices 29 to 36 in the order
        // createBy, createTime, id, countryId, name, originCurrency, standardCurrency,
        // chineseName, which is the order of the currencyType_ columns at the end of the query.
        if (currencyType != null) {
            String currencyCreateBy = currencyType.getCreateBy();
            if (currencyCreateBy == null) {
                statement.bindNull(29);
            } else {
                statement.bindString(29, currencyCreateBy);
            }
            String currencyCreateTime = currencyType.getCreateTime();
            if (currencyCreateTime == null) {
                statement.bindNull(30);
            } else {
                statement.bindString(30, currencyCreateTime);
            }
            // The embedded currency id is a nullable Long at index 31; it may be NULL even when
            // the currency type object itself is present.
            Long currencyTypeId = currencyType.getId();
            if (currencyTypeId == null) {
                statement.bindNull(31);
            } else {
                statement.bindLong(31, currencyTypeId.longValue());
            }
            Long countryId = currencyType.getCountryId();
            if (countryId == null) {
                statement.bindNull(32);
            } else {
                statement.bindLong(32, countryId.longValue());
            }
            String currencyName = currencyType.getName();
            if (currencyName == null) {
                statement.bindNull(33);
            } else {
                statement.bindString(33, currencyName);
            }
            String originCurrency = currencyType.getOriginCurrency();
            if (originCurrency == null) {
                statement.bindNull(34);
            } else {
                statement.bindString(34, originCurrency);
            }
            String standardCurrency = currencyType.getStandardCurrency();
            if (standardCurrency == null) {
                statement.bindNull(35);
            } else {
                statement.bindString(35, standardCurrency);
            }
            // Both branches of the last embedded field return at once. That is what stops control
            // from reaching the eight bindNull calls below; without these returns, a present
            // currency type would be bound and then overwritten with NULLs.
            String chineseName = currencyType.getChineseName();
            if (chineseName == null) {
                statement.bindNull(36);
                return;
            } else {
                statement.bindString(36, chineseName);
                return;
            }
        }
        // Reached only when getCurrencyType returned null. All eight embedded indices are still
        // bound explicitly, so every one of the 36 parameters has a value for this row.
        statement.bindNull(29);
        statement.bindNull(30);
        statement.bindNull(31);
        statement.bindNull(32);
        statement.bindNull(33);
        statement.bindNull(34);
        statement.bindNull(35);
        statement.bindNull(36);
    }

    /**
     * Fills the 7 columns of the code 17 shop_note query, which replaces a clashing row. The id,
     * the isDefault flag and deptId are bound without null checks; only code, details and the two
     * creation columns can be NULL.
     */
    private final void bindShopNote(SupportSQLiteStatement statement, Object value) {
        ShopNoteEntity shopNoteEntity = (ShopNoteEntity) value;
        statement.bindLong(1, shopNoteEntity.getId());
        String code = shopNoteEntity.getCode();
        if (code == null) {
            statement.bindNull(2);
        } else {
            statement.bindString(2, code);
        }
        String details = shopNoteEntity.getDetails();
        if (details == null) {
            statement.bindNull(3);
        } else {
            statement.bindString(3, details);
        }
        // isDefault is a primitive boolean, so is_default is always 0 or 1 here and never NULL,
        // unlike the Boolean flags in other tables.
        statement.bindLong(4, shopNoteEntity.isDefault() ? 1 : 0);
        // deptId is bound straight from its getter, so a note row always has an integer dept_id;
        // the other shop tables treat deptId as nullable.
        statement.bindLong(5, shopNoteEntity.getDeptId());
        String createBy = shopNoteEntity.getCreateBy();
        if (createBy == null) {
            statement.bindNull(6);
        } else {
            statement.bindString(6, createBy);
        }
        String createTime = shopNoteEntity.getCreateTime();
        if (createTime == null) {
            statement.bindNull(7);
        } else {
            statement.bindString(7, createTime);
        }
    }

    /**
     * Fills the 10 columns of the code 18 shop_pay_channel query, which replaces a clashing row.
     * status is tri-state, the accounting flag at index 10 is a primitive boolean, and channelId
     * links the row to a pay_channel id as a nullable integer.
     */
    private final void bindShopPayChannel(SupportSQLiteStatement statement, Object value) {
        ShopPayChannelEntity shopPayChannelEntity = (ShopPayChannelEntity) value;
        statement.bindLong(1, shopPayChannelEntity.getId());
        // channelId is nullable, so a shop channel with no link to a pay channel stores NULL at
        // index 2 instead of 0.
        Long channelId = shopPayChannelEntity.getChannelId();
        if (channelId == null) {
            statement.bindNull(2);
        } else {
            statement.bindLong(2, channelId.longValue());
        }
        String name = shopPayChannelEntity.getName();
        if (name == null) {
            statement.bindNull(3);
        } else {
            statement.bindString(3, name);
        }
        String icon = shopPayChannelEntity.getIcon();
        if (icon == null) {
            statement.bindNull(4);
        } else {
            statement.bindString(4, icon);
        }
        Boolean status = shopPayChannelEntity.getStatus();
        Integer statusValue = status == null ? null : Integer.valueOf(status.booleanValue() ? 1 : 0);
        if (statusValue == null) {
            statement.bindNull(5);
        } else {
            statement.bindLong(5, statusValue.intValue());
        }
        String type = shopPayChannelEntity.getType();
        if (type == null) {
            statement.bindNull(6);
        } else {
            statement.bindString(6, type);
        }
        Long deptId = shopPayChannelEntity.getDeptId();
        if (deptId == null) {
            statement.bindNull(7);
        } else {
            statement.bindLong(7, deptId.longValue());
        }
        String createBy = shopPayChannelEntity.getCreateBy();
        if (createBy == null) {
            statement.bindNull(8);
        } else {
            statement.bindString(8, createBy);
        }
        String createTime = shopPayChannelEntity.getCreateTime();
        if (createTime == null) {
            statement.bindNull(9);
        } else {
            statement.bindString(9, createTime);
        }
        // The accounting flag fills the last column, is_accounting_payment. It comes from a
        // primitive boolean, so it is always 0 or 1.
        statement.bindLong(10, shopPayChannelEntity.getAccountingPayment() ? 1 : 0);
    }

    /**
     * Fills the 12 columns of the code 19 shop_payee_bill query, which replaces a clashing row.
     * Apart from the id, every field is nullable; showNumber is the only flag and is stored as 1,
     * 0 or NULL.
     */
    private final void bindShopPayeeBill(SupportSQLiteStatement statement, Object value) {
        ShopPayeeBillEntity shopPayeeBillEntity = (ShopPayeeBillEntity) value;
        statement.bindLong(1, shopPayeeBillEntity.getId());
        String logo = shopPayeeBillEntity.getLogo();
        if (logo == null) {
            statement.bindNull(2);
        } else {
            statement.bindString(2, logo);
        }
        // showNumber becomes 1, 0 or NULL at index 3. A null flag is kept as NULL and does not
        // become false.
        Boolean showNumber = shopPayeeBillEntity.getShowNumber();
        Integer showNumberValue = showNumber == null ? null : Integer.valueOf(showNumber.booleanValue() ? 1 : 0);
        if (showNumberValue == null) {
            statement.bindNull(3);
        } else {
            statement.bindLong(3, showNumberValue.intValue());
        }
        String billName = shopPayeeBillEntity.getBillName();
        if (billName == null) {
            statement.bindNull(4);
        } else {
            statement.bindString(4, billName);
        }
        String companyName = shopPayeeBillEntity.getCompanyName();
        if (companyName == null) {
            statement.bindNull(5);
        } else {
            statement.bindString(5, companyName);
        }
        String companyAddress = shopPayeeBillEntity.getCompanyAddress();
        if (companyAddress == null) {
            statement.bindNull(6);
        } else {
            statement.bindString(6, companyAddress);
        }
        String taxNumber = shopPayeeBillEntity.getTaxNumber();
        if (taxNumber == null) {
            statement.bindNull(7);
        } else {
            statement.bindString(7, taxNumber);
        }
        String phone = shopPayeeBillEntity.getPhone();
        if (phone == null) {
            statement.bindNull(8);
        } else {
            statement.bindString(8, phone);
        }
        String position = shopPayeeBillEntity.getPosition();
        if (position == null) {
            statement.bindNull(9);
        } else {
            statement.bindString(9, position);
        }
        // deptId at index 10 comes after the eight bill text fields, and the two creation columns
        // follow it.
        Long deptId = shopPayeeBillEntity.getDeptId();
        if (deptId == null) {
            statement.bindNull(10);
        } else {
            statement.bindLong(10, deptId.longValue());
        }
        String createBy = shopPayeeBillEntity.getCreateBy();
        if (createBy == null) {
            statement.bindNull(11);
        } else {
            statement.bindString(11, createBy);
        }
        String createTime = shopPayeeBillEntity.getCreateTime();
        if (createTime == null) {
            statement.bindNull(12);
        } else {
            statement.bindString(12, createTime);
        }
    }

    /**
     * Fills the 15 columns of the code 20 shop_scan_config query, which replaces a clashing row.
     * Five Boolean flags (open, autoReceiving, autoSettle, current, payTimeout) each become 1, 0
     * or NULL, and payTimeoutMin is a nullable Integer.
     */
    private final void bindShopScanConfig(SupportSQLiteStatement statement, Object value) {
        ShopScanConfigEntity shopScanConfigEntity = (ShopScanConfigEntity) value;
        statement.bindLong(1, shopScanConfigEntity.getId());
        // open, the first flag, comes right after the id. The quoted column `current` receives the
        // flag bound at index 10.
        Boolean open = shopScanConfigEntity.getOpen();
        Integer openValue = open == null ? null : Integer.valueOf(open.booleanValue() ? 1 : 0);
        if (openValue == null) {
            statement.bindNull(2);
        } else {
            statement.bindLong(2, openValue.intValue());
        }
        String source = shopScanConfigEntity.getSource();
        if (source == null) {
            statement.bindNull(3);
        } else {
            statement.bindString(3, source);
        }
        String type = shopScanConfigEntity.getType();
        if (type == null) {
            statement.bindNull(4);
        } else {
            statement.bindString(4, type);
        }
        String mode = shopScanConfigEntity.getMode();
        if (mode == null) {
            statement.bindNull(5);
        } else {
            statement.bindString(5, mode);
        }
        String orderType = shopScanConfigEntity.getOrderType();
        if (orderType == null) {
            statement.bindNull(6);
        } else {
            statement.bindString(6, orderType);
        }
        String payModel = shopScanConfigEntity.getPayModel();
        if (payModel == null) {
            statement.bindNull(7);
        } else {
            statement.bindString(7, payModel);
        }
        Boolean autoReceiving = shopScanConfigEntity.getAutoReceiving();
        Integer autoReceivingValue = autoReceiving == null ? null : Integer.valueOf(autoReceiving.booleanValue() ? 1 : 0);
        if (autoReceivingValue == null) {
            statement.bindNull(8);
        } else {
            statement.bindLong(8, autoReceivingValue.intValue());
        }
        Boolean autoSettle = shopScanConfigEntity.getAutoSettle();
        Integer autoSettleValue = autoSettle == null ? null : Integer.valueOf(autoSettle.booleanValue() ? 1 : 0);
        if (autoSettleValue == null) {
            statement.bindNull(9);
        } else {
            statement.bindLong(9, autoSettleValue.intValue());
        }
        Boolean current = shopScanConfigEntity.getCurrent();
        Integer currentValue = current == null ? null : Integer.valueOf(current.booleanValue() ? 1 : 0);
        if (currentValue == null) {
            statement.bindNull(10);
        } else {
            statement.bindLong(10, currentValue.intValue());
        }
        // The payTimeout flag at index 11 and the payTimeoutMin count at index 12 are bound
        // independently, so a null flag still stores NULL even when a minute value is present, and
        // the other way round.
        Boolean payTimeout = shopScanConfigEntity.getPayTimeout();
        Integer payTimeoutValue = payTimeout != null ? Integer.valueOf(payTimeout.booleanValue() ? 1 : 0) : null;
        if (payTimeoutValue == null) {
            statement.bindNull(11);
        } else {
            statement.bindLong(11, payTimeoutValue.intValue());
        }
        // payTimeoutMin is bound as an integer when present; this binding checks no range, so zero
        // or a negative value is stored as given.
        Integer payTimeoutMin = shopScanConfigEntity.getPayTimeoutMin();
        if (payTimeoutMin == null) {
            statement.bindNull(12);
        } else {
            statement.bindLong(12, payTimeoutMin.intValue());
        }
        Long deptId = shopScanConfigEntity.getDeptId();
        if (deptId == null) {
            statement.bindNull(13);
        } else {
            statement.bindLong(13, deptId.longValue());
        }
        String createBy = shopScanConfigEntity.getCreateBy();
        if (createBy == null) {
            statement.bindNull(14);
        } else {
            statement.bindString(14, createBy);
        }
        String createTime = shopScanConfigEntity.getCreateTime();
        if (createTime == null) {
            statement.bindNull(15);
        } else {
            statement.bindString(15, createTime);
        }
    }

    /**
     * Fills the 10 columns of the code 21 shop_service_fee query, which replaces a clashing row.
     * rate and amount are converter text; status and take are tri-state flags.
     */
    private final void bindShopServiceFee(SupportSQLiteStatement statement, Object value) {
        ShopServiceFeeEntity shopServiceFeeEntity = (ShopServiceFeeEntity) value;
        statement.bindLong(1, shopServiceFeeEntity.getId());
        Boolean status = shopServiceFeeEntity.getStatus();
        Integer statusValue = status == null ? null : Integer.valueOf(status.booleanValue() ? 1 : 0);
        if (statusValue == null) {
            statement.bindNull(2);
        } else {
            statement.bindLong(2, statusValue.intValue());
        }
        // The service rate is converter text at index 3. A rate and the fixed amount at index 10
        // can both be present, and this binding stores both without choosing between them.
        String rate = TypeUtils$1.fromBigDecimal(shopServiceFeeEntity.getRate());
        if (rate == null) {
            statement.bindNull(3);
        } else {
            statement.bindString(3, rate);
        }
        Boolean take = shopServiceFeeEntity.getTake();
        Integer takeValue = take == null ? null : Integer.valueOf(take.booleanValue() ? 1 : 0);
        if (takeValue == null) {
            statement.bindNull(4);
        } else {
            statement.bindLong(4, takeValue.intValue());
        }
        Long deptId = shopServiceFeeEntity.getDeptId();
        if (deptId == null) {
            statement.bindNull(5);
        } else {
            statement.bindLong(5, deptId.longValue());
        }
        String createBy = shopServiceFeeEntity.getCreateBy();
        if (createBy == null) {
            statement.bindNull(6);
        } else {
            statement.bindString(6, createBy);
        }
        String createTime = shopServiceFeeEntity.getCreateTime();
        if (createTime == null) {
            statement.bindNull(7);
        } else {
            statement.bindString(7, createTime);
        }
        String updateBy = shopServiceFeeEntity.getUpdateBy();
        if (updateBy == null) {
            statement.bindNull(8);
        } else {
            statement.bindString(8, updateBy);
        }
        String updateTime = shopServiceFeeEntity.getUpdateTime();
        if (updateTime == null) {
            statement.bindNull(9);
        } else {
            statement.bindString(9, updateTime);
        }
        // amount is last, at index 10, after the update columns, matching `amount` at the end of
        // the code 21 query.
        String amount = TypeUtils$1.fromBigDecimal(shopServiceFeeEntity.getAmount());
        if (amount == null) {
            statement.bindNull(10);
        } else {
            statement.bindString(10, amount);
        }
    }

    /**
     * Fills the 3 columns of the code 22 shop_stall query, which replaces a clashing row. id and
     * deptId are bound without null checks; only the name can be NULL.
     */
    private final void bindShopStall(SupportSQLiteStatement statement, Object value) {
        ShopStallEntity shopStallEntity = (ShopStallEntity) value;
        statement.bindLong(1, shopStallEntity.getId());
        String name = shopStallEntity.getName();
        if (name == null) {
            statement.bindNull(2);
        } else {
            statement.bindString(2, name);
        }
        // deptId is bound straight from its getter, so every stall row carries an integer dept_id.
        statement.bindLong(3, shopStallEntity.getDeptId());
    }

    /**
     * Fills the 13 columns of the code 23 shop_tax_fee query, which replaces a clashing row. rate
     * and amount are converter text, status and serviceTaxable are tri-state flags, and the label
     * list is stored as the string it already is.
     */
    private final void bindShopTaxFee(SupportSQLiteStatement statement, Object value) {
        ShopTaxFeeEntity shopTaxFeeEntity = (ShopTaxFeeEntity) value;
        statement.bindLong(1, shopTaxFeeEntity.getId());
        Boolean status = shopTaxFeeEntity.getStatus();
        Integer statusValue = status == null ? null : Integer.valueOf(status.booleanValue() ? 1 : 0);
        if (statusValue == null) {
            statement.bindNull(2);
        } else {
            statement.bindLong(2, statusValue.intValue());
        }
        String name = shopTaxFeeEntity.getName();
        if (name == null) {
            statement.bindNull(3);
        } else {
            statement.bindString(3, name);
        }
        String paymentMethod = shopTaxFeeEntity.getPaymentMethod();
        if (paymentMethod == null) {
            statement.bindNull(4);
        } else {
            statement.bindString(4, paymentMethod);
        }
        // The tax rate is converter text at index 5, after paymentMethod at index 4. It is stored
        // separately from the amount at index 13.
        String rate = TypeUtils$1.fromBigDecimal(shopTaxFeeEntity.getRate());
        if (rate == null) {
            statement.bindNull(5);
        } else {
            statement.bindString(5, rate);
        }
        Boolean serviceTaxable = shopTaxFeeEntity.getServiceTaxable();
        Integer serviceTaxableValue = serviceTaxable == null ? null : Integer.valueOf(serviceTaxable.booleanValue() ? 1 : 0);
        if (serviceTaxableValue == null) {
            statement.bindNull(6);
        } else {
            statement.bindLong(6, serviceTaxableValue.intValue());
        }
        Long deptId = shopTaxFeeEntity.getDeptId();
        if (deptId == null) {
            statement.bindNull(7);
        } else {
            statement.bindLong(7, deptId.longValue());
        }
        String createBy = shopTaxFeeEntity.getCreateBy();
        if (createBy == null) {
            statement.bindNull(8);
        } else {
            statement.bindString(8, createBy);
        }
        String createTime = shopTaxFeeEntity.getCreateTime();
        if (createTime == null) {
            statement.bindNull(9);
        } else {
            statement.bindString(9, createTime);
        }
        String updateBy = shopTaxFeeEntity.getUpdateBy();
        if (updateBy == null) {
            statement.bindNull(10);
        } else {
            statement.bindString(10, updateBy);
        }
        String updateTime = shopTaxFeeEntity.getUpdateTime();
        if (updateTime == null) {
            statement.bindNull(11);
        } else {
            statement.bindString(11, updateTime);
        }
        // labelInfoList is already a String on the entity and is bound as text unchanged; this
        // adapter does no serialization of its own.
        String labelInfoList = shopTaxFeeEntity.getLabelInfoList();
        if (labelInfoList == null) {
            statement.bindNull(12);
        } else {
            statement.bindString(12, labelInfoList);
        }
        // The final column, amount at index 13, is converter text; a null result leaves it NULL.
        String amount = TypeUtils$1.fromBigDecimal(shopTaxFeeEntity.getAmount());
        if (amount == null) {
            statement.bindNull(13);
        } else {
            statement.bindString(13, amount);
        }
    }

    /**
     * For each entity, after the statement has been compiled from this instance's createQuery, the
     * switch on adapterType picks the entity class and the parameter layout. The value is cast
     * without a check, so an entity of the wrong class throws ClassCastException before any
     * parameter is bound. Codes 7 to 23 delegate to the private helpers above, and the rest are
     * bound inline.
     */
    @Override // androidx.room.EntityInsertionAdapter
    public final void bind(SupportSQLiteStatement statement, Object value) {
        // Every case ends in return, not break. Without one, control would fall into the next
        // case, which casts the same value to another entity class and throws ClassCastException.
        switch (this.adapterType) {
            // Code 0 fills the 17 columns of sync_outbox_event. The query uses INSERT OR IGNORE,
            // so an event that clashes with a stored key or unique value leaves the stored event,
            // with its state, retry count and acknowledgements, untouched, and inserting the same
            // event again is not an error.
            case 0: {
                SyncOutboxEntity syncOutboxEntity = (SyncOutboxEntity) value;
                String eventId = syncOutboxEntity.getEventId();
                if (eventId == null) {
                    statement.bindNull(1);
                } else {
                    statement.bindString(1, eventId);
                }
                // shopId is bound with no null branch, so every outbox row carries an integer shop
                // id even when sourceSn or eventType is NULL.
                statement.bindLong(2, syncOutboxEntity.getShopId());
                String sourceSn = syncOutboxEntity.getSourceSn();
                if (sourceSn == null) {
                    statement.bindNull(3);
                } else {
                    statement.bindString(3, sourceSn);
                }
                String eventType = syncOutboxEntity.getEventType();
                if (eventType == null) {
                    statement.bindNull(4);
                } else {
                    statement.bindString(4, eventType);
                }
                String aggregateId = syncOutboxEntity.getAggregateId();
                if (aggregateId == null) {
                    statement.bindNull(5);
                } else {
                    statement.bindString(5, aggregateId);
                }
                // The payload and the two serial lists are prepared JSON strings and are bound as
                // plain text; this adapter neither builds nor parses them.
                String payloadJson = syncOutboxEntity.getPayloadJson();
                if (payloadJson == null) {
                    statement.bindNull(6);
                } else {
                    statement.bindString(6, payloadJson);
                }
                String targetSnsJson = syncOutboxEntity.getTargetSnsJson();
                if (targetSnsJson == null) {
                    statement.bindNull(7);
                } else {
                    statement.bindString(7, targetSnsJson);
                }
                String acknowledgedSnsJson = syncOutboxEntity.getAcknowledgedSnsJson();
                if (acknowledgedSnsJson == null) {
                    statement.bindNull(8);
                } else {
                    statement.bindString(8, acknowledgedSnsJson);
                }
                // The three acknowledgement flags are primitive booleans, so each column is always
                // 0 or 1. For example, an event that still needs the backend and has only peer
                // acknowledgement binds 1, 1, 0 at indices 9 to 11.
                statement.bindLong(9, syncOutboxEntity.getPeerAcknowledged() ? 1 : 0);
                statement.bindLong(10, syncOutboxEntity.getBackendRequired() ? 1 : 0);
                statement.bindLong(11, syncOutboxEntity.getBackendAcknowledged() ? 1 : 0);
                String state = syncOutboxEntity.getState();
                if (state == null) {
                    statement.bindNull(12);
                } else {
                    statement.bindString(12, state);
                }
                // retryCount, nextRetryAt and the two timestamps are bound with no null branch, so
                // an outbox row never has NULL in these columns; their units are whatever the
                // entity uses.
                statement.bindLong(13, syncOutboxEntity.getRetryCount());
                statement.bindLong(14, syncOutboxEntity.getNextRetryAt());
                String lastError = syncOutboxEntity.getLastError();
                if (lastError == null) {
                    statement.bindNull(15);
                } else {
                    statement.bindString(15, lastError);
                }
                // createdAt and updatedAt are the last two columns, indices 16 and 17, after
                // last_error at 15.
                statement.bindLong(16, syncOutboxEntity.getCreatedAt());
                statement.bindLong(17, syncOutboxEntity.getUpdatedAt());
                return;
            }
            // Code 1 fills the 10 columns of order_approval_continuation. That query uses OR
            // REPLACE, so writing a continuation that clashes with a stored key or unique value
            // replaces the stored row and its state entirely.
            case 1: {
                OrderApprovalContinuationEntity orderApprovalContinuationEntity = (OrderApprovalContinuationEntity) value;
                // detailId, shopId and orderId are bound without null branches, so a continuation
                // row always carries all three ids, unlike the audit snapshot below, whose orderId
                // may be NULL.
                statement.bindLong(1, orderApprovalContinuationEntity.getDetailId());
                statement.bindLong(2, orderApprovalContinuationEntity.getShopId());
                statement.bindLong(3, orderApprovalContinuationEntity.getOrderId());
                String actionType = orderApprovalContinuationEntity.getActionType();
                if (actionType == null) {
                    statement.bindNull(4);
                } else {
                    statement.bindString(4, actionType);
                }
                String contextJson = orderApprovalContinuationEntity.getContextJson();
                if (contextJson == null) {
                    statement.bindNull(5);
                } else {
                    statement.bindString(5, contextJson);
                }
                String state = orderApprovalContinuationEntity.getState();
                if (state == null) {
                    statement.bindNull(6);
                } else {
                    statement.bindString(6, state);
                }
                statement.bindLong(7, orderApprovalContinuationEntity.getCreatedAt());
                statement.bindLong(8, orderApprovalContinuationEntity.getUpdatedAt());
                // Soft deletion is stored as a 0/1 flag at index 9 plus a deletedAt number at
                // index 10, both bound every time. Because the query replaces on conflict, writing
                // a continuation again also resets these two columns to whatever the entity holds.
                statement.bindLong(9, orderApprovalContinuationEntity.isDeleted() ? 1 : 0);
                statement.bindLong(10, orderApprovalContinuationEntity.getDeletedAt());
                return;
            }
            // Code 2 fills the 12 columns of order_audit_request_snapshot, which replaces a
            // clashing row. detailId and shopId are required, but orderId is nullable here, and
            // the same soft-delete pair appears at indices 11 and 12.
            case 2: {
                OrderAuditRequestSnapshotEntity orderAuditRequestSnapshotEntity = (OrderAuditRequestSnapshotEntity) value;
                statement.bindLong(1, orderAuditRequestSnapshotEntity.getDetailId());
                statement.bindLong(2, orderAuditRequestSnapshotEntity.getShopId());
                // orderId is a nullable Long in this table, so a snapshot with no order stores
                // NULL at index 3.
                Long orderId = orderAuditRequestSnapshotEntity.getOrderId();
                if (orderId == null) {
                    statement.bindNull(3);
                } else {
                    statement.bindLong(3, orderId.longValue());
                }
                String sourceSn = orderAuditRequestSnapshotEntity.getSourceSn();
                if (sourceSn == null) {
                    statement.bindNull(4);
                } else {
                    statement.bindString(4, sourceSn);
                }
                // The goods and package item lists are JSON strings passed through as text, at
                // indices 5 and 6.
                String goodsItemsJson = orderAuditRequestSnapshotEntity.getGoodsItemsJson();
                if (goodsItemsJson == null) {
                    statement.bindNull(5);
                } else {
                    statement.bindString(5, goodsItemsJson);
                }
                String packageItemsJson = orderAuditRequestSnapshotEntity.getPackageItemsJson();
                if (packageItemsJson == null) {
                    statement.bindNull(6);
                } else {
                    statement.bindString(6, packageItemsJson);
                }
                String displayOrderType = orderAuditRequestSnapshotEntity.getDisplayOrderType();
                if (displayOrderType == null) {
                    statement.bindNull(7);
                } else {
                    statement.bindString(7, displayOrderType);
                }
                String displayTableName = orderAuditRequestSnapshotEntity.getDisplayTableName();
                if (displayTableName == null) {
                    statement.bindNull(8);
                } else {
                    statement.bindString(8, displayTableName);
                }
                String displayTakeNo = orderAuditRequestSnapshotEntity.getDisplayTakeNo();
                if (displayTakeNo == null) {
                    statement.bindNull(9);
                } else {
                    statement.bindString(9, displayTakeNo);
                }
                // receivedAt, the delete flag and deletedAt are bound with no null branch. The
                // flag is a primitive boolean stored as 0 or 1.
                statement.bindLong(10, orderAuditRequestSnapshotEntity.getReceivedAt());
                statement.bindLong(11, orderAuditRequestSnapshotEntity.isDeleted() ? 1 : 0);
                statement.bindLong(12, orderAuditRequestSnapshotEntity.getDeletedAt());
                return;
            }
            // Code 3 fills the 9 columns of order_flow_config, which replaces a clashing row. Only
            // the id is bound without a null check; both flags become 1, 0 or NULL, and
            // payTimeoutMin is a nullable Integer.
            case 3: {
                OrderFlowConfigEntity orderFlowConfigEntity = (OrderFlowConfigEntity) value;
                statement.bindLong(1, orderFlowConfigEntity.getId());
                String orderType = orderFlowConfigEntity.getOrderType();
                if (orderType == null) {
                    statement.bindNull(2);
                } else {
                    statement.bindString(2, orderType);
                }
                String payModel = orderFlowConfigEntity.getPayModel();
                if (payModel == null) {
                    statement.bindNull(3);
                } else {
                    statement.bindString(3, payModel);
                }
                // autoSettle is stored at index 4 as 1, 0 or NULL; it is kept separate from the
                // scan config's flag of the same name, because this row goes to its own table.
                Boolean autoSettle = orderFlowConfigEntity.getAutoSettle();
                Integer autoSettleValue = autoSettle == null ? null : Integer.valueOf(autoSettle.booleanValue() ? 1 : 0);
                if (autoSettleValue == null) {
                    statement.bindNull(4);
                } else {
                    statement.bindLong(4, autoSettleValue.intValue());
                }
                Integer payTimeoutMin = orderFlowConfigEntity.getPayTimeoutMin();
                if (payTimeoutMin == null) {
                    statement.bindNull(5);
                } else {
                    statement.bindLong(5, payTimeoutMin.intValue());
                }
                String createBy = orderFlowConfigEntity.getCreateBy();
                if (createBy == null) {
                    statement.bindNull(6);
                } else {
                    statement.bindString(6, createBy);
                }
                String createTime = orderFlowConfigEntity.getCreateTime();
                if (createTime == null) {
                    statement.bindNull(7);
                } else {
                    statement.bindString(7, createTime);
                }
                // auto_receiving comes after create_time in this table, at index 8, while in
                // shop_scan_config it sits before the audit columns. Each binding follows its own
                // query, not a shared pattern.
                Boolean autoReceiving = orderFlowConfigEntity.getAutoReceiving();
                Integer autoReceivingValue = autoReceiving != null ? Integer.valueOf(autoReceiving.booleanValue() ? 1 : 0) : null;
                if (autoReceivingValue == null) {
                    statement.bindNull(8);
                } else {
                    statement.bindLong(8, autoReceivingValue.intValue());
                }
                Long deptId = orderFlowConfigEntity.getDeptId();
                if (deptId == null) {
                    statement.bindNull(9);
                } else {
                    statement.bindLong(9, deptId.longValue());
                }
                return;
            }
            // Code 4 fills the 55 columns of order_goods_item, which replaces a clashing row.
            // Thirteen Boolean flags become 1, 0 or NULL, and eight values (price, discountPrice,
            // vipPrice, quantity, mealedCount, refundCount, practiceAmount, ingredientAmount) are
            // converter text. This is the longest inline case, so index drift here is the easiest
            // mistake to make.
            case 4: {
                OrderGoodsItemEntity orderGoodsItemEntity = (OrderGoodsItemEntity) value;
                Long id = orderGoodsItemEntity.getId();
                if (id == null) {
                    statement.bindNull(1);
                } else {
                    statement.bindLong(1, id.longValue());
                }
                Long detailId = orderGoodsItemEntity.getDetailId();
                if (detailId == null) {
                    statement.bindNull(2);
                } else {
                    statement.bindLong(2, detailId.longValue());
                }
                Long goodsId = orderGoodsItemEntity.getGoodsId();
                if (goodsId == null) {
                    statement.bindNull(3);
                } else {
                    statement.bindLong(3, goodsId.longValue());
                }
                String name = orderGoodsItemEntity.getName();
                if (name == null) {
                    statement.bindNull(4);
                } else {
                    statement.bindString(4, name);
                }
                Long categoryId = orderGoodsItemEntity.getCategoryId();
                if (categoryId == null) {
                    statement.bindNull(5);
                } else {
                    statement.bindLong(5, categoryId.longValue());
                }
                String code = orderGoodsItemEntity.getCode();
                if (code == null) {
                    statement.bindNull(6);
                } else {
                    statement.bindString(6, code);
                }
                // price, discountPrice and vipPrice fill indices 7 to 9 as converter text. Each
                // can be NULL on its own, so a goods item with no VIP price stores NULL in
                // vip_price, not a copy of the base price.
                String price = TypeUtils$1.fromBigDecimal(orderGoodsItemEntity.getPrice());
                if (price == null) {
                    statement.bindNull(7);
                } else {
                    statement.bindString(7, price);
                }
                String discountPrice = TypeUtils$1.fromBigDecimal(orderGoodsItemEntity.getDiscountPrice());
                if (discountPrice == null) {
                    statement.bindNull(8);
                } else {
                    statement.bindString(8, discountPrice);
                }
                String vipPrice = TypeUtils$1.fromBigDecimal(orderGoodsItemEntity.getVipPrice());
                if (vipPrice == null) {
                    statement.bindNull(9);
                } else {
                    statement.bindString(9, vipPrice);
                }
                // discountStatus at index 10 is a tri-state flag, while discountRate just below is
                // a nullable Integer; this binding does not check that the two agree.
                Boolean discountStatus = orderGoodsItemEntity.getDiscountStatus();
                Integer discountStatusValue = discountStatus == null ? null : Integer.valueOf(discountStatus.booleanValue() ? 1 : 0);
                if (discountStatusValue == null) {
                    statement.bindNull(10);
                } else {
                    statement.bindLong(10, discountStatusValue.intValue());
                }
                // The discount rate is an integer here, whereas the order's discountValue in code
                // 5 is converter text.
                Integer discountRate = orderGoodsItemEntity.getDiscountRate();
                if (discountRate == null) {
                    statement.bindNull(11);
                } else {
                    statement.bindLong(11, discountRate.intValue());
                }
                Long unitId = orderGoodsItemEntity.getUnitId();
                if (unitId == null) {
                    statement.bindNull(12);
                } else {
                    statement.bindLong(12, unitId.longValue());
                }
                Long stallId = orderGoodsItemEntity.getStallId();
                if (stallId == null) {
                    statement.bindNull(13);
                } else {
                    statement.bindLong(13, stallId.longValue());
                }
                Boolean hasSpecification = orderGoodsItemEntity.getHasSpecification();
                Integer hasSpecificationValue = hasSpecification == null ? null : Integer.valueOf(hasSpecification.booleanValue() ? 1 : 0);
                if (hasSpecificationValue == null) {
                    statement.bindNull(14);
                } else {
                    statement.bindLong(14, hasSpecificationValue.intValue());
                }
                Boolean hasIngredient = orderGoodsItemEntity.getHasIngredient();
                Integer hasIngredientValue = hasIngredient == null ? null : Integer.valueOf(hasIngredient.booleanValue() ? 1 : 0);
                if (hasIngredientValue == null) {
                    statement.bindNull(15);
                } else {
                    statement.bindLong(15, hasIngredientValue.intValue());
                }
                Boolean ingredientLimit = orderGoodsItemEntity.getIngredientLimit();
                Integer ingredientLimitValue = ingredientLimit == null ? null : Integer.valueOf(ingredientLimit.booleanValue() ? 1 : 0);
                if (ingredientLimitValue == null) {
                    statement.bindNull(16);
                } else {
                    statement.bindLong(16, ingredientLimitValue.intValue());
                }
                // The query's column for this flag is `haspractice`, without an underscore.
                // Parameters are matched by position only, so index 17 lands there whatever the
                // name.
                Boolean hasPractice = orderGoodsItemEntity.getHasPractice();
                Integer hasPracticeValue = hasPractice == null ? null : Integer.valueOf(hasPractice.booleanValue() ? 1 : 0);
                if (hasPracticeValue == null) {
                    statement.bindNull(17);
                } else {
                    statement.bindLong(17, hasPracticeValue.intValue());
                }
                Boolean requiredPractice = orderGoodsItemEntity.getRequiredPractice();
                Integer requiredPracticeValue = requiredPractice == null ? null : Integer.valueOf(requiredPractice.booleanValue() ? 1 : 0);
                if (requiredPracticeValue == null) {
                    statement.bindNull(18);
                } else {
                    statement.bindLong(18, requiredPracticeValue.intValue());
                }
                Boolean practiceMultiple = orderGoodsItemEntity.getPracticeMultiple();
                Integer practiceMultipleValue = practiceMultiple == null ? null : Integer.valueOf(practiceMultiple.booleanValue() ? 1 : 0);
                if (practiceMultipleValue == null) {
                    statement.bindNull(19);
                } else {
                    statement.bindLong(19, practiceMultipleValue.intValue());
                }
                Boolean weightDishes = orderGoodsItemEntity.getWeightDishes();
                Integer weightDishesValue = weightDishes == null ? null : Integer.valueOf(weightDishes.booleanValue() ? 1 : 0);
                if (weightDishesValue == null) {
                    statement.bindNull(20);
                } else {
                    statement.bindLong(20, weightDishesValue.intValue());
                }
                Boolean exclusive = orderGoodsItemEntity.getExclusive();
                Integer exclusiveValue = exclusive == null ? null : Integer.valueOf(exclusive.booleanValue() ? 1 : 0);
                if (exclusiveValue == null) {
                    statement.bindNull(21);
                } else {
                    statement.bindLong(21, exclusiveValue.intValue());
                }
                String ingredientItems = orderGoodsItemEntity.getIngredientItems();
                if (ingredientItems == null) {
                    statement.bindNull(22);
                } else {
                    statement.bindString(22, ingredientItems);
                }
                String practiceItems = orderGoodsItemEntity.getPracticeItems();
                if (practiceItems == null) {
                    statement.bindNull(23);
                } else {
                    statement.bindString(23, practiceItems);
                }
                String remark = orderGoodsItemEntity.getRemark();
                if (remark == null) {
                    statement.bindNull(24);
                } else {
                    statement.bindString(24, remark);
                }
                Integer makeTime = orderGoodsItemEntity.getMakeTime();
                if (makeTime == null) {
                    statement.bindNull(25);
                } else {
                    statement.bindLong(25, makeTime.intValue());
                }
                Integer maxCount = orderGoodsItemEntity.getMaxCount();
                if (maxCount == null) {
                    statement.bindNull(26);
                } else {
                    statement.bindLong(26, maxCount.intValue());
                }
                String dateRange = orderGoodsItemEntity.getDateRange();
                if (dateRange == null) {
                    statement.bindNull(27);
                } else {
                    statement.bindString(27, dateRange);
                }
                String weekRange = orderGoodsItemEntity.getWeekRange();
                if (weekRange == null) {
                    statement.bindNull(28);
                } else {
                    statement.bindString(28, weekRange);
                }
                String timeRange = orderGoodsItemEntity.getTimeRange();
                if (timeRange == null) {
                    statement.bindNull(29);
                } else {
                    statement.bindString(29, timeRange);
                }
                Boolean tempPriceChange = orderGoodsItemEntity.getTempPriceChange();
                Integer tempPriceChangeValue = tempPriceChange == null ? null : Integer.valueOf(tempPriceChange.booleanValue() ? 1 : 0);
                if (tempPriceChangeValue == null) {
                    statement.bindNull(30);
                } else {
                    statement.bindLong(30, tempPriceChangeValue.intValue());
                }
                Boolean usedDiscount = orderGoodsItemEntity.getUsedDiscount();
                Integer usedDiscountValue = usedDiscount == null ? null : Integer.valueOf(usedDiscount.booleanValue() ? 1 : 0);
                if (usedDiscountValue == null) {
                    statement.bindNull(31);
                } else {
                    statement.bindLong(31, usedDiscountValue.intValue());
                }
                Integer minCount = orderGoodsItemEntity.getMinCount();
                if (minCount == null) {
                    statement.bindNull(32);
                } else {
                    statement.bindLong(32, minCount.intValue());
                }
                Integer incrementCount = orderGoodsItemEntity.getIncrementCount();
                if (incrementCount == null) {
                    statement.bindNull(33);
                } else {
                    statement.bindLong(33, incrementCount.intValue());
                }
                String description = orderGoodsItemEntity.getDescription();
                if (description == null) {
                    statement.bindNull(34);
                } else {
                    statement.bindString(34, description);
                }
                Long orderId = orderGoodsItemEntity.getOrderId();
                if (orderId == null) {
                    statement.bindNull(35);
                } else {
                    statement.bindLong(35, orderId.longValue());
                }
                String categoryName = orderGoodsItemEntity.getCategoryName();
                if (categoryName == null) {
                    statement.bindNull(36);
                } else {
                    statement.bindString(36, categoryName);
                }
                String unitName = orderGoodsItemEntity.getUnitName();
                if (unitName == null) {
                    statement.bindNull(37);
                } else {
                    statement.bindString(37, unitName);
                }
                // serveMeal at index 38 is another tri-state flag; the package item row keeps its
                // own serveMeal at index 12 of its table.
                Boolean serveMeal = orderGoodsItemEntity.getServeMeal();
                Integer serveMealValue = serveMeal == null ? null : Integer.valueOf(serveMeal.booleanValue() ? 1 : 0);
                if (serveMealValue == null) {
                    statement.bindNull(38);
                } else {
                    statement.bindLong(38, serveMealValue.intValue());
                }
                // This field goes to the `kdsprocess` column at index 39, again without an
                // underscore, and again matched by position.
                String kdsProcess = orderGoodsItemEntity.getKdsProcess();
                if (kdsProcess == null) {
                    statement.bindNull(39);
                } else {
                    statement.bindString(39, kdsProcess);
                }
                String mealEndTime = orderGoodsItemEntity.getMealEndTime();
                if (mealEndTime == null) {
                    statement.bindNull(40);
                } else {
                    statement.bindString(40, mealEndTime);
                }
                // Here quantity, mealedCount and refundCount are BigDecimal values bound as text
                // at indices 41 to 43, so a weighed quantity such as 1.25 keeps its fraction. The
                // package item table stores its counts as integers instead.
                String quantity = TypeUtils$1.fromBigDecimal(orderGoodsItemEntity.getQuantity());
                if (quantity == null) {
                    statement.bindNull(41);
                } else {
                    statement.bindString(41, quantity);
                }
                String mealedCount = TypeUtils$1.fromBigDecimal(orderGoodsItemEntity.getMealedCount());
                if (mealedCount == null) {
                    statement.bindNull(42);
                } else {
                    statement.bindString(42, mealedCount);
                }
                String refundCount = TypeUtils$1.fromBigDecimal(orderGoodsItemEntity.getRefundCount());
                if (refundCount == null) {
                    statement.bindNull(43);
                } else {
                    statement.bindString(43, refundCount);
                }
                Long deptId = orderGoodsItemEntity.getDeptId();
                if (deptId == null) {
                    statement.bindNull(44);
                } else {
                    statement.bindLong(44, deptId.longValue());
                }
                String createBy = orderGoodsItemEntity.getCreateBy();
                if (createBy == null) {
                    statement.bindNull(45);
                } else {
                    statement.bindString(45, createBy);
                }
                String createTime = orderGoodsItemEntity.getCreateTime();
                if (createTime == null) {
                    statement.bindNull(46);
                } else {
                    statement.bindString(46, createTime);
                }
                String updateBy = orderGoodsItemEntity.getUpdateBy();
                if (updateBy == null) {
                    statement.bindNull(47);
                } else {
                    statement.bindString(47, updateBy);
                }
                String updateTime = orderGoodsItemEntity.getUpdateTime();
                if (updateTime == null) {
                    statement.bindNull(48);
                } else {
                    statement.bindString(48, updateTime);
                }
                String cover = orderGoodsItemEntity.getCover();
                if (cover == null) {
                    statement.bindNull(49);
                } else {
                    statement.bindString(49, cover);
                }
                Long specId = orderGoodsItemEntity.getSpecId();
                if (specId == null) {
                    statement.bindNull(50);
                } else {
                    statement.bindLong(50, specId.longValue());
                }
                // The practice and ingredient extra amounts fill indices 51 and 52 as converter
                // text, separate from the base price at index 7.
                String practiceAmount = TypeUtils$1.fromBigDecimal(orderGoodsItemEntity.getPracticeAmount());
                if (practiceAmount == null) {
                    statement.bindNull(51);
                } else {
                    statement.bindString(51, practiceAmount);
                }
                String ingredientAmount = TypeUtils$1.fromBigDecimal(orderGoodsItemEntity.getIngredientAmount());
                if (ingredientAmount == null) {
                    statement.bindNull(52);
                } else {
                    statement.bindString(52, ingredientAmount);
                }
                // rushStatus at index 53 is tri-state and rushTime at index 54 is its own text
                // column; this binding does not link one to the other.
                Boolean rushStatus = orderGoodsItemEntity.getRushStatus();
                Integer rushStatusValue = rushStatus != null ? Integer.valueOf(rushStatus.booleanValue() ? 1 : 0) : null;
                if (rushStatusValue == null) {
                    statement.bindNull(53);
                } else {
                    statement.bindLong(53, rushStatusValue.intValue());
                }
                String rushTime = orderGoodsItemEntity.getRushTime();
                if (rushTime == null) {
                    statement.bindNull(54);
                } else {
                    statement.bindString(54, rushTime);
                }
                // specName fills the last column, index 55, and both branches return, ending the
                // case.
                String specName = orderGoodsItemEntity.getSpecName();
                if (specName == null) {
                    statement.bindNull(55);
                    return;
                } else {
                    statement.bindString(55, specName);
                    return;
                }
            }
            // Code 5 fills the 59 columns of order_info. The query uses INSERT OR IGNORE, so
            // writing a newer copy of an order that clashes with a stored key or unique value
            // leaves the stored row unchanged, with its amounts, status and revision, and no error
            // is raised.
            case 5: {
                OrderInfoEntity orderInfoEntity = (OrderInfoEntity) value;
                Long id = orderInfoEntity.getId();
                if (id == null) {
                    statement.bindNull(1);
                } else {
                    statement.bindLong(1, id.longValue());
                }
                // orderSn and takeNo are separate nullable strings; this binding does not derive
                // either from the numeric id.
                String orderSn = orderInfoEntity.getOrderSn();
                if (orderSn == null) {
                    statement.bindNull(2);
                } else {
                    statement.bindString(2, orderSn);
                }
                String takeNo = orderInfoEntity.getTakeNo();
                if (takeNo == null) {
                    statement.bindNull(3);
                } else {
                    statement.bindString(3, takeNo);
                }
                String orderType = orderInfoEntity.getOrderType();
                if (orderType == null) {
                    statement.bindNull(4);
                } else {
                    statement.bindString(4, orderType);
                }
                String orderMethod = orderInfoEntity.getOrderMethod();
                if (orderMethod == null) {
                    statement.bindNull(5);
                } else {
                    statement.bindString(5, orderMethod);
                }
                String diningType = orderInfoEntity.getDiningType();
                if (diningType == null) {
                    statement.bindNull(6);
                } else {
                    statement.bindString(6, diningType);
                }
                String orderStatus = orderInfoEntity.getOrderStatus();
                if (orderStatus == null) {
                    statement.bindNull(7);
                } else {
                    statement.bindString(7, orderStatus);
                }
                String orderSource = orderInfoEntity.getOrderSource();
                if (orderSource == null) {
                    statement.bindNull(8);
                } else {
                    statement.bindString(8, orderSource);
                }
                Long vipMemId = orderInfoEntity.getVipMemId();
                if (vipMemId == null) {
                    statement.bindNull(9);
                } else {
                    statement.bindLong(9, vipMemId.longValue());
                }
                String phone = orderInfoEntity.getPhone();
                if (phone == null) {
                    statement.bindNull(10);
                } else {
                    statement.bindString(10, phone);
                }
                // The seven amounts from totalAmount to actualAmount fill indices 11 to 17 in that
                // order, all as converter text. This binding takes each value from the entity as
                // it is and computes none of them.
                String totalAmount = TypeUtils$1.fromBigDecimal(orderInfoEntity.getTotalAmount());
                if (totalAmount == null) {
                    statement.bindNull(11);
                } else {
                    statement.bindString(11, totalAmount);
                }
                String couponAmount = TypeUtils$1.fromBigDecimal(orderInfoEntity.getCouponAmount());
                if (couponAmount == null) {
                    statement.bindNull(12);
                } else {
                    statement.bindString(12, couponAmount);
                }
                String discountAmount = TypeUtils$1.fromBigDecimal(orderInfoEntity.getDiscountAmount());
                if (discountAmount == null) {
                    statement.bindNull(13);
                } else {
                    statement.bindString(13, discountAmount);
                }
                String payAmount = TypeUtils$1.fromBigDecimal(orderInfoEntity.getPayAmount());
                if (payAmount == null) {
                    statement.bindNull(14);
                } else {
                    statement.bindString(14, payAmount);
                }
                String eraseAmount = TypeUtils$1.fromBigDecimal(orderInfoEntity.getEraseAmount());
                if (eraseAmount == null) {
                    statement.bindNull(15);
                } else {
                    statement.bindString(15, eraseAmount);
                }
                String changeAmount = TypeUtils$1.fromBigDecimal(orderInfoEntity.getChangeAmount());
                if (changeAmount == null) {
                    statement.bindNull(16);
                } else {
                    statement.bindString(16, changeAmount);
                }
                String actualAmount = TypeUtils$1.fromBigDecimal(orderInfoEntity.getActualAmount());
                if (actualAmount == null) {
                    statement.bindNull(17);
                } else {
                    statement.bindString(17, actualAmount);
                }
                String discountType = orderInfoEntity.getDiscountType();
                if (discountType == null) {
                    statement.bindNull(18);
                } else {
                    statement.bindString(18, discountType);
                }
                // discountValue and discountDiffAmount fill indices 19 and 20 as converter text,
                // and discountType at 18 stays plain text.
                String discountValue = TypeUtils$1.fromBigDecimal(orderInfoEntity.getDiscountValue());
                if (discountValue == null) {
                    statement.bindNull(19);
                } else {
                    statement.bindString(19, discountValue);
                }
                String discountDiffAmount = TypeUtils$1.fromBigDecimal(orderInfoEntity.getDiscountDiffAmount());
                if (discountDiffAmount == null) {
                    statement.bindNull(20);
                } else {
                    statement.bindString(20, discountDiffAmount);
                }
                // serviceRate and serviceFee fill indices 21 and 22, both converter text; as with
                // the payment fee pair, swapping them would raise no error.
                String serviceRate = TypeUtils$1.fromBigDecimal(orderInfoEntity.getServiceRate());
                if (serviceRate == null) {
                    statement.bindNull(21);
                } else {
                    statement.bindString(21, serviceRate);
                }
                String serviceFee = TypeUtils$1.fromBigDecimal(orderInfoEntity.getServiceFee());
                if (serviceFee == null) {
                    statement.bindNull(22);
                } else {
                    statement.bindString(22, serviceFee);
                }
                String mealEndTime = orderInfoEntity.getMealEndTime();
                if (mealEndTime == null) {
                    statement.bindNull(23);
                } else {
                    statement.bindString(23, mealEndTime);
                }
                String remark = orderInfoEntity.getRemark();
                if (remark == null) {
                    statement.bindNull(24);
                } else {
                    statement.bindString(24, remark);
                }
                String payType = orderInfoEntity.getPayType();
                if (payType == null) {
                    statement.bindNull(25);
                } else {
                    statement.bindString(25, payType);
                }
                // The three desk ids at indices 26 to 28 are separate nullable integers; an order
                // with no desk stores NULL in all three.
                Long deskRecordId = orderInfoEntity.getDeskRecordId();
                if (deskRecordId == null) {
                    statement.bindNull(26);
                } else {
                    statement.bindLong(26, deskRecordId.longValue());
                }
                Long deskId = orderInfoEntity.getDeskId();
                if (deskId == null) {
                    statement.bindNull(27);
                } else {
                    statement.bindLong(27, deskId.longValue());
                }
                Long deskAreaId = orderInfoEntity.getDeskAreaId();
                if (deskAreaId == null) {
                    statement.bindNull(28);
                } else {
                    statement.bindLong(28, deskAreaId.longValue());
                }
                String taxNo = orderInfoEntity.getTaxNo();
                if (taxNo == null) {
                    statement.bindNull(29);
                } else {
                    statement.bindString(29, taxNo);
                }
                Long serviceStaffId = orderInfoEntity.getServiceStaffId();
                if (serviceStaffId == null) {
                    statement.bindNull(30);
                } else {
                    statement.bindLong(30, serviceStaffId.longValue());
                }
                String serviceStaffName = orderInfoEntity.getServiceStaffName();
                if (serviceStaffName == null) {
                    statement.bindNull(31);
                } else {
                    statement.bindString(31, serviceStaffName);
                }
                String additionalFeeItem = orderInfoEntity.getAdditionalFeeItem();
                if (additionalFeeItem == null) {
                    statement.bindNull(32);
                } else {
                    statement.bindString(32, additionalFeeItem);
                }
                String reason = orderInfoEntity.getReason();
                if (reason == null) {
                    statement.bindNull(33);
                } else {
                    statement.bindString(33, reason);
                }
                String settleAmount = TypeUtils$1.fromBigDecimal(orderInfoEntity.getSettleAmount());
                if (settleAmount == null) {
                    statement.bindNull(34);
                } else {
                    statement.bindString(34, settleAmount);
                }
                String settleTime = orderInfoEntity.getSettleTime();
                if (settleTime == null) {
                    statement.bindNull(35);
                } else {
                    statement.bindString(35, settleTime);
                }
                Long deptId = orderInfoEntity.getDeptId();
                if (deptId == null) {
                    statement.bindNull(36);
                } else {
                    statement.bindLong(36, deptId.longValue());
                }
                // revision is a nullable Integer at index 37, bound as an integer when present.
                // With OR IGNORE, a higher revision of an existing order inserted here does not
                // replace the stored one.
                Integer revision = orderInfoEntity.getRevision();
                if (revision == null) {
                    statement.bindNull(37);
                } else {
                    statement.bindLong(37, revision.intValue());
                }
                String createBy = orderInfoEntity.getCreateBy();
                if (createBy == null) {
                    statement.bindNull(38);
                } else {
                    statement.bindString(38, createBy);
                }
                String createTime = orderInfoEntity.getCreateTime();
                if (createTime == null) {
                    statement.bindNull(39);
                } else {
                    statement.bindString(39, createTime);
                }
                String updateBy = orderInfoEntity.getUpdateBy();
                if (updateBy == null) {
                    statement.bindNull(40);
                } else {
                    statement.bindString(40, updateBy);
                }
                String updateTime = orderInfoEntity.getUpdateTime();
                if (updateTime == null) {
                    statement.bindNull(41);
                } else {
                    statement.bindString(41, updateTime);
                }
                String orderMode = orderInfoEntity.getOrderMode();
                if (orderMode == null) {
                    statement.bindNull(42);
                } else {
                    statement.bindString(42, orderMode);
                }
                // additionalFee, taxAmount and goodsIncome fill indices 43 to 45 as converter
                // text, while additionalFeeItem at index 32 stays plain text.
                String additionalFee = TypeUtils$1.fromBigDecimal(orderInfoEntity.getAdditionalFee());
                if (additionalFee == null) {
                    statement.bindNull(43);
                } else {
                    statement.bindString(43, additionalFee);
                }
                String taxAmount = TypeUtils$1.fromBigDecimal(orderInfoEntity.getTaxAmount());
                if (taxAmount == null) {
                    statement.bindNull(44);
                } else {
                    statement.bindString(44, taxAmount);
                }
                String goodsIncome = TypeUtils$1.fromBigDecimal(orderInfoEntity.getGoodsIncome());
                if (goodsIncome == null) {
                    statement.bindNull(45);
                } else {
                    statement.bindString(45, goodsIncome);
                }
                // calculate is a tri-state flag at index 46, like receptionPay at 49, autoSettle
                // at 54 and locked at 57.
                Boolean calculate = orderInfoEntity.getCalculate();
                Integer calculateValue = calculate == null ? null : Integer.valueOf(calculate.booleanValue() ? 1 : 0);
                if (calculateValue == null) {
                    statement.bindNull(46);
                } else {
                    statement.bindLong(46, calculateValue.intValue());
                }
                // currencyPoint is bound with no null branch, so every order row carries an
                // integer here, unlike shop_info, where the same value may be NULL.
                statement.bindLong(47, orderInfoEntity.getCurrencyPoint());
                String currencyCalculation = orderInfoEntity.getCurrencyCalculation();
                if (currencyCalculation == null) {
                    statement.bindNull(48);
                } else {
                    statement.bindString(48, currencyCalculation);
                }
                Boolean receptionPay = orderInfoEntity.getReceptionPay();
                Integer receptionPayValue = receptionPay == null ? null : Integer.valueOf(receptionPay.booleanValue() ? 1 : 0);
                if (receptionPayValue == null) {
                    statement.bindNull(49);
                } else {
                    statement.bindLong(49, receptionPayValue.intValue());
                }
                String billingDate = orderInfoEntity.getBillingDate();
                if (billingDate == null) {
                    statement.bindNull(50);
                } else {
                    statement.bindString(50, billingDate);
                }
                Long handoverId = orderInfoEntity.getHandoverId();
                if (handoverId == null) {
                    statement.bindNull(51);
                } else {
                    statement.bindLong(51, handoverId.longValue());
                }
                // reported is a primitive boolean stored as 1 or 0; it is never NULL, unlike the
                // tri-state flags around it.
                statement.bindLong(52, orderInfoEntity.getReported() ? 1L : 0L);
                String deviceSn = orderInfoEntity.getDeviceSn();
                if (deviceSn == null) {
                    statement.bindNull(53);
                } else {
                    statement.bindString(53, deviceSn);
                }
                Boolean autoSettle = orderInfoEntity.getAutoSettle();
                Integer autoSettleValue = autoSettle == null ? null : Integer.valueOf(autoSettle.booleanValue() ? 1 : 0);
                if (autoSettleValue == null) {
                    statement.bindNull(54);
                } else {
                    statement.bindLong(54, autoSettleValue.intValue());
                }
                Long settleUserId = orderInfoEntity.getSettleUserId();
                if (settleUserId == null) {
                    statement.bindNull(55);
                } else {
                    statement.bindLong(55, settleUserId.longValue());
                }
                String settleSource = orderInfoEntity.getSettleSource();
                if (settleSource == null) {
                    statement.bindNull(56);
                } else {
                    statement.bindString(56, settleSource);
                }
                // locked at index 57 is the last tri-state flag; two non-null soft-delete columns
                // follow it.
                Boolean locked = orderInfoEntity.getLocked();
                Integer lockedValue = locked != null ? Integer.valueOf(locked.booleanValue() ? 1 : 0) : null;
                if (lockedValue == null) {
                    statement.bindNull(57);
                } else {
                    statement.bindLong(57, lockedValue.intValue());
                }
                // The soft-delete flag and deletedAt at indices 58 and 59 are bound with no null
                // branch. The flag is always 0 or 1, and deletedAt is whatever number the entity
                // holds.
                statement.bindLong(58, orderInfoEntity.isDeleted() ? 1L : 0L);
                statement.bindLong(59, orderInfoEntity.getDeletedAt());
                return;
            }
            // Code 6 fills the 16 columns of order_info_detail, which replaces a clashing row.
            // Every field is nullable, including the id and the parent orderId.
            case 6: {
                OrderInfoDetailEntity orderInfoDetailEntity = (OrderInfoDetailEntity) value;
                Long id = orderInfoDetailEntity.getId();
                if (id == null) {
                    statement.bindNull(1);
                } else {
                    statement.bindLong(1, id.longValue());
                }
                Long orderId = orderInfoDetailEntity.getOrderId();
                if (orderId == null) {
                    statement.bindNull(2);
                } else {
                    statement.bindLong(2, orderId.longValue());
                }
                String source = orderInfoDetailEntity.getSource();
                if (source == null) {
                    statement.bindNull(3);
                } else {
                    statement.bindString(3, source);
                }
                // lotNum is a nullable Integer bound as an integer at index 4, next to lotTime as
                // text at index 5.
                Integer lotNum = orderInfoDetailEntity.getLotNum();
                if (lotNum == null) {
                    statement.bindNull(4);
                } else {
                    statement.bindLong(4, lotNum.intValue());
                }
                String lotTime = orderInfoDetailEntity.getLotTime();
                if (lotTime == null) {
                    statement.bindNull(5);
                } else {
                    statement.bindString(5, lotTime);
                }
                String action = orderInfoDetailEntity.getAction();
                if (action == null) {
                    statement.bindNull(6);
                } else {
                    statement.bindString(6, action);
                }
                String remark = orderInfoDetailEntity.getRemark();
                if (remark == null) {
                    statement.bindNull(7);
                } else {
                    statement.bindString(7, remark);
                }
                // approveStatus, auditName and auditTime fill indices 8 to 10 as independent
                // nullable strings.
                String approveStatus = orderInfoDetailEntity.getApproveStatus();
                if (approveStatus == null) {
                    statement.bindNull(8);
                } else {
                    statement.bindString(8, approveStatus);
                }
                String auditName = orderInfoDetailEntity.getAuditName();
                if (auditName == null) {
                    statement.bindNull(9);
                } else {
                    statement.bindString(9, auditName);
                }
                String auditTime = orderInfoDetailEntity.getAuditTime();
                if (auditTime == null) {
                    statement.bindNull(10);
                } else {
                    statement.bindString(10, auditTime);
                }
                Long deptId = orderInfoDetailEntity.getDeptId();
                if (deptId == null) {
                    statement.bindNull(11);
                } else {
                    statement.bindLong(11, deptId.longValue());
                }
                String createBy = orderInfoDetailEntity.getCreateBy();
                if (createBy == null) {
                    statement.bindNull(12);
                } else {
                    statement.bindString(12, createBy);
                }
                String createTime = orderInfoDetailEntity.getCreateTime();
                if (createTime == null) {
                    statement.bindNull(13);
                } else {
                    statement.bindString(13, createTime);
                }
                String updateBy = orderInfoDetailEntity.getUpdateBy();
                if (updateBy == null) {
                    statement.bindNull(14);
                } else {
                    statement.bindString(14, updateBy);
                }
                String updateTime = orderInfoDetailEntity.getUpdateTime();
                if (updateTime == null) {
                    statement.bindNull(15);
                } else {
                    statement.bindString(15, updateTime);
                }
                // sourceSn fills the last column, index 16, and both branches return, ending the
                // case.
                String sourceSn = orderInfoDetailEntity.getSourceSn();
                if (sourceSn == null) {
                    statement.bindNull(16);
                    return;
                } else {
                    statement.bindString(16, sourceSn);
                    return;
                }
            }
            // Codes 7 to 23 each call one private helper, which does its own cast and fills every
            // parameter of the matching query. A new table code needs a case with the same number
            // in createQuery too, or the helper and the compiled SQL will not match.
            case 7:
                bindOrderPackageItem(statement, value);
                return;
            case 8:
                bindOrderPayment(statement, value);
                return;
            case 9:
                bindOrderPaymentTransaction(statement, value);
                return;
            case 10:
                bindOrderProcess(statement, value);
                return;
            case 11:
                bindOrderTaxRecord(statement, value);
                return;
            case 12:
                bindPayChannel(statement, value);
                return;
            case 13:
                bindShopAdditionalFee(statement, value);
                return;
            case 14:
                bindShopCashDenomination(statement, value);
                return;
            case 15:
                bindShopEraseConfig(statement, value);
                return;
            case 16:
                bindShopInfo(statement, value);
                return;
            case 17:
                bindShopNote(statement, value);
                return;
            case 18:
                bindShopPayChannel(statement, value);
                return;
            case 19:
                bindShopPayeeBill(statement, value);
                return;
            case 20:
                bindShopScanConfig(statement, value);
                return;
            case 21:
                bindShopServiceFee(statement, value);
                return;
            case 22:
                bindShopStall(statement, value);
                return;
            case 23:
                bindShopTaxFee(statement, value);
                return;
            // Code 24 fills the 4 columns of order_process_order_link. With INSERT OR IGNORE,
            // writing a link that clashes with a stored key or unique value does nothing and
            // raises no error.
            case 24: {
                OrderProcessOrderLinkEntity orderProcessOrderLinkEntity = (OrderProcessOrderLinkEntity) value;
                // deptId, processId and orderId are bound without null branches, so only
                // relation_type at index 4 can be NULL in a link row.
                statement.bindLong(1, orderProcessOrderLinkEntity.getDeptId());
                statement.bindLong(2, orderProcessOrderLinkEntity.getProcessId());
                statement.bindLong(3, orderProcessOrderLinkEntity.getOrderId());
                String relationType = orderProcessOrderLinkEntity.getRelationType();
                if (relationType == null) {
                    statement.bindNull(4);
                    return;
                } else {
                    statement.bindString(4, relationType);
                    return;
                }
            }
            // Code 25 fills the 19 columns of order_process_upload_task. With INSERT OR IGNORE, a
            // task that clashes with a stored key or unique value keeps its stored state, attempt
            // count and lease, and the new values are dropped.
            case 25: {
                OrderProcessUploadTaskEntity orderProcessUploadTaskEntity = (OrderProcessUploadTaskEntity) value;
                statement.bindLong(1, orderProcessUploadTaskEntity.getDeptId());
                statement.bindLong(2, orderProcessUploadTaskEntity.getProcessId());
                // orderId and recordId are nullable Longs, unlike deptId and processId above,
                // which are always bound as integers.
                Long orderId = orderProcessUploadTaskEntity.getOrderId();
                if (orderId == null) {
                    statement.bindNull(3);
                } else {
                    statement.bindLong(3, orderId.longValue());
                }
                Long recordId = orderProcessUploadTaskEntity.getRecordId();
                if (recordId == null) {
                    statement.bindNull(4);
                } else {
                    statement.bindLong(4, recordId.longValue());
                }
                String ownerSn = orderProcessUploadTaskEntity.getOwnerSn();
                if (ownerSn == null) {
                    statement.bindNull(5);
                } else {
                    statement.bindString(5, ownerSn);
                }
                String transport = orderProcessUploadTaskEntity.getTransport();
                if (transport == null) {
                    statement.bindNull(6);
                } else {
                    statement.bindString(6, transport);
                }
                String state = orderProcessUploadTaskEntity.getState();
                if (state == null) {
                    statement.bindNull(7);
                } else {
                    statement.bindString(7, state);
                }
                // boundaryId and boundaryType at indices 8 and 9 are nullable text; the same pair
                // appears at indices 2 and 3 of the boundary table.
                String boundaryId = orderProcessUploadTaskEntity.getBoundaryId();
                if (boundaryId == null) {
                    statement.bindNull(8);
                } else {
                    statement.bindString(8, boundaryId);
                }
                String boundaryType = orderProcessUploadTaskEntity.getBoundaryType();
                if (boundaryType == null) {
                    statement.bindNull(9);
                } else {
                    statement.bindString(9, boundaryType);
                }
                // requestPayload and requestDigest are bound as given; this adapter neither
                // computes nor checks the digest.
                String requestPayload = orderProcessUploadTaskEntity.getRequestPayload();
                if (requestPayload == null) {
                    statement.bindNull(10);
                } else {
                    statement.bindString(10, requestPayload);
                }
                String requestDigest = orderProcessUploadTaskEntity.getRequestDigest();
                if (requestDigest == null) {
                    statement.bindNull(11);
                } else {
                    statement.bindString(11, requestDigest);
                }
                // attemptCount and nextAttemptAtMillis are bound without null branches, so every
                // task row carries numbers in these columns.
                statement.bindLong(12, orderProcessUploadTaskEntity.getAttemptCount());
                statement.bindLong(13, orderProcessUploadTaskEntity.getNextAttemptAtMillis());
                // leaseToken may be NULL, while leaseUntilMillis at index 15 is always bound as a
                // number, so a row can hold a lease time with no token.
                String leaseToken = orderProcessUploadTaskEntity.getLeaseToken();
                if (leaseToken == null) {
                    statement.bindNull(14);
                } else {
                    statement.bindString(14, leaseToken);
                }
                statement.bindLong(15, orderProcessUploadTaskEntity.getLeaseUntilMillis());
                String lastError = orderProcessUploadTaskEntity.getLastError();
                if (lastError == null) {
                    statement.bindNull(16);
                } else {
                    statement.bindString(16, lastError);
                }
                statement.bindLong(17, orderProcessUploadTaskEntity.getCreatedAtMillis());
                statement.bindLong(18, orderProcessUploadTaskEntity.getUpdatedAtMillis());
                // Among the task's time values, acknowledgedAtMillis is the only one that can be
                // NULL. Both branches return, ending the case.
                Long acknowledgedAtMillis = orderProcessUploadTaskEntity.getAcknowledgedAtMillis();
                if (acknowledgedAtMillis == null) {
                    statement.bindNull(19);
                    return;
                } else {
                    statement.bindLong(19, acknowledgedAtMillis.longValue());
                    return;
                }
            }
            // Code 26 fills the 9 columns of order_process_upload_boundary. With INSERT OR IGNORE,
            // a boundary that clashes with a stored key or unique value keeps its stored
            // dependenciesConfirmed value.
            case 26: {
                OrderProcessUploadBoundaryEntity orderProcessUploadBoundaryEntity = (OrderProcessUploadBoundaryEntity) value;
                statement.bindLong(1, orderProcessUploadBoundaryEntity.getDeptId());
                String boundaryId = orderProcessUploadBoundaryEntity.getBoundaryId();
                if (boundaryId == null) {
                    statement.bindNull(2);
                } else {
                    statement.bindString(2, boundaryId);
                }
                String boundaryType = orderProcessUploadBoundaryEntity.getBoundaryType();
                if (boundaryType == null) {
                    statement.bindNull(3);
                } else {
                    statement.bindString(3, boundaryType);
                }
                // The required revisions and the process id list are JSON strings bound as text,
                // at indices 4 and 5.
                String requiredOrderRevisionsJson = orderProcessUploadBoundaryEntity.getRequiredOrderRevisionsJson();
                if (requiredOrderRevisionsJson == null) {
                    statement.bindNull(4);
                } else {
                    statement.bindString(4, requiredOrderRevisionsJson);
                }
                String processIdsJson = orderProcessUploadBoundaryEntity.getProcessIdsJson();
                if (processIdsJson == null) {
                    statement.bindNull(5);
                } else {
                    statement.bindString(5, processIdsJson);
                }
                String businessReceipt = orderProcessUploadBoundaryEntity.getBusinessReceipt();
                if (businessReceipt == null) {
                    statement.bindNull(6);
                } else {
                    statement.bindString(6, businessReceipt);
                }
                String ownerSn = orderProcessUploadBoundaryEntity.getOwnerSn();
                if (ownerSn == null) {
                    statement.bindNull(7);
                } else {
                    statement.bindString(7, ownerSn);
                }
                statement.bindLong(8, orderProcessUploadBoundaryEntity.getCreatedAtMillis());
                // dependenciesConfirmed is a primitive boolean stored as 1 or 0; it is never NULL.
                statement.bindLong(9, orderProcessUploadBoundaryEntity.getDependenciesConfirmed() ? 1L : 0L);
                return;
            }
            // Code 27 fills the 4 columns of order_backend_acknowledgement. With INSERT OR IGNORE,
            // repeating an acknowledgement that clashes with a stored key or unique value keeps
            // the first confirmedAtMillis.
            case 27: {
                OrderBackendAcknowledgementEntity orderBackendAcknowledgementEntity = (OrderBackendAcknowledgementEntity) value;
                // This case reads the entity's fields directly instead of calling getters, and
                // binds all four without null branches.
                statement.bindLong(1, orderBackendAcknowledgementEntity.deptId);
                statement.bindLong(2, orderBackendAcknowledgementEntity.orderId);
                statement.bindLong(3, orderBackendAcknowledgementEntity.revision);
                statement.bindLong(4, orderBackendAcknowledgementEntity.confirmedAtMillis);
                return;
            }
            // Code 28 fills the 8 columns of sync_inbox_event. With INSERT OR IGNORE, a received
            // event that clashes with a stored key or unique value is skipped, so an inbox row
            // keeps the state it already has.
            case 28: {
                SyncInboxEntity syncInboxEntity = (SyncInboxEntity) value;
                String eventId = syncInboxEntity.getEventId();
                if (eventId == null) {
                    statement.bindNull(1);
                } else {
                    statement.bindString(1, eventId);
                }
                // shopId and receivedAt are bound without null branches, so every inbox row has
                // both.
                statement.bindLong(2, syncInboxEntity.getShopId());
                String sourceSn = syncInboxEntity.getSourceSn();
                if (sourceSn == null) {
                    statement.bindNull(3);
                } else {
                    statement.bindString(3, sourceSn);
                }
                String eventType = syncInboxEntity.getEventType();
                if (eventType == null) {
                    statement.bindNull(4);
                } else {
                    statement.bindString(4, eventType);
                }
                String state = syncInboxEntity.getState();
                if (state == null) {
                    statement.bindNull(5);
                } else {
                    statement.bindString(5, state);
                }
                statement.bindLong(6, syncInboxEntity.getReceivedAt());
                // processedAt is a nullable Long, so an event that has not been processed stores
                // NULL at index 7.
                Long processedAt = syncInboxEntity.getProcessedAt();
                if (processedAt == null) {
                    statement.bindNull(7);
                } else {
                    statement.bindLong(7, processedAt.longValue());
                }
                String lastError = syncInboxEntity.getLastError();
                if (lastError == null) {
                    statement.bindNull(8);
                    return;
                } else {
                    statement.bindString(8, lastError);
                    return;
                }
            }
            // Any code outside 0 to 28 lands here and binds a dining queue ticket into 18 columns.
            // The matching default in createQuery uses INSERT OR ABORT, so a ticket that clashes
            // with a stored key or unique value fails with a constraint error instead of being
            // skipped or replacing the row.
            default: {
                // The cast is the first step, so a wrong code given any other entity class throws
                // ClassCastException before anything is bound.
                DiningQueueTicket diningQueueTicket = (DiningQueueTicket) value;
                String id = diningQueueTicket.getId();
                if (id == null) {
                    statement.bindNull(1);
                } else {
                    statement.bindString(1, id);
                }
                // The ticket id is text, bound at index 1, while shopId and queueId are always
                // bound as integers.
                statement.bindLong(2, diningQueueTicket.getShopId());
                statement.bindLong(3, diningQueueTicket.getQueueId());
                String queueName = diningQueueTicket.getQueueName();
                if (queueName == null) {
                    statement.bindNull(4);
                } else {
                    statement.bindString(4, queueName);
                }
                String number = diningQueueTicket.getNumber();
                if (number == null) {
                    statement.bindNull(5);
                } else {
                    statement.bindString(5, number);
                }
                // guests is bound with no null branch, so a ticket always stores a party size;
                // this binding checks no range.
                statement.bindLong(6, diningQueueTicket.getGuests());
                String phone = diningQueueTicket.getPhone();
                if (phone == null) {
                    statement.bindNull(7);
                } else {
                    statement.bindString(7, phone);
                }
                statement.bindLong(8, diningQueueTicket.getIssuedAt());
                // selfService is a primitive boolean stored as 1 or 0.
                statement.bindLong(9, diningQueueTicket.getSelfService() ? 1L : 0L);
                String status = diningQueueTicket.getStatus();
                if (status == null) {
                    statement.bindNull(10);
                } else {
                    statement.bindString(10, status);
                }
                // position and calls are always bound as integers, side by side at indices 11 and
                // 12.
                statement.bindLong(11, diningQueueTicket.getPosition());
                statement.bindLong(12, diningQueueTicket.getCalls());
                // closedAt is nullable, so an open ticket stores NULL at index 13.
                Long closedAt = diningQueueTicket.getClosedAt();
                if (closedAt == null) {
                    statement.bindNull(13);
                } else {
                    statement.bindLong(13, closedAt.longValue());
                }
                Long deskId = diningQueueTicket.getDeskId();
                if (deskId == null) {
                    statement.bindNull(14);
                } else {
                    statement.bindLong(14, deskId.longValue());
                }
                String deskName = diningQueueTicket.getDeskName();
                if (deskName == null) {
                    statement.bindNull(15);
                } else {
                    statement.bindString(15, deskName);
                }
                Long deskRecordId = diningQueueTicket.getDeskRecordId();
                if (deskRecordId == null) {
                    statement.bindNull(16);
                } else {
                    statement.bindLong(16, deskRecordId.longValue());
                }
                // issuedAhead is always bound as an integer, while issuedAvailableDeskCount after
                // it is a nullable Integer that can store NULL.
                statement.bindLong(17, diningQueueTicket.getIssuedAhead());
                // The last column, index 18, ends the default case through a return in each
                // branch.
                Integer issuedAvailableDeskCount = diningQueueTicket.getIssuedAvailableDeskCount();
                if (issuedAvailableDeskCount == null) {
                    statement.bindNull(18);
                    return;
                } else {
                    statement.bindLong(18, issuedAvailableDeskCount.intValue());
                    return;
                }
            }
        }
    }

    /**
     * Supplies the SQL text that Room compiles into the statement passed to bind. The text depends
     * only on adapterType, so it is the same on every call to one instance. Each string names its
     * columns in backticks, and the conflict clause is set per table: OR IGNORE keeps the clashing
     * stored row and skips the new one, OR REPLACE deletes it and inserts the new one, and OR
     * ABORT stops with a constraint error.
     */
    @Override // androidx.room.SharedSQLiteStatement
    public final String createQuery() {
        // This switch must use the same numbers as bind's switch. Each column list here sets the
        // index that bind uses for each value, counting from 1.
        switch (this.adapterType) {
            case 0:
                // Outbox events are written with OR IGNORE, so adding an event that clashes with a
                // stored key or unique value is a no-op. The 17 columns are filled by case 0 of
                // bind.
                return "INSERT OR IGNORE INTO `sync_outbox_event` (`event_id`,`shop_id`,`source_sn`,`event_type`,`aggregate_id`,`payload_json`,`target_sns_json`,`acknowledged_sns_json`,`peer_acknowledged`,`backend_required`,`backend_acknowledged`,`state`,`retry_count`,`next_retry_at`,`last_error`,`created_at`,`updated_at`) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)";
            case 1:
                // Continuations use OR REPLACE, so the latest write for a clashing key wins. Its
                // 10 columns are filled by case 1.
                return "INSERT OR REPLACE INTO `order_approval_continuation` (`detail_id`,`shop_id`,`order_id`,`action_type`,`context_json`,`state`,`created_at`,`updated_at`,`is_deleted`,`deleted_at`) VALUES (?,?,?,?,?,?,?,?,?,?)";
            case 2:
                // Audit snapshots also use OR REPLACE, so a newer snapshot for the same key
                // replaces the stored one. The 12 columns are filled by case 2.
                return "INSERT OR REPLACE INTO `order_audit_request_snapshot` (`detail_id`,`shop_id`,`order_id`,`source_sn`,`goods_items_json`,`package_items_json`,`display_order_type`,`display_table_name`,`display_take_no`,`received_at`,`is_deleted`,`deleted_at`) VALUES (?,?,?,?,?,?,?,?,?,?,?,?)";
            case 3:
                // Flow config rows are replaced on conflict; these 9 columns, auto_receiving after
                // create_time, are filled by case 3.
                return "INSERT OR REPLACE INTO `order_flow_config` (`id`,`order_type`,`pay_model`,`auto_settle`,`pay_timeout_min`,`create_by`,`create_time`,`auto_receiving`,`dept_id`) VALUES (?,?,?,?,?,?,?,?,?)";
            case 4:
                // Goods items are replaced on conflict. Because of its 55 columns, this is the
                // list most likely to drift from case 4 when a column is added or moved.
                return "INSERT OR REPLACE INTO `order_goods_item` (`id`,`detail_id`,`goods_id`,`name`,`category_id`,`code`,`price`,`discount_price`,`vip_price`,`discount_status`,`discount_rate`,`unit_id`,`stall_id`,`has_specification`,`has_ingredient`,`ingredient_limit`,`haspractice`,`required_practice`,`practice_multiple`,`weight_dishes`,`exclusive`,`ingredient_items`,`practice_items`,`remark`,`make_time`,`max_count`,`date_range`,`week_range`,`time_range`,`temp_price_change`,`used_discount`,`min_count`,`increment_count`,`description`,`order_id`,`category_name`,`unit_name`,`serve_meal`,`kdsprocess`,`meal_end_time`,`quantity`,`mealed_count`,`refund_count`,`dept_id`,`create_by`,`create_time`,`update_by`,`update_time`,`cover`,`spec_id`,`practice_amount`,`ingredient_amount`,`rush_status`,`rush_time`,`spec_name`) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)";
            case 5:
                // Orders use OR IGNORE, unlike their items and payments, which use OR REPLACE. An
                // existing order row is kept as stored while its child rows can be overwritten.
                // The 59 columns are filled by case 5.
                return "INSERT OR IGNORE INTO `order_info` (`id`,`order_sn`,`take_no`,`order_type`,`order_method`,`dining_type`,`order_status`,`order_source`,`vip_mem_id`,`phone`,`total_amount`,`coupon_amount`,`discount_amount`,`pay_amount`,`erase_amount`,`change_amount`,`actual_amount`,`discount_type`,`discount_value`,`discount_diff_amount`,`service_rate`,`service_fee`,`meal_end_time`,`remark`,`pay_type`,`desk_record_id`,`desk_id`,`desk_area_id`,`tax_no`,`service_staff_id`,`service_staff_name`,`additional_fee_item`,`reason`,`settle_amount`,`settle_time`,`dept_id`,`revision`,`create_by`,`create_time`,`update_by`,`update_time`,`order_mode`,`additional_fee`,`tax_amount`,`goods_income`,`calculate`,`currency_point`,`currency_calculation`,`reception_pay`,`billing_date`,`handover_id`,`reported`,`device_sn`,`auto_settle`,`settle_user_id`,`settle_source`,`locked`,`is_deleted`,`deleted_at`) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)";
            case 6:
                // Order details are replaced on conflict; these 16 columns end with source_sn and
                // are filled by case 6.
                return "INSERT OR REPLACE INTO `order_info_detail` (`id`,`order_id`,`source`,`lot_num`,`lot_time`,`action`,`remark`,`approve_status`,`audit_name`,`audit_time`,`dept_id`,`create_by`,`create_time`,`update_by`,`update_time`,`source_sn`) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)";
            case 7:
                // Package items are replaced on conflict; these 24 columns are filled by the code
                // 7 helper.
                return "INSERT OR REPLACE INTO `order_package_item` (`id`,`detail_id`,`package_id`,`code`,`name`,`status`,`price`,`category_id`,`remark`,`order_id`,`category_name`,`serve_meal`,`cover`,`meal_end_time`,`quantity`,`mealed_count`,`refund_count`,`dept_id`,`items`,`create_by`,`create_time`,`update_by`,`update_time`,`kdsprocess`) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)";
            case 8:
                // Payments are replaced on conflict, so rewriting a payment with a clashing key
                // swaps in all 34 columns at once, refund and change fields included.
                return "INSERT OR REPLACE INTO `order_payment` (`id`,`order_id`,`pay_no`,`pay_status`,`total_amount`,`pay_type`,`channel_type`,`qr_code`,`pay_time`,`expire_time`,`remark`,`dept_id`,`create_by`,`create_time`,`update_by`,`update_time`,`pay_type_name`,`pay_source`,`vip_mem_id`,`source`,`fee_rate`,`fee_amount`,`routing_type`,`target_id`,`handover_id`,`collection_staff_id`,`collection_staff_name`,`collection_source_sn`,`refund_staff_id`,`refund_staff_name`,`refund_source_sn`,`confirmed_change_amount`,`confirmed_change_time`,`refunded_amount`) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)";
            case 9:
                // Payment transactions are replaced on conflict; these 15 columns end with dept_id
                // and are filled by the code 9 helper.
                return "INSERT OR REPLACE INTO `order_payment_transaction` (`id`,`payment_id`,`transaction_id`,`channel`,`transaction_state`,`pay_status`,`code_url`,`pay_app_name`,`callback_msg`,`actual_fee`,`total_fee`,`sub_mch_id`,`create_time`,`update_time`,`dept_id`) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)";
            case 10:
                // Order process rows use OR IGNORE, so a process that is already stored is never
                // overwritten here. The 31 columns are filled by the code 10 helper.
                return "INSERT OR IGNORE INTO `order_process` (`id`,`record_id`,`process_type`,`operation_source`,`create_by`,`create_time`,`description`,`dept_id`,`order_id`,`operator_id`,`operator_name`,`order_sn`,`goods_id`,`goods_snapshot_id`,`operation_quantity`,`authorizer_id`,`authorizer_name`,`authorization_time`,`order_amount`,`impact_amount`,`before_amount`,`after_amount`,`reason_id`,`reason_type`,`reason_text`,`reason_remark`,`order_type`,`settle_time`,`business_date`,`source_desk_name`,`target_desk_name`) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)";
            case 11:
                // Tax records are replaced on conflict; the 9 columns are filled by the code 11
                // helper.
                return "INSERT OR REPLACE INTO `order_tax_record` (`id`,`status`,`order_id`,`tax_id`,`tax_name`,`tax_amount`,`dept_id`,`create_by`,`create_time`) VALUES (?,?,?,?,?,?,?,?,?)";
            case 12:
                // Pay channels are replaced on conflict; the 7 columns are filled by the code 12
                // helper.
                return "INSERT OR REPLACE INTO `pay_channel` (`id`,`name`,`icon`,`status`,`code`,`create_by`,`create_time`) VALUES (?,?,?,?,?,?,?)";
            case 13:
                // Additional fees are replaced on conflict. Their 17 camelCase columns end with a
                // name written as Unicode escapes, which the code 13 helper fills at index 17.
                return "INSERT OR REPLACE INTO `shop_additional_fee` (`id`,`name`,`paymentType`,`paymentValue`,`applicableType`,`status`,`feeLimit`,`chargeType`,`purchasesOver`,`gst`,`service`,`deptId`,`createBy`,`createTime`,`updateBy`,`updateTime`,`\u8d39\u7528`) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)";
            case 14:
                // Cash denominations are replaced on conflict; the 7 columns include camelCase
                // sortOrder and deptId.
                return "INSERT OR REPLACE INTO `shop_cash_denomination` (`id`,`amount`,`scenes`,`sortOrder`,`deptId`,`createBy`,`createTime`) VALUES (?,?,?,?,?,?,?)";
            case 15:
                // Erase configs are replaced on conflict. The 9 columns include the quoted
                // `precision`, filled at index 5.
                return "INSERT OR REPLACE INTO `shop_erase_config` (`id`,`enabled`,`rule`,`name`,`precision`,`autoEnabled`,`deptId`,`createBy`,`createTime`) VALUES (?,?,?,?,?,?,?,?,?)";
            case 16:
                // Shop info is replaced on conflict. The last eight of its 36 columns hold the
                // embedded currency type under the currencyType_ prefix, filled at indices 29 to
                // 36.
                return "INSERT OR REPLACE INTO `shop_info` (`id`,`name`,`currencyId`,`currencyPoint`,`currencyCalculation`,`locationId`,`address`,`businessStatus`,`businessTime`,`controlPassword`,`startDate`,`endDate`,`status`,`delFlag`,`logo`,`number`,`code`,`taxNumPrefix`,`timeZone`,`productTax`,`deptId`,`createBy`,`createTime`,`updateBy`,`updateTime`,`managePassword`,`sysUser`,`currencyFormat`,`currencyType_createBy`,`currencyType_createTime`,`currencyType_id`,`currencyType_countryId`,`currencyType_name`,`currencyType_originCurrency`,`currencyType_standardCurrency`,`currencyType_chineseName`) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)";
            case 17:
                // Shop notes are replaced on conflict. Unlike most shop tables, these 7 columns
                // use snake_case names such as is_default and dept_id.
                return "INSERT OR REPLACE INTO `shop_note` (`id`,`code`,`details`,`is_default`,`dept_id`,`create_by`,`create_time`) VALUES (?,?,?,?,?,?,?)";
            case 18:
                // Shop pay channels are replaced on conflict. Their 10 columns end with
                // is_accounting_payment, which always receives 0 or 1.
                return "INSERT OR REPLACE INTO `shop_pay_channel` (`id`,`channel_id`,`name`,`icon`,`status`,`type`,`dept_id`,`create_by`,`create_time`,`is_accounting_payment`) VALUES (?,?,?,?,?,?,?,?,?,?)";
            case 19:
                // Payee bills are replaced on conflict; the 12 camelCase columns are filled by the
                // code 19 helper.
                return "INSERT OR REPLACE INTO `shop_payee_bill` (`id`,`logo`,`showNumber`,`billName`,`companyName`,`companyAddress`,`taxNumber`,`phone`,`position`,`deptId`,`createBy`,`createTime`) VALUES (?,?,?,?,?,?,?,?,?,?,?,?)";
            case 20:
                // Scan configs are replaced on conflict. The 15 columns include the quoted
                // `current` at index 10.
                return "INSERT OR REPLACE INTO `shop_scan_config` (`id`,`open`,`source`,`type`,`mode`,`orderType`,`payModel`,`autoReceiving`,`autoSettle`,`current`,`payTimeout`,`payTimeoutMin`,`deptId`,`createBy`,`createTime`) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)";
            case 21:
                // Service fees are replaced on conflict; these 10 columns end with amount.
                return "INSERT OR REPLACE INTO `shop_service_fee` (`id`,`status`,`rate`,`take`,`deptId`,`createBy`,`createTime`,`updateBy`,`updateTime`,`amount`) VALUES (?,?,?,?,?,?,?,?,?,?)";
            case 22:
                // Stalls are replaced on conflict; the 3 columns are id, name and deptId.
                return "INSERT OR REPLACE INTO `shop_stall` (`id`,`name`,`deptId`) VALUES (?,?,?)";
            case 23:
                // Tax fees are replaced on conflict; these 13 columns end with labelInfoList and
                // amount.
                return "INSERT OR REPLACE INTO `shop_tax_fee` (`id`,`status`,`name`,`paymentMethod`,`rate`,`serviceTaxable`,`deptId`,`createBy`,`createTime`,`updateBy`,`updateTime`,`labelInfoList`,`amount`) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?)";
            case 24:
                // Process-to-order links use OR IGNORE, so writing the same link twice leaves a
                // single stored row and raises no error.
                return "INSERT OR IGNORE INTO `order_process_order_link` (`dept_id`,`process_id`,`order_id`,`relation_type`) VALUES (?,?,?,?)";
            case 25:
                // Upload tasks use OR IGNORE, so a clashing insert never resets a task's attempt
                // count, lease or acknowledgement. The 19 columns are filled by case 25.
                return "INSERT OR IGNORE INTO `order_process_upload_task` (`dept_id`,`process_id`,`order_id`,`record_id`,`owner_sn`,`transport`,`state`,`boundary_id`,`boundary_type`,`request_payload`,`request_digest`,`attempt_count`,`next_attempt_at_millis`,`lease_token`,`lease_until_millis`,`last_error`,`created_at_millis`,`updated_at_millis`,`acknowledged_at_millis`) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)";
            case 26:
                // Upload boundaries use OR IGNORE, so the first stored boundary for a clashing key
                // is kept. The 9 columns are filled by case 26.
                return "INSERT OR IGNORE INTO `order_process_upload_boundary` (`dept_id`,`boundary_id`,`boundary_type`,`required_order_revisions_json`,`process_ids_json`,`business_receipt`,`owner_sn`,`created_at_millis`,`dependencies_confirmed`) VALUES (?,?,?,?,?,?,?,?,?)";
            case 27:
                // Backend acknowledgements use OR IGNORE, so the first confirmation time stored
                // for a clashing key is kept.
                return "INSERT OR IGNORE INTO `order_backend_acknowledgement` (`dept_id`,`order_id`,`revision`,`confirmed_at_millis`) VALUES (?,?,?,?)";
            case 28:
                // Inbox events use OR IGNORE, so an event that is already recorded is not stored
                // again and its state is not reset.
                return "INSERT OR IGNORE INTO `sync_inbox_event` (`event_id`,`shop_id`,`source_sn`,`event_type`,`state`,`received_at`,`processed_at`,`last_error`) VALUES (?,?,?,?,?,?,?,?)";
            // Reached for every code outside 0 to 28. Dining queue tickets are the only table here
            // written with OR ABORT, so a clashing ticket fails with a constraint error rather
            // than being skipped or replaced.
            default:
                return "INSERT OR ABORT INTO `dining_queue_ticket` (`id`,`shopId`,`queueId`,`queueName`,`number`,`guests`,`phone`,`issuedAt`,`selfService`,`status`,`position`,`calls`,`closedAt`,`deskId`,`deskName`,`deskRecordId`,`issuedAhead`,`issuedAvailableDeskCount`) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)";
        }
    }
}
