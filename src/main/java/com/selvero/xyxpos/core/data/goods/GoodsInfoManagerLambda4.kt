/*
 * Acts as one of many single-argument functions, with the branch fixed by the constructor's
 * classId. Two branches turn label or unit JSON objects into entities. Most others read an id or
 * deptId from an entity. The rest format inventory deltas as text, hex-encode bytes, produce SQL
 * placeholder fragments or log exceptions. Each branch casts its argument to one type, so an
 * argument of another type throws ClassCastException.
 */
package com.selvero.xyxpos.core.data.goods

import com.alibaba.fastjson.JSONObject
import com.selvero.xyxpos.core.log.CoreLogger

internal class GoodsInfoManagerLambda4(
    private val classId: Int,
) : (Any?) -> Any? {
    override fun invoke(p1: Any?): Any? {
        // Any classId outside 0 to 28 falls through to the final logging branch.
        when (classId) {
            0 -> {
                val label = p1 as JSONObject
                // fastjson's getLongValue yields 0 when id is absent, while getString leaves
                // missing text fields null.
                val id0 = label.getLongValue("id")
                var id1 = label.getString("type")
                var id2 = label.getString("name")
                var id3 = GoodsInfoManager.relationShopId(label)
                var id4 = label.getString("createBy")
                var id5 = label.getString("createTime")
                return GoodsLabelEntity(
                    id = id0,
                    type = id1,
                    name = id2,
                    deptId = id3,
                    createBy = id4,
                    createTime = id5
                )
            }

            1 -> return (p1 as GoodsIngredientEntity).deptId
            2 -> {
                val unit = p1 as JSONObject
                val id0 = unit.getLongValue("id")
                var id1 = unit.getString("name")
                var id2 = GoodsInfoManager.relationShopId(unit)
                return GoodsUnitEntity(id = id0, name = id1, deptId = id2)
            }

            3 -> return (p1 as GoodsUnitEntity).id
            4 -> return (p1 as GoodsUnitEntity).deptId
            5 -> return (p1 as GoodsLabelEntity).id
            6 -> return (p1 as GoodsIngredientEntity).id
            7 -> return (p1 as AssGoodsSpecificationEntity).id
            8 -> return (p1 as AssGoodsPracticeEntity).id
            9 -> return (p1 as AssGoodsIngredientEntity).id
            10 -> {
                val label = p1 as AssGoodsLabelEntity
                // The pair puts goodsId first and labelId second, the same order as the two
                // placeholders in branch 27.
                return label.goodsId to label.labelId
            }

            11 -> return (p1 as GoodsInfoEntity).id
            12 -> return (p1 as GoodsSpecificationEntity).id
            13 -> return (p1 as GoodsPracticeCategoryEntity).id
            14 -> return (p1 as GoodsPracticeEntity).id
            15 -> return (p1 as GoodsLabelEntity).deptId
            16 -> return (p1 as GoodsIngredientCategoryEntity).id
            17 -> return (p1 as GoodsPackageEntity).id
            18 -> return (p1 as GoodsInfoEntity).id
            19 -> return (p1 as GoodsSpecificationEntity).id
            20 -> return (p1 as GoodsPracticeCategoryEntity).id
            21 -> return (p1 as GoodsPracticeEntity).id
            22 -> return (p1 as GoodsIngredientCategoryEntity).id
            23 -> return (p1 as GoodsIngredientEntity).id
            24 -> {
                val applied = p1 as PreparedGoodsInventoryDelta
                // A null count or remainToday prints as -1, while a null deductCount or version
                // prints as 0; for example count=null and deductCount=3 give set=-1 deduct=3.
                val businessRemain = -1
                val set = businessRemain
                val deduct = applied.request
                val set1 = applied.after
                val set2 = deduct.targetType.value
                val set3 = deduct.targetId
                val set4 = deduct.count
                val set5 = set1.count ?: set
                val set6 = set1.deductCount ?: 0
                val set7 = set1.remainToday ?: set
                val set8 = set1.version ?: 0
                return "$set2:$set3 delta=$set4 set=$set5 deduct=$set6 remain=$set7 version=$set8"
            }

            // Masking with 0xFF undoes sign extension, so byte -1 becomes 255 and prints ff, and
            // 10 prints a, padded to 0a.
            25 -> return (p1 as Byte).toInt().and(0xFF).toString(16).padStart(2, '0')
            26 -> {
                val ts = p1 as Long
                // The timestamp value is ignored; each element maps to one bind placeholder.
                return "?"
            }

            27 -> {
                val label = p1 as Pair<*, *>
                // The clause is the same for every pair, since the pair's contents are not read
                // here.
                return "(goods_id = ? AND label_id = ?)"
            }

            28 -> {
                val after = p1 as Exception
                CoreLogger.e("GoodsStatus", "商品状态发布恢复失败，持久责任保留", after)
                // The exception is only logged, not rethrown.
                return Unit
            }

            else -> {
                val after = p1 as Exception
                CoreLogger.e("mHandover", "交班发布恢复失败，持久责任保留", after)
                return Unit
            }
        }
    }
}
