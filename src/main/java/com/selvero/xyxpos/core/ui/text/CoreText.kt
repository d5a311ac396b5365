/*
 * Models text as either a literal string or a string resource id with format arguments. It
 * resolves the text to a String inside composition through stringResource, or outside composition
 * with a Context. Both resolvers walk the arguments recursively, so an argument can itself be a
 * CoreText.
 */
package com.selvero.xyxpos.core.ui.text

import android.content.Context
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource

/**
 * Text given either as a raw string or as a string resource with format arguments.
 */
sealed interface CoreText {
    data class Raw(val value: String) : CoreText
    data class Resource(val id: Int, val arguments: List<Any> = emptyList()) : CoreText
}

@Composable
fun CoreText.resolve(): String {
    return when (this) {
        is CoreText.Raw -> value
        is CoreText.Resource -> {
            // Nested CoreText arguments are resolved first, so they are formatted as their text
            // rather than as the object's toString().
            val resolvedArguments = arguments.map { argument ->
                when (argument) {
                    is CoreText -> argument.resolve()
                    null -> ""
                    else -> argument
                }
            }.toTypedArray()
            stringResource(id, *resolvedArguments)
        }
    }
}

fun CoreText.resolve(context: Context): String {
    return when (this) {
        is CoreText.Raw -> value
        is CoreText.Resource -> {
            val resolvedArguments = arguments
                .map { argument ->
                    when (argument) {
                        is CoreText -> argument.resolve(context)
                        null -> ""
                        else -> argument
                    }
                }
                .toTypedArray()
            // Resolves the same way as the composable overload, for callers that have a Context
            // but no composition.
            context.getString(id, *resolvedArguments)
        }
    }
}
