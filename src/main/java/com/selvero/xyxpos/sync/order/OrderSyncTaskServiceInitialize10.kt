package com.selvero.xyxpos.sync.order

/**
 * The coordinator object PosApplication's sync start stores in XLog.coordinator (a lambda class of
 * OrderSyncTaskService.initialize). No caller reads a member of it.
 */
class OrderSyncTaskServiceInitialize10
