/*
 * Builds the PrintRequest for a printer self-test. A config whose output type is LABEL, or whose
 * hardware is a Label spec, gets a label-style request. Every other config gets a generic
 * receipt-style request. Both payloads are the marker "__printer_test_ticket__:" followed by JSON
 * text holding a localized "title" and a "lines" array. All text comes from string resources, so
 * CoreDatabaseManager must already hold an application context.
 */
package com.selvero.xyxpos.core.print.coordinator

import com.selvero.xyxpos.core.data.db.CoreDatabaseManager
import com.selvero.xyxpos.core.print.model.PrinterConnectionConfig
import com.selvero.xyxpos.core.print.model.PrinterDeviceConfig
import com.selvero.xyxpos.core.print.model.PrinterDocumentType
import com.selvero.xyxpos.core.print.model.PrinterHardwareSpec
import com.selvero.xyxpos.core.print.model.PrinterOutputType
import com.selvero.xyxpos.core.print.model.PrinterSceneType
import com.selvero.xyxpos.core.print.request.PrintRequest
import com.selvero.xyxpos.ordersystem.advertisement.R


import org.json.JSONArray
import org.json.JSONObject

object CorePrinterTestRequestFactory {

    // Reads a string resource from the application context registered with CoreDatabaseManager.
    private inline fun appString(resId: Int, vararg formatArgs: Any?): String {
        // A missing context makes every appString call, and so create, throw
        // IllegalStateException.
        val applicationContext = CoreDatabaseManager.applicationContext
            ?: throw IllegalStateException("CoreDatabaseManager 缺少应用上下文，请先在 Application 中调用 prepare(context)")
        return applicationContext.getString(resId, *formatArgs)
    }

    /**
     * The request id joins the printer id and the creation time; for example, id 7 at 12345 ms
     * gives "test_7_12345". Two calls in the same millisecond for the same printer would get equal
     * ids.
     */
    fun create(printerConfig: PrinterDeviceConfig, printTime: String): PrintRequest {
        val createdAtMillis = System.currentTimeMillis()
        val requestId = "test_${printerConfig.id}_$createdAtMillis"
        val hardware = printerConfig.hardware
        val labelHardware = hardware as? PrinterHardwareSpec.Label
        return when {
            // This branch is taken if either condition holds. The check below fails only when the
            // output type is LABEL but the hardware is not a Label spec. After the check passes,
            // labelHardware is smart-cast to non-null.
            printerConfig.outputType == PrinterOutputType.LABEL || labelHardware != null -> {
                check(labelHardware != null) { appString(R.string.core_common_label_paper_size_missing) }
                val labelSize = labelHardware.labelSize
                // A size of 50 by 40 gives "50x40mm". A null size, or any width or height of zero
                // or below, falls back to "40x30mm".
                val sizeText = if (labelSize != null && labelSize.widthMm > 0 && labelSize.heightMm > 0) {
                    "${labelSize.widthMm}x${labelSize.heightMm}mm"
                } else {
                    "40x30mm"
                }
                // The label test targets the LABEL scene and the LABEL_GOODS document type. It
                // replaces no earlier document.
                PrintRequest(
                    requestId = requestId,
                    sceneType = PrinterSceneType.LABEL,
                    documentType = PrinterDocumentType.LABEL_GOODS,
                    targetPrinterId = printerConfig.id,
                    replacingDocumentId = null,
                    payload = "__printer_test_ticket__:" + JSONObject()
                        .put("title", appString(R.string.print_product_label))
                        .put(
                            "lines",
                            JSONArray(
                                listOf(
                                    appString(R.string.print_test_table_name),
                                    appString(R.string.print_test_item_name),
                                    appString(R.string.print_test_label_size_format, sizeText),
                                    appString(R.string.print_test_note),
                                    appString(R.string.print_time_format, printTime)
                                )
                            )
                        )
                )
            }

            else -> {
                // The generic test uses UNKNOWN for both the scene and the document type. The only
                // other field that differs between the two branches is the payload.
                val sceneType = PrinterSceneType.UNKNOWN
                // The generic payload holds six lines in order: device name, device id, connection
                // kind, print time, a dashed separator, and a confirmation sentence.
                PrintRequest(
                    requestId = requestId,
                    sceneType = sceneType,
                    documentType = PrinterDocumentType.UNKNOWN,
                    targetPrinterId = printerConfig.id,
                    replacingDocumentId = null,
                    payload = "__printer_test_ticket__:" + JSONObject()
                        .put("title", appString(R.string.print_printer_test))
                        .put(
                            "lines",
                            JSONArray(
                                listOf(
                                    appString(R.string.print_device_format, printerConfig.name),
                                    appString(R.string.print_test_device_id_format, printerConfig.id.toString()),
                                    appString(
                                        R.string.print_connection_format,
                                        printerConfig.connection.let { connection ->
                                            when (connection) {
                                                // BuiltIn is matched by equality, as a single
                                                // object, while the other kinds are matched by type.
                                                // USB and TCP are fixed untranslated text. Unknown
                                                // passes its rawType into the format string.
                                                PrinterConnectionConfig.BuiltIn -> appString(R.string.print_connection_built_in)
                                                is PrinterConnectionConfig.Serial -> appString(R.string.core_common_serial)
                                                is PrinterConnectionConfig.Usb -> "USB"
                                                is PrinterConnectionConfig.Tcp -> "TCP"
                                                is PrinterConnectionConfig.Bluetooth -> appString(R.string.core_common_bluetooth)
                                                is PrinterConnectionConfig.Unknown -> appString(R.string.print_connection_unknown_format, connection.rawType)
                                            }
                                        }
                                    ),
                                    appString(R.string.print_time_format, printTime),
                                    "----------------",
                                    appString(R.string.print_if_this_prints_the_connection_is_working)
                                )
                            )
                        )
                )
            }
        }
    }
}
