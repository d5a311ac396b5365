/*
 * Three constants whose ordinal() gives PENDING 0, SUCCESS 1 and FAILED 2.
 */
package com.selvero.xyxpos.ordersystem.activation;

/**
 * 激活后真实数据同步任务的状态。
 */
public enum ActivationRealDataSyncTaskStatus {
    PENDING,
    SUCCESS,
    FAILED
}
