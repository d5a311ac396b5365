/*
 * Turns JSON text into the pickup model types using fastjson. Each parser reads fields by key and
 * fills gaps with defaults: absent numbers and flags become 0 or false, and absent strings become
 * empty or a named fallback. snapshot parses a full payload. It builds orders and dishes inline,
 * then hands the nested fact, screens and rules to fact, screens and rules.
 */
package com.selvero.xyxpos.core.pickup

import com.alibaba.fastjson.JSON
import com.alibaba.fastjson.JSONObject

object PickupJson {
    /**
     * Parses a pickup command. An absent action becomes the empty string, so a missing or unknown
     * action name makes PickupAction.valueOf throw IllegalArgumentException.
     */
    fun command(json: String) = JSON.parseObject(json).let {
        PickupCommand(
            id = it.getString("id") ?: "",
            orderId = it.getLongValue("orderId"),
            action = PickupAction.valueOf(it.getString("action") ?: ""),
            operatorId = it.getString("operatorId") ?: "",
            operatorName = it.getString("operatorName") ?: "",
            operatorSn = it.getString("operatorSn") ?: "",
        )
    }

    /**
     * lastAction stays null when its key is absent, but a present name that is not a PickupAction
     * constant throws IllegalArgumentException.
     */
    fun fact(raw: String) = JSON.parseObject(raw).let {
        PickupFact(
            shopId = it.getLongValue("shopId"),
            orderId = it.getLongValue("orderId"),
            version = it.getLongValue("version"),
            callCount = it.getIntValue("callCount"),
            lastCalledAt = it.getLongValue("lastCalledAt"),
            collectedAt = it.getLongValue("collectedAt"),
            manuallyReadyAt = it.getLongValue("manuallyReadyAt"),
            operatorId = it.getString("operatorId") ?: "",
            operatorName = it.getString("operatorName") ?: "",
            sourceSn = it.getString("sourceSn") ?: "",
            operatorSn = it.getString("operatorSn") ?: "",
            commandId = it.getString("commandId") ?: "",
            lastAction = it.getString("lastAction")?.let(PickupAction::valueOf),
        )
    }

    fun kdsPreferences(json: String) = JSON.parseObject(json).let {
        // An absent rule defaults to ORDER_READY, and any value other than the two accepted names
        // fails the require below.
        val rule = it.getString("lastAutoRule") ?: "ORDER_READY"
        require(rule in setOf("ORDER_READY", "DISH_READY")) { "KDS_PICKUP_RULE_INVALID raw=$json" }
        // An absent screenSns array gives an empty set. Each element must be a non-blank String or
        // parsing fails with IllegalArgumentException, and duplicates collapse, so ["A","A"]
        // yields {A}. An absent manualEnabled reads as false.
        PickupKdsPreferences(
            manualEnabled = it.getBooleanValue("manualEnabled"),
            lastAutoRule = rule,
            screenSns = it.getJSONArray("screenSns")?.map { value ->
                value as? String ?: throw IllegalArgumentException("KDS_PICKUP_SCREEN_INVALID raw=$json")
            }?.onEach { value ->
                require(value.isNotBlank()) { "KDS_PICKUP_SCREEN_INVALID raw=$json" }
            }?.toSet().orEmpty(),
        )
    }

    fun rules(raw: String) = JSON.parseObject(raw).let {
        // getInteger returns null for absent keys, so they take defaults of 3 hours, 60 minutes
        // and 2 voice calls, while an explicit 0 is kept. supportedOrderTypes elements are cast to
        // String, so a non-string entry throws ClassCastException.
        PickupRules(
            deptId = it.getLongValue("deptId"),
            supportedOrderTypes = it.getJSONArray("supportedOrderTypes")?.map { value -> value as String }.orEmpty(),
            displayTimeRangeHours = it.getInteger("displayTimeRangeHours") ?: 3,
            autoCallRule = it.getString("autoCallRule") ?: "NO_CALL",
            orderTimeoutMinutes = it.getInteger("orderTimeoutMinutes") ?: 60,
            voiceCallTimes = it.getInteger("voiceCallTimes") ?: 2,
        )
    }

    fun screen(json: String) = JSON.parseObject(json).let {
        // An absent layout falls back to FULL and an absent language to ENGLISH. displayMinutes
        // reads as 0 and the flags as false when missing.
        PickupScreenConfig(
            sn = it.getString("sn") ?: "",
            name = it.getString("name") ?: "",
            enabled = it.getBooleanValue("enabled"),
            layout = PickupLayout.valueOf(it.getString("layout") ?: "FULL"),
            language = it.getString("language") ?: "ENGLISH",
            voice = it.getBooleanValue("voice"),
            displayMinutes = it.getIntValue("displayMinutes"),
        )
    }

    /**
     * Each array element is serialized back to text and passed through screen, so screen's
     * defaults apply to every item, and the list keeps the array's order.
     */
    fun screens(json: String) = JSON.parseArray(json).map { screen(JSON.toJSONString(it)) }.toCollection(ArrayList())

    fun snapshot(json: String): PickupSnapshot {
        val root = JSON.parseObject(json)
        // Each order element is serialized back to text and parsed into a JSONObject, while dish
        // elements are cast directly to JSONObject.
        return PickupSnapshot(
            shopId = root.getLongValue("shopId"),
            orders = root.getJSONArray("orders").map { item ->
                val order = JSON.parseObject(JSON.toJSONString(item))
                // fact here, and screens and rules on the root, are read with getString, which
                // returns the nested value as JSON text for fact, screens and rules to parse.
                PickupOrder(
                    orderId = order.getLongValue("orderId"),
                    takeNo = order.getString("takeNo") ?: "",
                    orderType = order.getString("orderType") ?: "",
                    createdAt = order.getLongValue("createdAt"),
                    ready = order.getBooleanValue("ready"),
                    readyAt = order.getLongValue("readyAt"),
                    dishes = order.getJSONArray("dishes").map { dishValue ->
                        val dish = dishValue as JSONObject
                        PickupDish(
                            id = dish.getLongValue("id"),
                            name = dish.getString("name") ?: "",
                            quantity = dish.getString("quantity") ?: "",
                            specification = dish.getString("specification") ?: "",
                            ingredients = dish.getString("ingredients") ?: "",
                            practices = dish.getString("practices") ?: "",
                            weightDishes = dish.getBooleanValue("weightDishes"),
                            unitName = dish.getString("unitName") ?: "",
                        )
                    },
                    fact = fact(order.getString("fact")),
                    completedDishes = order.getIntValue("completedDishes"),
                    hasKitchenState = order.getBooleanValue("hasKitchenState"),
                    lastKitchenCompletionAt = order.getLongValue("lastKitchenCompletionAt"),
                    manualReadyAllowed = order.getBooleanValue("manualReadyAllowed"),
                    completionEventKey = order.getString("completionEventKey") ?: "",
                    orderSource = order.getString("orderSource") ?: "",
                    splitSequence = order.getIntValue("splitSequence"),
                    deskName = order.getString("deskName") ?: "",
                    orderSn = order.getString("orderSn") ?: "",
                )
            }.toCollection(java.util.ArrayList()),
            screens = screens(root.getString("screens")),
            rules = rules(root.getString("rules")),
            connected = root.getBooleanValue("connected"),
            updatedAt = root.getLongValue("updatedAt"),
            captureId = root.getLongValue("captureId"),
            rulesAvailable = root.getBooleanValue("rulesAvailable"),
        )
    }
}
