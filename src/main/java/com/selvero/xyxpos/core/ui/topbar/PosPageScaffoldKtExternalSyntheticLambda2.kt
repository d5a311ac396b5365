/*
 * Holds every argument of a PosTopBar call, namely state, action callback, modifier, compact flag,
 * extra content and main content, and replays that call when invoked, whatever the class id.
 */
package com.selvero.xyxpos.core.ui.topbar

import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier

class PosPageScaffoldKtExternalSyntheticLambda2(
    state: PosTopBarState,
    callback: Function1<*, *>,
    modifier: Modifier,
    compact: Boolean,
    extraContent: Function2<*, *, *>,
    content: @Composable () -> Unit,
    changed: Int,
    classId: Int
) {
    @JvmField val `$r8$classId`: Int = classId
    @JvmField val `f$0`: PosTopBarState = state
    @JvmField val `f$1`: Function1<*, *> = callback
    @JvmField val `f$2`: Modifier = modifier
    @JvmField val `f$3`: Boolean = compact
    @JvmField val `f$4`: Function2<*, *, *> = extraContent
    @JvmField val `f$5`: @Composable () -> Unit = content

    @Suppress("UNCHECKED_CAST")
    @Composable
    operator fun invoke() {
        when (`$r8$classId`) {
            0 -> {
                PosTopBar(`f$0`, `f$1` as (PosTopBarAction) -> Unit, `f$2`, `f$3`, `f$4` as @Composable () -> String?, `f$5`)
            }
            else -> {
                PosTopBar(`f$0`, `f$1` as (PosTopBarAction) -> Unit, `f$2`, `f$3`, `f$4` as @Composable () -> String?, `f$5`)
            }
        }
    }
}
