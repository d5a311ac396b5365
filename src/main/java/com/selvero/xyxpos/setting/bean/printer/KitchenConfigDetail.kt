package com.selvero.xyxpos.setting.bean.printer

/**
 * Sub-dialog open over the kitchen output summary: the stall range, the document rules or the
 * print policy.
 */
enum class KitchenConfigDetail {
    StallScope,
    DocumentRule,
    PrintPolicy,
}
