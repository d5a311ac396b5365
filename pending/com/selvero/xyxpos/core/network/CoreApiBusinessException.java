package com.selvero.xyxpos.core.network;

import com.selvero.xyxpos.core.ui.text.CoreText;
import com.selvero.xyxpos.core.ui.text.CoreText$Resource;

/**
 * Carries a business code and a display text, kept apart from the raw message.
 */
public final class CoreApiBusinessException extends RuntimeException {
    public final int businessCode;
    public final String message;
    public final CoreText userText;

    public CoreApiBusinessException(int businessCode, String message, CoreText$Resource userText) {
        super(message);
        this.businessCode = businessCode;
        this.message = message;
        this.userText = userText;
    }

    @Override // java.lang.Throwable
    public final String getMessage() {
        // Returns the stored field, so it always matches what was passed to super.
        return this.message;
    }
}
