package com.selvero.xyxpos.core.data.generated.dao;

import com.selvero.xyxpos.core.data.goods.AssGoodsIngredientEntity;
import java.util.List;

/**
 * The shop-scoped goods link rows (ass_goods_ingredient) that the goods and master-data code reads and writes;
 * AssGoodsIngredientDao_Impl implements them.
 */
public interface AssGoodsIngredientDao {
    List<AssGoodsIngredientEntity> getAll(long deptId);

    List<AssGoodsIngredientEntity> getByGoodsIds(long deptId, List<Long> goodsIds);

    void insertAll(List<AssGoodsIngredientEntity> rows);

    void delete(AssGoodsIngredientEntity entity);
}
