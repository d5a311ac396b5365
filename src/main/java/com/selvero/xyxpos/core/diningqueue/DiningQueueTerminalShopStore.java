/*
 * Holds a process-wide dining queue shop snapshot in a MutableStateFlow and exposes it read-only
 * through state.
 */
package com.selvero.xyxpos.core.diningqueue;

import kotlinx.coroutines.flow.FlowKt;
import kotlinx.coroutines.flow.MutableStateFlow;
import kotlinx.coroutines.flow.StateFlow;
import kotlinx.coroutines.flow.StateFlowKt;

/**
 * 餐厅排队模块运行期专用的门店状态快照。
 *
 * `snapshot` 为可写的状态源，初始为空；`state` 是对外暴露的只读视图。
 */
public abstract class DiningQueueTerminalShopStore {
	public static final MutableStateFlow<DiningQueueTerminalShopSnapshot> snapshot = StateFlowKt.MutableStateFlow(null);
	/**
	 * Collectors see null until something writes to snapshot.
	 */
	public static final StateFlow<DiningQueueTerminalShopSnapshot> state = FlowKt.asStateFlow(snapshot);
}
