/*
 * Provides callables that share one Ref.ObjectRef, chosen by kind. Kind 0 stores a string into the
 * ref. Kind 1 reads it as a map to describe an inventory change, and kind 2 reads it as a task
 * list to tag an Intent. Any other kind stores an envelope's manualRequestId. The ref's content
 * type therefore depends on the kind, and the ref must already hold the matching value before a
 * reading kind is invoked.
 */
package com.selvero.xyxpos.sync

import android.content.Intent
import com.selvero.xyxpos.core.data.goods.GoodsInventoryEntity
import com.selvero.xyxpos.core.data.goods.GoodsInventoryManager
import com.selvero.xyxpos.core.data.goods.GoodsInventoryQuantity
import com.selvero.xyxpos.core.data.goods.GoodsInventoryTargetType
import com.selvero.xyxpos.core.data.realdata.RealDataSyncTask
import com.selvero.xyxpos.sync.masterdata.MasterDataSyncEnvelope
import kotlin.jvm.internal.Ref

// Bundles lambdas over a shared object ref; kind selects which body runs.
class MasterSlaveSyncRefFunction(
    val objectRef: Ref.ObjectRef<Any?>,
    val kind: Int
) : Function1<Any?, Any?> {

    override fun invoke(obj: Any?): Any? {
        val unit = Unit
        when (kind) {
            0 -> {
                objectRef.element = obj as String
                return unit
            }
            1 -> {
                val goodsInventoryEntity = obj as GoodsInventoryEntity
                val targetId = goodsInventoryEntity.targetId
                val targetType = goodsInventoryEntity.targetType
                // The key built from target id, spec id and type finds the previous entity in the
                // map; a missing key gives null, which the defaults below report.
                val key = GoodsInventoryManager.entityKey(targetId, goodsInventoryEntity.specId, targetType)
                val goodsInventoryEntity2 = (objectRef.element as Map<*, *>)[key] as GoodsInventoryEntity?
                val goodsInventoryTargetType = GoodsInventoryTargetType.entries.firstOrNull { it.value == targetType }
                val loadAvailableCount = goodsInventoryTargetType?.let { GoodsInventoryManager.loadAvailableCount(it, targetId) }
                    ?: GoodsInventoryQuantity.UNLIMITED
                val goodsName = goodsInventoryEntity.goodsName ?: ""
                // Missing counts print as -1 and a missing deduct or version as 0, so beforeSet=-1
                // means either no previous entity or no previous count.
                return "$targetType:$targetId name=$goodsName" +
                    " beforeSet=${goodsInventoryEntity2?.count ?: -1}" +
                    " beforeRemain=${goodsInventoryEntity2?.remainToday ?: -1}" +
                    " beforeDeduct=${goodsInventoryEntity2?.deductCount ?: 0}" +
                    " nextSet=${goodsInventoryEntity.count ?: -1}" +
                    " nextRemain=${goodsInventoryEntity.remainToday ?: -1}" +
                    " nextDeduct=${goodsInventoryEntity.deductCount ?: 0}" +
                    " availableAfter=$loadAvailableCount" +
                    " mode=${goodsInventoryEntity.inventoryMode ?: ""}" +
                    " daily=${goodsInventoryEntity.dailyLimit ?: -1}" +
                    " version=${goodsInventoryEntity.version ?: 0}"
            }
            2 -> {
                val intent = obj as Intent
                @Suppress("UNCHECKED_CAST")
                val taskNames = (objectRef.element as Iterable<RealDataSyncTask>).map { it.name }
                intent.putStringArrayListExtra("extra_task_names", ArrayList(taskNames))
                return unit
            }
            else -> {
                objectRef.element = (obj as MasterDataSyncEnvelope).manualRequestId
                return unit
            }
        }
    }
}
