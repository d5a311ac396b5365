package com.selvero.xyxpos.core.data.generated.dao;

import com.selvero.xyxpos.core.data.goods.AssGoodsLabelEntity;
import java.util.List;

/**
 * The shop-scoped goods link rows (ass_goods_label) that the goods and master-data code reads and writes;
 * AssGoodsLabelDao_Impl implements them.
 */
public interface AssGoodsLabelDao {
    List<AssGoodsLabelEntity> getAll(long deptId);

    List<AssGoodsLabelEntity> getByGoodsIds(long deptId, List<Long> goodsIds);

    void insertAll(List<AssGoodsLabelEntity> rows);

    void delete(AssGoodsLabelEntity entity);
}
