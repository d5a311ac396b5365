package com.selvero.xyxpos.core.diningqueue;

import kotlinx.coroutines.flow.FlowKt;
import kotlinx.coroutines.flow.ReadonlyStateFlow;
import kotlinx.coroutines.flow.StateFlowImpl;

/**
 * 餐厅排队模块运行期专用的门店状态快照。
 *
 * `snapshot` 为可写的状态源，初始为空；`state` 是对外暴露的只读视图。
 */
public abstract class DiningQueueTerminalShopStore {
	public static final StateFlowImpl snapshot = FlowKt.MutableStateFlow(null);
	/**
	 * Wraps the same flow as snapshot, so readers see every write but cannot emit one.
	 */
	public static final ReadonlyStateFlow state = new ReadonlyStateFlow(snapshot);
}
