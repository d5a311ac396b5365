/*
 * Ties a document type to a binding, with copy count and priority.
 */
package com.selvero.xyxpos.core.print.model

data class PrinterDocumentRule(
    val id: Long,
    val bindingId: Long,
    val documentType: PrinterDocumentType,
    val enabled: Boolean,
    val copies: Int,
    val priority: Int,
)
