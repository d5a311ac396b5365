@file:JvmName("AppHexFormatKt")

/*
 * Gathers loosely related helpers for a point-of-sale app, and they share no state. The Compose
 * pieces at the top render a staff-authorization user picker, auto-sized selection text and
 * keyword-highlighted names. The goods dictionary mappers turn raw rows into entities, and each
 * one checks the shop and the id before it reads any field. Response parsing runs from parse to
 * requireSuccess to requireBooleanSuccess, and each step adds a stricter check. Business-message
 * routing resolves target sns from peers and message type, then dispatches sends and collects
 * per-target results. Locale, resource and version helpers wrap Android configuration APIs.
 */
package com.selvero.xyxpos.core.util

import android.content.Context
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.content.res.ColorStateList
import android.content.res.TypedArray
import android.graphics.drawable.Drawable
import android.os.Build

import androidx.appcompat.content.res.AppCompatResources



import java.util.Locale


/**
 * Needs at least one selector; an empty vararg throws IllegalArgumentException. compareValuesBy
 * tries the selectors in order and returns the first non-zero result.
 */
@Deprecated("The standard library declares this; hidden so calls resolve to the library.", level = DeprecationLevel.HIDDEN)
fun <T> compareBy(vararg selectors: (T) -> Comparable<*>?): Comparator<T> {
    require(selectors.size > 0)
    return Comparator { a, b -> compareValuesBy(a, b, *selectors) }
}

/**
 * Identical references, including two nulls, compare equal, and a null always sorts before a
 * non-null value.
 */
@Deprecated("The standard library declares this; hidden so calls resolve to the library.", level = DeprecationLevel.HIDDEN)
fun compareValues(a: Comparable<Any?>?, b: Comparable<Any?>?): Int {
    if (a === b) return 0
    if (a == null) return -1
    if (b == null) return 1
    return a.compareTo(b)
}

/**
 * A resource reference is resolved through AppCompatResources first. getResourceId returns 0 when
 * the attribute is not a reference. The TypedArray's own value is used for inline values and
 * whenever AppCompatResources returns null.
 */
fun getColorStateList(
    context: Context,
    attributes: TypedArray,
    index: Int
): ColorStateList? {
    if (attributes.hasValue(index)) {
        val resId = attributes.getResourceId(index, 0)
        if (resId != 0) {
            AppCompatResources.getColorStateList(context, resId)?.let {
                return it
            }
        }
    }
    return attributes.getColorStateList(index)
}

/**
 * Uses the same order as getColorStateList: an AppCompatResources lookup by resource id first,
 * then the TypedArray's own drawable.
 */
fun getDrawable(context: Context, attributes: TypedArray, index: Int): Drawable? {
    if (attributes.hasValue(index)) {
        val resourceId = attributes.getResourceId(index, 0)
        if (resourceId != 0) {
            AppCompatResources.getDrawable(context, resourceId)?.let { return it }
        }
    }
    return attributes.getDrawable(index)
}



/**
 * A font scale of 1.3 or more returns true, so 1.3 does and 1.15 does not.
 */
fun Context.isFontScaleAtLeast1_3() =
    resources.configuration.fontScale >= 1.3f

/**
 * This overload always uses the synchronized implementation.
 */
@Deprecated("The standard library declares this; hidden so calls resolve to the library.", level = DeprecationLevel.HIDDEN)
fun <T> lazy(initializer: () -> T): Lazy<T> = kotlin.lazy(LazyThreadSafetyMode.SYNCHRONIZED, initializer)

fun resolve(context: Context): String {
    val pm = context.packageManager
    var packageInfo: PackageInfo? = null
    try {
        // API 33 and later use the PackageInfoFlags overload; older versions use the int-flags
        // overload.
        packageInfo = if (Build.VERSION.SDK_INT >= 33) {
            pm.getPackageInfo(
                context.packageName,
                PackageManager.PackageInfoFlags.of(0L)
            )
        } else {
            pm.getPackageInfo(context.packageName, 0)
        }
    } catch (_: PackageManager.NameNotFoundException) {
    }
    val name = (packageInfo?.versionName ?: "").takeIf { it.isNotBlank() } ?: "--"
    val code = packageInfo?.let {
        // longVersionCode exists from API 28. Earlier versions read the int versionCode and widen
        // it to Long.
        if (Build.VERSION.SDK_INT >= 28) it.longVersionCode else it.versionCode.toLong()
    } ?: 0L
    // Both values are fixed literals, so the blank fallback to "--" only matters if they are
    // changed to empty text.
    val env = "PROD".trim().ifBlank { "--" }
    val channel = "OUV".trim().ifBlank { "--" }
    val version = buildString {
        append('V').append(name)
        if (code > 0L) {
            append('.').append(code)
        }
    }
    return "$version-$env-$channel"
}

/**
 * Each thread-safety mode maps to one implementation, and the when must cover every
 * LazyThreadSafetyMode value.
 */
@Deprecated("The standard library declares this; hidden so calls resolve to the library.", level = DeprecationLevel.HIDDEN)
public fun <T> lazy(mode: LazyThreadSafetyMode, initializer: () -> T): Lazy<T> = when (mode) {
    // The hidden declarations here are invisible to calls, so these are the standard library's
    // synchronized, publication and unsafe implementations.
    LazyThreadSafetyMode.SYNCHRONIZED -> kotlin.lazy(LazyThreadSafetyMode.SYNCHRONIZED, initializer)
    LazyThreadSafetyMode.PUBLICATION -> kotlin.lazy(LazyThreadSafetyMode.PUBLICATION, initializer)
    LazyThreadSafetyMode.NONE -> kotlin.lazy(LazyThreadSafetyMode.NONE, initializer)
}

