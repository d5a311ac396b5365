package com.selvero.xyxpos.core.network;

import com.alibaba.fastjson.JSON;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.regex.Pattern;

import kotlin.Pair;
import kotlin.collections.EmptyMap;

import okhttp3.Cookie$Companion;
import okhttp3.MediaType;
import okhttp3.RequestBody$Companion$toRequestBody$2;

public abstract class CoreRequestBodyFactory {
    public static final MediaType JSON_MEDIA_TYPE;

    static {
        Pattern pattern = MediaType.TYPE_SUBTYPE;
        // Built once at class load, so every JSON body declares UTF-8.
        JSON_MEDIA_TYPE = Cookie$Companion.get("application/json; charset=utf-8");
    }

    public static RequestBody$Companion$toRequestBody$2 json(Object obj) {
        // A null argument is sent as an empty object rather than as JSON null.
        String jSONString = JSON.toJSONString(obj == null ? EmptyMap.INSTANCE : obj);
        return Cookie$Companion.create(jSONString, JSON_MEDIA_TYPE);
    }

    public static RequestBody$Companion$toRequestBody$2 jsonMap(Pair... pairs) {
        // Insertion order sets the JSON key order. A repeated key keeps its first position and
        // takes its last value.
        Map linkedHashMap = new LinkedHashMap();
        for (Pair pair : pairs) {
            linkedHashMap.put(pair.first, pair.second);
        }
        return json(linkedHashMap);
    }
}
