/*
 * Immutable value holding a user's name, avatar text, two avatar colors and a nullable avatar URL,
 * with data-class equality and copy.
 */
package com.selvero.xyxpos.login

import androidx.compose.ui.graphics.Color

data class LoginUserUiState(
    val name: String,
    val avatarText: String,
    val avatarStartColor: Color,
    val avatarEndColor: Color,
    val avatarUrl: String?
)
