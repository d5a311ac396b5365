/*
 * Exposes a composable password dialog that passes its text and its digit, delete, clear and
 * dismiss callbacks to CorePasswordInputDialog, mapping subtitle to prompt and passwordLength to
 * maxLength.
 */
package com.selvero.xyxpos.library.manager

import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier

import com.selvero.xyxpos.core.ui.dialog.CorePasswordInputDialog

/**
 * Holds no state and only groups the composable.
 */
object PasswordDialogManager {

    @Composable
    fun PasswordDialog(
        title: String,
        password: String,
        onDigitClick: (String) -> Unit,
        onDeleteClick: () -> Unit,
        onClearClick: () -> Unit,
        onDismiss: () -> Unit,
        modifier: Modifier = Modifier,
        subtitle: String,
        passwordLength: Int = 6, // 密码长度
        isMasked: Boolean = true, // 密码是否需要掩盖显示
        dismissOnBackPress: Boolean = true,
        dismissOnClickOutside: Boolean = true,
        hint: String? = null
    ) {
        // The password value comes in from the caller, and the callbacks send each digit, delete
        // or clear back out for the caller to apply.
        CorePasswordInputDialog(
            title = title,
            password = password,
            prompt = subtitle,
            maxLength = passwordLength,
            hint = hint,
            onDigitClick = onDigitClick,
            onDeleteClick = onDeleteClick,
            onClearClick = onClearClick,
            onDismiss = onDismiss,
        )
    }

}
