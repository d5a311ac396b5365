/*
 * A choice between dine-in and take-out, where each constant carries the exact string sent to the
 * backend.
 */
package com.selvero.xyxpos.core.data.order;

public enum DiningType {
    // Java 在枚举常量这里写的是常量定义，所以枚举值后面用分号结束。
    DINE_IN("DINE_IN"),
    TAKE_OUT("TAKE_OUT");

    // apiValue 保存的是“传给后端的真实值”，
    // 因为我们在枚举构造时传入了 "DINE_IN" / "TAKE_OUT"，
    // 所以 DiningType.DINE_IN.getApiValue() 返回的是 "DINE_IN"。
    public final String apiValue;

    // Java 的枚举构造器不能写成 public，默认就是当前枚举内部使用。
    DiningType(String apiValue) {
        this.apiValue = apiValue;
    }

    /**
     * Returns the same string as the public field. It matches name() for now, but renaming a
     * constant would leave the backend value unchanged.
     */
    public String getApiValue() {
        return apiValue;
    }
}
