/*
 * Supplies the goods management API through an instance created lazily.
 */
package com.selvero.xyxpos.core.data.goods;

import com.selvero.xyxpos.core.base.FlowTraceUiLambda;

import kotlin.Lazy;
import kotlin.LazyKt;

/**
 * 商品管理接口仓库。
 */
public abstract class GoodsManageRepository {

    // 懒加载的接口实例
    public static final Lazy apiService$delegate =
            LazyKt.lazy(new FlowTraceUiLambda(9));

    /**
     * Casts the lazy value on every call; the first call is what triggers creation.
     */
    public static GoodsManageApiService getApiService() {
        return (GoodsManageApiService) apiService$delegate.getValue();
    }
}
