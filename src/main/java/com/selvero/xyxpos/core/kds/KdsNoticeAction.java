/*
 * Lists the fourteen notice actions a KDS displays, from new orders through three timeout levels.
 */
package com.selvero.xyxpos.core.kds;

/**
 * KDS 要展示的提醒动作。
 */
public enum KdsNoticeAction {
	NEW_ORDER,
	ADD_DISH,
	ADVANCE,
	ROLLBACK,
	MOVE_TABLE,
	REFUND_DISH,
	REFUND_ORDER,
	CANCEL_ORDER,
	URGE_ORDER,
	URGE_DISH,
	CHANGE_REMARK,
	TIMEOUT_WARNING,
	TIMEOUT,
	TIMEOUT_SERIOUS
}
