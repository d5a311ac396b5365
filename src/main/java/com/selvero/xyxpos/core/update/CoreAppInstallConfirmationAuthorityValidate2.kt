/*
 * Revalidates one install record against its update source, throwing IllegalStateException with a
 * code when the confirmation may not go on. With showing true the stored record must equal it
 * exactly and be WAITING_USER, and the private APK file is verified too; with showing false only
 * the active session must match, and a mismatch returns quietly. Checks run in a fixed order:
 * record, scope, state, installed version, source currency, target, then the record again.
 */
package com.selvero.xyxpos.core.update

import android.content.Context
import android.os.Build

import com.selvero.xyxpos.core.log.CoreLogger

import kotlin.coroutines.coroutineContext

import kotlinx.coroutines.ensureActive

/**
 * Revalidates a pending install confirmation (runCase0). The first commit kept three more bodies in
 * this class (a master-switch commit check, a printer-name prefill, the master-switch snapshot);
 * nothing here constructs them and they stand in CoreAppInstallConfirmationAuthorityValidate2SpareBranches.
 */
internal class CoreAppInstallConfirmationAuthorityValidate2 {

    suspend fun runCase0(
        context: Context,
        record: CoreAppInstallRecord,
        source: CoreAppUpdateSource,
        showing: Boolean
    ) {
        val manager = CoreAppUpdateManager
        val requireCurrent = source.requireCurrent
        if (showing) {
            if (manager.read(context) != record) {
                throw IllegalStateException("APP_UPDATE_INSTALL_RECORD_REPLACED")
            }
        } else if (!CoreAppInstallConfirmationAuthority.sameActiveSession(context, record)) {
            // In watch mode a replaced or finished session is not an error.
            return
        }
        val version = record.version
        val state = record.state
        if (record.scope != source.resumeScope) {
            throw IllegalStateException("APP_UPDATE_INSTALL_SCOPE_CHANGED")
        }
        // Showing requires WAITING_USER, while watching also accepts SUBMITTED.
        val waiting =
            if (showing) state == CoreAppInstallState.WAITING_USER
            else state in CoreAppInstallConfirmationAuthority.active
        if (!waiting) {
            throw IllegalStateException("APP_UPDATE_INSTALL_NOT_WAITING")
        }
        val packageInfo = context.packageManager.getPackageInfo(context.packageName, 0)
        // longVersionCode exists only from API 28, so older devices widen the int versionCode.
        val code =
            if (Build.VERSION.SDK_INT >= 28) packageInfo.longVersionCode
            else packageInfo.versionCode.toLong()
        // For example, versionName 2.1 with code 57 is passed as "2.1.57" together with the
        // record's version.
        if (!RxJavaPlugins.isNewAppVersion("${packageInfo.versionName}.$code", version)) {
            throw IllegalStateException("APP_UPDATE_INSTALL_ALREADY_OBSOLETE")
        }
        // Checked only after the cheap local checks.
        requireCurrent()
        if (showing) {
            val file = CoreAppUpdateManager.requirePrivatePath(context, record)
            MultipartBody.Builder(context, 0).verifyDeferred(record.info(source), file)
        }
        try {
            source.validateTarget?.invoke(
                record.packageName,
                version,
                record.length,
                record.sha256
            )
        } catch (error: Exception) {
            // Rethrows cancellation instead of treating it as a validation failure.
            coroutineContext.ensureActive()
            requireCurrent()
            // In watch mode other failures are only logged and the session is kept.
            if (showing || error is CoreAppUpdateTargetChangedException) {
                throw error
            }
            CoreLogger.e(
                "CoreAppUpdate",
                "待确认会话的目标复核本轮未完成，保留原会话等待下一真实事件 record=${record.json()}",
                error
            )
        }
        // Checked again because the source may have gone stale during the awaited validation.
        requireCurrent()
        if (showing) {
            if (manager.read(context) != record) {
                throw IllegalStateException("APP_UPDATE_INSTALL_RECORD_REPLACED")
            }
        } else {
            CoreAppInstallConfirmationAuthority.sameActiveSession(context, record)
        }
    }
}
