/*
 * Holds fixed rules for remote inventory locks: a pattern that owner ids are checked against, and
 * the set of trigger names that are accepted. The allowed set is the renew triggers plus eleven
 * more names, so every renew trigger is also allowed.
 */
package com.selvero.xyxpos.core.data.goods;

import java.util.LinkedHashSet;
import java.util.Set;

import kotlin.collections.ArraysKt;
import kotlin.collections.SetsKt;
import kotlin.text.Regex;

/** 远程库存锁触发点白名单：开单/加菜续期触发点加上其他允许的触发点。 */
public abstract class GoodsInventoryRemoteLockPolicy {

    /**
     * Accepts 1 to 128 characters drawn from ASCII letters, digits, dot, underscore and hyphen;
     * for example "pos-01.a" fits a full match, while an empty id or one with a space does not.
     */
    public static final Regex OWNER_ID_PATTERN =
            new Regex("[A-Za-z0-9._-]{1,128}");

    /**
     * This set is built first and reused below, so a change here also changes the allowed set.
     */
    public static final Set<String> RENEW_TRIGGERS =
            ArraysKt.toSet(
                    new String[] {"start_order_renew", "add_dish_renew"});

    /**
     * SetsKt.plus returns a new set holding the union of both sets; with no shared names it has 13
     * entries.
     */
    public static final Set<String> ALLOWED_TRIGGERS =
            SetsKt.plus(
                    RENEW_TRIGGERS,
                    ArraysKt.toSet(
                            new String[] {
                                    "start_order_enter",
                                    "start_order_dispose",
                                    "start_order_sync",
                                    "add_dish_sync",
                                    "add_dish_dispose",
                                    "create_order_submit_sync",
                                    "create_order_pending_approval",
                                    "create_order_submitted",
                                    "append_items_submit_sync",
                                    "append_items_pending_approval",
                                    "append_items_submitted"
                            }));
}
