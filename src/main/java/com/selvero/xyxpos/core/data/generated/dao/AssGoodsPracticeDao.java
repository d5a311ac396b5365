package com.selvero.xyxpos.core.data.generated.dao;

import com.selvero.xyxpos.core.data.goods.AssGoodsPracticeEntity;
import java.util.List;

/**
 * The shop-scoped goods link rows (ass_goods_practice) that the goods and master-data code reads and writes;
 * AssGoodsPracticeDao_Impl implements them.
 */
public interface AssGoodsPracticeDao {
    List<AssGoodsPracticeEntity> getAll(long deptId);

    List<AssGoodsPracticeEntity> getByGoodsIds(long deptId, List<Long> goodsIds);

    void insertAll(List<AssGoodsPracticeEntity> rows);

    void delete(AssGoodsPracticeEntity entity);
}
