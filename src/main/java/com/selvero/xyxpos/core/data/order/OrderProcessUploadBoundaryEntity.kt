/*
 * Plain data row for an upload boundary in one department, holding JSON-encoded revision and
 * process id lists; dependencies start unconfirmed.
 */
package com.selvero.xyxpos.core.data.order

data class OrderProcessUploadBoundaryEntity(
    val deptId: Long,
    val boundaryId: String,
    val boundaryType: String,
    val requiredOrderRevisionsJson: String,
    val processIdsJson: String,
    val businessReceipt: String,
    val ownerSn: String,
    val createdAtMillis: Long,
    val dependenciesConfirmed: Boolean = false
)
