/*
 * Defines the fixed permission codes with their display labels and builds, for each
 * PermissionMenuTerminal, a flat list of PermissionMenuNode entries that forms a two-level menu
 * tree. Each node carries its own code, its parent's code (null for a root) and its label. In
 * every list a root is added before its children, so walking the list in order meets each parent
 * first. The code lists feed the tree, which filters them per terminal.
 */
package com.selvero.xyxpos.core.data.permission

internal object PosPermissionCatalog {
    /**
     * Pairs of permission code and label for table ordering; the list order is the order in which
     * the nodes appear under the pos_tableOrder root.
     */
    val tableActions = listOf(
        "pos_tableOrder_openDesk" to "开台",
        "pos_tableOrder_cancelOpenDesk" to "取消开台",
        "pos_tableOrder_moveDesk" to "换台",
        "pos_tableOrder_editOrderInfo" to "修改订单信息",
        "pos_tableOrder_submitOrder" to "下单",
        "pos_tableOrder_submitAddedDish" to "加菜",
        "pos_tableOrder_restructureOrder" to "拆合单",
        "pos_tableOrder_voidOrder" to "撤单",
        "pos_tableOrder_refundDish" to "退菜",
        "pos_tableOrder_discountOrder" to "整单折扣",
        "pos_tableOrder_freeOrder" to "免单",
        "pos_tableOrder_setAdditionalFee" to "附加费",
        "pos_tableOrder_eraseAmount" to "抹零",
        "pos_tableOrder_payOrder" to "收款",
        "pos_tableOrder_cancelPayment" to "取消支付",
        "pos_tableOrder_refundPayment" to "撤销收款",
        "pos_tableOrder_approveOrder" to "同意审核",
        "pos_tableOrder_rejectOrder" to "拒绝审核",
        "pos_tableOrder_completeOrder" to "完成结算"
    )
    /**
     * The codes from tableActions that terminals other than POS get under pos_tableOrder, 11 of
     * the 19.
     */
    val waiterActions = setOf(
        "pos_tableOrder_openDesk",
        "pos_tableOrder_cancelOpenDesk",
        "pos_tableOrder_moveDesk",
        "pos_tableOrder_editOrderInfo",
        "pos_tableOrder_submitOrder",
        "pos_tableOrder_submitAddedDish",
        "pos_tableOrder_restructureOrder",
        "pos_tableOrder_voidOrder",
        "pos_tableOrder_refundDish",
        "pos_tableOrder_approveOrder",
        "pos_tableOrder_rejectOrder"
    )
    val settingActions = listOf(
        "pos_settings_business" to "营业设置",
        "pos_settings_kds" to "KDS 设置",
        "pos_settings_devices" to "设备",
        "pos_settings_printer" to "打印机",
        "pos_settings_cashDrawer" to "手动打开钱箱",
        "pos_settings_editCashReserve" to "修改备用金"
    )
    /**
     * Setting codes in declaration order; a LinkedHashSet keeps that order while also allowing set
     * lookups.
     */
    val settingOperationCodes: LinkedHashSet<String> = settingActions.mapTo(linkedSetOf()) { it.first }
    val tree =
        PermissionMenuTerminal.entries.associateWith { terminal ->
            buildList {
                // A kiosk gets a single root with no children.
                if (terminal == PermissionMenuTerminal.KIOSK) {
                    add(PermissionMenuNode("pos_selfSettings", null, "自助机设置", terminal))
                } else if (terminal == PermissionMenuTerminal.KDS) {
                    add(PermissionMenuNode("pos_settings", null, "系统设置", terminal))
                    // KDS gets only the business, kds and printer settings, in settingActions
                    // order.
                    settingActions.filter { it.first in setOf(
                        "pos_settings_business", "pos_settings_kds", "pos_settings_printer"
                    ) }.forEach { add(PermissionMenuNode(it.first, "pos_settings", it.second, terminal)) }
                } else {
                    add(PermissionMenuNode("pos_tableOrder", null, "桌台点餐", terminal))
                    // POS gets all 19 table codes; every other terminal that reaches this branch,
                    // such as WAITER, gets only the 11 in waiterActions.
                    tableActions.forEach { if (terminal == PermissionMenuTerminal.POS || it.first in waiterActions) add(PermissionMenuNode(it.first, "pos_tableOrder", it.second, terminal)) }
                    if (terminal == PermissionMenuTerminal.POS) {
                        add(PermissionMenuNode("pos_orderManager", null, "订单管理", terminal))
                        add(PermissionMenuNode("pos_orderManager_refund", "pos_orderManager", "整单退款", terminal))
                        add(PermissionMenuNode("pos_orderManager_reCheckout", "pos_orderManager", "重新结算", terminal))
                    }
                    add(PermissionMenuNode("pos_settings", null, "系统设置", terminal))
                    settingActions.forEach {
                        // POS gets every setting except pos_settings_kds, 5 children, and WAITER
                        // gets only pos_settings_business; any other terminal here gets the
                        // pos_settings root with no children.
                        if ((terminal == PermissionMenuTerminal.POS && it.first != "pos_settings_kds") ||
                            (terminal == PermissionMenuTerminal.WAITER && it.first == "pos_settings_business")
                        ) add(PermissionMenuNode(it.first, "pos_settings", it.second, terminal))
                    }
                    // Worked count: POS ends with 4 roots and 27 children, 31 nodes in all; WAITER
                    // ends with 2 roots and 12 children, 14 nodes.
                    if (terminal == PermissionMenuTerminal.POS) {
                        add(PermissionMenuNode("pos_pickup", null, "叫号", terminal))
                        add(PermissionMenuNode("pos_settings_pickup", "pos_pickup", "叫号设置", terminal))
                    }
                }
            }
        }
}
