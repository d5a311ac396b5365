/*
 * Has the same shape as DeviceBindingClearResult but with a completed flag, and equality, hashing
 * and text all use both fields.
 */
package com.selvero.xyxpos.ordersystem.device;

/** 解绑清理结果：是否已完成，以及对应的 generation。 */
public final class DeviceDeactivationCleanupResult {
    public final boolean completed;
    public final long generation;

    /**
     * Arguments come generation first, then completed, the reverse of the declared field order;
     * because the two types differ, a call with them swapped does not compile.
     */
    public DeviceDeactivationCleanupResult(long generation, boolean completed) {
        this.completed = completed;
        this.generation = generation;
    }

    @Override
    public final boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof DeviceDeactivationCleanupResult)) {
            return false;
        }
        DeviceDeactivationCleanupResult result = (DeviceDeactivationCleanupResult) other;
        if (completed != result.completed) {
            return false;
        }
        return generation == result.generation;
    }

    /**
     * With completed true, 1231 times 31 is 38161, and generation 2 then gives 38163.
     */
    @Override
    public final int hashCode() {
        int result = Boolean.hashCode(completed) * 31;
        return Long.hashCode(generation) + result;
    }

    @Override
    public final String toString() {
        return "DeviceDeactivationCleanupResult(completed=" + completed + ", generation=" + generation + ")";
    }
}
