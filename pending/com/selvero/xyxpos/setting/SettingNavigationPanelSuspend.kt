/*
 * Provides three suspend helpers. One scrolls a lazy list to an index. One reads a chunk of a
 * master-device resource stream through OrderSyncTaskService, and marks the stream with the
 * running job while the request is active. One publishes pending held-order deletions, but only
 * when this device is host and has local mutation authority.
 */
package com.selvero.xyxpos.setting

import androidx.compose.foundation.lazy.LazyListState
import com.selvero.xyxpos.core.data.order.OrderMutationAuthorityMode
import com.selvero.xyxpos.core.data.shop.ShopDataScope
import com.selvero.xyxpos.ordersystem.device.DevicePublicResourceRelay
import com.selvero.xyxpos.sync.order.OrderSyncTaskService
import java.io.IOException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import org.json.JSONObject

private class SettingNavigationPanelSuspend {
  private suspend fun scrollToSelected(state: LazyListState,
      navigationItems: List<*>, selectedIndex: Int) {
    // An empty list is skipped so no scroll is sent to an index that has no item.
    if (navigationItems.isNotEmpty()) {
      state.scrollToItem(selectedIndex)
    }
  }

  // Reads one chunk of a resource from the master device; the running job is exposed while the request is active.
  private suspend fun requestDeviceControl(scope: CoroutineScope,
      stream: DevicePublicResourceRelay.MasterResourceInputStream, selectedIndex: Int): JSONObject {
    // The job is stored before the closed check, so the finally block clears it on every exit,
    // including the closed-stream throw.
    stream.activeRead = scope.coroutineContext[Job]
    try {
      if (stream.closed) {
        throw IOException("RESOURCE_STREAM_CLOSED")
      }
      // The body sends the stream position as offset and selectedIndex as size; a result that is
      // not a JSONObject makes the cast throw.
      return OrderSyncTaskService.requestDeviceControl(
          stream.master,
          stream.action,
          JSONObject().put("url", stream.url).put("offset", stream.position).put("size",
              selectedIndex).put("sha256", stream.sha256),
          stream.request,
      ) as JSONObject
    } finally {
      stream.activeRead = null
    }
  }

  private suspend fun publishHeldOrderDeletions() {
    // A null answer counts as not host.
    if (OrderSyncTaskService.currentLocalIsHost() != true) {
      return
    }
    val dataScopeToken = ShopDataScope.captureToken()
    if (OrderSyncTaskService.resolveOrderMutationAuthority(dataScopeToken) !=
        OrderMutationAuthorityMode.LOCAL_AUTHORITY) {
      return
    }
    // Deletions are read inside withUnchanged with the captured token, and then each is published
    // after that block with the same token.
    ShopDataScope.withUnchanged(dataScopeToken) {
      OrderSyncTaskService.pendingHeldOrderDeletions(dataScopeToken)
    }.forEach { deletion ->
        OrderSyncTaskService.publishHeldOrderDeletion(deletion, dataScopeToken)
      }

  }
}
