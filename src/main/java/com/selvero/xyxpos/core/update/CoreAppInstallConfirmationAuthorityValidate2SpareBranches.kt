package com.selvero.xyxpos.core.update

import android.content.Context
import android.os.Build

import com.selvero.xyxpos.core.data.shop.ShopDataScope
import com.selvero.xyxpos.core.data.sync.CoreSyncEnvironment
import com.selvero.xyxpos.core.data.sync.ShopSyncCredentialsStore
import com.selvero.xyxpos.core.log.CoreLogger
import com.selvero.xyxpos.setting.bean.printer.PrinterConfigDialogMode
import com.selvero.xyxpos.setting.bean.printer.PrinterConfigDialogUiState
import com.selvero.xyxpos.sync.MasterSlaveSyncManager
import com.selvero.xyxpos.sync.core.DeviceControlRequestContext
import com.selvero.xyxpos.sync.model.SyncLeaderFenceToken
import com.selvero.xyxpos.sync.model.SyncMasterState
import com.selvero.xyxpos.sync.order.OrderSyncTaskService
import com.selvero.xyxpos.sync.XLog


import com.selvero.xyxpos.sync.model.canHoldLeaderAuthority
import kotlin.coroutines.CoroutineContext
import kotlin.coroutines.coroutineContext

import kotlinx.coroutines.ensureActive


import org.json.JSONObject

import retrofit2.SyncLocalConfigPrefs

/**
 * The bodies the first commit kept in CoreAppInstallConfirmationAuthorityValidate2 besides runCase0
 * (which stands there): runCase1, a printer dialog's name prefill, has no caller in this build.
 * runCase2, the master-switch commit, stands as OrderSyncTaskService.commitMasterSwitchInternal in
 * ordersystem/device/MasterSwitchSteps.kt.
 */
internal class CoreAppInstallConfirmationAuthorityValidate2SpareBranches {

    internal fun runCase1(
        state: PrinterConfigDialogUiState,
        setUiState: (PrinterConfigDialogUiState) -> Unit,
        defaultName: String,
        showing: Boolean
    ) {
        // Prefill only a blank name in create mode while showing, leaving typed names alone.
        if (showing && state.mode == PrinterConfigDialogMode.CREATE && state.printerName.isBlank()) {
            setUiState(state.copy(printerName = defaultName))
        }
    }
}
