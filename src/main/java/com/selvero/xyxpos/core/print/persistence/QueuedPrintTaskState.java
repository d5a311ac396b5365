/*
 * Two states of a queued print task: waiting, or being sent.
 */
package com.selvero.xyxpos.core.print.persistence;

public enum QueuedPrintTaskState {
    /**
     * 排队中 , 等待发送
     */
    QUEUED,
    /**
     * 发送中
     */
    RUNNING
}
