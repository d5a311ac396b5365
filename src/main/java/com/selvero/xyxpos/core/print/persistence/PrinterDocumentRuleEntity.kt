/*
 * Immutable row pairing a department and binding id with a document type, an enable flag, a copy
 * count and a priority.
 */
package com.selvero.xyxpos.core.print.persistence

data class PrinterDocumentRuleEntity(
    val deptId: Long,
    val id: Long,
    val bindingId: Long,
    val documentType: String,
    val enabled: Boolean,
    val copies: Int,
    val priority: Int
)
