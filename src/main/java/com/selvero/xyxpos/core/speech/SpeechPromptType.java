package com.selvero.xyxpos.core.speech;

/**
 * 一次语音播放的提示语种类型。
 */
public enum SpeechPromptType {
    /** 取餐提醒。 */
    PICKUP,

    /** 堂食排队提醒。 */
    DINING_QUEUE,

    /** 手动播放。 */
    MANUAL,

    /** 营业状态播报。 */
    BUSINESS,

    /** 接单播报。 */
    ORDER_RECEPTION,

    /** 制作播报。 */
    KITCHEN
}
