package com.selvero.xyxpos.core.input;

/**
 * 自助付款订单码解析结果：无效。
 */
public final class SelfPayOrderQrParseResult$Invalid {

	/**
	 * Shared instance. Because equals accepts any instance of this type, separately created ones
	 * also compare equal.
	 */
	public static final SelfPayOrderQrParseResult$Invalid INSTANCE = new SelfPayOrderQrParseResult$Invalid();

	@Override
	public final boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		if (!(obj instanceof SelfPayOrderQrParseResult$Invalid)) {
			return false;
		}
		return true;
	}

	@Override
	public final int hashCode() {
		// Fixed hash, consistent with equals treating every instance as one value.
		return 217547945;
	}

	@Override
	public final String toString() {
		return "Invalid";
	}
}
