/*
 * Shows this device's link to a master device while it is being activated. MasterConnectionScreen
 * collects connectivity, master-connection, local-host, directory-revision and shop-binding state,
 * and reloads a MasterConnectionUiState whenever any of them changes. It then places
 * MasterConnectionPanel inside ActivationScreen. The panel shows one of three views in order of
 * precedence: the mandatory update panel, the self-selection panel from MasterSelectionPanel, or a
 * progress panel whose text depends on whether versions are blocked.
 */
package com.selvero.xyxpos.ordersystem.device

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.selvero.xyxpos.core.data.order.OrderSyncBridge
import com.selvero.xyxpos.core.data.shop.ShopDataScope
import com.selvero.xyxpos.core.device.CoreDeviceDirectory
import com.selvero.xyxpos.core.device.CoreMasterConnection
import com.selvero.xyxpos.core.device.CoreMasterConnectionState
import com.selvero.xyxpos.core.network.CoreConnectivityMonitor
import com.selvero.xyxpos.core.network.CoreSubnetScan
import com.selvero.xyxpos.core.ui.adapt.sdp
import com.selvero.xyxpos.core.ui.adapt.sdpAtLeast
import com.selvero.xyxpos.core.ui.adapt.sspAtLeast
import com.selvero.xyxpos.core.ui.device.CoreConnectionProgressContent
import com.selvero.xyxpos.core.ui.device.CoreConnectionProgressPanel
import com.selvero.xyxpos.core.ui.device.CoreMandatoryUpdatePanel
import com.selvero.xyxpos.core.util.DeviceIdentifierUtils
import com.selvero.xyxpos.ordersystem.activation.ActivationImportState
import com.selvero.xyxpos.ordersystem.activation.ActivationScreen
import com.selvero.xyxpos.ordersystem.activation.ActivationUiState
import com.selvero.xyxpos.ordersystem.advertisement.R
import com.selvero.xyxpos.core.ui.effect.CoreLaunchedEffect

@Composable
fun MasterConnectionPanel(
    state: CoreMasterConnectionState,
    requiresMasterSelection: Boolean,
    isThisDeviceHost: Boolean,
    onSetNew: () -> Unit,
    onConfirmLocalMaster: () -> Unit
) {
    // The mandatory update panel takes precedence. Its reset action is offered only during master
    // selection.
    if (state.requiresAppUpdate) {
        // Passing null instead of onSetNew removes the reset action whenever the device is not
        // choosing a master.
        CoreMandatoryUpdatePanel(
            state,
            if (requiresMasterSelection) onSetNew else null
        )
        // The early return keeps the update panel as the only content, so no title or progress
        // view is built under it.
        return
    }
    // Self-selection is offered only when versions match and this device may become master.
    if (requiresMasterSelection && !state.versionBlocked && isThisDeviceHost) {
        // Reaching this line needs all three conditions, so a version mismatch always falls
        // through to the progress panel with its mismatch text.
        MasterSelectionPanel(onConfirmLocalMaster = onConfirmLocalMaster)
        return
    }
    val title = stringResource(
        when {
            // Version mismatch is checked first, so it overrides every other title.
            state.versionBlocked -> R.string.core_master_version_mismatch
            requiresMasterSelection && isThisDeviceHost -> R.string.core_master_select_title
            else -> R.string.core_master_connecting
        }
    )
    val hint = stringResource(
        if (state.versionBlocked) R.string.core_master_version_update_hint
        else R.string.core_master_network_hint
    )
    // When versions are blocked, both versions are shown, with blanks replaced by "--". For
    // example, localVersion "" and masterVersion null become "--" and "--", because orEmpty turns
    // null into "" before ifBlank applies.
    val source = if (state.versionBlocked) {
        stringResource(
            R.string.core_master_versions_format,
            state.localVersion.ifBlank { "--" },
            state.masterVersion.orEmpty().ifBlank { "--" }
        )
    } else {
        stringResource(R.string.core_master_source_hint)
    }
    // The progress indicator is hidden only while versions are blocked.
    CoreConnectionProgressPanel(
        title = title,
        hint = hint,
        source = source,
        showProgress = !state.versionBlocked,
        progressContent = if (requiresMasterSelection) {
            { CoreConnectionProgressContent(onSetNew, state) }
        } else {
            // Without master selection there is no progress content, so the onSetNew action is not
            // reachable from this panel.
            null
        },
    )
}

@Composable
fun MasterConnectionScreen(
    showProvisioningView: Boolean,
    onSetNew: () -> Unit,
) {
    val context = LocalContext.current
    val connectivity by CoreConnectivityMonitor.state.collectAsStateWithLifecycle()
    // Stays "--" when no local IP is found.
    val localIpAddress by produceState("--", context) {
        // A null IP leaves the initial "--" in place. The producer is keyed on context, so it runs
        // again only when context changes.
        CoreSubnetScan.localIp(context)?.let { ip ->
            value = ip
        }
    }
    val connection by CoreMasterConnection.state.collectAsStateWithLifecycle()
    val localMasterReady by OrderSyncBridge.localHostState.collectAsStateWithLifecycle()
    val masterDirectoryRevision by CoreDeviceDirectory.revision.collectAsStateWithLifecycle()
    // bindingGeneration is a key both for the remembered state and for the reload effect below.
    val bindingGeneration by ShopDataScope.bindingGenerationState.collectAsStateWithLifecycle()
    // A new binding generation resets the state, so a previous shop's selection is not shown.
    val uiState = remember(context, showProvisioningView, bindingGeneration) {
        // The default state is shown until the effect below finishes its first load.
        mutableStateOf(MasterConnectionUiState())
    }
    // The keys are spread as varargs, so a change in any one of these six values relaunches the
    // effect and reloads the state.
    CoreLaunchedEffect(
        *arrayOf<Any?>(
            context,
            showProvisioningView,
            connection,
            localMasterReady,
            masterDirectoryRevision,
            bindingGeneration
        )
    ) {
        // The loaded state replaces the previous one as a whole, instead of being merged into it.
        uiState.value = loadMasterConnectionUiState(context, showProvisioningView, connection)
    }
    // Only a device that has positively reported it is not the local host may pick itself as master.
    val localMasterConfirmationRequired = localMasterReady == false &&
        !connection.versionBlocked &&
        uiState.value.requiresMasterSelection
    // The select-title also requires showProvisioningView, so outside provisioning the title reads
    // "connecting" even when confirmation would otherwise be required.
    val connectingTitle = stringResource(
        when {
            connection.versionBlocked -> R.string.core_master_version_mismatch
            showProvisioningView && localMasterConfirmationRequired -> R.string.core_master_select_title
            else -> R.string.core_master_connecting
        }
    )
    // An unknown connectivity state is shown as disconnected.
    ActivationScreen(
        ActivationUiState(
            importState = ActivationImportState(
                connectingTitle,
                null
            )
        ),
        DeviceIdentifierUtils.cachedDeviceSn().ifBlank { "--" },
        localIpAddress,
        connectivity.connected == true,
        {},
        {},
        onResetInitialization = { DeviceConnectionRetry(context) },
    ) {
        // The provisioning flag fills requiresMasterSelection, and the local-master confirmation
        // fills isThisDeviceHost.
        MasterConnectionPanel(
            connection,
            showProvisioningView,
            localMasterConfirmationRequired,
            onSetNew,
            onConfirmLocalMaster = { DeviceMasterSwitchCoordinator.confirmLocalMaster(context) }
        )
    }
}

/**
 * Shows one full-width, centred column with a title and a single button, which hands the choice to
 * onConfirmLocalMaster.
 */
@Composable
fun MasterSelectionPanel(
    onConfirmLocalMaster: () -> Unit,
) {
    // Horizontal padding keeps the content off the screen edges, and the 40-unit spacing separates
    // the title from the button.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = sdp(24)),
        verticalArrangement = Arrangement.spacedBy(sdp(40)),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Text(
            text = stringResource(R.string.core_master_select_title),
            color = Color.White,
            fontSize = sspAtLeast(28f, 44),
            fontWeight = FontWeight.Medium,
            textAlign = TextAlign.Center,
            lineHeight = sspAtLeast(38f, 60),
        )
        // The width is capped at 840 units so the button does not stretch across wide screens, and
        // a minimum height keeps it large enough to tap.
        Button(
            onClick = onConfirmLocalMaster,
            modifier = Modifier
                .widthIn(max = sdp(840))
                .heightIn(min = sdpAtLeast(64f, 88)),
            shape = RoundedCornerShape(sdp(100)),
            colors = ButtonDefaults.buttonColors(
                containerColor = Color(0xFFFF5C00),
                contentColor = Color.White,
            ),
            contentPadding = PaddingValues(horizontal = sdp(40f), vertical = sdp(20f)),
        ) {
            // The button label comes from buttonLabel rather than from a string in this panel.
            buttonLabel()
        }
    }
}
