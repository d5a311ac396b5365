package com.selvero.xyxpos.core.data.generated.dao;

import com.selvero.xyxpos.core.data.goods.AssPackageGoodsEntity;
import java.util.List;

/**
 * The shop-scoped goods link rows (ass_package_goods) that the goods and master-data code reads and writes;
 * AssPackageGoodsDao_Impl implements them.
 */
public interface AssPackageGoodsDao {
    List<AssPackageGoodsEntity> getAll(long deptId);

    List<AssPackageGoodsEntity> getByPackageIds(long deptId, List<Long> packageIds);

    List<AssPackageGoodsEntity> getByGoodsIds(long deptId, List<Long> goodsIds);

    void insertAll(List<AssPackageGoodsEntity> rows);

    void delete(AssPackageGoodsEntity entity);
}
