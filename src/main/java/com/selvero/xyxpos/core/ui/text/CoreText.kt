package com.selvero.xyxpos.core.ui.text

/**
 * Text given either as a raw string or as a string resource with format arguments.
 */
sealed interface CoreText {
    data class Raw(val value: String) : CoreText
    /**
     * Arguments default to empty, so a resource without format arguments needs none passed.
     */
    data class Resource(val id: Int, val arguments: List<Any> = emptyList()) : CoreText
}
