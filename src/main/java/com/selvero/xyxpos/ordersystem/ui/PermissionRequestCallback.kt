/*
 * Receives runtime-permission results for PermissionActivity and advances its request chain by
 * stage. A fully granted PRIMARY request checks the storage permissions and, if any are missing,
 * requests them with a new STORAGE-stage callback. A fully granted STORAGE request then opens
 * all-files settings on API 30+ when that access is missing, and otherwise tries to finish. SINGLE
 * results just refresh and try to finish. Every result refreshes the activity's permission list,
 * and SINGLE or STORAGE denials flagged doNotAskAgain open the permission settings.
 */
package com.selvero.xyxpos.ordersystem.ui

import android.os.Build

import com.selvero.xyxpos.core.log.CoreLogger

import com.selvero.xyxpos.ad.data.Okio

/**
 * The stage tells the callback which request produced the result, and so which step comes next.
 */
internal enum class PermissionRequestStage {
    SINGLE,
    PRIMARY,
    STORAGE
}

internal class PermissionRequestCallback(
    private val activity: PermissionActivity,
    val stage: PermissionRequestStage
) : Okio.RuntimePermissionRequestCallback {
    override fun onGranted(permissions: List<String>, allGranted: Boolean) {
        when (stage) {
            PermissionRequestStage.PRIMARY -> {
                CoreLogger.i(
                    "PermissionActivity",
                    "request primary granted permissions=$permissions, allGranted=$allGranted"
                )
                activity.refreshPermissionState(activity)
                // A partial primary grant stops the chain here; the refreshed list shows what is
                // still missing.
                if (allGranted) {
                    val storagePermissions = Okio.getStoragePermissions()
                    val storageGranted = Okio.areGranted(activity, storagePermissions)
                    CoreLogger.i(
                        "PermissionActivity",
                        "request storage permissions check permissions=$storagePermissions, allGranted=$storageGranted"
                    )
                    if (storageGranted) {
                        activity.refreshPermissionState(activity)
                        activity.refreshPermissionState(activity)
                        // Storage permissions are enough below API 30; from API 30 on, all-files
                        // access must also be granted before completion is attempted.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R && !Okio.canManageAllFiles()) {
                            activity.openFileAccessSettings()
                        } else {
                            activity.completePermissionRequestIfReady()
                        }
                    } else {
                        // Chains the next request from inside this callback, so storage is asked
                        // for only after every primary permission has been granted.
                        Okio.requestRuntimePermissions(
                            activity,
                            storagePermissions,
                            PermissionRequestCallback(
                                activity,
                                PermissionRequestStage.STORAGE
                            )
                        )
                    }
                }
            }

            PermissionRequestStage.STORAGE -> {
                CoreLogger.i(
                    "PermissionActivity",
                    "request storage granted permissions=$permissions, allGranted=$allGranted"
                )
                activity.refreshPermissionState(activity)
                if (allGranted) {
                    activity.refreshPermissionState(activity)
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R && !Okio.canManageAllFiles()) {
                        activity.openFileAccessSettings()
                    } else {
                        activity.completePermissionRequestIfReady()
                    }
                }
            }

            PermissionRequestStage.SINGLE -> {
                activity.refreshPermissionState(activity)
                activity.completePermissionRequestIfReady()
            }
        }
    }

    override fun onDenied(
        permissions: List<String>,
        doNotAskAgain: Boolean
    ) {
        when (stage) {
            // A primary denial only refreshes the list, even with doNotAskAgain; settings are
            // reached through the page's settings action.
            PermissionRequestStage.PRIMARY -> {
                CoreLogger.w(
                    "PermissionActivity",
                    "request primary denied permissions=$permissions, doNotAskAgain=$doNotAskAgain"
                )
                activity.refreshPermissionState(activity)
            }

            PermissionRequestStage.STORAGE -> {
                val denied = permissions
                CoreLogger.w(
                    "PermissionActivity",
                    "request storage denied permissions=$denied, doNotAskAgain=$doNotAskAgain"
                )
                activity.refreshPermissionState(activity)
                // Once the system stops showing the dialog, opening settings is the only way left
                // to grant the denied permissions.
                if (doNotAskAgain) {
                    Okio.openRuntimePermissionSettings(activity, denied)
                }
            }

            PermissionRequestStage.SINGLE -> {
                CoreLogger.w(
                    "PermissionActivity",
                    "permission denied permissions=$permissions doNotAskAgain=$doNotAskAgain"
                )
                activity.refreshPermissionState(activity)
                if (doNotAskAgain) {
                    Okio.openRuntimePermissionSettings(activity, permissions)
                }
            }
        }
    }
}
