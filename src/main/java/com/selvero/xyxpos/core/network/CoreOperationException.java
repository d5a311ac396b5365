/*
 * Unchecked failure that carries a CoreText for the user; its string form also goes into the
 * technical message, alongside the cause.
 */
package com.selvero.xyxpos.core.network;

import com.selvero.xyxpos.core.ui.text.CoreText;

public final class CoreOperationException extends IllegalStateException {
    public final CoreText userText;

    public CoreOperationException(CoreText userText, Exception exc) {
        super("Operation failed: " + userText, exc);
        this.userText = userText;
    }
}
