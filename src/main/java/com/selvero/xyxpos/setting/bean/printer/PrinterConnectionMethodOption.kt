package com.selvero.xyxpos.setting.bean.printer

/**
 * How a configured printer is reached. Validation dispatches on the ordinal: built-in needs
 * nothing, Ethernet and Wi-Fi need an IPv4 address, USB and Bluetooth need a chosen device.
 */
enum class PrinterConnectionMethodOption {
    BUILT_IN,
    USB,
    ETHERNET,
    WIFI,
    BLUETOOTH,
}
