/*
 * Holds one immutable load of goods reference data as flat entity lists plus relation lists
 * grouped by owning goods or package id. It also builds id-keyed maps from those lists, so callers
 * can look entries up directly and the maps always match the lists.
 */
package com.selvero.xyxpos.core.data.goods

data class GoodsInfoCacheSnapshot(
    val categories: List<GoodsCategoryEntity>,
    val units: List<GoodsUnitEntity>,
    val labels: List<GoodsLabelEntity>,
    val goods: List<GoodsInfoEntity>,
    val packages: List<GoodsPackageEntity>,
    val specifications: List<GoodsSpecificationEntity>,
    val practiceCategories: List<GoodsPracticeCategoryEntity>,
    val practices: List<GoodsPracticeEntity>,
    val ingredientCategories: List<GoodsIngredientCategoryEntity>,
    val ingredients: List<GoodsIngredientEntity>,
    val specificationsByGoodsId: Map<Long, List<AssGoodsSpecificationEntity>>,
    val practicesByGoodsId: Map<Long, List<AssGoodsPracticeEntity>>,
    val ingredientsByGoodsId: Map<Long, List<AssGoodsIngredientEntity>>,
    val packageGoodsByPackageId: Map<Long, List<AssPackageGoodsEntity>>,
    val labelsByGoodsId: Map<Long, List<AssGoodsLabelEntity>>,
) {
    /**
     * These maps are built in the class body, so equals and copy compare only the constructor
     * lists; if two entries share an id, associateBy keeps the last.
     */
    val goodsById: Map<Long, GoodsInfoEntity> = goods.associateBy { it.id }
    val packagesById: Map<Long, GoodsPackageEntity> = packages.associateBy { it.id }
    private val specificationsById = specifications.associateBy { it.id }
    private val practicesById = practices.associateBy { it.id }
    private val ingredientsById = ingredients.associateBy { it.id }
    /**
     * Merges every goods' specification relations into one map keyed by the relation's own id. For
     * example, relation 7 under goods 1 and relation 9 under goods 2 become keys 7 and 9.
     */
    val specificationRelationsById: Map<Long, AssGoodsSpecificationEntity> =
        specificationsByGoodsId.values.flatten().associateBy { it.id }
}
