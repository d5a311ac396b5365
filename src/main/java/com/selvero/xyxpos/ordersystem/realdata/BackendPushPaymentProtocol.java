/*
 * Constants and parsing helpers for backend payment push messages. contentObject turns raw content
 * into a fastjson object. unwrapPayload then digs one level into the first usable wrapper key. The
 * status key list and the upper-case status sets give the spellings grouped as paid, processing,
 * refunded, cancelled and failed, and two source tags are listed as payment gateway sources.
 */
package com.selvero.xyxpos.ordersystem.realdata;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.util.Iterator;
import java.util.List;
import java.util.Set;

import kotlin.collections.ArraysKt;
import kotlin.text.StringsKt;

public abstract class BackendPushPaymentProtocol {
    /**
     * unwrapPayload tries these keys in this order, so when both are present "data" wins over
     * "body".
     */
    public static final List PAYLOAD_KEYS = ArraysKt.asList(new String[]{"data", "body", "content", "result"});
    /**
     * Listed in order of preference; "result" also appears among the payload keys, so it can hold
     * either a nested object or a status string.
     */
    public static final List STATUS_KEYS = ArraysKt.asList(new String[]{"payStatus", "paymentStatus",
            "transactionState", "status", "result"});
    public static final Set PAID_STATUSES = ArraysKt.toSet(new String[]{"PAID", "PAY", "SUCCESS", "SUCCEEDED",
            "SETTLED"});
    public static final Set PROCESSING_STATUSES = ArraysKt.toSet(new String[]{"WAIT", "PENDING", "PROCESSING", "PAYING"});
    public static final Set REFUNDED_STATUSES = ArraysKt.toSet(new String[]{"REFUND", "REFUNDED"});
    public static final Set CANCELLED_STATUSES = ArraysKt.toSet(new String[]{"CANCEL", "CANCELED", "CANCELLED",
            "UNPAID", "EXPIRED"});
    public static final Set FAILED_STATUSES = ArraysKt.toSet(new String[]{"FAIL", "FAILED", "ERROR", "REFUSED"});
    public static final Set PAYMENT_GATEWAY_SOURCES = ArraysKt.toSet(new String[]{"QRIS_V1", "CDCP_V1"});

    // Accepts a JSON object or a JSON string; anything unparsable yields null.
    public static JSONObject contentObject(Object content) {
        if (content instanceof JSONObject) {
            return (JSONObject) content;
        }
        if (content instanceof String) {
            try {
                // Surrounding whitespace is trimmed before parsing. Any parse error, or a result
                // that is not an object, is caught and reported as null rather than thrown.
                return JSON.parseObject(StringsKt.trim((String) content).toString());
            } catch (Throwable e) {
                return null;
            }
        }
        return null;
    }

    // Returns the first nested object found under a payload key, or the object itself.
    public static JSONObject unwrapPayload(JSONObject object) {
        // Only one level is unwrapped; the payload found is returned as it is, even if it holds
        // further wrapper keys.
        Iterator iterator = PAYLOAD_KEYS.iterator();
        while (iterator.hasNext()) {
            Object value = object.get((String) iterator.next());
            JSONObject payload = null;
            if (value instanceof JSONObject) {
                payload = (JSONObject) value;
            } else if (value instanceof String) {
                try {
                    payload = JSON.parseObject((String) value);
                } catch (Throwable e) {
                    payload = null;
                }
            }
            if (payload != null) {
                return payload;
            }
        }
        // Reached when no key holds an object or a parsable object string, e.g. {"data":5}. The
        // object must be non-null, since get is called on it.
        return object;
    }
}
