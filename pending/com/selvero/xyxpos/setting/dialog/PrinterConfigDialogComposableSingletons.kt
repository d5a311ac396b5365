/*
 * Holds composable-lambda singletons created when this file's facade class loads: each value wraps
 * one lambda-class instance, picked by its integer argument, in a ComposableLambdaImpl whose key
 * is the number in the value's name, with a leading underscore standing for a minus sign. Every
 * value passes false as the second argument, and the file-level suppression is what lets it use
 * the runtime's internal ComposableLambdaImpl type.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package com.selvero.xyxpos.setting.dialog

import androidx.compose.runtime.internal.ComposableLambdaImpl
import com.selvero.xyxpos.setting.`SettingScreenKt$$ExternalSyntheticLambda43`
import kotlin.coroutines.`CombinedContext$$ExternalSyntheticLambda0`

// Spare copy: the composable-lambda singletons the decompiled PrinterConfigDialog.kt held. Nothing
// reads them (the rebuilt dialogs compose their content directly); they stay in pending/ as a record.

@JvmField
val `_lambda$_1252168578`: ComposableLambdaImpl =
    ComposableLambdaImpl(-1252168578, false, `CombinedContext$$ExternalSyntheticLambda0`(3))

@JvmField
val `_lambda$_992514839`: ComposableLambdaImpl =
    ComposableLambdaImpl(-992514839, false, `CombinedContext$$ExternalSyntheticLambda0`(4))

@JvmField
val `lambda$2119120611`: ComposableLambdaImpl =
    ComposableLambdaImpl(2119120611, false, `CombinedContext$$ExternalSyntheticLambda0`(5))

/**
 * From here the block comes from the SettingScreenKt lambda class, with selectors 6 to 11 in
 * order.
 */
@JvmField
val `lambda$1869259063`: ComposableLambdaImpl =
    ComposableLambdaImpl(1869259063, false, `SettingScreenKt$$ExternalSyntheticLambda43`(6))

@JvmField
val `lambda$23143392`: ComposableLambdaImpl =
    ComposableLambdaImpl(23143392, false, `SettingScreenKt$$ExternalSyntheticLambda43`(7))

@JvmField
val `lambda$531426647`: ComposableLambdaImpl =
    ComposableLambdaImpl(531426647, false, `SettingScreenKt$$ExternalSyntheticLambda43`(8))

@JvmField
val `lambda$1758679009`: ComposableLambdaImpl =
    ComposableLambdaImpl(1758679009, false, `SettingScreenKt$$ExternalSyntheticLambda43`(9))

@JvmField
val `_lambda$_1955256351`: ComposableLambdaImpl =
    ComposableLambdaImpl(-1955256351, false, `SettingScreenKt$$ExternalSyntheticLambda43`(10))

@JvmField
val `lambda$1808343325`: ComposableLambdaImpl =
    ComposableLambdaImpl(1808343325, false, `SettingScreenKt$$ExternalSyntheticLambda43`(11))

/**
 * The CombinedContext lambda class resumes with selectors 6 to 8, after the 3 to 5 used above.
 */
@JvmField
val `_lambda$_1903648983`: ComposableLambdaImpl =
    ComposableLambdaImpl(-1903648983, false, `CombinedContext$$ExternalSyntheticLambda0`(6))

@JvmField
val `_lambda$_164282038`: ComposableLambdaImpl =
    ComposableLambdaImpl(-164282038, false, `CombinedContext$$ExternalSyntheticLambda0`(7))

val lambda733696949: ComposableLambdaImpl =
    ComposableLambdaImpl(-733696949, false, `CombinedContext$$ExternalSyntheticLambda0`(8))
