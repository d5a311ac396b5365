/*
 * A TextFieldValue change callback that passes each edit through normalizeManagedTextInput, given
 * the previous and new text. The two public constructors select the mode. In mode 0 the normalized
 * value is written back first, then the text is reported. In mode 1 the normalized text is
 * transformed, and only the transformed value is written back. The private textHandler returns
 * Any?, so it can hold either a String consumer or a String transform.
 */
package com.selvero.xyxpos.core.ui.widght

import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.TextRange
import androidx.compose.ui.text.input.TextFieldValue

class ManagedTextInputHandler private constructor(
    private val classId: Int,
    private val value: TextFieldValue,
    private val onValueChange: (TextFieldValue) -> Unit,
    private val textHandler: (String) -> Any?
) : (TextFieldValue) -> Unit {
    /** 先回写规范化后的输入值，再把规范化后的文本交给 [onTextChange]。 */
    constructor(
        value: TextFieldValue,
        onValueChange: (TextFieldValue) -> Unit,
        onTextChange: (String) -> Unit
    ) : this(
        classId = 0,
        value = value,
        onValueChange = onValueChange,
        textHandler = onTextChange
    )

    /** 规范化后的文本再经 [transformText] 处理，之后才回写输入值。 */
    constructor(
        transformText: (String) -> String,
        value: TextFieldValue,
        onValueChange: (TextFieldValue) -> Unit
    ) : this(
        classId = 1,
        value = value,
        onValueChange = onValueChange,
        textHandler = transformText
    )

    override fun invoke(newValue: TextFieldValue) {
        // The previous text comes from the value captured at construction. A handler built for an
        // older value compares against stale text.
        val previousText = value.annotatedString.text
        val rawText = newValue.annotatedString.text
        when (classId) {
            0 -> {
                val normalizedText = normalizeManagedTextInput(previousText, rawText)
                // 文本被改写时光标移到末尾
                val normalizedValue = if (normalizedText != rawText) {
                    // The rebuilt value carries no composition range.
                    TextFieldValue(
                        text = normalizedText,
                        selection = TextRange(normalizedText.length)
                    )
                } else {
                    // If normalization left the text unchanged, newValue is kept whole, including
                    // its selection and composition.
                    newValue
                }
                onValueChange(normalizedValue)
                // The callback order is fixed: the field value is updated before the text handler
                // sees the text.
                textHandler(normalizedText)
            }
            else -> {
                val selection = newValue.selection
                // The cast holds only for the second constructor, whose transform returns a
                // String.
                val transformedText = textHandler(normalizeManagedTextInput(previousText, rawText)) as String
                var result = newValue
                // The comparison is against the raw text, so a change made by normalization alone
                // also produces a new value.
                if (transformedText != rawText) {
                    // 保留原选区，但不超出新文本长度
                    val length = transformedText.length
                    // For example, if "abcdef" with the cursor at 6 becomes "abc", both ends clamp
                    // to 3. A selection that already lies within the new length is kept as is.
                    val start = if (selection.start > length) length else selection.start
                    val end = if (selection.end > length) length else selection.end
                    result = TextFieldValue(
                        AnnotatedString(transformedText),
                        TextRange(start, end),
                        newValue.composition
                    )
                }
                onValueChange(result)
            }
        }
    }
}
