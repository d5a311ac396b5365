package com.selvero.xyxpos.core.network

import com.selvero.xyxpos.core.ui.text.CoreText

/**
 * The backend answered but refused the request (code other than success); [userText] is shown
 * instead of the server message when set.
 */
class CoreApiBusinessException(
    code: Int,
    override val message: String,
    resource: CoreText.Resource?,
) : RuntimeException(message) {
    @JvmField
    val businessCode: Int = code

    @JvmField
    val userText: CoreText? = resource
}
