package com.selvero.xyxpos.ordersystem.activation;

/**
 * 主页启动入口阶段枚举。
 */
public enum ActivationEntryStage {
    /**
     * 前置检查。
     */
    PRECHECK,
    /**
     * 需要先选语言。
     */
    LANGUAGE_SELECTION,
    /**
     * 等待网络可用。
     */
    WAITING_FOR_NETWORK,
    /**
     * 需要进行激活。
     */
    ACTIVATION,
    /**
     * 可以继续主业务启动链路。
     */
    NORMAL
}
