/*
 * Detects and triggers a vendor cash drawer. The candidates are one built-in device node and ten
 * USB converter serial nodes, all built once at class load. isAvailable reports whether any of
 * them exists. open requires a node, calls the vendor SDK, sends a kick command to the first USB
 * serial port found, then logs which channels exist. The four serial exceptions it catches are
 * only logged.
 */
package com.selvero.xyxpos.core.print.cashdrawer;

import android.util.Log;

import androidx.compose.runtime.Anchor$$ExternalSyntheticOutline0;

import com.selvero.xyxpos.core.log.CoreLogger;
import com.fenravel.smartpos.sdk.cashdrawer.CashDrawer;
import com.fenravel.smartpos.sdk.serialport.SerialPort;

import java.io.File;
import java.io.IOException;
import java.security.InvalidParameterException;
import java.util.ArrayList;
import java.util.Iterator;

import kotlin.collections.CollectionsKt;
import kotlin.ranges.IntProgression;
import kotlin.ranges.IntProgressionIterator;
import kotlin.ranges.IntRange;

public abstract class FenraVelCashDrawerSupport {
    public static final File builtInCashDrawerFile = new File("/dev/cashbox_io");
    public static final ArrayList<File> usbCashDrawerFiles;

    static {
        // /dev/ttyCB0 .. /dev/ttyCB9
        IntProgression range = new IntRange(0, 9);
        // IntRange is not a Collection, so the default capacity of 10 is used, which matches the
        // ten indices.
        ArrayList<File> files = new ArrayList<>(CollectionsKt.collectionSizeOrDefault(range, 10));
        Iterator iterator = range.iterator();
        while (iterator.hasNext()) {
            int index = ((IntProgressionIterator) iterator).nextInt();
            files.add(new File(Anchor$$ExternalSyntheticOutline0.m(index, "/dev/ttyCB")));
        }
        usbCashDrawerFiles = files;
    }

    /**
     * Checks the built-in node first and returns at the first existing path.
     */
    public static boolean isAvailable() {
        if (builtInCashDrawerFile.exists()) {
            return true;
        }
        for (int i = 0; i < usbCashDrawerFiles.size(); i++) {
            if (usbCashDrawerFiles.get(i).exists()) {
                return true;
            }
        }
        return false;
    }

    public static void open() {
        // Fails before any SDK or serial call when neither kind of node exists.
        if (!(isAvailable())) {
            throw new IllegalStateException("当前设备未检测到内置钱箱通道");
        }
        // This SDK call runs whichever channel was detected; the USB write below is a separate
        // attempt after it.
        CashDrawer.open();
        SerialPort serialPort = null;
        try {
            // ESC p 0: kick the drawer through the first USB-RJ11 converter found
            byte[] array = new byte[]{27, 112, 0};
            int index = 0;
            // Probes ttyCB0 up to ttyCB9 in order, writes only to the first node that exists, then
            // stops; if none exists, it logs and falls through.
            while (true) {
                if (index >= 10) {
                    Log.d("CashDrawer", "USB-RJ11 converter no found");
                    break;
                }
                if (new File("/dev/ttyCB" + index).exists()) {
                    serialPort = new SerialPort(new File("/dev/ttyCB" + index));
                    // The three bytes pass through the default charset in both directions before
                    // being written.
                    serialPort.mFileOutputStream.write(new String(array).getBytes());
                    Log.d("CashDrawer", "open Cash Drawer via USB-RJ11 converter");
                    break;
                }
                index++;
            }
        } catch (NullPointerException e) {
            Log.d("CashDrawer", "USB-RJ11 converter fail:NullPointerException");
        } catch (SecurityException e) {
            Log.d("CashDrawer", "USB-RJ11 converter fail:SecurityException");
        } catch (IOException e) {
            Log.d("CashDrawer", "USB-RJ11 converter fail:IOException");
        } catch (InvalidParameterException e) {
            Log.d("CashDrawer", "USB-RJ11 converter fail:InvalidParameterException");
        } finally {
            // Closes the port whenever one was opened, even after a failed write; errors from
            // close are ignored.
            if (serialPort != null) {
                try {
                    serialPort.close();
                } catch (Exception e) {
                }
            }
        }
        // Existence is checked again here, so the log shows which nodes are present, not which one
        // received the command.
        boolean builtInAvailable = builtInCashDrawerFile.exists();
        boolean usbAvailable = false;
        for (int i = 0; i < usbCashDrawerFiles.size(); i++) {
            if (usbCashDrawerFiles.get(i).exists()) {
                usbAvailable = true;
                break;
            }
        }
        CoreLogger.INSTANCE.i("FenraVelCashDrawer", "vendor cash drawer command sent builtIn=" + builtInAvailable + " usb=" + usbAvailable);
    }
}
