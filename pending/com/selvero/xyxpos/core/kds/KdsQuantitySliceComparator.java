package com.selvero.xyxpos.core.kds;

import java.util.Comparator;

import kotlin.text.AppHexFormatKt;

public final class KdsQuantitySliceComparator implements Comparator {
	@Override
	public final int compare(Object first, Object second) {
		// Orders slices only by process ordinal, so slices with the same process compare as 0.
		return AppHexFormatKt.compareValues(((KdsQuantitySlice) first).process.ordinal(), ((KdsQuantitySlice) second).process.ordinal());
	}
}
