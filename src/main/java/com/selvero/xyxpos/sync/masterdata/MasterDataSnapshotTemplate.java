/*
 * Immutable bundle of the inputs for reusing a master-data snapshot: sync mode, shop id, optional
 * distribution scope, table snapshots, advertisement context and shop time zone, goods and desk
 * status versions, and desk records. The constructor assigns every field first and then checks
 * them, throwing IllegalArgumentException on bad input.
 */
package com.selvero.xyxpos.sync.masterdata;

import com.selvero.xyxpos.core.data.goods.GoodsStatusSnapshotVersion;
import com.selvero.xyxpos.core.data.order.TableStatusSnapshotVersion;

import com.selvero.xyxpos.core.data.desk.DeskRecordEntity;

import java.util.List;

public final class MasterDataSnapshotTemplate {
    public final MasterDataSyncMode syncMode;
    public final long shopId;
    public final MasterDataDistributionScope distributionScope;
    public final List<MasterDataTableSnapshot> tables;
    public final MasterDataTableSnapshot advertisementPlanContext;
    public final String advertisementShopTimeZone;
    public final GoodsStatusSnapshotVersion goodsStatusVersion;
    public final TableStatusSnapshotVersion deskStatusVersion;
    public final List<DeskRecordEntity> deskStatusRecords;

    /**
     * Only shopId and the pairing of mode with scope are checked. Tables, the advertisement
     * fields, the versions and the desk records are stored as given, even when null.
     */
    public MasterDataSnapshotTemplate(MasterDataSyncMode syncMode, long shopId, MasterDataDistributionScope distributionScope, List<MasterDataTableSnapshot> tables, MasterDataTableSnapshot advertisementPlanContext, String advertisementShopTimeZone, GoodsStatusSnapshotVersion goodsStatusVersion, TableStatusSnapshotVersion deskStatusVersion, List<DeskRecordEntity> deskStatusRecords) {
        this.syncMode = syncMode;
        this.shopId = shopId;
        this.distributionScope = distributionScope;
        this.tables = tables;
        this.advertisementPlanContext = advertisementPlanContext;
        this.advertisementShopTimeZone = advertisementShopTimeZone;
        this.goodsStatusVersion = goodsStatusVersion;
        this.deskStatusVersion = deskStatusVersion;
        this.deskStatusRecords = deskStatusRecords;
        // The shop id must be positive: 0 or -5 is rejected.
        if (this.shopId <= 0) {
            throw new IllegalArgumentException("主数据复用快照缺少有效店铺");
        }
        // Only table snapshots carry a distribution scope
        if (this.syncMode == MasterDataSyncMode.TABLE_SNAPSHOT) {
            // TABLE_SNAPSHOT with a null scope throws.
            if (this.distributionScope == null) {
                throw new IllegalArgumentException("TABLE_SNAPSHOT 复用快照缺少表作用域");
            }
        } else if (this.distributionScope != null) {
            throw new IllegalArgumentException(this.syncMode + " 复用快照不能携带表作用域");
        }
    }
}
