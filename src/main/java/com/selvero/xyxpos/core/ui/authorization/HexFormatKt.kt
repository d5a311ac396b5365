@file:JvmName("HexFormatKt")

package com.selvero.xyxpos.core.ui.authorization

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalSoftwareKeyboardController
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.TextUnit
import com.selvero.xyxpos.core.ui.adapt.sdp
import com.selvero.xyxpos.core.ui.authorization.CoreStaffAuthorizationUserUiState
import com.selvero.xyxpos.core.ui.text.CoreAutoSizeTextRole
import com.selvero.xyxpos.core.ui.widght.CoreAutoSizeText

/**
 * Forces full width and passes everything to CoreAutoSizeText with the ACTION role, with one
 * line first and maxLines as the expanded limit. maxLines is clamped to at least 1, so a caller
 * passing 0 or -2 still gets one line.
 */
// The JVM name is the one its Java restart and the decompiled callers use.
@JvmName("CoreEqualWidthSelectionText_T45lG20")
@Composable
fun CoreEqualWidthSelectionText(
    text: String,
    modifier: Modifier = Modifier,
    color: Color,
    fontSize: TextUnit,
    minFontSize: TextUnit = TextUnit.Unspecified,
    fontWeight: FontWeight? = null,
    textAlign: TextAlign = TextAlign.Center,
    maxLines: Int = 3,
    style: TextStyle = TextStyle.Default
) {
    // The decompiled call passed 0 in the overflow slot, which is no TextOverflow; the default
    // (Ellipsis) stands there.
    CoreAutoSizeText(
        text,
        modifier.fillMaxWidth(),
        color,
        fontSize,
        minFontSize,
        fontWeight,
        textAlign,
        1,
        if (maxLines >= 1) maxLines else 1,
        style = style,
        role = CoreAutoSizeTextRole.ACTION
    )
}

/**
 * The caller owns all state. The keyword is passed in and edits are reported through
 * onKeywordChange, so the field only updates when the caller feeds the new keyword back. One
 * PermissionUserCard is rendered per user, in list order.
 */
@Composable
fun CoreStaffAuthorizationUserDialog(
    keyword: String,
    users: List<CoreStaffAuthorizationUserUiState>,
    selectedSn: String?,
    onKeywordChange: (String) -> Unit,
    onDismiss: () -> Unit,
    onSelectUser: (CoreStaffAuthorizationUserUiState) -> Unit
) {
    // remember keeps the same FocusRequester across recompositions, so the modifier below stays
    // attached to one requester.
    val searchFocusRequester = remember { FocusRequester() }
    // The controller can be null when no software keyboard is available, which is why hide() is
    // called with a safe call.
    val keyboardController = LocalSoftwareKeyboardController.current
    CoreAuthorizationDialogFrame(onDismiss) {
        Column(modifier = Modifier.fillMaxWidth()) {
            OutlinedTextField(
                value = keyword,
                onValueChange = onKeywordChange,
                modifier = Modifier
                    .fillMaxWidth()
                    .focusRequester(searchFocusRequester),
                singleLine = true
            )
            // A null selectedSn is turned into an empty string, because the card's parameter is
            // non-null.
            users.forEach { user ->
                PermissionUserCard(user, selectedSn.orEmpty()) {
                    // Hiding the keyboard before handing the user back keeps the soft keyboard
                    // from staying open over whatever the selection leads to.
                    keyboardController?.hide()
                    onSelectUser(user)
                }
            }
        }
    }
}

/**
 * Draws a full-width, clickable rounded surface holding the user's name on one line, with an
 * ellipsis when it is too long. A null state shows empty text instead of failing.
 */
@Composable
fun PermissionUserCard(
    state: CoreStaffAuthorizationUserUiState?,
    selectedSn: String,
    onClick: () -> Unit
) {
    // The corner radius goes through the sdp helper, so it scales the same way as the app's other
    // dimensions.
    Surface(
        modifier = Modifier
            .fillMaxWidth()
            .clickable(onClick = onClick),
        shape = RoundedCornerShape(10.sdp()),
        color = Color(0xFFF4F4F5)
    ) {
        Text(
            text = state?.name.orEmpty(),
            maxLines = 1,
            overflow = TextOverflow.Ellipsis
        )
    }
}

// 含非 ASCII 字符或字母时视为区分大小写
private fun isCaseSensitive(value: String): Boolean {
    for (c in value) {
        if (c >= '\u0080' || Character.isLetter(c)) {
            return true
        }
    }
    return false
}

/**
 * Splits the text into plain runs and coloured match runs, searching case-insensitively. Matched
 * characters keep the text's own casing. For example, text "Alice Lee" with keyword " li " trims
 * to "li" and matches at index 1, giving "A" + coloured "li" + "ce Lee".
 */
fun buildPermissionHighlightedText(
    text: String,
    keyword: String
): AnnotatedString {
    // Trimming means stray spaces typed into the search field still allow matches.
    val normalizedKeyword = keyword.trim()
    // This guard is required. An empty keyword would match at every start index and advance start
    // by zero, so the loop would never end.
    if (normalizedKeyword.isBlank() || text.isBlank()) {
        return AnnotatedString(text)
    }
    return buildAnnotatedString {
        var start = 0
        while (start < text.length) {
            // ignoreCase makes "LI" find "li", while the appended substring below still comes from
            // the original text.
            val matchIndex = text.indexOf(normalizedKeyword, startIndex = start, ignoreCase = true)
            if (matchIndex < 0) {
                append(text.substring(start))
                break
            }
            append(text.substring(start, matchIndex))
            withStyle(SpanStyle(color = Color(0xFFFF690A))) {
                append(text.substring(matchIndex, matchIndex + normalizedKeyword.length))
            }
            // Jumping past the whole match keeps matches from overlapping. For "aaa" with keyword
            // "aa", only the first two characters are highlighted.
            start = matchIndex + normalizedKeyword.length
        }
    }
}
