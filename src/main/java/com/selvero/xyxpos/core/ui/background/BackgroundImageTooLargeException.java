/*
 * IOException with a fixed message for a background image over the size limit.
 */
package com.selvero.xyxpos.core.ui.background;

import java.io.IOException;

public final class BackgroundImageTooLargeException extends IOException {
    public BackgroundImageTooLargeException() {
        super("Background exceeds 20 MB");
    }
}
