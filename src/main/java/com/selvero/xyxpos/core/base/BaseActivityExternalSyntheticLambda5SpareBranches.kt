/*
 * Implements one Function1 that holds a captured value and a classId, and on invoke runs the small
 * callback that classId selects. Among these are activity recreation, job completion, order sync
 * markers, goods and table-row filters, Compose dispose hooks, dialog keyboard mode, image and
 * view setup, pickup voice toggling, socket capture and peer matching. Each branch casts the
 * captured value and the argument to the types it expects, so pairing a classId with the wrong
 * captured value fails with a ClassCastException when invoked. Depending on the branch, the result
 * is Unit, a Boolean, a copied value or a produced object. Any id without its own branch invokes
 * captured as a Function0 and returns Unit.
 */
package com.selvero.xyxpos.core.base

import com.selvero.xyxpos.core.ui.image.markGlideModelIfChanged
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.speech.tts.Voice
import android.view.ViewGroup
import android.widget.ImageView
import androidx.compose.animation.core.Animatable
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.text.BasicText
import androidx.compose.runtime.DisposableEffectScope
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.graphics.GraphicsLayerScope
import com.alibaba.fastjson.JSON
import com.alibaba.fastjson.JSONObject
import com.alibaba.fastjson.serializer.SerializerFeature
import com.bumptech.glide.Glide
import com.selvero.xyxpos.core.data.db.CoreKeyValueEntity
import com.selvero.xyxpos.core.data.generated.dao.OrderInfoDao
import com.selvero.xyxpos.core.data.goods.GoodsInventoryManager
import com.selvero.xyxpos.core.data.order.OrderSyncRequiredMarker
import com.selvero.xyxpos.core.data.order.OrderSyncRequiredMarkerStore
import com.selvero.xyxpos.core.data.realdata.RealDataSyncTaskResult
import com.selvero.xyxpos.core.data.reset.TableDataResetSelection
import com.selvero.xyxpos.core.data.shop.ShopDataScopeToken
import com.selvero.xyxpos.core.diningqueue.DiningQueueRepository
import com.selvero.xyxpos.core.download.CoreDownloadManager
import com.selvero.xyxpos.core.download.CoreDownloadRoute
import com.selvero.xyxpos.core.log.CoreLogger
import com.selvero.xyxpos.core.pickup.PickupLayout
import com.selvero.xyxpos.core.pickup.PickupScreenConfig
import com.selvero.xyxpos.core.print.usb.UsbPrinterSetupRequest
import com.selvero.xyxpos.core.ui.authorization.AuthorizedCallbackLifetime
import com.selvero.xyxpos.core.ui.authorization.CoreAuthorizedOperation
import com.selvero.xyxpos.core.ui.dialog.CoreActionDialog
import com.selvero.xyxpos.core.ui.dialog.CoreDialogAction
import com.selvero.xyxpos.core.ui.dialog.CoreDialogImeWindowController
import com.selvero.xyxpos.core.ui.dialog.`CoreDialogImeWindowController$WindowState`
import com.selvero.xyxpos.core.update.CoreAppInstallRecord
import com.selvero.xyxpos.core.update.CoreAppInstallState
import com.selvero.xyxpos.ordersystem.PosApplication
import com.selvero.xyxpos.ordersystem.device.DeviceLocalUploadManager
import com.selvero.xyxpos.sync.core.DeviceControlRequestContext
import com.selvero.xyxpos.sync.message.BusinessMessage
import com.selvero.xyxpos.sync.model.SyncPeer
import com.hjq.toast.ToastParams
import java.net.Socket
import java.util.Locale
import java.util.concurrent.atomic.AtomicReference
import kotlinx.coroutines.CompletableJob

// Shared callback that dispatches on classId to one of several small lambdas.
class BaseActivityExternalSyntheticLambda5SpareBranches(val captured: Any?, val classId: Int) : Function1<Any?, Any?> {

    @Suppress("UNCHECKED_CAST")
    override fun invoke(o: Any?): Any? {
        return when (classId) {
            0 -> {
                val activity = captured as BaseActivity
                // A finishing or destroyed activity is not recreated; the branch returns Unit
                // either way.
                if (!activity.isFinishing && !activity.isDestroyed) {
                    activity.recreate()
                }
                Unit
            }
            1 -> {
                (captured as CompletableJob).complete()
                Unit
            }
            2 -> {
                val dao = captured as OrderInfoDao
                val marker = o as OrderSyncRequiredMarker
                // The key is built from shop id and order id, so every revision of the same order
                // writes under one key, stamped with the current time.
                val key = OrderSyncRequiredMarkerStore.markerKey(marker.shopId, marker.orderId)
                dao.writeSyncRequiredMarker(key, marker.revision.toString(), System.currentTimeMillis())
                Unit
            }
            3 -> {
                // ToastParams only serves as a holder here: its style field is cast to
                // ShopDataScopeToken to read the shop id for the log line.
                val params = captured as ToastParams
                // goods without a package binding are left out of the sync
                val unbound = o is JSONObject && o.get("packageId") == null
                if (unbound) {
                    CoreLogger.i(
                        "GoodsInfoManager",
                        "\u672a\u7ed1\u5b9a\u5957\u9910\u5173\u7cfb\u4e0d\u53c2\u4e0e\u540c\u6b65 shopId=" +
                            (params.style as ShopDataScopeToken).shopId + " raw=" +
                            JSON.toJSONString(o, SerializerFeature.WriteMapNullValue)
                    )
                }
                // True marks the goods row as unbound. An argument that is not a JSONObject is
                // never reported as unbound.
                unbound
            }
            4 -> {
                val pair = captured as Pair<*, *>
                val inProgress = GoodsInventoryManager.expiredLockCleanupInProgress
                // The pair is removed while holding the collection's own monitor, which serializes
                // the removal with any other code that locks the same object.
                synchronized(inProgress) {
                    inProgress.remove(pair)
                }
                Unit
            }
            5 -> {
                val selection = captured as TableDataResetSelection?
                val entity = o as CoreKeyValueEntity
                // Without a selection, every row matches.
                if (selection == null) {
                    true
                } else {
                    val json = org.json.JSONObject(entity.value)
                    if (selection.referencesOrder(json, "")) {
                        true
                    } else if ((json.optJSONArray("orders")?.length() ?: 0) != 0) {
                        false
                    } else {
                        // rows without orders count only when they carry a desk request
                        val requests = json.optJSONArray("requests")
                        // The any call stops at the first request whose kind is DESK; a missing
                        // requests array gives false.
                        requests != null && (0 until requests.length()).any {
                            requests.getJSONObject(it).optString("kind") == "DESK"
                        }
                    }
                }
            }
            6 -> {
                val scope = captured as DiningQueueRepository.Scope
                // The DAO query runs now. Only the steps the caller chains onto the returned
                // Sequence are evaluated lazily.
                scope.coreKeyValueDao.getByKeys(o as List<String>).asSequence()
            }
            7 -> {
                // environment changes are never accepted here
                false
            }
            8 -> {
                val request = captured as UsbPrinterSetupRequest
                (o as UsbPrinterSetupRequest).token != request.token
            }
            9 -> {
                val locale = captured as Locale
                (o as Voice).locale.language == locale.language
            }
            10 -> {
                val lifetime = captured as AuthorizedCallbackLifetime
                val scope = o as DisposableEffectScope
                // The flag is true from the moment the effect starts until it is disposed, so code
                // holding the lifetime can tell whether the effect is still in composition.
                lifetime.active = true
                scope.onDispose { lifetime.active = false }
            }
            11 -> {
                val operation = captured as CoreAuthorizedOperation
                val scope = o as DisposableEffectScope
                // Nothing happens when the effect enters composition; leaving composition cancels
                // the operation.
                scope.onDispose { operation.cancel() }
            }
            12 -> {
                val activity = captured as Activity?
                val scope = o as DisposableEffectScope
                if (activity == null) {
                    // With no activity there is nothing to adjust, but DisposableEffect still
                    // needs a dispose result, hence the empty onDispose.
                    scope.onDispose { }
                } else {
                    synchronized(CoreDialogImeWindowController.INSTANCE) {
                        @Suppress("UNCHECKED_CAST")
                        val states = CoreDialogImeWindowController.states as java.util.WeakHashMap<Activity, `CoreDialogImeWindowController$WindowState`>
                        // Dialogs are counted per activity. The first dialog saves the original
                        // mode and switches it, and later dialogs only raise the count.
                        val state = states[activity]
                        if (state != null) {
                            state.dialogCount++
                        } else {
                            val softInputMode = activity.window.attributes.softInputMode
                            // For example, a mode of 0x15 becomes 0x15 and ~0xf0 = 0x05, then 0x05
                            // or 0x30 = 0x35, so the low state bits survive the change.
                            states[activity] = `CoreDialogImeWindowController$WindowState`(softInputMode)
                            // replace the adjust mode with SOFT_INPUT_ADJUST_NOTHING
                            activity.window.setSoftInputMode(softInputMode and 0xf0.inv() or 0x30)
                        }
                    }
                    scope.onDispose {
                        synchronized(CoreDialogImeWindowController.INSTANCE) {
                            @Suppress("UNCHECKED_CAST")
                        val states = CoreDialogImeWindowController.states as java.util.WeakHashMap<Activity, `CoreDialogImeWindowController$WindowState`>
                            // If no entry is found for the activity, dispose does nothing.
                            val state = states[activity] ?: return@synchronized
                            state.dialogCount--
                            if (state.dialogCount <= 0) {
                                // Only the last dialog to close restores the mode saved by the
                                // first, so nested dialogs never restore an intermediate mode.
                                states.remove(activity)
                                activity.window.setSoftInputMode(state.originalSoftInputMode)
                            }
                        }
                    }
                }
            }
            13 -> {
                val dialog = captured as CoreActionDialog
                val action = o as CoreDialogAction
                // The action's handler runs before the dialog is dismissed.
                action.onClick.run()
                dialog.dismiss()
                Unit
            }
            14 -> {
                val resId = captured as Int?
                val view = o as ImageView
                // Glide loads only when the view's recorded model differs, so rebinding with the
                // same resId does not restart the load. The image is sized to 80 by 80 and shown
                // without animation.
                if (view.markGlideModelIfChanged(resId)) {
                    Glide.with(view).load(resId).override(80, 80).dontAnimate().into(view)
                }
                Unit
            }
            // 15 stands in BaseActivityExternalSyntheticLambda5.
            16 -> {
                val e = captured as Exception
                val record = o as CoreAppInstallRecord
                // An installed record is returned unchanged. Any other state becomes FAILED with
                // the exception text, so a late error cannot overwrite a finished install.
                if (record.state != CoreAppInstallState.INSTALLED) {
                    record.copy(state = CoreAppInstallState.FAILED, message = e.toString())
                } else {
                    record
                }
            }
            // 17 stands in BaseActivityExternalSyntheticLambda5.
            // 18 stands in BaseActivityExternalSyntheticLambda5.
            // 19 stands in BaseActivityExternalSyntheticLambda5.
            20 -> {
                (captured as Function0<*>).invoke() as Pair<*, *>
            }
            // 21 stands in BaseActivityExternalSyntheticLambda5.
            22 -> {
                val configs = captured as ArrayList<PickupScreenConfig>
                val config = o as PickupScreenConfig
                // turn voice off when every config already has it on, otherwise on
                val allVoice = configs.isEmpty() || configs.all { it.voice }
                // For example, if every config has voice on, the copy turns voice off, and if any
                // config has it off, the copy turns voice on. An empty list counts as all on, so
                // voice turns off.
                config.copy(voice = !allVoice)
            }
            23 -> {
                val printers = captured as SnapshotStateList<Any?>
                val scope = o as LazyListScope
                // Items are keyed by position rather than by printer, and each row shows the
                // item's toString.
                scope.itemsIndexed(printers, key = { index, _ -> index }) { _, item ->
                    BasicText(text = item.toString())
                }
                Unit
            }
            24 -> {
                val type = captured as ImageView.ScaleType
                val view = ImageView(o as Context)
                // -1 is MATCH_PARENT, so the view fills its parent in both width and height.
                view.layoutParams = ViewGroup.LayoutParams(-1, -1)
                view.scaleType = type
                view
            }
            25 -> {
                val animatable = captured as Animatable<*, *>
                val scope = o as GraphicsLayerScope
                // Reading animatable.value inside the graphics layer block updates the rotation on
                // each animation frame without recomposing.
                scope.rotationZ = (animatable.value as Number).toFloat()
                Unit
            }
            26 -> {
                val reference = captured as AtomicReference<Socket>
                // A later call replaces the socket stored by an earlier one.
                reference.set(o as Socket)
                Unit
            }
            27 -> {
                // Matches a map entry whose peer has the same profile sn as the captured peer,
                // whatever the entry's key.
                val peer = captured as SyncPeer
                val entry = o as Map.Entry<*, *>
                (entry.value as SyncPeer).profile.sn == peer.profile.sn
            }
            28 -> {
                // Builds only the log text for the captured message; the argument is ignored.
                val message = captured as BusinessMessage
                "message=$message"
            }
            else -> {
                (captured as Function0<*>).invoke()
                // Every classId without its own branch ends here.
                Unit
            }
        }
    }
}
