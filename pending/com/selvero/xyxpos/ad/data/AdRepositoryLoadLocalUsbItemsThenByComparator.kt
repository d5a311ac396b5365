/*
 * Supplies many separate tie-break orderings from one Comparator class, chosen by classId. In
 * every case except 26, the comparison first asks the comparator held in thisThenBy. Only when
 * that comparator returns 0 does it compare one more field of the two elements. Several cases put
 * another instance of this class in thisThenBy, so one sort can run through three or more keys in
 * order. Each element is cast to the type its case expects.
 */
package com.selvero.xyxpos.ad.data

import android.speech.tts.Voice
import androidx.compose.ui.node.LayoutNode
import androidx.compose.ui.semantics.SemanticsNode
import com.selvero.xyxpos.ad.bean.AdDisplayItemUiState
import com.selvero.xyxpos.core.customerdisplay.CustomerDisplayManagerBuildAdPayloadComparator
import com.selvero.xyxpos.core.data.ad.AdMaterialEntity
import com.selvero.xyxpos.core.data.db.CoreKeyValueEntity
import com.selvero.xyxpos.core.data.goods.GoodsInfoManagerApplyRemoteSinglePackageComparator
import com.selvero.xyxpos.core.data.goods.GoodsInventoryEntity
import com.selvero.xyxpos.core.data.goods.GoodsInventoryReportItem
import com.selvero.xyxpos.core.data.order.BackendOrderProjectionPolicy
import com.selvero.xyxpos.core.data.order.OrderInfoDetailEntity
import com.selvero.xyxpos.core.data.order.OrderMutationReceiptRecord
import com.selvero.xyxpos.core.data.order.OrderPaymentHistoryLine
import com.selvero.xyxpos.core.data.order.OrderPaymentHistoryMapperMapComparator
import com.selvero.xyxpos.core.data.order.PaymentRefundAmountPolicyPaymentSnapshot
import com.selvero.xyxpos.core.data.shop.ShopCashDenominationEntity
import com.selvero.xyxpos.core.data.shop.ShopInfoManagerLoadShopStallsComparator
import com.selvero.xyxpos.core.data.shop.ShopStallEntity
import com.selvero.xyxpos.core.data.staff.PosShiftSessionSnapshot
import com.selvero.xyxpos.core.data.staff.PosStaffLoginSession
import com.selvero.xyxpos.core.data.staff.StaffLoginSessionRegistrySnapshotComparator
import com.selvero.xyxpos.core.kds.KdsQuantityAllocationRemovalsComparator
import com.selvero.xyxpos.core.kds.KdsQuantitySlice
import com.selvero.xyxpos.core.log.CoreLoggerPruneLogDirectoryComparator
import com.selvero.xyxpos.sync.core.PeerConnectionRoutesLocationsComparator
import java.io.File
import java.util.Locale
import kotlin.comparisons.compareValues

class AdRepositoryLoadLocalUsbItemsThenByComparator : Comparator<Any?> {

    /**
     * Selects the branch in compare. Any value not listed from 0 to 28 falls into the final else
     * branch. The elements being sorted must match that branch's casts, or a ClassCastException is
     * thrown.
     */
    val classId: Int
    /**
     * Holds the earlier-priority comparator whose result wins whenever it is nonzero. In case 26
     * it holds the Locale to match instead.
     */
    val thisThenBy: Any?

    constructor(currentThenBy: Any?, classId: Int) {
        this.classId = classId
        this.thisThenBy = currentThenBy
    }

    /**
     * Always uses case 1, so any comparator given here is followed by the layout-node tie-break on
     * SemanticsNode elements.
     */
    constructor(comparator: Comparator<*>?) {
        this.classId = 1
        this.thisThenBy = comparator
    }

    /**
     * Returns the primary comparator's result unchanged when it is nonzero. A secondary key
     * therefore only orders elements the primary comparator treats as equal.
     */
    override fun compare(first: Any?, second: Any?): Int {
        var result: Int
        when (classId) {
            0 ->
            {
                result = (thisThenBy as AdRepositoryLoadLocalUsbItemsComparator).compare(first, second)
                // compareValues ranks null below any non-null value, so items with a null name
                // sort before named ones among ties.
                return if (result == 0) compareValues((first as AdDisplayItemUiState).name, (second as AdDisplayItemUiState).name)
                else result
            }
            1 ->
            {
                result = (thisThenBy as Comparator<Any?>).compare(first, second)
                // When the given comparator ties, the elements' layout nodes are ordered with
                // LayoutNode.ZComparator.
                return if (result == 0) LayoutNode.ZComparator.compare((first as SemanticsNode).layoutNode, (second as SemanticsNode).layoutNode)
                else result
            }
            2 ->
            {
                // The inner comparator is itself an instance of this class, usually case 1. The
                // node id therefore becomes the third key.
                result = (thisThenBy as AdRepositoryLoadLocalUsbItemsThenByComparator).compare(first, second)
                return if (result == 0) compareValues((first as SemanticsNode).id, (second as SemanticsNode).id)
                else result
            }
            3 ->
            {
                result = (thisThenBy as CustomerDisplayManagerBuildAdPayloadComparator).compare(first, second)
                return if (result == 0) compareValues((first as AdMaterialEntity).id, (second as AdMaterialEntity).id)
                else result
            }
            4 ->
            {
                result = (thisThenBy as GoodsInfoManagerApplyRemoteSinglePackageComparator).compare(first, second)
                return if (result == 0) compareValues((first as GoodsInventoryReportItem).targetId, (second as GoodsInventoryReportItem).targetId)
                else result
            }
            5 ->
            {
                result = (thisThenBy as AdRepositoryLoadLocalUsbItemsThenByComparator).compare(first, second)
                return if (result == 0) compareValues((first as GoodsInventoryReportItem).specId, (second as GoodsInventoryReportItem).specId)
                else result
            }
            6 ->
            {
                result = (thisThenBy as OrderPaymentHistoryMapperMapComparator).compare(first, second)
                // Ties are broken by comparing each element's canonicalJson form. Elements with
                // identical canonical output stay equal.
                return if (result == 0) compareValues(BackendOrderProjectionPolicy.canonicalJson(first), BackendOrderProjectionPolicy.canonicalJson(second))
                else result
            }
            7 ->
            {
                result = (thisThenBy as OrderPaymentHistoryMapperMapComparator).compare(first, second)
                return if (result == 0) compareValues((first as GoodsInventoryEntity).targetId, (second as GoodsInventoryEntity).targetId)
                else result
            }
            8 ->
            {
                result = (thisThenBy as AdRepositoryLoadLocalUsbItemsThenByComparator).compare(first, second)
                return if (result == 0) compareValues((first as GoodsInventoryEntity).specId, (second as GoodsInventoryEntity).specId)
                else result
            }
            9 ->
            {
                result = (thisThenBy as OrderPaymentHistoryMapperMapComparator).compare(first, second)
                return if (result == 0) compareValues((first as GoodsInventoryEntity).targetId, (second as GoodsInventoryEntity).targetId)
                else result
            }
            10 ->
            {
                result = (thisThenBy as AdRepositoryLoadLocalUsbItemsThenByComparator).compare(first, second)
                return if (result == 0) compareValues((first as GoodsInventoryEntity).specId, (second as GoodsInventoryEntity).specId)
                else result
            }
            11 ->
            {
                result = (thisThenBy as OrderPaymentHistoryMapperMapComparator).compare(first, second)
                return if (result == 0) compareValues((first as CoreKeyValueEntity).key, (second as CoreKeyValueEntity).key)
                else result
            }
            12 ->
            {
                result = (thisThenBy as OrderPaymentHistoryMapperMapComparator).compare(first, second)
                // The key is reached through the record's result, so both records need a non-null
                // result to reach the comparison.
                return if (result == 0) compareValues((first as OrderMutationReceiptRecord).result.commandId, (second as OrderMutationReceiptRecord).result.commandId)
                else result
            }
            13 ->
            {
                result = (thisThenBy as OrderPaymentHistoryMapperMapComparator).compare(first, second)
                return if (result == 0) compareValues((first as OrderPaymentHistoryLine).paymentId, (second as OrderPaymentHistoryLine).paymentId)
                else result
            }
            14 ->
            {
                result = (thisThenBy as AdRepositoryLoadLocalUsbItemsThenByComparator).compare(first, second)
                // refunded is the last key after the chained comparator. For a Boolean, false
                // sorts before true.
                return if (result == 0) compareValues((first as OrderPaymentHistoryLine).refunded, (second as OrderPaymentHistoryLine).refunded)
                else result
            }
            15 ->
            {
                result = (thisThenBy as OrderPaymentHistoryMapperMapComparator).compare(first, second)
                // The arguments are swapped, so ids sort in descending order. For ids 3 and 7,
                // compareValues(7, 3) returns 1, placing 7 first.
                return if (result == 0) compareValues((second as PaymentRefundAmountPolicyPaymentSnapshot).id, (first as PaymentRefundAmountPolicyPaymentSnapshot).id)
                else result
            }
            16 ->
            {
                result = (thisThenBy as OrderPaymentHistoryMapperMapComparator).compare(first, second)
                return if (result == 0) compareValues((first as OrderInfoDetailEntity).lotNum, (second as OrderInfoDetailEntity).lotNum)
                else result
            }
            17 ->
            {
                result = (thisThenBy as AdRepositoryLoadLocalUsbItemsThenByComparator).compare(first, second)
                return if (result == 0) compareValues((first as OrderInfoDetailEntity).id, (second as OrderInfoDetailEntity).id)
                else result
            }
            18 ->
            {
                result = (thisThenBy as AdRepositoryLoadLocalUsbItemsThenByComparator).compare(first, second)
                return if (result == 0) compareValues((first as ShopCashDenominationEntity).id, (second as ShopCashDenominationEntity).id)
                else result
            }
            19 ->
            {
                result = (thisThenBy as ShopInfoManagerLoadShopStallsComparator).compare(first, second)
                // The arguments are swapped here too, so larger denominations come first among
                // ties. For amounts 100 and 50, the 100 sorts ahead.
                return if (result == 0) compareValues((second as ShopCashDenominationEntity).amount, (first as ShopCashDenominationEntity).amount)
                else result
            }
            20 ->
            {
                result = (thisThenBy as ShopInfoManagerLoadShopStallsComparator).compare(first, second)
                // A null stall name is treated as an empty string, so unnamed stalls sort together
                // with empty names at the front.
                return if (result == 0) compareValues((first as ShopStallEntity).name ?: "", (second as ShopStallEntity).name ?: "")
                else result
            }
            21 ->
            {
                result = (thisThenBy as StaffLoginSessionRegistrySnapshotComparator).compare(first, second)
                // Descending order on startAtMillis puts the most recently started shift first
                // when the primary comparator ties.
                return if (result == 0) compareValues((second as PosShiftSessionSnapshot).startAtMillis, (first as PosShiftSessionSnapshot).startAtMillis)
                else result
            }
            22 ->
            {
                result = (thisThenBy as StaffLoginSessionRegistrySnapshotComparator).compare(first, second)
                return if (result == 0) compareValues((first as PosStaffLoginSession).sn, (second as PosStaffLoginSession).sn)
                else result
            }
            23 ->
            {
                result = (thisThenBy as StaffLoginSessionRegistrySnapshotComparator).compare(first, second)
                return if (result == 0) compareValues((first as PosShiftSessionSnapshot).shiftId, (second as PosShiftSessionSnapshot).shiftId)
                else result
            }
            24 ->
            {
                result = (thisThenBy as KdsQuantityAllocationRemovalsComparator).compare(first, second)
                // Slices that tie on the primary comparator are then ordered by itemId.
                return if (result == 0) compareValues((first as KdsQuantitySlice).itemId, (second as KdsQuantitySlice).itemId)
                else result
            }
            25 ->
            {
                result = (thisThenBy as CoreLoggerPruneLogDirectoryComparator).compare(first, second)
                // File names make the final key, giving a stable alphabetical order among files
                // the prune comparator treats as equal.
                return if (result == 0) compareValues((first as File).name, (second as File).name)
                else result
            }
            26 ->
            {
                // Case 26 has no primary comparator and ranks each voice only by whether its
                // locale equals the held Locale.
                var secondMatches: Boolean = (second as Voice).locale == (thisThenBy as Locale)
                var firstMatches: Boolean = (first as Voice).locale == (thisThenBy as Locale)
                // The arguments are swapped so that matching voices come first. If first matches
                // and second does not, compareValues(false, true) returns -1 and first sorts
                // earlier. If both match or neither does, the result is 0.
                return compareValues(secondMatches, firstMatches)
            }
            27 ->
            {
                result = (thisThenBy as AdRepositoryLoadLocalUsbItemsThenByComparator).compare(first, second)
                // Among voices still tied, the one with the lower latency value sorts first.
                return if (result == 0) compareValues((first as Voice).latency, (second as Voice).latency)
                else result
            }
            28 ->
            {
                result = (thisThenBy as AdRepositoryLoadLocalUsbItemsThenByComparator).compare(first, second)
                // Voice name breaks any tie left after the chained comparator.
                return if (result == 0) compareValues((first as Voice).name, (second as Voice).name)
                else result
            }
            else ->
            {
                result = (thisThenBy as PeerConnectionRoutesLocationsComparator).compare(first, second)
                // The arguments are swapped, so higher quality values sort first among ties.
                return if (result == 0) compareValues((second as Voice).quality, (first as Voice).quality)
                else result
            }
        }
    }
}
