/*
 * Bundles the context of an inventory configuration change: the database, the device control
 * request, the leader fence token, the serving-master write authority and the coroutine context to
 * run in. It only holds the references given to its constructor, checks none of them and has no
 * behavior of its own.
 */
package com.selvero.xyxpos.sync.order;

import com.selvero.xyxpos.core.data.db.CoreRoomDatabase;
import com.selvero.xyxpos.core.data.goods.GoodsInventoryWriteAuthority;
import com.selvero.xyxpos.sync.core.DeviceControlRequestContext;
import com.selvero.xyxpos.sync.model.SyncLeaderFenceToken;

import kotlin.coroutines.CoroutineContext;

public final class InventoryConfigurationOrigin {
    public final CoreRoomDatabase database;
    public final SyncLeaderFenceToken fence;
    public final GoodsInventoryWriteAuthority.ServingMaster authority;
    public final CoroutineContext execution;
    public final DeviceControlRequestContext request;

    public InventoryConfigurationOrigin(CoreRoomDatabase database, DeviceControlRequestContext request, SyncLeaderFenceToken fence, GoodsInventoryWriteAuthority.ServingMaster authority, CoroutineContext execution) {
        this.database = database;
        this.request = request;
        this.fence = fence;
        this.authority = authority;
        this.execution = execution;
    }
}
