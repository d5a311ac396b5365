/*
 * Sorts KdsQuantitySlice items by the declaration order of their process enum.
 */
package com.selvero.xyxpos.core.kds;

import java.util.Comparator;

import kotlin.comparisons.ComparisonsKt;

public final class KdsQuantitySliceComparator implements Comparator {
	@Override
	public final int compare(Object first, Object second) {
		// Equal ordinals return 0, so a stable sort keeps the input order.
		return ComparisonsKt.compareValues(((KdsQuantitySlice) first).getProcess().ordinal(), ((KdsQuantitySlice) second).getProcess().ordinal());
	}
}
