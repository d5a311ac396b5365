/*
 * IOException for an invalid background image that keeps the original exception as its cause.
 */
package com.selvero.xyxpos.core.ui.background;

import java.io.IOException;

public final class InvalidBackgroundImageException extends IOException {
    public InvalidBackgroundImageException(Exception cause) {
        super("Invalid background image", cause);
    }
}
