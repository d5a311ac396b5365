/*
 * Builds OkHttp request bodies by serialising objects to JSON with fastjson, under a UTF-8 JSON
 * media type.
 */
package com.selvero.xyxpos.core.network;

import com.alibaba.fastjson.JSON;

import java.util.LinkedHashMap;
import java.util.Map;

import kotlin.Pair;

import okhttp3.MediaType;
import okhttp3.RequestBody;

public abstract class CoreRequestBodyFactory {
    public static final MediaType JSON_MEDIA_TYPE;

    static {
        JSON_MEDIA_TYPE = MediaType.get("application/json; charset=utf-8");
    }

    public static RequestBody json(Object obj) {
        // A null argument serialises as an empty object {} rather than as null.
        String jSONString = JSON.toJSONString(obj == null ? java.util.Collections.emptyMap() : obj);
        return RequestBody.create(jSONString, JSON_MEDIA_TYPE);
    }

    public static RequestBody jsonMap(Pair... pairs) {
        // LinkedHashMap keeps the pair order in the output; a repeated key keeps the last value at
        // the first key's position.
        Map linkedHashMap = new LinkedHashMap();
        for (Pair pair : pairs) {
            linkedHashMap.put(pair.getFirst(), pair.getSecond());
        }
        return json(linkedHashMap);
    }
}
