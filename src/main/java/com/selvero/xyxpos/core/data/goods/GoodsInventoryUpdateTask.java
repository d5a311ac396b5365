/*
 * Runs an inventory confirmation as a callable task that works in one of two modes. Mode 0 checks
 * that the request belongs to the current shop, then sends it through the goods API with a 10
 * second timeout. It reads the body as a string and returns the parsed success result. Any other
 * mode passes a new mode 0 task to the error log store's sync, tagged "http.inventory_confirm"
 * with a method and id summary, and then returns Unit.
 */
package com.selvero.xyxpos.core.data.goods;

import com.selvero.xyxpos.core.data.shop.ShopDataScope;
import com.selvero.xyxpos.core.log.CoreErrorLogStore;

import io.reactivex.Single;

import java.io.Closeable;
import java.util.concurrent.TimeUnit;

import kotlin.Unit;
import com.selvero.xyxpos.core.network.CollectionsKt__IterablesKt;
import kotlin.io.CloseableKt;
import kotlin.jvm.functions.Function0;
import com.selvero.xyxpos.core.network.CoreResponseParser;

import okhttp3.ResponseBody;

/** mode 0：向后台提交库存确认；其他：在日志记录中执行提交。 */
public final class GoodsInventoryUpdateTask implements Function0 {

    /**
     * With 0 the task makes the network call itself; with any other value that call is wrapped in
     * the logging path.
     */
    public final int mode;
    public final GoodsInventoryUpdateRequest request;

    public GoodsInventoryUpdateTask(
            GoodsInventoryUpdateRequest request, int mode) {
        this.mode = mode;

        this.request = request;
    }

    @Override
    public final Object invoke() {
        GoodsInventoryUpdateRequest request = this.request;
        switch (mode) {
            case 0:
                // Rejects a request whose department id differs from the shop in scope, and does
                // so before any network traffic.
                if (request.getDeptId() != ShopDataScope.INSTANCE.requireCurrentShopId()) {
                    throw new IllegalArgumentException("库存确认请求不属于当前店铺");
                }
                Single<ResponseBody> call =
                        GoodsManageRepository.getApiService()
                                .setInventory(request);
                TimeUnit unit = TimeUnit.SECONDS;
                ResponseBody body =
                        CollectionsKt__IterablesKt.blockingGetNetwork(
                                call.timeout(10L, unit));
                Closeable closeable = body;
                String string;
                try {
                    string = body.string();
                } catch (Throwable e) {
                    // Closes the body while keeping the read failure as the main exception, then
                    // rethrows that failure without wrapping it.
                    CloseableKt.closeFinally(closeable, e);
                    throw GoodsInventoryUpdateTask.<RuntimeException>rethrow(e);
                }
                // After a successful read the body is closed before parsing, so the parser only
                // handles the already-read string.
                CloseableKt.closeFinally(closeable, null);
                return CoreResponseParser.requireBooleanSuccess(string);
            default:
                CoreErrorLogStore.INSTANCE.sync(
                        "http.inventory_confirm",
                        "method=PUT shopId="
                                + request.getDeptId() + " targetId="
                                + request.getId(),
                        new GoodsInventoryUpdateTask(request, 0));
                return Unit.INSTANCE;
        }
    }

    // 原样抛出异常（包括受检异常），不做包装
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> T rethrow(Throwable e) throws T {
        throw (T) e;
    }
}
