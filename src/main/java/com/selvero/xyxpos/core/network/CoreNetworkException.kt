/*
 * Carries a categorized network failure as an unchecked exception, keeping an optional code, a
 * business-rejection flag, raw server message and text, and display text.
 */
package com.selvero.xyxpos.core.network

import com.selvero.xyxpos.core.ui.text.CoreText

class CoreNetworkException(
    val errorType: CoreNetworkErrorType,
    override val message: String,
    cause: Throwable? = null,
    val code: Int? = null,
    val businessRejected: Boolean = false,
    val serverMessage: String? = null,
    val serverResponseText: String? = null,
    val userText: CoreText? = null
) : RuntimeException(message, cause)
