/*
 * Runs one of two jobs chosen by the class id, reading its inputs from the eight untyped fields.
 * Id 0 puts a full-screen ComposeView on an activity's overlay. It keeps one AutoSizeDialogHost
 * per activity in AutoSizeDialogHostRegistry.hosts and files each view in that host's entries
 * under the token taken from f$1. Every other id makes one attempt to send a sync sequence to a
 * peer and returns whether it was sent. When the send throws, the failure is logged and the result
 * is false.
 */
@file:Suppress("UNCHECKED_CAST")

package com.selvero.xyxpos.core.ui.dialog

import android.app.Activity
import android.view.View
import android.widget.FrameLayout
import androidx.compose.animation.core.`Transition$animateTo$1$1$invoke$$inlined$onDispose$1`
import androidx.compose.runtime.CompositionContext
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.internal.ComposableLambdaImpl
import androidx.compose.ui.platform.AndroidFontResourceLoader
import androidx.compose.ui.platform.ComposeView
import com.selvero.xyxpos.ad.ui.AdMainScreenKtExternalSyntheticLambda0
import com.selvero.xyxpos.core.base.BaseActivityExternalSyntheticLambda6
import com.selvero.xyxpos.core.base.FlowTraceUiLambda
import com.selvero.xyxpos.core.log.CoreLogger
import com.selvero.xyxpos.core.ui.adapt.ComposeAutoSize
import com.selvero.xyxpos.sync.MasterSlaveSyncManager
import com.selvero.xyxpos.sync.core.LanSyncLocatorExternalSyntheticLambda0
import com.selvero.xyxpos.sync.core.LanSyncTransport
import com.selvero.xyxpos.sync.model.SyncInitConfig
import com.selvero.xyxpos.sync.model.SyncPeer
import com.selvero.xyxpos.sync.pickup.PickupSyncExternalSyntheticLambda9
import kotlin.jvm.internal.Ref

// The first commit's full copy of BaseDialogKtExternalSyntheticLambda5 (kind 1 stands there; kinds 0
// and the rest are constructed nowhere in this build). Several lambda bodies share this class; the
// class id picks the one run by invoke.
class BaseDialogKtExternalSyntheticLambda5SpareBranches(
    val `f$0`: Any?,
    val `f$1`: Any?,
    val `f$2`: Any?,
    val `f$3`: Any?,
    val `f$4`: Any?,
    val `f$5`: Any?,
    val `f$6`: Any?,
    val `f$7`: Any?,
    val `$r8$classId`: Int
) : Function1<Any?, Any?> {
    /**
     * Only the sync branch reads p1, as the sequence number; the overlay branch ignores its
     * argument.
     */
    override fun invoke(p1: Any?): Any? {
        return when (`$r8$classId`) {
            0 -> {
                val activity = `f$0` as Activity?
                val parentContext = `f$2` as CompositionContext
                val autoSize = `f$3` as ComposeAutoSize
                val state = `f$4` as MutableState<*>
                val state1 = `f$5` as MutableState<*>
                val state2 = `f$6` as MutableState<*>
                val state3 = `f$7` as MutableState<*>
                // With no activity, no host or view is created and the result is built from the
                // constant 1 alone.
                if (activity == null) {
                    `Transition$animateTo$1$1$invoke$$inlined$onDispose$1`(1)
                } else {
                    // One overlay host per activity, created on first use.
                    val hosts = AutoSizeDialogHostRegistry.hosts
                    // The registry is keyed by activity, so a second dialog on the same activity
                    // reuses this host and its container.
                    var host = hosts[activity] as AutoSizeDialogHost?
                    if (host == null) {
                        host = AutoSizeDialogHost(activity)
                        hosts[activity] = host
                    }
                    // The four states are captured in the dialog content, which is later wrapped
                    // with autoSize when the view content is set.
                    val content = ComposableLambdaImpl(
                        1001493352, true,
                        AdMainScreenKtExternalSyntheticLambda0(state, state1, state2, state3, 6)
                    )
                    val overlayContainer = host.overlayContainer
                    // A null token throws NullPointerException before any view exists.
                    val token = `f$1`!!
                    val entries = host.entries
                    // The token must be new to this host: reusing a live token throws
                    // IllegalStateException, and nothing is added to the container.
                    check(!entries.containsKey(token))
                    val view = ComposeView(host.activity)
                    view.layoutParams = FrameLayout.LayoutParams(
                        FrameLayout.LayoutParams.MATCH_PARENT,
                        FrameLayout.LayoutParams.MATCH_PARENT
                    )
                    view.setViewCompositionStrategy(AndroidFontResourceLoader.INSTANCE)
                    // Parenting the view to the caller's composition lets the overlay content see
                    // the caller's CompositionLocals.
                    view.setParentCompositionContext(parentContext)
                    view.setContent(
                        ComposableLambdaImpl(
                            -1425756477, true,
                            BaseActivityExternalSyntheticLambda6(autoSize, 15, content)
                        )
                    )
                    // The view is filed under its token before it is attached, so the entry exists
                    // by the time the container shows it.
                    entries[token] = view
                    overlayContainer.addView(view)
                    // The container is made visible, raised above its siblings and focused on
                    // every add, not only the first.
                    overlayContainer.visibility = View.VISIBLE
                    overlayContainer.bringToFront()
                    overlayContainer.requestFocus()
                    // The result carries the host, 0 and the token that names this view's entry.
                    `BaseDialogKt$AutoSizeDialog$lambda$5$0$$inlined$onDispose$2`(host, 0, token)
                }
            }
            // 1 stands in BaseDialogKtExternalSyntheticLambda5.
            else -> {
                val onSend = `f$0` as () -> Unit
                val manager = `f$1` as MasterSlaveSyncManager
                val peer = `f$2` as SyncPeer
                val sequence = `f$3` as Sequence<*>
                val config = `f$4` as SyncInitConfig
                val targetSn = `f$5` as String
                val sendCount = `f$6` as Ref.IntRef
                val routeRef = `f$7` as Ref.ObjectRef<*>
                // A null or non-Long argument throws here, outside the try, so it is not turned
                // into false.
                val sequenceNumber = p1 as Long
                // onSend runs once before the attempt, and on the LAN path it is also handed to
                // the transport.
                onSend()
                val sent: Boolean = try {
                    val transport = manager.transport
                    // A LAN transport gets every route location known for the peer, while any
                    // other transport gets a single-element list holding peer.location.
                    if (transport is LanSyncTransport) {
                        transport.`sendSequenceToLocations$data_sync_release`(
                            manager.peerConnectionRoutes.locations(peer),
                            sequence, sequenceNumber,
                            PickupSyncExternalSyntheticLambda9(routeRef, manager, peer, 23), onSend
                        )
                    } else {
                        val location = peer.location
                        // A null transport throws NullPointerException inside the try, so it is
                        // logged and the result is false.
                        transport!!.`sendSequenceToLocations$data_sync_release`(
                            listOf(location),
                            sequence, sequenceNumber, LanSyncLocatorExternalSyntheticLambda0(22),
                            FlowTraceUiLambda(5)
                        )
                    }
                } catch (e: Exception) {
                    val localSn = config.localProfile.sn
                    // The count is read at failure time only, and this branch never changes it.
                    val count = sendCount.element
                    CoreLogger.e(
                        "MasterSlaveSyncManager",
                        "send failed with exception local=$localSn, target=$targetSn, count=$count",
                        e
                    )
                    false
                }
                sent
            }
        }
    }
}
