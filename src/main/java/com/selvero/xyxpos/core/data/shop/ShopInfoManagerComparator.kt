/*
 * Orders one of three entity kinds, chosen by classId. A classId of 2 compares
 * MemberPromotionEntity standards, 1 compares ShopCashDenominationEntity sortOrder, and 0 compares
 * ShopStallEntity ids. Any other classId falls back to the promotion comparison.
 */
package com.selvero.xyxpos.core.data.shop

import com.selvero.xyxpos.core.data.member.MemberPromotionEntity

class ShopInfoManagerComparator(val classId:Int) : Comparator<Any> {
    override fun compare(left: Any?, right: Any?): Int {
        when(classId){
            2->{
                return compareValues((left as MemberPromotionEntity).standards,(right as MemberPromotionEntity).standards)
            }
            1->{
                // A null sortOrder becomes Int.MAX_VALUE, so null against 3 is positive and sorts
                // last.
                return compareValues((left as ShopCashDenominationEntity).sortOrder ?:Int.MAX_VALUE,(right as ShopCashDenominationEntity).sortOrder?:Int.MAX_VALUE)
            }
            0->{
                return compareValues((left as ShopStallEntity).id,(right as ShopStallEntity).id)
            }
        }
        return compareValues((left as MemberPromotionEntity).standards,(right as MemberPromotionEntity).standards)
    }
}
