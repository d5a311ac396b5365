/*
 * Removes one package or one goods item of a shop from the Room database and reports the number of
 * removed rows through the shared IntRef. A classId of 0 selects the package path, and every other
 * value, negative ones included, selects the goods path. Each path checks the shop scope token
 * first, then loads the main row and its relation rows by itemId and shopId. It deletes the
 * relation rows one at a time, deletes the main row last, and finally overwrites ref with the
 * count.
 */
package com.selvero.xyxpos.core.data.goods

import com.selvero.xyxpos.core.data.db.CoreRoomDatabase
import com.selvero.xyxpos.core.data.shop.ShopDataScope
import com.selvero.xyxpos.core.data.shop.ShopDataScopeToken
import kotlin.jvm.internal.Ref

/**
 * Deletes a package (classId 0) or a goods item (any other classId) with its
 * relation rows and stores the number of deleted rows in [ref].
 */
class GoodsInfoDeleteTask(
    private val classId: Int,
    private val itemId: Long,
    private val shopId: Long,
    private val database: CoreRoomDatabase,
    private val token: ShopDataScopeToken,
    private val ref: Ref.IntRef
) : Runnable {
    override fun run() {
        when (classId) {
            0 -> {
                // The token check runs before any read or delete in this branch.
                ShopDataScope.requireUnchanged(token)
                val packageEntity = database.goodsPackageDao().getById(
                    itemId,
                    shopId
                )
                val relations = database.assPackageGoodsDao().getByPackageIds(
                    shopId,
                    listOf(itemId)
                )
                val relationDao = database.assPackageGoodsDao()
                for (relation in relations) {
                    relationDao.delete(relation)
                }
                packageEntity?.let { database.goodsPackageDao().delete(it) }
                // Example: a found package with 3 relations gives 4. A missing package with 3
                // leftover relations gives 3, because those relations are deleted even when the
                // package row is absent.
                ref.element = if (packageEntity != null) 1 + relations.size else relations.size
            }
            else -> {
                // Same check as the package branch, again placed ahead of every lookup.
                ShopDataScope.requireUnchanged(token)
                val goodsEntity = database.goodsInfoDao().getById(
                    itemId,
                    shopId
                )
                val specifications = database.assGoodsSpecificationDao().getByGoodsIds(
                    shopId,
                    listOf(itemId)
                )
                val practices = database.assGoodsPracticeDao().getByGoodsIds(
                    shopId,
                    listOf(itemId)
                )
                val ingredients = database.assGoodsIngredientDao().getByGoodsIds(
                    shopId,
                    listOf(itemId)
                )
                val labels = database.assGoodsLabelDao().getByGoodsIds(
                    shopId,
                    listOf(itemId)
                )
                // Package relations are looked up by goodsId here, so this goods item is also
                // taken out of every package of this shop that contains it.
                val packageRelations = database.assPackageGoodsDao().getByGoodsIds(
                    shopId,
                    listOf(itemId)
                )
                val specificationDao = database.assGoodsSpecificationDao()
                for (item in specifications) {
                    specificationDao.delete(item)
                }
                val practiceDao = database.assGoodsPracticeDao()
                for (item in practices) {
                    practiceDao.delete(item)
                }
                val ingredientDao = database.assGoodsIngredientDao()
                for (item in ingredients) {
                    ingredientDao.delete(item)
                }
                val labelDao = database.assGoodsLabelDao()
                for (item in labels) {
                    labelDao.delete(item)
                }
                val packageRelationDao = database.assPackageGoodsDao()
                for (item in packageRelations) {
                    packageRelationDao.delete(item)
                }
                // The goods row is deleted only if it was found, after all of its relation rows
                // are gone.
                goodsEntity?.let { database.goodsInfoDao().delete(it) }
                // Example: a found goods row with 2 specifications, 1 practice, 0 ingredients, 1
                // label and 2 package relations gives 1 + 2 + 1 + 0 + 1 + 2 = 7. ref is assigned,
                // not added to, so any earlier value is replaced.
                ref.element = (if (goodsEntity != null) 1 else 0) +
                        specifications.size + practices.size + ingredients.size + labels.size + packageRelations.size
            }
        }
    }
}
