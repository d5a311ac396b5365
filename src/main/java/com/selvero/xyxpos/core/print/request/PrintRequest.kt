package com.selvero.xyxpos.core.print.request

import com.alibaba.fastjson.JSONObject
import com.selvero.xyxpos.core.print.model.KdsPrintAction
import com.selvero.xyxpos.core.print.model.PrinterDocumentType
import com.selvero.xyxpos.core.print.model.PrinterSceneType

/**
 * One document to print. [payload] is the rendered text (a String) or its lines (a List); a
 * [targetPrinterId] sends it to that printer only, else the scene's bindings decide.
 */
data class PrintRequest(
    val requestId: String,
    val sceneType: PrinterSceneType,
    val documentType: PrinterDocumentType,
    val sourceId: String? = null,
    val copiesOverride: Int? = null,
    val kdsPrintAction: KdsPrintAction? = null,
    val payload: Any? = null,
    val targetPrinterId: Long? = null,
    val replacingDocumentId: String? = null,
) {
    companion object {
        /** The request stored in [json] (as the print queues write it), or null without one. */
        @JvmStatic
        fun readFrom(json: JSONObject): PrintRequest? = json.readFrom()
    }
}

/**
 * Reads the request fields the print queues store beside their task fields; null when there is
 * no request id. Unknown enum names read as UNKNOWN (scene and document) or no action.
 */
fun JSONObject.readFrom(): PrintRequest? {
    val requestId = getString("requestId")?.takeIf { it.isNotBlank() } ?: return null
    val documentType = getString("documentType")
        ?.let { name -> PrinterDocumentType.entries.firstOrNull { it.name == name } }
        ?: PrinterDocumentType.UNKNOWN
    val sceneType = getString("sceneType")
        ?.let { name -> PrinterSceneType.entries.firstOrNull { it.name == name } }
        ?: PrinterSceneType.UNKNOWN
    val payload: Any? = when (getString("payloadType")) {
        "STRING" -> getString("payload")
        "LINES" -> getJSONArray("payload")?.map { it?.toString() ?: "" }
        else -> null
    }
    return PrintRequest(
        requestId = requestId,
        sceneType = sceneType,
        documentType = documentType,
        sourceId = getString("sourceId"),
        copiesOverride = getInteger("copiesOverride"),
        kdsPrintAction = getString("kdsPrintAction")
            ?.let { name -> KdsPrintAction.entries.firstOrNull { it.name == name } },
        payload = payload,
        targetPrinterId = getLong("targetPrinterId"),
        replacingDocumentId = getString("replacingDocumentId"),
    )
}
