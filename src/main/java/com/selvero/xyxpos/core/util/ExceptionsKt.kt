/*
 * Standalone top-level helpers with no shared state cover stack-trace text, clearing and printing
 * array ranges, theme-attribute lookup, character comparison and radix checking. resolveOrThrow is
 * built on resolve, and the other helpers stand alone.
 */
@file:JvmName("AppExceptionsKt")

package com.selvero.xyxpos.core.util

import android.content.Context
import android.util.TypedValue



import java.io.PrintWriter
import java.io.StringWriter







/**
 * printStackTrace writes the full trace, causes included, into the in-memory StringWriter, and the
 * flush makes sure all of it is there before it is read.
 */
public fun stackTraceToString(e: Throwable): String {
    val sw = StringWriter()
    val writer = PrintWriter(sw)
    e.printStackTrace(writer)
    writer.flush()
    return sw.toString()
}

@Deprecated("The standard library declares this; hidden so calls resolve to the library.", level = DeprecationLevel.HIDDEN)
public fun Throwable.addSuppressed(exception: Throwable) {
    // Java's addSuppressed throws IllegalArgumentException when an exception suppresses itself, so
    // that case is skipped here.
    if (this !== exception) {
        // The app's minimum SDK has Throwable.addSuppressed, so the reflective pre-19 path of the
        // standard library's internals is never taken.
        (this as java.lang.Throwable).addSuppressed(exception)
    }
}

/**
 * The range is from inclusive and to exclusive, so when from is not below to nothing is cleared.
 */
public fun resetRange(
    from: Int,
    to: Int,
    array: Array<Any?>,
) {
    for (index in from until to) {
        array[index] = null
    }
}

public fun subarrayContentToString(
    array: Array<out Any?>,
    offset: Int,
    length: Int,
    thisCollection: AbstractMutableList<*>,
): String {
    // This is only a starting capacity: a length of 4 reserves 14 characters, and the builder
    // grows past that when needed.
    val sb = StringBuilder(length * 3 + 2)
    sb.append("[")
    for (i in 0 until length) {
        if (i > 0) {
            sb.append(", ")
        }
        val element = array[offset + i]
        // The identity check prints a placeholder for a list that contains itself, so printing
        // never recurses into it.
        if (element === thisCollection) {
            sb.append("(this Collection)")
        } else {
            sb.append(element)
        }
    }
    sb.append("]")
    return sb.toString()
}

public fun resolve(context: Context, attribute: Int): TypedValue? {
    val value = TypedValue()
    return if (context.theme.resolveAttribute(attribute, value, true)) value else null
}

public fun resolveOrThrow(
    context: Context,
    attr: Int,
    errorMessageName: String,
): Int {
    val resolvedValue = resolve(context, attr)
    if (resolvedValue == null) {
        throw IllegalArgumentException(
            String.format(
                "%1\$s requires a value for the %2\$s attribute to be set in your app theme. You can either set the attribute in your theme or update your theme to inherit from Theme.MaterialComponents (or a descendant).",
                errorMessageName,
                context.getResources().getResourceName(attr),
            )
        )
    }
    return resolvedValue.data
}

public fun equals(c1: Char, c2: Char, ignoreCase: Boolean): Boolean {
    if (c1 == c2) {
        return true
    }
    if (!ignoreCase) {
        return false
    }
    val u1 = c1.uppercaseChar()
    val u2 = c2.uppercaseChar()
    if (u1 == u2) {
        return true
    }
    // The lowercase check also matches characters whose uppercase forms differ but whose lowercase
    // forms are the same.
    return u1.lowercaseChar() == u2.lowercaseChar()
}

public fun isWhitespace(c: Char): Boolean {
    return Character.isWhitespace(c) || Character.isSpaceChar(c)
}

public fun checkRadix(radix: Int) {
    if (radix !in 2..36) {
        throw IllegalArgumentException("radix $radix was not in valid range ${2..36}")
    }
}
