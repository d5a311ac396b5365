package com.selvero.xyxpos.setting.bean.printer

/**
 * Chooser shown over the printer dialog. DocumentRules is a class, so each opening is a new
 * instance.
 */
sealed class PrinterConfigDialogOverlay {
    object DeviceChooser : PrinterConfigDialogOverlay()

    object FrontDeskDeviceChooser : PrinterConfigDialogOverlay()

    object KitchenDeviceChooser : PrinterConfigDialogOverlay()

    object KdsPrintActionsChooser : PrinterConfigDialogOverlay()

    class DocumentRules : PrinterConfigDialogOverlay()
}
