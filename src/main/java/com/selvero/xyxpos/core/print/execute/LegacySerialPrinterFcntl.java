/*
 * Native bridge: the static initialiser loads pos_serial_compat, and call passes fd, cmd and arg
 * to native code.
 */
package com.selvero.xyxpos.core.print.execute;

import androidx.annotation.Keep;

@Keep
final class LegacySerialPrinterFcntl {

    public static final LegacySerialPrinterFcntl INSTANCE = new LegacySerialPrinterFcntl();

    static {
        System.loadLibrary("pos_serial_compat");
    }

    private LegacySerialPrinterFcntl() {
    }

    public final native int call(int fd, int cmd, int arg);
}
