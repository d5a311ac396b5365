/*
 * Lists the commands that can be applied to a dining queue.
 */
package com.selvero.xyxpos.core.diningqueue;

public enum DiningQueueCommandAction {
    START,
    STOP,
    ISSUE,
    CALL,
    MISS,
    REQUEUE,
    RESET
}
