package com.selvero.xyxpos.sync.message;

import kotlin.Unit;
import kotlin.coroutines.Continuation;

public interface BusinessMessageHandler {
    Object handle(BusinessMessage message, Continuation continuation);

    /**
     * By default this does nothing and completes at once with Unit. Override it only when work is
     * needed after the receipt commits.
     */
    default Object afterReceiptCommitted(BusinessMessage message, BusinessMessageManager$processIncomingMessage$1 continuation) {
        Object result = Unit.INSTANCE;
        return result;
    }

    /**
     * By default a duplicate is ignored and completes with Unit.
     */
    default Object handleDuplicate(BusinessMessage message, BusinessMessageManager$processIncomingMessageWithinVersionBoundary$1 continuation) {
        Object result = Unit.INSTANCE;
        return result;
    }
}
