/*
 * Lists three queue actions, CALL, MISS and REQUEUE, with no extra state.
 */
package com.selvero.xyxpos.pos.diningqueue;

public enum DiningQueueAction { CALL, MISS, REQUEUE }
