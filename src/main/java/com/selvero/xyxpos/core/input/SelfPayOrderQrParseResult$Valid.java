package com.selvero.xyxpos.core.input;

import androidx.room.RoomOpenHelper$$ExternalSyntheticOutline0;

public final class SelfPayOrderQrParseResult$Valid {

	public final long orderId;

	public SelfPayOrderQrParseResult$Valid(long orderId) {
		this.orderId = orderId;
	}

	@Override
	public final boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		if (!(obj instanceof SelfPayOrderQrParseResult$Valid)) {
			return false;
		}
		SelfPayOrderQrParseResult$Valid valid = (SelfPayOrderQrParseResult$Valid) obj;
		// Equality and hash depend on orderId alone, so two results for the same order are
		// interchangeable as keys.
		return this.orderId == valid.orderId;
	}

	@Override
	public final int hashCode() {
		return Long.hashCode(this.orderId);
	}

	@Override
	public final String toString() {
		// Renders as Valid(orderId=42) for orderId 42.
		return RoomOpenHelper$$ExternalSyntheticOutline0.m(this.orderId, "Valid(orderId=", ")");
	}
}
