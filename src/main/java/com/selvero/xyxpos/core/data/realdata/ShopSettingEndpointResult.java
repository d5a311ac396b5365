/*
 * Immutable value grouping a key, a name, a fastjson JSON body and an elapsed millisecond count.
 * Equality and hashing cover all four fields, so two results with equal bodies but different
 * elapsed times are unequal.
 */
package com.selvero.xyxpos.core.data.realdata;

import com.alibaba.fastjson.JSON;

public final class ShopSettingEndpointResult {
    public final String key;
    public final String name;
    public final JSON body;
    public final long elapsedMillis;

    public ShopSettingEndpointResult(String key, String name, JSON body, long elapsedMillis) {
        this.key = key;
        this.name = name;
        this.body = body;
        this.elapsedMillis = elapsedMillis;
    }

    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof ShopSettingEndpointResult)) return false;
        ShopSettingEndpointResult shopSettingEndpointResult = (ShopSettingEndpointResult) o;
        // Assumes key, name and body are non-null on this object; if one of them is null, this
        // line throws NullPointerException.
        return this.key.equals(shopSettingEndpointResult.key)
                && this.name.equals(shopSettingEndpointResult.name)
                && this.body.equals(shopSettingEndpointResult.body)
                && this.elapsedMillis == shopSettingEndpointResult.elapsedMillis;
    }

    public int hashCode() {
        // Folds the hashes in field order, multiplying by 31 before each add; for example, key 1,
        // name 2, body 3 and elapsed 0 give 29884.
        int result = this.key.hashCode();
        result = result * 31 + this.name.hashCode();
        result = result * 31 + this.body.hashCode();
        return result * 31 + Long.hashCode(this.elapsedMillis);
    }

    public String toString() {
        String key = this.key;
        String name = this.name;
        JSON body = this.body;
        long elapsedMillis = this.elapsedMillis;
        // body is rendered through fastjson's JSON.toString, which produces its JSON text.
        return "ShopSettingEndpointResult(key=" + key + ", name=" + name + ", body=" + body + ", elapsedMillis=" + elapsedMillis + ")";
    }
}
