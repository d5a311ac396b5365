/*
 * One callback object takes two arguments, and an integer kind set at construction, together with
 * two captured values, picks one of thirty bodies to run. Many kinds treat the arguments as a
 * Compose Composer and a changed-flags Int. These either draw a piece of UI (the activity root, a
 * dialog, a staff row, master-connection screens, the activation screen) or forward the captures
 * to a named composable. Most other kinds are failure handlers: they take a step name, domain or
 * order id plus an Exception, record or log the failure, and sometimes re-check a scope
 * afterwards. Kind 4 imports a master handoff snapshot into the key-value table behind a one-time
 * marker key, and kinds 5 and 25 chain another handler before a follow-up action.
 */
package com.selvero.xyxpos.core.base

import com.selvero.xyxpos.core.ui.authorization.buildPermissionHighlightedText
import com.selvero.xyxpos.core.data.sync.encode
import com.selvero.xyxpos.core.ui.image.CoreRemoteAvatarImage
import android.app.Activity
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.LocalTextStyle
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.runtime.updateChangedFlags
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import com.alibaba.fastjson.JSON
import com.alibaba.fastjson.JSONArray
import com.alibaba.fastjson.JSONObject
import com.selvero.xyxpos.core.data.db.CoreKeyValueEntity
import com.selvero.xyxpos.core.data.db.CoreRoomDatabase
import com.selvero.xyxpos.core.data.handover.HandoverRecoveryRecord
import com.selvero.xyxpos.core.data.order.ConfirmedLocalMutation
import com.selvero.xyxpos.core.data.order.MasterBusinessHandoff
import com.selvero.xyxpos.core.data.order.MasterBusinessHandoffIdentity
import com.selvero.xyxpos.core.data.realdata.RealDataSyncTaskResult
import com.selvero.xyxpos.core.data.shop.ShopDataScope
import com.selvero.xyxpos.core.data.shop.ShopDataScopeToken
import com.selvero.xyxpos.core.device.CoreMasterConnectionState
import com.selvero.xyxpos.core.device.CoreOfflineDeviceNotice
import com.selvero.xyxpos.core.diningqueue.DiningQueueDesk
import com.selvero.xyxpos.core.language.AppLanguage
import com.selvero.xyxpos.core.language.LanguageSelectorHeader
import com.selvero.xyxpos.core.log.CoreLogger
import com.selvero.xyxpos.core.network.CoreConnectivityState
import com.selvero.xyxpos.core.storage.CoreStorageSpaceDialog
import com.selvero.xyxpos.core.storage.CoreStorageSpaceWarning
import com.selvero.xyxpos.core.ui.adapt.ComposeAutoSize
import com.selvero.xyxpos.core.ui.adapt.LocalComposeAutoSize
import com.selvero.xyxpos.core.ui.adapt.sdp
import com.selvero.xyxpos.core.ui.adapt.ssp
import com.selvero.xyxpos.core.ui.authorization.CoreAuthorizedOperation
import com.selvero.xyxpos.core.ui.authorization.CoreAuthorizedOperationContent
import com.selvero.xyxpos.core.ui.authorization.CoreStaffAuthorizationUserUiState
import com.selvero.xyxpos.core.ui.device.CoreMasterConnectionContent
import com.selvero.xyxpos.core.ui.device.CoreMasterConnectionHost
import com.selvero.xyxpos.core.ui.device.CoreMasterConnectionWindow
import com.selvero.xyxpos.core.ui.device.CoreMasterRecoveryButton
import com.selvero.xyxpos.core.ui.device.CoreOfflineDeviceNoticeCard
import com.selvero.xyxpos.core.ui.device.CoreOfflineDeviceNoticeHost
import com.selvero.xyxpos.core.ui.device.screen
import com.selvero.xyxpos.core.ui.dialog.BaseDialog
import com.selvero.xyxpos.core.ui.dialog.BaseDialogConfig
import com.selvero.xyxpos.core.ui.dialog.DialogBackground
import com.selvero.xyxpos.core.ui.topbar.PosTopBarApprovalDialogBridge
import com.selvero.xyxpos.core.ui.topbar.PosTopBarAvatar
import com.selvero.xyxpos.login.PasswordVerifyState
import com.selvero.xyxpos.login.verifyColor
import com.selvero.xyxpos.ordersystem.activation.ActivationActivity
import com.selvero.xyxpos.ordersystem.activation.ActivationScreen
import com.selvero.xyxpos.ordersystem.activation.ActivationSerialNumberFontFamily
import com.selvero.xyxpos.ordersystem.activation.ActivationUiMode
import com.selvero.xyxpos.ordersystem.advertisement.R
import com.selvero.xyxpos.ordersystem.device.DeviceDeactivationScope
import com.selvero.xyxpos.pos.diningqueue.DiningQueuePrompt
import com.selvero.xyxpos.sync.model.SyncLocalDeviceConfig
import kotlin.jvm.internal.Ref

/**
 * Shared two-argument callback; [kind] selects which body runs on the two captured values.
 */
class BaseActivityLambda6(
    private val firstCapture: Any?,
    private val kind: Int,
    private val secondCapture: Any?,
) : (Any?, Any?) -> Unit {

    // The leading argument is not used.
    constructor(ignored: Int, kind: Int, firstCapture: Any?, secondCapture: Any?) :
        this(firstCapture, kind, secondCapture)

    /**
     * Every argument and capture is cast to the type its kind expects, so a mismatched kind and
     * capture pair fails with ClassCastException at the first cast instead of running part of a
     * body.
     */
    @Suppress("UNCHECKED_CAST")
    override fun invoke(p1: Any?, p2: Any?) {
        // Kinds 0 to 28 are matched explicitly; any other value, negative or larger, falls to the
        // final branch, which forwards the prompt seat's ticket, a DiningQueueDesk and a Boolean
        // to the captured three-argument function.
        when (kind) {
            0 -> {
                val activity = firstCapture as BaseActivity
                val storageWarningState = secondCapture as State<CoreStorageSpaceWarning?>
                val composer = p1 as Composer
                val changed = p2 as Int
                // With changed = 2, (2 and 3) is 2, so the first argument is false and the
                // composer may skip; with changed = 0 or 3 it is true and the body runs; the low
                // bit (changed and 1) is passed as the second argument. The same test guards each
                // composable body below.
                if (composer.shouldExecute((changed and 3) != 2, changed and 1)) {
                    // Box children stack in declaration order, so the background is drawn first
                    // and the overlay, notice hosts and storage dialog added later sit above the
                    // activity content.
                    Box(Modifier.fillMaxSize(), contentAlignment = Alignment.TopStart) {
                        ActivityBackground(activity.activityBackgroundSpec)
                        // With a background spec the Surface is transparent so ActivityBackground
                        // shows through; without one the theme background colour fills the screen
                        // instead.
                        val background = if (activity.activityBackgroundSpec == null) {
                            MaterialTheme.colorScheme.background
                        } else {
                            Color.Transparent
                        }
                        Surface(modifier = Modifier.fillMaxSize(), color = background) {
                            activity.Content()
                        }
                        // FullScreenOverlay is called after the Surface, so whatever it draws lies
                        // on top of Content.
                        activity.FullScreenOverlay()
                        CoreOfflineDeviceNoticeHost(activity)
                        // The shared master-connection host is added only when the activity does
                        // not present the master connection itself, so the two are not both drawn.
                        if (!activity.handlesMasterConnectionPresentation) {
                            CoreMasterConnectionHost(
                                activity,
                                activity.allowsMasterRecovery,
                            )
                        }
                        CoreProminentNoticeHost(activity.prominentNoticeHostId, Modifier.fillMaxSize())
                        // Reading value inside this composable subscribes it to the warning state;
                        // setting the state to null removes the dialog on the next recomposition.
                        val storageWarning = storageWarningState.value
                        if (storageWarning != null) {
                            // remember keyed on the warning keeps one dismiss lambda per warning
                            // instance and creates a new one when a different warning arrives.
                            CoreStorageSpaceDialog(
                                storageWarning,
                                remember(storageWarning) { { storageWarning.onDismiss() } },
                            )
                        }
                    }
                } else {
                    composer.skipToGroupEnd()
                }
            }
            1 -> {
                // The caller holding this list sees every failure in call order; nothing here
                // clears it.
                val `$handoverExceptions` = firstCapture as MutableList<Exception>
                val handover = secondCapture as HandoverRecoveryRecord
                // p1 must be a Pair; only its first component, the domain, is used.
                val (domain) = p1 as Pair<*, *>
                val failure = p2 as Exception
                `$handoverExceptions` += failure
                // The failure is appended before logging, and the log line carries the domain and
                // the record serialized by encode, with the exception attached.
                CoreLogger.e(
                    "mHandover",
                    "主机交班发布失败 domain=$domain record=${encode(handover)}",
                    failure,
                )
            }
            2 -> {
                val `$orderExceptions` = firstCapture as MutableList<Exception>
                val record2 = secondCapture as HandoverRecoveryRecord
                val orderId = p1 as Long
                val failure = p2 as Exception
                // Same handling as kind 1, keyed by an order id instead of a domain.
                `$orderExceptions` += failure
                CoreLogger.e(
                    "mHandover",
                    "主机交班订单发布失败 orderId=$orderId record=${encode(record2)}",
                    failure,
                )
            }
            3 -> {
                val `$shouldClose` = firstCapture as Ref.BooleanRef
                val scope2 = secondCapture as ShopDataScopeToken
                val orderId = p1 as Long
                val failure = p2 as Exception
                // Any single failure clears the captured flag, and this body never sets it back to
                // true, so one failed order keeps it false.
                `$shouldClose`.element = false
                CoreLogger.e(
                    "BackendOrderRecovery",
                    "后台状态核对失败 shopId=${scope2.shopId} orderId=$orderId",
                    failure,
                )
            }
            4 -> {
                // Imports a master handoff snapshot once per shop and transaction.
                val identity = firstCapture as MasterBusinessHandoffIdentity
                val payload = secondCapture as String
                val database = p1 as CoreRoomDatabase
                val verifyCommitted = p2 as () -> Unit
                val scope = identity.token
                val shopId = scope.shopId
                // The payload must parse to a JSON object; the !! turns a null parse result into a
                // NullPointerException before any database access.
                val root = JSON.parseObject(payload)!!
                // A root that does not match the identity fails with IllegalArgumentException
                // carrying HANDOFF_IDENTITY_CHANGED, and nothing is read or written.
                require(MasterBusinessHandoff.matches(root, identity)) { "HANDOFF_IDENTITY_CHANGED" }
                // For example, shopId 12 and transactionId t7 give the marker key
                // master_handoff_import:12:t7.
                val marker = "master_handoff_import:${scope.shopId}:${identity.transactionId}"
                // The re-serialized root is what gets stored under the marker and compared on
                // later calls, so the comparison uses this exact text rather than the raw payload.
                val immutableSnapshot = root.toJSONString()
                val coreKeyValueDao = database.coreKeyValueDao()
                val existing = coreKeyValueDao.getByKey(marker)
                // A present marker means this transaction was already imported. The stored
                // snapshot must equal the new one, then only verifyCommitted runs and no entries
                // are written again.
                if (existing != null) {
                    require(existing.value == immutableSnapshot) { "HANDOFF_IMPORT_IDENTITY_CONFLICT" }
                    verifyCommitted()
                } else {
                    // This path validates every entry in memory and writes nothing until all
                    // checks pass; any failing entry aborts the whole import.
                    val entries: JSONArray = root.getJSONArray("entries")
                    val values = entries.mapTo(ArrayList()) { item ->
                        val row = item as JSONObject
                        // Both key and value are required; a missing one throws
                        // IllegalArgumentException for the whole import.
                        val key = row.getString("key") ?: throw IllegalArgumentException("Required value was null.")
                        val value = row.getString("value") ?: throw IllegalArgumentException("Required value was null.")
                        // Keys under keyPrefix(shopId) must yield a non-null result from parse,
                        // otherwise requireNotNull throws.
                        if (key.startsWith(keyPrefix(shopId))) {
                            requireNotNull(parse(shopId, key, value))
                        } else {
                            // Any other key must be an offline request journal of this same shop,
                            // both by key prefix and by the shopId field inside the JSON value.
                            val journalRoot = JSON.parseObject(value)
                            val journalPrefix = "offline_business_request:$shopId:"
                            require(key.startsWith(journalPrefix)) { "Failed requirement." }
                            require(journalRoot.getLongValue("shopId") == shopId) { "Failed requirement." }
                            // completed may range from zero to the request count inclusive: with 3
                            // requests, 0 through 3 pass, while -1 or 4 fail.
                            val requestCount = journalRoot.getJSONArray("requests").size
                            val completed = journalRoot.getIntValue("completed")
                            require(completed in 0..requestCount) { "Failed requirement." }
                            // The decoded journal must carry at least one guard, otherwise the
                            // entry is rejected.
                            require(ConfirmedLocalMutation.decodeJournal(journalRoot).guards.isNotEmpty()) { "Failed requirement." }
                        }
                        CoreKeyValueEntity(key, value)
                    }
                    // Duplicate keys are refused: two entries both keyed k give 1 distinct key
                    // against 2 values, so the requirement fails.
                    require(values.map { it.key }.distinct().size == values.size) { "Failed requirement." }
                    // verifyCommitted runs on both paths, here after validation and before the
                    // write.
                    verifyCommitted()
                    // The write runs only while the shop scope is unchanged, and inside one Room
                    // transaction so the entries and the marker are stored together or not at all.
                    ShopDataScope.withUnchanged(scope) {
                        database.runInTransaction {
                            // This re-checks inside the transaction that no marker appeared since
                            // the earlier read; if one did, check throws IllegalStateException and
                            // the transaction rolls back.
                            check(coreKeyValueDao.getByKey(marker) == null)
                            values.forEach { coreKeyValueDao.upsert(it) }
                            // The marker is written last in the same transaction, so a later call
                            // finds it and takes the verify-only path.
                            coreKeyValueDao.upsert(
                                CoreKeyValueEntity(marker, immutableSnapshot),
                            )
                        }
                    }
                }
            }
            // The step name and exception go to the captured handler first, then the captured
            // action runs; if the handler throws, the action is skipped.
            5 -> (firstCapture as (String, Exception) -> Unit)(p1 as String, p2 as Exception).also { (secondCapture as () -> Unit)() }
            6 -> {
                val `$errorCollector` = firstCapture as MutableList<Exception>
                val scope = secondCapture as ShopDataScopeToken
                val section = p1 as String
                val failure = p2 as Exception
                // The failure is collected and logged with the step and shop id before the scope
                // check, so it is recorded even if that check then throws.
                `$errorCollector` += failure
                logSyncFailure(
                    "ShopScopedData",
                    "本地缓存恢复失败 step=$section shopId=${scope.shopId}",
                    null,
                    failure,
                )
                ShopDataScope.requireUnchanged(scope)
            }
            // The captures and composer are forwarded; p2 is not read, and a fixed flags value is
            // passed instead, as in the other forwarding kinds below.
            7 -> LanguageSelectorHeader(
                firstCapture as AppLanguage,
                secondCapture as () -> Unit,
                p1 as Composer,
                updateChangedFlags(1),
            )
            8 -> {
                val onClose = firstCapture as () -> Unit
                val content = secondCapture as @Composable () -> Unit
                val composer = p1 as Composer
                val changed = p2 as Int
                if (composer.shouldExecute((changed and 3) != 2, changed and 1)) {
                    // Wraps content in a BaseDialog whose configuration is fixed here, with a
                    // plain white ColorBackground; onClose is passed through unchanged.
                    BaseDialog(
                        onClose,
                        config = BaseDialogConfig(
                            Color(0xB3121119),
                            false,
                            false,
                            false,
                            661f,
                            780f,
                            0f,
                            0f,
                            16f,
                            DialogBackground.ColorBackground(Color.White),
                        ),
                        content = content,
                    )
                } else {
                    composer.skipToGroupEnd()
                }
            }
            // Forwards the operation and its column content slot; p2 is ignored.
            9 -> CoreAuthorizedOperationContent(
                firstCapture as CoreAuthorizedOperation,
                secondCapture as @Composable ColumnScope.() -> Unit,
                p1 as Composer,
                updateChangedFlags(57),
            )
            10 -> {
                val info = firstCapture as CoreStaffAuthorizationUserUiState
                val keyword = secondCapture as String
                val composer = p1 as Composer
                val changed = p2 as Int
                if (composer.shouldExecute((changed and 3) != 2, changed and 1)) {
                    // Each staff row is at least 160 scaled units tall, padded and spaced by 20,
                    // with the avatar to the left of a text column and both centred vertically.
                    Row(
                        modifier = Modifier
                            .fillMaxWidth()
                            .heightIn(min = sdp(160))
                            .padding(sdp(20)),
                        verticalAlignment = Alignment.CenterVertically,
                        horizontalArrangement = Arrangement.spacedBy(sdp(20)),
                    ) {
                        // The circle is filled with avatarStartColor, which stays visible behind
                        // the remote image.
                        Box(
                            modifier = Modifier
                                .size(sdp(120))
                                .background(
                                    color = Color(info.avatarStartColor),
                                    shape = CircleShape,
                                ),
                            contentAlignment = Alignment.Center,
                        ) {
                            CoreRemoteAvatarImage(
                                info.avatarUrl,
                                Modifier.fillMaxSize(),
                            ) {
                                // This content goes to CoreRemoteAvatarImage: the first character
                                // of the name in white; take(1) returns an empty string for an
                                // empty name.
                                Text(text = info.name.take(1), color = Color.White)
                            }
                        }
                        Column(
                            verticalArrangement = Arrangement.spacedBy(sdp(8)),
                            horizontalAlignment = Alignment.Start,
                        ) {
                            // Name, job number and phone each pass through
                            // buildPermissionHighlightedText with the same keyword; the name uses
                            // a larger, medium-weight font.
                            Text(
                                text = buildPermissionHighlightedText(info.name, keyword),
                                color = Color(0xFF19191C),
                                fontSize = ssp(24),
                                fontWeight = FontWeight.Medium,
                            )
                            Text(
                                text = buildPermissionHighlightedText(
                                    info.jobNumber,
                                    keyword,
                                ),
                                color = Color(0xFF19191C),
                                fontSize = ssp(20),
                                fontWeight = FontWeight.Normal,
                            )
                            Text(
                                text = buildPermissionHighlightedText(info.phone, keyword),
                                color = Color(0xFF19191C),
                                fontSize = ssp(20),
                                fontWeight = FontWeight.Normal,
                            )
                        }
                    }
                } else {
                    composer.skipToGroupEnd()
                }
            }
            11 -> {
                val activity = firstCapture as Activity
                val statusState = secondCapture as MutableState<CoreMasterConnectionState>
                val composer = p1 as Composer
                val changed = p2 as Int
                if (composer.shouldExecute((changed and 3) != 2, changed and 1)) {
                    // When screen is non-null it replaces the default content and receives the
                    // same isPos value and finish callback.
                    val customScreen = screen
                    // finishAffinity finishes this activity and those below it in the task with
                    // the same affinity; remember(activity) keeps one lambda per activity across
                    // recompositions.
                    val onFinishApp = remember(activity) { { activity.finishAffinity() } }
                    if (customScreen != null) {
                        // statusState.value is read during composition, so a change to isPos
                        // recomposes this body with the new binding.
                        customScreen(statusState.value.isPos, onFinishApp)
                    } else {
                        CoreMasterConnectionContent(
                            isPosBinding = statusState.value.isPos,
                            onFinishApp = onFinishApp,
                        )
                    }
                } else {
                    composer.skipToGroupEnd()
                }
            }
            12 -> {
                val onFinishApp = firstCapture as () -> Unit
                val statusState = secondCapture as MutableState<CoreMasterConnectionState>
                val composer = p1 as Composer
                val changed = p2 as Int
                if (composer.shouldExecute((changed and 3) != 2, changed and 1)) {
                    // versionBlocked selects the version action label; otherwise the button shows
                    // the set-new label, with the same onFinishApp either way.
                    CoreMasterRecoveryButton(
                        onFinishApp,
                        if (statusState.value.versionBlocked) {
                            R.string.core_device_versions_action
                        } else {
                            R.string.core_master_set_new
                        },
                    )
                } else {
                    composer.skipToGroupEnd()
                }
            }
            13 -> CoreMasterConnectionWindow(
                firstCapture as Activity,
                secondCapture as @Composable BoxScope.() -> Unit,
                p1 as Composer,
                updateChangedFlags(49),
            )
            // Forwards the notice and its callback; p2 is ignored.
            14 -> CoreOfflineDeviceNoticeCard(
                firstCapture as CoreOfflineDeviceNotice,
                secondCapture as () -> Unit,
                p1 as Composer,
                updateChangedFlags(1),
            )
            15 -> {
                val autoSize = firstCapture as ComposeAutoSize
                val content = secondCapture as @Composable () -> Unit
                val composer = p1 as Composer
                val changed = p2 as Int
                if (composer.shouldExecute((changed and 3) != 2, changed and 1)) {
                    // autoSize becomes the value of LocalComposeAutoSize for everything content
                    // composes, and only within it.
                    CompositionLocalProvider(
                        LocalComposeAutoSize provides autoSize,
                    ) {
                        content()
                    }
                } else {
                    composer.skipToGroupEnd()
                }
            }
            // Passes the key array and the two-argument block on; p2 is ignored.
            16 -> CoreLaunchedEffect(
                firstCapture as Array<Any?>,
                secondCapture as Function2<Any?, Any?, Any?>,
                p1 as Composer,
                updateChangedFlags(1),
            )
            17 -> CoreProminentNoticeHost(
                firstCapture as String,
                secondCapture as Modifier,
                p1 as Composer,
                updateChangedFlags(49),
            )
            18 -> {
                val language = firstCapture as AppLanguage
                val baseStyle = secondCapture as TextStyle?
                val composer = p1 as Composer
                val changed = p2 as Int
                if (composer.shouldExecute((changed and 3) != 2, changed and 1)) {
                    // A null baseStyle falls back to LocalTextStyle.current; the explicit fontSize
                    // and lineHeight override whatever the style sets.
                    Text(
                        text = stringResource(id = language.nativeLabelResId),
                        fontSize = ssp(24),
                        lineHeight = ssp(36),
                        style = baseStyle ?: LocalTextStyle.current,
                    )
                } else {
                    composer.skipToGroupEnd()
                }
            }
            // Forwards the two strings to PosTopBarAvatar; p2 is ignored.
            19 -> PosTopBarAvatar(
                firstCapture as String,
                secondCapture as String,
                p1 as Composer,
                updateChangedFlags(1),
            )
            // Calls Content on the captured bridge with the callback; p2 is ignored.
            20 -> (firstCapture as PosTopBarApprovalDialogBridge).Content(
                secondCapture as () -> Unit,
                p1 as Composer,
                updateChangedFlags(1),
            )
            21 -> {
                val statusText = firstCapture as String?
                val state = secondCapture as PasswordVerifyState
                val composer = p1 as Composer
                val changed = p2 as Int
                if (composer.shouldExecute((changed and 3) != 2, changed and 1)) {
                    // A null status text draws nothing; otherwise the colour comes from the verify
                    // state through verifyColor, limited to one centred line.
                    if (statusText != null) {
                        Text(
                            text = statusText,
                            color = state.verifyColor(),
                            fontSize = ssp(24),
                            fontWeight = FontWeight.Medium,
                            lineHeight = ssp(36),
                            textAlign = TextAlign.Center,
                            maxLines = 1,
                        )
                    }
                } else {
                    composer.skipToGroupEnd()
                }
            }
            22 -> {
                val activity = firstCapture as ActivationActivity
                val connectivityState = secondCapture as MutableState<CoreConnectivityState>
                val composer = p1 as Composer
                val changed = p2 as Int
                if (composer.shouldExecute((changed and 3) != 2, changed and 1)) {
                    val uiState = activity.uiState
                    // Copies uiState, replacing only importState: it becomes null when the mode is
                    // FETCH_FAILED, otherwise it takes the activity's importUiState.
                    val activationState = uiState.copy(
                        importState = if (activity.uiState.mode == ActivationUiMode.FETCH_FAILED) {
                            null
                        } else {
                            activity.importUiState
                        },
                    )
                    // connected == true treats a null connectivity value as offline. Each callback
                    // is remembered per activity, and the last three differ only in skipImport.
                    ActivationScreen(
                        activationState,
                        activity.deviceSnText,
                        activity.buildInfoText,
                        connectivityState.value.connected == true,
                        remember(activity) { { activity.copyDeviceSn() } },
                        remember(activity) { activity::continueWithLocalAssignment },
                        remember(activity) { { activity.requestContinuation(skipImport = false) } },
                        remember(activity) { { activity.requestContinuation(skipImport = false) } },
                        remember(activity) { { activity.requestContinuation(skipImport = true) } },
                    )
                    // The activity's entry dialogs are composed after the screen within the same
                    // body.
                    activity.ActivationEntryDialogs()
                } else {
                    composer.skipToGroupEnd()
                }
            }
            23 -> {
                val deviceSn = firstCapture as String?
                val qrCode = secondCapture as ImageBitmap?
                val composer = p1 as Composer
                val changed = p2 as Int
                if (composer.shouldExecute((changed and 3) != 2, changed and 1)) {
                    Column(
                        modifier = Modifier
                            .padding(
                                horizontal = sdp(36),
                                vertical = sdp(24),
                            ),
                        verticalArrangement = Arrangement.Center,
                        horizontalAlignment = Alignment.CenterHorizontally,
                    ) {
                        // The 640 by 80 box keeps its size even when qrCode is null, so the serial
                        // line below stays in place when the bitmap arrives.
                        Box(
                            modifier = Modifier
                                .width(sdp(640))
                                .height(sdp(80)),
                            contentAlignment = Alignment.Center,
                        ) {
                            if (qrCode != null) {
                                Image(
                                    bitmap = qrCode,
                                    contentDescription = null,
                                    modifier = Modifier
                                        .fillMaxWidth()
                                        .height(sdp(80)),
                                )
                            }
                        }
                        Spacer(
                            modifier = Modifier.height(sdp(16)),
                        )
                        // The serial line is a single line in bold orange, using the activation
                        // serial font.
                        Text(
                            text = "SN: $deviceSn",
                            color = Color(0xFFFF5C00),
                            fontSize = ssp(36),
                            fontWeight = FontWeight.Bold,
                            fontFamily = ActivationSerialNumberFontFamily,
                            maxLines = 1,
                        )
                    }
                } else {
                    composer.skipToGroupEnd()
                }
            }
            24 -> {
                val `$config` = firstCapture as SyncLocalDeviceConfig
                val scope2 = secondCapture as ShopDataScopeToken
                val phase = p1 as String
                val failure = p2 as Exception
                // This kind only logs the step, device serial and shop id; no failure is collected
                // and no scope is rechecked.
                CoreLogger.e(
                    "DeviceAssignmentPostRoute",
                    "设备分配后独立收尾失败 step=$phase sn=${`$config`.sn} " +
                        "shopId=${scope2.shopId}",
                    failure,
                )
            }
            25 -> {
                // firstCapture is another instance of this class; calling it runs that instance's
                // own kind with the phase and failure, then cache runs, and cache is skipped if
                // that call throws.
                val result = firstCapture as BaseActivityLambda6
                val cache = secondCapture as () -> Unit
                val phase = p1 as String
                val failure = p2 as Exception
                result(phase, failure)
                cache()
            }
            26 -> {
                val targetShopId = firstCapture as Long?
                val scope2 = secondCapture as DeviceDeactivationScope
                val phase = p1 as String
                val failure = p2 as Exception
                CoreLogger.e(
                    "ShopContext",
                    "shop binding cleanup failed step=$phase targetShopId=$targetShopId " +
                        "generation=${scope2.generation}",
                    failure,
                )
                // The deactivation scope is checked after logging, so the step and generation are
                // logged even if this check throws.
                scope2.requireCurrent()
            }
            27 -> {
                val scope2 = firstCapture as ShopDataScopeToken
                val result = secondCapture as RealDataSyncTaskResult
                val phase = p1 as String
                val failure = p2 as Exception
                // The token and result appear in the message through their string forms; nothing
                // is collected here.
                CoreLogger.e(
                    "RealDataSyncService",
                    "单项主数据发布失败 step=$phase token=$scope2 result=$result",
                    failure,
                )
            }
            28 -> {
                val failures = firstCapture as MutableList<Exception>?
                val notifyFailure = secondCapture as (String, Exception) -> Unit
                val phase = p1 as String
                val failure = p2 as Exception
                // The failure is added to the list before the handler is notified, so the handler
                // already sees it in the list; a null list throws here and the handler is not
                // called.
                failures!!.add(failure)
                notifyFailure(phase, failure)
            }
            else -> (firstCapture as (Any?, DiningQueueDesk, Boolean) -> Unit).invoke(
                (secondCapture as DiningQueuePrompt.Seat).ticket,
                p1 as DiningQueueDesk, p2 as Boolean,
            )
        }
    }
}
