/*
 * Maps each push route and each sync task, by enum ordinal, to the master-data scope it refreshes,
 * and throws for routes that must not reach a snapshot. forTasks turns a task list into one scope
 * by merging the per-task scopes through mergedWith. forRoute and forTask call each other for some
 * values. The shared constants are built when the object initializes, so their scope checks run
 * then.
 */
package com.selvero.xyxpos.sync.masterdata

import com.selvero.xyxpos.core.data.realdata.RealDataPushApiRoute
import com.selvero.xyxpos.core.data.realdata.RealDataSyncTask

internal object MasterDataDistributionScopes {

    fun forRoute(route: RealDataPushApiRoute): MasterDataDistributionScope {
        // Desk-runtime routes fail here with IllegalArgumentException before any ordinal branch is
        // tried.
        require(!route.affectsDeskRuntime) { "桌台运行态必须走单桌增量消息 route=${route.name}" }
        // Branches follow the declaration order of RealDataPushApiRoute.
        return when (route.ordinal) {
            0 -> scope("employee_user")
            1 -> forTask(RealDataSyncTask.SHOP_SETTING)
            2 -> scope("shop_tax_fee")
            3 -> scope("shop_stall")
            4 -> scope("shop_service_fee")
            5 -> scope("shop_scan_config")
            // Ordinals 6, 7 and 33 throw IllegalStateException through error() instead of
            // returning a scope.
            6 -> error("叫号配置必须走 PICKUP_FACT 独立事实同步")
            7 -> error("排号配置不并入门店聚合快照")
            8 -> scope("shop_payee_bill")
            9 -> scope("shop_info")
            10 -> scope("shop_erase_config")
            11 -> scope("shop_additional_fee")
            12 -> scope("shop_note")
            13 -> scope("shop_cash_denomination")
            // Both ordinals return the same constant instance.
            14,
            15 -> ADVERTISEMENT
            16 -> PAYMENT
            17 -> scope("mem_recharge_setting")
            // Tables that change together come back as one scope with no selectors and no cache
            // tasks.
            18 ->
                scope(
                    "goods_category",
                    "goods_unit",
                    "goods_label",
                    "goods_practice_category",
                    "goods_ingredient_category",
                )
            19 ->
                scope(
                    "goods_specification",
                    "goods_practice",
                    "goods_ingredient",
                )
            20 ->
                scope(
                    "goods_package",
                    "ass_package_goods",
                )
            21 ->
                scope("goods_label")
            22 ->
                scope("goods_practice_category")
            23 ->
                scope("goods_ingredient_category")
            24 ->
                scope("goods_unit")
            25 ->
                scope("goods_package")
            26 ->
                scope(
                    "goods_info",
                    "ass_goods_specification",
                    "ass_goods_practice",
                    "ass_goods_ingredient",
                    "ass_goods_label",
                )
            // The caller receives the IllegalArgumentException from requireDataId, which names the
            // route.
            27,
            28 -> {
                // requireDataId always throws for these routes
                requireDataId(route)
                throw NullPointerException()
            }
            29 ->
                scope("goods_category")
            30 ->
                scope("goods_specification")
            31 ->
                scope("goods_practice")
            32 ->
                scope("goods_ingredient")
            33 ->
                error("后台库存通知不产生主数据变更，本地库存走正式库存同步")
            34 -> DESK_BASE
            35 ->
                scope("desk_area")
            36 ->
                scope("desk_model")
            37 ->
                scope("desk_info")
            // These ordinals throw IllegalStateException if they get past the affectsDeskRuntime
            // check.
            38,
            39,
            -> error("桌台运行态不得进入主数据表快照 route=${route.name}")
            else -> throw NoWhenBranchMatchedException()
        }
    }

    // Branches follow the declaration order of RealDataSyncTask.
    fun forTask(task: RealDataSyncTask): MasterDataDistributionScope = when (task.ordinal) {
        // Gives the same single-table scope as route ordinal 0.
        0 -> scope("employee_user")
        // Naming a cache task makes core_key_value mandatory under the init check. The task name
        // comes from the enum constant's name.
        1 -> MasterDataDistributionScope(
            tableNames = setOf(
                "core_key_value",
                "shop_info",
                "shop_note",
                "shop_payee_bill",
                "shop_stall",
                "mem_recharge_setting",
                "shop_scan_config",
                "shop_erase_config",
                "shop_additional_fee",
                "shop_tax_fee",
                "shop_service_fee",
                "shop_cash_denomination",
            ),
            cacheTaskNames = setOf(RealDataSyncTask.SHOP_SETTING.name),
        )
        2 -> ADVERTISEMENT
        3 -> PAYMENT
        4 -> GOODS
        5 -> DESK_BASE
        // Same as ordinal 1 but without shop_note and mem_recharge_setting, and the cache task is
        // named by a string literal.
        6 -> MasterDataDistributionScope(
            tableNames = setOf(
                "core_key_value",
                "shop_info",
                "shop_payee_bill",
                "shop_stall",
                "shop_scan_config",
                "shop_erase_config",
                "shop_additional_fee",
                "shop_tax_fee",
                "shop_service_fee",
                "shop_cash_denomination",
            ),
            cacheTaskNames = setOf("SHOP_CONFIGURATION"),
        )
        7 ->
            error("排号配置走独立事实同步")
        // Ordinals 8 to 13 reuse the route mapping, so their result, including any exception, is
        // whatever forRoute gives for the named route.
        8 -> forRoute(RealDataPushApiRoute.SHOP_NOTES)
        9 -> forRoute(RealDataPushApiRoute.MEMBER_PROMOTIONS)
        10 -> forRoute(RealDataPushApiRoute.GOODS_TYPE_INFO)
        11 -> forRoute(RealDataPushApiRoute.GOODS_SUPPLIES_INFO)
        12 -> forRoute(RealDataPushApiRoute.GOODS_INFO)
        13 -> forRoute(RealDataPushApiRoute.GOODS_PACKAGE_INFO)
        else -> throw NoWhenBranchMatchedException()
    }

    /**
     * Duplicates are dropped before merging, so listing a task twice adds nothing, and an empty
     * list throws IllegalStateException. For example, tasks with ordinals 2 and 3 merge into one
     * scope with ad_plan, ad_material, pay_channel and shop_pay_channel.
     */
    fun forTasks(tasks: List<RealDataSyncTask>): MasterDataDistributionScope =
        tasks.distinct()
            .map(::forTask)
            .reduceOrNull { accumulator, next -> accumulator.mergedWith(next) }
            ?: error("主数据任务作用域不能为空")

    /**
     * Declared to return Long, but it throws IllegalArgumentException on every call.
     */
    fun requireDataId(route: RealDataPushApiRoute): Long =
        throw IllegalArgumentException("单实体主数据路由缺少有效 dataId route=${route.name}")

    /**
     * Builds a plain scope with no cache tasks or selectors, and an empty argument list fails the
     * init check.
     */
    private fun scope(vararg tableNames: String) =
        MasterDataDistributionScope(tableNames = tableNames.toSet())

    /**
     * Constant scopes that forRoute and forTask return directly as shared instances.
     */
    val PAYMENT = MasterDataDistributionScope(
        tableNames = setOf(
            "pay_channel",
            "shop_pay_channel",
        ),
    )

    val ADVERTISEMENT = MasterDataDistributionScope(
        tableNames = setOf(
            "ad_plan",
            "ad_material",
        ),
    )

    val DESK_BASE = MasterDataDistributionScope(
        tableNames = setOf(
            "desk_area",
            "desk_model",
            "desk_info",
        ),
    )

    /**
     * Returned for task ordinal 4. It also lists goods_inventory, which no route branch here
     * includes.
     */
    val GOODS = MasterDataDistributionScope(
        tableNames = setOf(
            "goods_category",
            "goods_unit",
            "goods_label",
            "goods_info",
            "goods_package",
            "goods_inventory",
            "goods_specification",
            "goods_practice_category",
            "goods_practice",
            "goods_ingredient_category",
            "goods_ingredient",
            "ass_goods_specification",
            "ass_goods_practice",
            "ass_goods_ingredient",
            "ass_package_goods",
            "ass_goods_label",
        ),
    )
}
