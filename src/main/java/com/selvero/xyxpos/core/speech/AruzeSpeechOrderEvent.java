/*
 * Order events that trigger speech: remark change, new-order and added-dish approval.
 */
package com.selvero.xyxpos.core.speech;

/** 订单相关的语音事件。 */
public enum AruzeSpeechOrderEvent {
    CHANGE_REMARK,
    APPROVE_NEW_ORDER,
    APPROVE_ADD_DISH
}
