/*
 * Keeps a mutable binding generation and re-checks it through
 * ShopDataScope.withActiveBindingGeneration after every change. adopt takes the generation from a
 * token or a clear result. On failure, publish may first switch to the publication generation of a
 * ShopBindingPublicationException, then re-checks and rethrows. The class also serves as the log
 * library's CleanStrategy, using the same field.
 */
package com.selvero.xyxpos.ordersystem.device;

import com.elvishew.xlog.printer.file.clean.CleanStrategy;
import com.selvero.xyxpos.core.base.FlowTraceUiLambda;
import com.selvero.xyxpos.core.data.shop.ShopBindingPublicationException;
import com.selvero.xyxpos.core.data.shop.ShopDataScope;

import java.io.File;
import java.util.concurrent.CancellationException;

import kotlin.jvm.functions.Function0;

/** 按绑定 generation 校验设备解绑相关操作仍然有效。 */
public final class DeviceDeactivationScope implements CleanStrategy {
    public long generation;

    public DeviceDeactivationScope(long generation) {
        this.generation = generation;
    }

    public DeviceDeactivationScope() {
    }

    public void requireCurrent() {
        ShopDataScope.INSTANCE.withActiveBindingGeneration(generation, new FlowTraceUiLambda(5));
    }

    /**
     * A committed binding save: its token's generation becomes this scope's, checked like a clear.
     */
    public void adopt(com.selvero.xyxpos.core.data.shop.ShopDataScopeToken token) {
        generation = token.generation;
        requireCurrent();
    }

    /**
     * The generation is taken and checked before the committed flag is read, so an uncommitted
     * result with generation 7 still moves this scope to 7 before the IllegalStateException is
     * thrown.
     */
    public void adopt(DeviceBindingClearResult result) {
        generation = result.generation;
        requireCurrent();
        if (!result.committed) {
            throw new IllegalStateException("撤销设备绑定未提交 generation=" + generation);
        }
    }

    /**
     * Cancellation passes straight through, while other failures trigger the re-check; if that
     * check throws, its exception reaches the caller instead of the original one. On success no
     * re-check runs.
     */
    public Object publish(Function0 action) {
        try {
            return action.invoke();
        } catch (CancellationException error) {
            throw error;
        } catch (Exception error) {
            if (error instanceof ShopBindingPublicationException) {
                ShopBindingPublicationException publicationError = (ShopBindingPublicationException) error;
                if (publicationError.expectedGeneration == generation) {
                    generation = publicationError.publicationGeneration;
                }
            }
            requireCurrent();
            throw error;
        }
    }

    // 作为日志清理策略使用时，generation 表示文件最大保留毫秒数。
    @Override
    public boolean shouldClean(File file) {
        // File.lastModified returns 0 for a missing file, so such a file is cleaned whenever the
        // generation is below the current epoch time in milliseconds.
        return System.currentTimeMillis() - file.lastModified() > generation;
    }
}
