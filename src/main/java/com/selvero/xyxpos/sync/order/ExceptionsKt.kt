/*
 * Builds a USB printer configuration and two SHA-256 based identity strings, through three create
 * overloads that share no state and do not call one another. The printer overload classifies the
 * device's output type, derives an id from its vendor and product ids and returns null when
 * bindings yields no rules for it. The other two hash a JSON list of their arguments, so equal
 * inputs always give the same string.
 */
@file:JvmName("ExceptionsKt")

package com.selvero.xyxpos.sync.order

import com.selvero.xyxpos.core.print.model.outputType
import com.alibaba.fastjson.JSON
import com.alibaba.fastjson.serializer.SerializerFeature
import com.selvero.xyxpos.core.data.device.BackendDeviceType
import com.selvero.xyxpos.core.print.model.LabelSizeSpec
import com.selvero.xyxpos.core.print.model.PaperFont
import com.selvero.xyxpos.core.print.model.PrinterConnectionConfig
import com.selvero.xyxpos.core.print.model.PrinterDeviceConfig
import com.selvero.xyxpos.core.print.model.PrinterHardwareSpec
import com.selvero.xyxpos.core.print.model.PrinterOutputType
import com.selvero.xyxpos.core.print.model.ReceiptPaperWidth
import com.selvero.xyxpos.core.print.model.bindings
import com.selvero.xyxpos.core.print.usb.UsbPrinterDeviceInfo
import java.nio.charset.StandardCharsets
import java.security.MessageDigest
import java.security.NoSuchAlgorithmException

public fun create(
    device: UsbPrinterDeviceInfo,
    type: BackendDeviceType,
): PrinterDeviceConfig? {
    val name = device.productName
    val output = outputType(
        product = name,
        manufacturer = device.manufacturerName,
        deviceId = device.ieee1284DeviceId,
    )
    // Vendor and product ids are packed as (vendorId shl 16) or productId, then scaled and offset.
    // For vendor 1 and product 2 this is 65538 * 10000 + 8800000000000 = 8800655380000, and the
    // same pair always gives the same id.
    val shopId = 8_800_000_000_000L + (device.vendorId.toLong() shl 16 or device.productId.toLong()) * 10_000L
    val rules = bindings(shopId, type, output)
    // A device with no binding rules for this type and output gets no configuration.
    if (rules.isEmpty()) return null
    // A null or blank product name falls back to a label built from the two ids, such as "USB
    // 1:2".
    val displayName = name.orEmpty().takeIf { it.isNotBlank() }
        ?: "USB ${device.vendorId}:${device.productId}"
    return PrinterDeviceConfig(
        id = shopId,
        name = displayName,
        enabled = true,
        outputType = output,
        connection = PrinterConnectionConfig.Usb(
            vendorId = device.vendorId,
            productId = device.productId,
            productName = name,
            rawIdentifier = device.rawIdentifier,
        ),
        hardware = when (output) {
            PrinterOutputType.LABEL -> PrinterHardwareSpec.Label(
                LabelSizeSpec(0.0f, 40, 60),
                null,
                null,
                0.0f,
            )
            // An ESC/POS receipt printer cuts and drives the cash drawer by command.
            else -> PrinterHardwareSpec.Receipt(
                paperWidth = ReceiptPaperWidth.WIDTH_58,
                defaultFont = PaperFont.MEDIUM,
                supportsCut = true,
                supportsCashDrawer = true,
            )
        },
        bindings = rules,
        autoAssignedDeviceType = type.value,
    )
}

@OptIn(ExperimentalStdlibApi::class)
@Throws(NoSuchAlgorithmException::class)
public fun create(
    shopId: Long,
    deptId: Long,
    sourceSn: String,
    body: String,
): String {
    // The body is re-serialized with sorted keys and explicit nulls, so bodies that differ only in
    // key order hash the same.
    val normalizedBody = JSON.toJSONString(
        JSON.parseObject(body),
        SerializerFeature.MapSortField,
        SerializerFeature.WriteMapNullValue,
    )
    val payload = JSON.toJSONString(
        listOf(
            shopId,
            deptId,
            sourceSn,
            normalizedBody,
        ),
    )
    val digest = MessageDigest.getInstance("SHA-256").digest(payload.toByteArray())
    return "handover-${digest.toHexString()}"
}

public fun create(
    shopId: Long,
    sourceSn: String,
    messageId: String,
): String {
    // Each part must be present, so no inbox key is built from a missing shop, source or message
    // id.
    require(shopId > 0L) { "业务消息 Inbox 缺少有效店铺" }
    require(sourceSn.isNotBlank()) { "业务消息 Inbox 缺少来源设备" }
    require(messageId.isNotBlank()) { "业务消息 Inbox 缺少 messageId" }
    val payload = JSON.toJSONString(listOf(shopId, sourceSn, messageId))
    val digest = MessageDigest.getInstance("SHA-256").digest(payload.toByteArray(StandardCharsets.UTF_8))
    // Each digest byte becomes two lowercase hex chars, high nibble first, so byte 0xAB becomes
    // "ab" and the 32-byte digest becomes 64 chars.
    val identity = buildString(digest.size * 2) {
        digest.forEach { byte ->
            append("0123456789abcdef"[(byte.toInt() and 0xff) ushr 4])
            append("0123456789abcdef"[byte.toInt() and 0x0f])
        }
    }
    // A redelivered message with the same shop, source and message id maps to the same inbox key.
    return "business_inbox:$identity"
}
