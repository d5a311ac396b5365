package com.selvero.xyxpos.core.data.generated.dao;

import com.selvero.xyxpos.core.data.desk.DeskAreaEntity;
import com.selvero.xyxpos.core.data.shop.ShopDataScopeToken;
import java.util.List;

/**
 * The desk areas of a shop; DeskAreaDao_Impl implements them.
 */
public interface DeskAreaDao {
    /** All areas of the shop. */
    List<DeskAreaEntity> getAll(long deptId);

    /** The areas of the token's shop. */
    default List<DeskAreaEntity> getAll(ShopDataScopeToken token) {
        return getAll(token.shopId);
    }

    /** The area with this id in the shop, or null. */
    DeskAreaEntity getById(long id, long deptId);
}
