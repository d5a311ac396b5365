/*
 * Models printer hardware as a closed choice: receipt settings, label settings with optional size,
 * density and speed, or an unknown device.
 */
package com.selvero.xyxpos.core.print.model

/**
 * 硬件级配置。
 */
sealed interface PrinterHardwareSpec {
    data class Receipt(
        val paperWidth: ReceiptPaperWidth,
        val defaultFont: PaperFont,
        val supportsCut: Boolean,
        val supportsCashDrawer: Boolean,
    ) : PrinterHardwareSpec

    data class Label(
        val labelSize: LabelSizeSpec?,
        val density: Int?,
        val speed: Int?,
        val gapMm: Float,
    ) : PrinterHardwareSpec

    object Unknown : PrinterHardwareSpec
}
