/*
 * Holds the four goods data keys, in the same order as the four goods fetch methods of
 * RealDataApiService.
 */
package com.selvero.xyxpos.core.data.realdata;

import java.util.List;

import kotlin.collections.ArraysKt;

public abstract class GoodsDataEndpointKey {
    public static final List<String> all = ArraysKt.asList(
            new String[]{"typeInfo", "suppliesInfo", "goodsInfo", "packageInfo"}
    );

}
