/*
 * Classifies a printer as RECEIPT, LABEL or UNKNOWN from its product name, manufacturer and IEEE
 * 1284 device id. The id string is split into KEY:value fields. The declared command set is
 * checked first, then model names. The first matching branch of the when decides, so the order of
 * the branches matters.
 */
@file:JvmName("TuplesKt")

package com.selvero.xyxpos.core.print.model

import com.selvero.xyxpos.core.print.model.PrinterOutputType
import java.util.Locale

fun outputType(
    product: String?,
    manufacturer: String?,
    deviceId: String?
): PrinterOutputType {
    // For example, "MDL:RP80;CMD:ESC/POS" gives the keys MDL and CMD. A field with no colon, or
    // with a colon at index 0, is dropped. A repeated key keeps its last value.
    val fields = deviceId.orEmpty()
        .split(';')
        .mapNotNull { field ->
            val separator = field.indexOf(':')
            if (separator < 1) {
                null
            } else {
                field.substring(0, separator).trim().uppercase(Locale.ROOT) to field.substring(separator + 1).trim()
            }
        }
        .toMap()
    // CMD wins over COMMAND SET when both are present.
    val commands = fields["CMD"] ?: fields["COMMAND SET"]
    val identity = listOf(product, fields["MDL"], fields["MODEL"])
        .filterNotNull()
        .joinToString(" ")
        .uppercase(Locale.ROOT)
    val labelIdentity = Regex("""(?i)(?:\blabel\b|标签|標籤|\btspl2?\b)""").containsMatchIn(identity)
    return when {
        // These models are UNKNOWN whatever their command set says.
        Regex("""\bTM[ -]?(?:L90|L100)\b""").containsMatchIn(identity) -> PrinterOutputType.UNKNOWN
        // A TSPL set that also lists ESC, such as "TSPL,ESC", counts as mixed and is UNKNOWN.
        commands != null && Regex("""(?i)\bTSPL2?\b""").containsMatchIn(commands) ->
            if (Regex("""(?i)\bESC\b""").containsMatchIn(commands)) PrinterOutputType.UNKNOWN else PrinterOutputType.LABEL
        commands != null && Regex("""(?i)ESC[ /_-]?POS""").containsMatchIn(commands) ->
            if (labelIdentity) PrinterOutputType.UNKNOWN else PrinterOutputType.RECEIPT
        // Any other non-blank command set ends here as UNKNOWN, so the model-name rules below
        // apply only when there is no command set or a blank one.
        commands != null && commands.isNotBlank() -> PrinterOutputType.UNKNOWN
        Regex("""\bTSPL2?\b""").containsMatchIn(identity) -> PrinterOutputType.LABEL
        labelIdentity -> PrinterOutputType.UNKNOWN
        Regex("""\b(?:TM|EU)[ -]?(?:M30(?:II|III)?(?:-H|-S|-SL|-NT)?|T20(?:II|III|IV|X)?|T88(?:IV|V|VI|VII))\b""").containsMatchIn(identity) -> PrinterOutputType.RECEIPT
        Regex("""\bRP(?:80|802|803|804|807|808|809|811|815|820|850)\b""").containsMatchIn(identity) -> PrinterOutputType.RECEIPT
        Regex("""\b(?:XP[ -]?Q(?:200|800)|GP[ -]?(?:58130IIC|U80300I|L80250II))\b""").containsMatchIn(identity) -> PrinterOutputType.RECEIPT
        else -> {
            // The manufacturer is used only in this last rule.
            val combined = "$identity ${manufacturer.orEmpty()}".uppercase(Locale.ROOT)
            if (Regex("""\bRECEIPT\b|小票|ESC[ /_-]?POS|\bPOS[- ](?:58|80)\b|\bRP58\b""").containsMatchIn(combined)) PrinterOutputType.RECEIPT else PrinterOutputType.UNKNOWN
        }
    }
}
