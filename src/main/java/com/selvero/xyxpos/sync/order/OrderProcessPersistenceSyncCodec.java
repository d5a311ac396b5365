/*
 * Static helpers that decode order process persistence data from fastjson objects. exactLong
 * underlies nonNegativeLong and positiveLong, and optionalText underlies requiredText. Each reader
 * throws IllegalArgumentException naming the key when a value is missing, has the wrong type or is
 * out of range. decodeRows extracts one payload section, and decodeWithoutConflictingIds then
 * keeps one row per identity.
 */
package com.selvero.xyxpos.sync.order;

import androidx.compose.runtime.Anchor$$ExternalSyntheticOutline0;
import androidx.room.RoomOpenHelper$$ExternalSyntheticOutline0;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.selvero.xyxpos.core.data.order.Toaster;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Set;

import kotlin.collections.ArraysKt;
import kotlin.collections.CollectionsKt;
import kotlin.jvm.functions.Function1;
import kotlin.text.StringsKt;

public abstract class OrderProcessPersistenceSyncCodec {
    public static final Set<String> TASK_STATES = ArraysKt.toSet(new String[]{"LOCAL", "WAITING_DEPENDENCY", "PENDING", "IN_FLIGHT", "ACKNOWLEDGED", "NEEDS_REVIEW"});

    public static long exactLong(JSONObject json, String key) {
        Object obj = json.get(key);
        if (obj == null) {
            throw new IllegalArgumentException(Anchor$$ExternalSyntheticOutline0.m("Order process persistence ", key, " is missing"));
        }
        if (obj instanceof Number) {
            // Any Number is reparsed from its decimal string, so values are never truncated. For
            // example, 5.0 gives 5, but 5.5 or a value above Long.MAX_VALUE throws
            // ArithmeticException.
            return new BigDecimal(obj.toString()).longValueExact();
        }
        throw new IllegalArgumentException(Anchor$$ExternalSyntheticOutline0.m("Order process persistence ", key, " is not a number"));
    }

    /**
     * A payload that is not a JSONObject throws ClassCastException. The section decoder receives
     * the label processPersistence.<sectionKey> together with commandId.
     */
    public static List decodeRows(Object payload, String commandId, String sectionKey, Function1 rowDecoder) {
        return Preconditions.decodeOrderAuxiliarySection(((JSONObject) payload).get(sectionKey), "processPersistence.".concat(sectionKey), commandId, rowDecoder);
    }

    /**
     * Groups rows by identity in first-seen order and keeps an identity only when all of its rows
     * are equal. For example, rows A1, A1, B1, B2 with identities A, A, B, B give [A1], and B is
     * logged and dropped.
     */
    public static ArrayList decodeWithoutConflictingIds(List list, String commandId, Function1 identityOf) {
        LinkedHashMap groups = new LinkedHashMap();
        for (Object obj : list) {
            Object identity = identityOf.invoke(obj);
            Object group = groups.get(identity);
            if (group == null) {
                group = new ArrayList();
                groups.put(identity, group);
            }
            ((List) group).add(obj);
        }
        Collection<List> values = groups.values();
        ArrayList arrayList = new ArrayList();
        for (List sameIdentity : values) {
            List distinct = CollectionsKt.distinct(sameIdentity);
            // Only a single distinct row per identity is accepted
            Object singleOrNull = distinct.size() != 1 ? null : distinct.get(0);
            // A lone null row also ends up here, so it is logged as a conflict and skipped.
            if (singleOrNull == null) {
                // The conflict is logged rather than thrown, so the remaining identities still
                // decode.
                Toaster.logSyncFailure("OrderSyncCodec", RoomOpenHelper$$ExternalSyntheticOutline0.m("\u8ba2\u5355\u6d41\u7a0b\u8d23\u4efb\u8eab\u4efd\u51b2\u7a81 commandId=", commandId), JSON.toJSONString(sameIdentity), new IllegalArgumentException("Duplicate process identities"));
            }
            if (singleOrNull != null) {
                arrayList.add(singleOrNull);
            }
        }
        return arrayList;
    }

    /**
     * Zero passes; only values below zero throw.
     */
    public static long nonNegativeLong(JSONObject json, String key) {
        long exactLong = exactLong(json, key);
        if (exactLong >= 0) {
            return exactLong;
        }
        throw new IllegalArgumentException(Anchor$$ExternalSyntheticOutline0.m("Order process persistence ", key, " must not be negative"));
    }

    /**
     * An absent key and a null value both give null. Numbers and other non-string values throw
     * instead of being converted to text.
     */
    public static String optionalText(JSONObject json, String key) {
        Object obj = json.get(key);
        if (obj == null) {
            return null;
        }
        if (obj instanceof String) {
            return (String) obj;
        }
        throw new IllegalArgumentException(Anchor$$ExternalSyntheticOutline0.m("Order process persistence ", key, " is not text"));
    }

    /**
     * Unlike nonNegativeLong, this throws on zero.
     */
    public static long positiveLong(JSONObject json, String key) {
        long exactLong = exactLong(json, key);
        if (exactLong > 0) {
            return exactLong;
        }
        throw new IllegalArgumentException(Anchor$$ExternalSyntheticOutline0.m("Order process persistence ", key, " must be positive"));
    }

    /**
     * Missing or null text and whitespace-only text fail with different messages, so "  " is
     * reported as empty.
     */
    public static String requiredText(JSONObject json, String key) {
        String optionalText = optionalText(json, key);
        if (optionalText == null) {
            throw new IllegalArgumentException(Anchor$$ExternalSyntheticOutline0.m("Order process persistence ", key, " is missing"));
        }
        if (!StringsKt.isBlank(optionalText)) {
            return optionalText;
        }
        throw new IllegalArgumentException(Anchor$$ExternalSyntheticOutline0.m("Order process persistence ", key, " is empty"));
    }
}
