/*
 * Turns one goods JSON object into rows appended to ten caller-owned lists: the goods row itself,
 * its labels, its specifications with their options, and its practices and ingredients, whose
 * nested rows are built by GoodsInfoManager.parseAssPractice and parseAssIngredient. Because it is
 * a (JSONObject) -> Unit, one instance can be handed to a loop over many items, and the lists then
 * collect the rows of every goods item passed to it. Nothing is written to a database, and nothing
 * is cleared or deduplicated, so feeding the same item twice appends its rows twice.
 */
package com.selvero.xyxpos.core.data.goods

import com.alibaba.fastjson.JSONObject

/**
 * Parses one remote goods JSON object into the goods entity and its related
 * label, specification, practice and ingredient rows.
 */
class GoodsInfoJsonConsumer(
    private val goods: ArrayList<GoodsInfoEntity>,
    private val specifications: ArrayList<AssGoodsSpecificationEntity>,
    private val practices: ArrayList<AssGoodsPracticeEntity>,
    private val practiceOptions: ArrayList<AssGoodsPracticeOptionEntity>,
    private val ingredients: ArrayList<AssGoodsIngredientEntity>,
    private val ingredientOptions: ArrayList<AssIngredientOptionEntity>,
    private val specificationOptions: ArrayList<AssSpecificationOptionEntity>,
    private val practiceItems: ArrayList<AssPracticeItemEntity>,
    private val ingredientItems: ArrayList<AssIngredientItemEntity>,
    private val labels: ArrayList<AssGoodsLabelEntity>
) : (JSONObject) -> Unit {
    override fun invoke(item: JSONObject) {
        // getLongValue yields a primitive, so a missing id becomes 0 rather than null; the other
        // fields below use getLong, getInteger, getBoolean and getBigDecimal and stay null when
        // absent.
        val goodsId = item.getLongValue("id")

        // The goods row is appended before any of its relation rows, so within one call the goods
        // list grows by exactly one entry.
        goods.add(
            GoodsInfoEntity(
                id = goodsId,
                categoryId = item.getLong("categoryId"),
                cover = item.getString("cover"),
                name = item.getString("name"),
                code = item.getString("code"),
                price = item.getBigDecimal("price"),
                taxes = item.getBigDecimal("taxes"),
                vipPrice = item.getBigDecimal("vipPrice"),
                discountStatus = item.getBoolean("discountStatus"),
                discountRate = item.getInteger("discountRate"),
                unitId = item.getLong("unitId"),
                stallId = item.getLong("stallId"),
                status = item.getBoolean("status"),
                hasSpecification = item.getBoolean("hasSpecification"),
                hasIngredient = item.getBoolean("hasIngredient"),
                ingredientLimit = item.getBoolean("ingredientLimit"),
                hasPractice = item.getBoolean("hasPractice"),
                requiredPractice = item.getBoolean("requiredPractice"),
                practiceMultiple = item.getBoolean("practiceMultiple"),
                weightDishes = item.getBoolean("weightDishes"),
                exclusive = item.getBoolean("exclusive"),
                remark = item.getString("remark"),
                makeTime = item.getInteger("makeTime"),
                ingredientMaxCount = item.getInteger("ingredientMaxCount"),
                dateRange = item.getString("dateRange"),
                weekRange = item.getString("weekRange"),
                timeRange = item.getString("timeRange"),
                tempPriceChange = item.getBoolean("tempPriceChange"),
                usedDiscount = item.getBoolean("usedDiscount"),
                minCount = item.getInteger("minCount"),
                incrementCount = item.getInteger("incrementCount"),
                description = item.getString("description"),
                stockStrategy = item.getString("stockStrategy"),
                shopId = GoodsInfoManager.relationShopId(item),
                createBy = item.getString("createBy"),
                createTime = item.getString("createTime"),
                updateBy = item.getString("updateBy"),
                updateTime = item.getString("updateTime")
            )
        )

        // Entries that are not JSONObject instances are dropped by the as? cast instead of failing
        // the whole item.
        GoodsInfoManager.array(item, "assGoodsLabelList").list.forEach { labelItem ->
            (labelItem as? JSONObject)?.let { json ->
                labels.add(GoodsInfoManager.toAssGoodsLabelEntity(json))
            }
        }

        // Specifications go through forEachObject rather than the cast-and-let loop used for the
        // other lists. Each specification row is added before its own options, so the options of
        // one specification follow it in specificationOptions.
        GoodsInfoManager.forEachObject(GoodsInfoManager.array(item, "assGoodsSpecificationList")) { specificationItem ->
            val specificationId = specificationItem.getLongValue("id")
            // goodsId is taken from the specification JSON, not from the outer item's id, so
            // whatever value that field holds is stored as given.
            specifications.add(
                AssGoodsSpecificationEntity(
                    id = specificationId,
                    goodsId = specificationItem.getLong("goodsId"),
                    specName = specificationItem.getString("specName"),
                    required = specificationItem.getBoolean("required"),
                    multiple = specificationItem.getBoolean("multiple"),
                    maxCount = specificationItem.getInteger("maxCount"),
                    minCount = specificationItem.getInteger("minCount")
                )
            )
            // Options are read from the specification object, not from the goods object, and any
            // non-object entries are skipped.
            GoodsInfoManager.array(specificationItem, "assSpecificationOptionList").list.forEach { optionItem ->
                (optionItem as? JSONObject)?.let { option ->
                    specificationOptions.add(
                        GoodsInfoManager.toAssSpecificationOptionEntity(option)
                    )
                }
            }
        }

        // The three practice lists are passed to parseAssPractice, which appends to them directly,
        // so this class does not track how many rows each practice adds.
        GoodsInfoManager.array(item, "assGoodsPracticeList").list.forEach { practiceItem ->
            (practiceItem as? JSONObject)?.let { json ->
                GoodsInfoManager.parseAssPractice(
                    practice = json,
                    practices = practices,
                    practiceOptions = practiceOptions,
                    practiceItems = practiceItems
                )
            }
        }
        // Ingredients follow the same pattern with parseAssIngredient and the three ingredient
        // lists. This is the last step, so ingredient rows for this item come after all of its
        // other rows.
        GoodsInfoManager.array(item, "assGoodsIngredientList").list.forEach { ingredientItem ->
            (ingredientItem as? JSONObject)?.let { json ->
                GoodsInfoManager.parseAssIngredient(
                    ingredient = json,
                    ingredients = ingredients,
                    ingredientOptions = ingredientOptions,
                    ingredientItems = ingredientItems
                )
            }
        }
    }
}
