/*
 * Holds one captured pair and compares it by identity (===) against the shared
 * CoreAppUpdateManager.confirmation field, so a newer confirmation with equal contents is neither
 * matched nor cleared.
 */
package com.selvero.xyxpos.core.update

import kotlin.Pair
import kotlin.Unit

/** classId 为 0 时判断当前更新确认是否仍是给定确认项，否则在相同时清除当前确认。 */
class CoreAppPackageInstallerLambda1(
    val primary: Pair<*, *>,
    val classId: Int,
) : () -> Any {
    override fun invoke(): Any {
        when (classId) {
            0 -> return CoreAppUpdateManager.confirmation === primary
            else -> {
                if (CoreAppUpdateManager.confirmation === primary) {
                    CoreAppUpdateManager.confirmation = null
                }
                return Unit
            }
        }
    }
}
