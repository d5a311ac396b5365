/*
 * Permission predicate chosen by id. Id 0 asks the activity whether the permission is allowed
 * before login; any other id asks whether it uses device-settings authorization.
 */
package com.selvero.xyxpos.core.base

private class BasePosActivityAuthorizationFilter(
    private val activity: BasePosActivity,
    private val id: Int,
) : Function1<String, Boolean> {
    operator override fun invoke(permission: String): Boolean =
        when (id) {
            0 -> activity.allowsAuthorizationBeforeLogin(permission)
            else -> activity.usesDeviceSettingsAuthorization(permission)
        }
}
