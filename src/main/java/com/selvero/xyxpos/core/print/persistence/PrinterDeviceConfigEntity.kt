package com.selvero.xyxpos.core.print.persistence

/**
 * 本地打印机设备配置。
 */
data class PrinterDeviceConfigEntity (
    val deptId: Long,
    val id: Long,
    val name: String,
    val enabled: Boolean,
    val outputType: String,
    val connectionType: String,
    val usbVendorId: Int?,
    val usbProductId: Int?,
    val usbProductName: String?,
    val connectionRawIdentifier: String?,
    val tcpHost: String?,
    val tcpPort: Int?,
    val bluetoothMacAddress: String?,
    val serialPath: String?,
    val serialBaudRate: Int?,
    val connectionRawType: Int?,
    val connectionRawFeature: String?,
    val hardwareType: String,
    val receiptPaperWidth: String?,
    val receiptDefaultFont: String?,
    val supportsCut: Boolean,
    val supportsCashDrawer: Boolean,
    val labelWidthMm: Int?,
    val labelHeightMm: Int?,
    val labelGapMm: Float,
    val labelDensity: Int?,
    val labelSpeed: Int?,
    val autoAssignedDeviceType: String?,
)
