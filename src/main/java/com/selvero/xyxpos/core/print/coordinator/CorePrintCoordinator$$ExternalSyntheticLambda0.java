/*
 * A Function0 whose behaviour is picked by classId. Case 0 logs the stored error through
 * CoreLogger under the "CorePrintCoordinator" tag with one fixed message and returns Unit. Case 1
 * throws the stored error if there is one, and otherwise returns Boolean.TRUE. Every other value
 * logs a second fixed message and returns Unit.
 */
package com.selvero.xyxpos.core.print.coordinator;

import com.selvero.xyxpos.core.log.CoreLogger;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;

public final class CorePrintCoordinator$$ExternalSyntheticLambda0 implements Function0 {

    /**
     * Only 1 can throw; 0 and all other values just log.
     */
    public final int classId;
    public final Throwable error;

    public CorePrintCoordinator$$ExternalSyntheticLambda0(int classId, Throwable error) {
        this.classId = classId;
        this.error = error;
    }

    @Override
    public final Object invoke() {
        try {
            switch (this.classId) {
                case 0:
                    CoreLogger.INSTANCE.e("CorePrintCoordinator", "\u94b1\u7bb1\u6253\u5370\u673a\u914d\u7f6e\u8bfb\u53d6\u5931\u8d25", this.error);
                    break;
                case 1:
                    Throwable failure = this.error;
                    if (failure != null) {
                        // The catch below hands this to rethrow without wrapping, so checked
                        // throwables reach the caller unchanged.
                        throw failure;
                    }
                    return Boolean.TRUE;
                default:
                    CoreLogger.INSTANCE.e("CorePrintCoordinator", "\u5185\u7f6e\u94b1\u7bb1\u6253\u5f00\u5931\u8d25", this.error);
                    break;
            }
            return Unit.INSTANCE;
        } catch (Throwable thrown) {
            throw rethrow(thrown);
        }
    }

    // Rethrows any throwable without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
