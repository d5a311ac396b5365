/*
 * Value pair of a committed flag and a generation number, compared field by field;
 * DeviceDeactivationScope.adopt reads both fields.
 */
package com.selvero.xyxpos.ordersystem.device;

/** 设备绑定清除结果：是否已提交，以及对应的 generation。 */
public final class DeviceBindingClearResult {
    public final boolean committed;
    public final long generation;

    /**
     * The constructor takes generation first and committed second, the reverse of the field order
     * and the toString order.
     */
    public DeviceBindingClearResult(long generation, boolean committed) {
        this.committed = committed;
        this.generation = generation;
    }

    @Override
    public final boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof DeviceBindingClearResult)) {
            return false;
        }
        DeviceBindingClearResult result = (DeviceBindingClearResult) other;
        if (committed != result.committed) {
            return false;
        }
        return generation == result.generation;
    }

    /**
     * With committed false, 1237 times 31 is 38347, and adding Long.hashCode of generation 5 gives
     * 38352.
     */
    @Override
    public final int hashCode() {
        int result = Boolean.hashCode(committed) * 31;
        return Long.hashCode(generation) + result;
    }

    @Override
    public final String toString() {
        return "DeviceBindingClearResult(committed=" + committed + ", generation=" + generation + ")";
    }
}
