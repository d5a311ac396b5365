/*
 * Holds one shared QrBitmapCache$cache$1 instance, built with the arguments 4194304 and 1.
 */
package com.selvero.xyxpos.core.ui.barcode;

import com.selvero.xyxpos.core.ui.payment.QrBitmapCache$cache$1;

public abstract class Code128BitmapCache {
    public static final QrBitmapCache$cache$1 cache = new QrBitmapCache$cache$1(4194304, 1);
}
