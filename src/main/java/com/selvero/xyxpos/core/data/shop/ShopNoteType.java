/*
 * Lists sixteen kinds of shop note or reason, two notes and fourteen reasons, and each carries a
 * fixed string code.
 */
package com.selvero.xyxpos.core.data.shop;

public enum ShopNoteType {


    SINGLE_ITEM_NOTE("single.item.note"),

    TABLE_OR_ORDER_NOTE("table.or.order.note"),

    SINGLE_ITEM_DISCOUNT_REASON("single.item.discount.reason"),

    TABLE_OR_ORDER_DISCOUNT_REASON("table.or.order.discount.reason"),

    GIVEAWAY_REASON("giveaway.reason"),

    FREE_REASON("free.reason"),

    RETURN_REASON("return.reason"),

    REJECT_REASON("reject.reason"),

    ORDER_VOID_REASON("order.void.reason"),

    CANCEL_REASON("cancel.reason"),

    CANCEL_TABLE_REASON("cancel.table.reason"),

    RETURN_REFUND_REASON("return.refund.reason"),

    REOPEN_ACCOUNT_REASON("reopen.account.reason"),

    CANCEL_PAYMENT_REASON("cancel.payment.reason"),

    CANCEL_RECHARGE_REASON("cancel.recharge.reason"),

    CANCEL_MEMBER_REASON("cancel.member.reason");


    /**
     * Each code is the constant's name lowercased with underscores turned into dots, for example
     * CANCEL_TABLE_REASON gives cancel.table.reason. Nothing derives it, so a new constant must
     * supply its own.
     */
    public final String code;

    ShopNoteType(String code) {
        this.code = code;
    }
}
