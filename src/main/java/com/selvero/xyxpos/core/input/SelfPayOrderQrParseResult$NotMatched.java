package com.selvero.xyxpos.core.input;

/**
 * 自助付款订单码解析结果：不匹配。
 */
public final class SelfPayOrderQrParseResult$NotMatched {

	/**
	 * Shared instance. Because equals accepts any instance of this type, separately created ones
	 * still compare equal.
	 */
	public static final SelfPayOrderQrParseResult$NotMatched INSTANCE = new SelfPayOrderQrParseResult$NotMatched();

	@Override
	public final boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		if (!(obj instanceof SelfPayOrderQrParseResult$NotMatched)) {
			return false;
		}
		return true;
	}

	@Override
	public final int hashCode() {
		// Fixed hash, consistent with equals treating every instance as the same value.
		return 1304578783;
	}

	@Override
	public final String toString() {
		return "NotMatched";
	}
}
