/*
 * Holds one snapshot of everything the customer-facing display shows, as an immutable data class
 * in which every field has an empty, idle or default value, so a caller sets only the fields its
 * mode needs.
 */
package com.selvero.xyxpos.core.customerdisplay

/**
 * completedPaymentLines takes settlementBreakdownLines as its default, so passing only the
 * breakdown fills both fields with the same list. Passing completedPaymentLines explicitly makes
 * the two differ. Data-class equality compares payloads field by field.
 */
data class CustomerDisplayPayload(
    val mode: CustomerDisplayMode = CustomerDisplayMode.IDLE,
    val title: String = "",
    val subtitle: String = "",
    val tableName: String = "",
    val lines: List<CustomerDisplayLine> = emptyList(),
    val totalText: String = "",
    val receivedText: String = "",
    val remainingText: String = "",
    val payName: String = "",
    val qrContent: String = "",
    val message: String = "",
    val memberName: String = "",
    val maskedMemberPhone: String = "",
    val memberCardNo: String = "",
    val memberBalanceText: String = "",
    val memberAmountDueText: String = "",
    val memberGender: CustomerDisplayMemberGender = CustomerDisplayMemberGender.UNKNOWN,
    val memberBirthdayText: String = "",
    val mediaItems: List<CustomerDisplayMedia> = emptyList(),
    val memberEmailText: String = "",
    val memberAddressText: String = "",
    // Always null; still part of equals, hashCode and toString
    val resultType: Any? = null,
    val guestCountText: String = "",
    val paymentChannelCode: String = "",
    val settlementBreakdownLines: List<CustomerDisplayCompletedPaymentLine> = emptyList(),
    val completedPaymentLines: List<CustomerDisplayCompletedPaymentLine> = settlementBreakdownLines,
    val orderReferenceType: CustomerDisplayOrderReferenceType = CustomerDisplayOrderReferenceType.PICKUP,
    /** Shown while the ad screen waits for its media. */
    val loadingText: String = "",
)
