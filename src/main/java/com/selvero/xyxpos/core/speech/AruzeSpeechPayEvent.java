/*
 * Speech events for payment outcomes and refund outcomes.
 */
package com.selvero.xyxpos.core.speech;

/** 支付流水相关的语音播报事件。 */
public enum AruzeSpeechPayEvent {
    PAY_SUCCESS,
    PAY_FAILED,
    PAY_CANCEL,
    REFUND_SUCCESS,
    REFUND_FAILED
}
