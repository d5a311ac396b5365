/*
 * Carries one master-data sync message: sender, target and leader identity, sync mode and version,
 * the table snapshots and cache task names, and optional goods and desk status versions with desk
 * records. It also keeps any desk status JSON that could not be decoded, as raw text that encode
 * writes back.
 */
package com.selvero.xyxpos.sync.masterdata

import com.selvero.xyxpos.core.data.goods.GoodsStatusSnapshotVersion
import com.selvero.xyxpos.core.data.order.TableStatusSnapshotVersion

data class MasterDataSyncEnvelope(
    val taskType: String,
    val syncMode: MasterDataSyncMode,
    val sourceSn: String,
    val sourceDisplayName: String,
    val targetSn: String,
    val sentAt: String,
    val shopId: Long,
    val masterDataVersion: Long,
    val leaderSn: String,
    val leaderEpoch: Long,
    val leaderLeaseId: String,
    val advertisementTargetSn: String?,
    val advertisementShopTimeZone: String?,
    val cacheTaskNames: Set<String>,
    val tables: List<MasterDataTableSnapshot>,
    val goodsStatusVersion: GoodsStatusSnapshotVersion?,
    val deskStatusVersion: TableStatusSnapshotVersion?,
    val deskStatusRecords: List<*>,
    val manualRequestId: String?,
    val unreadableDeskStatusJson: String?
)
