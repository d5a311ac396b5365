package com.selvero.xyxpos.core.kds;

import java.util.Comparator;

import kotlin.text.HexFormatKt;

public final class KdsQuantitySliceComparator implements Comparator {
	@Override
	public final int compare(Object first, Object second) {
		// Orders slices only by process ordinal, so slices with the same process compare as 0.
		return HexFormatKt.compareValues(((KdsQuantitySlice) first).process.ordinal(), ((KdsQuantitySlice) second).process.ordinal());
	}
}
