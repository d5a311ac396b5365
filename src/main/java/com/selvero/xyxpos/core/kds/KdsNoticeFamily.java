/*
 * Immutable value holder that groups a root item id, a quantity and the list of item ids tied to
 * it, with value equality over all three fields.
 */
package com.selvero.xyxpos.core.kds;

import com.selvero.xyxpos.ad.bean.AdFileConfig$$ExternalSyntheticOutline0;

import java.math.BigDecimal;
import java.util.ArrayList;

/**
 * KDS 自己维护的提醒家族。
 */
public final class KdsNoticeFamily {

	public final long rootItemId;
	public final BigDecimal quantity;
	public final ArrayList<Long> itemIds;

	public KdsNoticeFamily(long rootItemId, BigDecimal quantity, ArrayList<Long> itemIds) {
		this.rootItemId = rootItemId;
		this.quantity = quantity;
		this.itemIds = itemIds;
	}

	@Override
	public final boolean equals(Object obj) {
		if (this != obj) {
			// BigDecimal.equals counts scale, so quantities of 1.0 and 1.00 make two families
			// unequal; the item lists must also match in order.
			return (obj instanceof KdsNoticeFamily) && this.rootItemId == ((KdsNoticeFamily) obj).rootItemId && this.quantity.equals(((KdsNoticeFamily) obj).quantity) && this.itemIds.equals(((KdsNoticeFamily) obj).itemIds);
		}
		return true;
	}

	@Override
	public final int hashCode() {
		// Mixes the same three fields that equals reads, so equal families hash alike.
		return this.itemIds.hashCode() + AdFileConfig$$ExternalSyntheticOutline0.scaledHash(this.quantity, Long.hashCode(this.rootItemId) * 31, 31);
	}

	@Override
	public final String toString() {
		return "KdsNoticeFamily(rootItemId=" + this.rootItemId + ", quantity=" + this.quantity + ", itemIds=" + this.itemIds + ")";
	}
}
