/*
 * Four outcomes that a jump dispatch can report back to its caller.
 */
package com.selvero.xyxpos.router;

/**
 * 统一跳转调度结果。
 *
 * <p>区分启动成功、重复忽略、路由缺失和运行时失败。
 */
public enum JumpDispatchResult {
    STARTED,
    DUPLICATE_IGNORED,
    ROUTE_NOT_FOUND,
    FAILED
}
