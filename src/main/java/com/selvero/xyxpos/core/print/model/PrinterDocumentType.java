/*
 * Kinds of printed document; UNKNOWN is not the last constant, because DINING_QUEUE follows it in
 * ordinal order.
 */
package com.selvero.xyxpos.core.print.model;

public enum PrinterDocumentType {
    CUSTOMER,
    BILL,
    REFUND,
    CANCEL,
    PRE_CHECK,
    HANDOVER,
    KITCHEN,
    KITCHEN_CANCEL,
    KITCHEN_DINNER_CANCEL,
    TABLE_TRANSFER,
    MERGE_ORDERS,
    MEMBER_ACTION,
    KDS_SINGLE_GOODS,
    KDS_GOODS_LIST,
    LABEL_GOODS,
    UNKNOWN,
    DINING_QUEUE
}
