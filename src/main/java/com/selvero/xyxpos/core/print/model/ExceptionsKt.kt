/*
 * Builds the default scene bindings for a printer from its backend device type and output type.
 * bindings chooses the scene and the list of document types, and binding turns that list into one
 * PrinterSceneBinding. Each binding has dispatch policy ALL and holds one enabled, single-copy
 * rule per document type. Every id is derived from the shopId argument, which also fills the
 * binding's printerId.
 */
@file:JvmName("ExceptionsKt")

package com.selvero.xyxpos.core.print.model

import com.selvero.xyxpos.core.data.device.BackendDeviceType
import com.selvero.xyxpos.core.print.model.PrintDispatchPolicy
import com.selvero.xyxpos.core.print.model.PrinterDocumentRule
import com.selvero.xyxpos.core.print.model.PrinterDocumentType
import com.selvero.xyxpos.core.print.model.PrinterOutputType
import com.selvero.xyxpos.core.print.model.PrinterSceneBinding
import com.selvero.xyxpos.core.print.model.PrinterSceneType

public fun binding(
    shopId: Long,
    type: PrinterSceneType,
    documentTypes: List<PrinterDocumentType>,
): PrinterSceneBinding {
    // For example, shopId 5 and a type with ordinal 2 give (2 + 1) * 100 + 5 = 305. A shopId of 0
    // gives id 0 for the binding and for all of its rules.
    val bindingId = if (shopId == 0L) 0L else type.ordinal.plus(1) * 100L + shopId
    // Rule ids are bindingId + index + 10, so 305 gives 315, 316 and so on. Priority equals the
    // list position, so the first document type gets 0, the lowest value, and
    // CorePrintCoordinator.printersFor picks the lowest priority with minByOrNull.
    return PrinterSceneBinding(
        id = bindingId,
        printerId = shopId,
        sceneType = type,
        dispatchPolicy = PrintDispatchPolicy.ALL,
        rules = documentTypes.mapIndexed { index, documentType ->
            PrinterDocumentRule(
                id = if (bindingId == 0L) 0L else (bindingId + index + 10),
                bindingId = bindingId,
                documentType = documentType,
                enabled = true,
                copies = 1,
                priority = index,
            )
        },
    )
}

public fun bindings(
    shopId: Long,
    type: BackendDeviceType,
    output: PrinterOutputType,
): List<PrinterSceneBinding> {
    // Only RECEIPT and LABEL outputs can produce bindings; any other output type gives an empty
    // list.
    return when (output) {
        PrinterOutputType.RECEIPT -> when (type) {
            // A kitchen printer gets one KITCHEN-scene binding covering the kitchen tickets, the
            // cancel tickets and the two KDS goods documents.
            BackendDeviceType.KITCHEN_PRINTER -> listOf(
                binding(
                    shopId = shopId,
                    type = PrinterSceneType.KITCHEN,
                    documentTypes = listOf(
                        PrinterDocumentType.KITCHEN,
                        PrinterDocumentType.KITCHEN_CANCEL,
                        PrinterDocumentType.KITCHEN_DINNER_CANCEL,
                        PrinterDocumentType.KDS_SINGLE_GOODS,
                        PrinterDocumentType.KDS_GOODS_LIST,
                    ),
                ),
            )
            // A cashier gets the full set of ten cashier documents under the CASHIER scene.
            BackendDeviceType.CASHIER -> listOf(
                binding(
                    shopId = shopId,
                    type = PrinterSceneType.CASHIER,
                    documentTypes = listOf(
                        PrinterDocumentType.CUSTOMER,
                        PrinterDocumentType.BILL,
                        PrinterDocumentType.REFUND,
                        PrinterDocumentType.CANCEL,
                        PrinterDocumentType.PRE_CHECK,
                        PrinterDocumentType.HANDOVER,
                        PrinterDocumentType.TABLE_TRANSFER,
                        PrinterDocumentType.MERGE_ORDERS,
                        PrinterDocumentType.MEMBER_ACTION,
                        PrinterDocumentType.DINING_QUEUE,
                    ),
                ),
            )
            // Takeaway aggregation shares the CASHIER scene but keeps only the first five of the
            // cashier's document types.
            BackendDeviceType.TAKEAWAY_AGGREGATION -> listOf(
                binding(
                    shopId = shopId,
                    type = PrinterSceneType.CASHIER,
                    documentTypes = listOf(
                        PrinterDocumentType.CUSTOMER,
                        PrinterDocumentType.BILL,
                        PrinterDocumentType.REFUND,
                        PrinterDocumentType.CANCEL,
                        PrinterDocumentType.PRE_CHECK,
                    ),
                ),
            )
            // Both dining-queue device types print only dining-queue tickets, through the CASHIER
            // scene.
            BackendDeviceType.DINING_QUEUE_DEVICE, BackendDeviceType.DINING_QUEUE -> listOf(
                binding(
                    shopId = shopId,
                    type = PrinterSceneType.CASHIER,
                    documentTypes = listOf(
                        PrinterDocumentType.DINING_QUEUE,
                    ),
                ),
            )
            // Label and to-go tag printers, like every other device type, get no receipt bindings.
            BackendDeviceType.LABEL_PRINTER,
            BackendDeviceType.TOGO_TAG_PRINTER -> emptyList()
            else -> emptyList()
        }
        // A label output gets a LABEL-scene binding for goods labels only when the device type is
        // CASHIER.
        PrinterOutputType.LABEL -> if (type == BackendDeviceType.CASHIER) {
            listOf(
                binding(
                    shopId = shopId,
                    type = PrinterSceneType.LABEL,
                    documentTypes = listOf(PrinterDocumentType.LABEL_GOODS),
                ),
            )
        } else {
            emptyList()
        }
        else -> emptyList()
    }
}
