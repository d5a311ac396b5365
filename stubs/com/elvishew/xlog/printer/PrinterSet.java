// Stand-in for xLog (com.elvishew:xlog), not served by the registry: only the members the app calls.
package com.elvishew.xlog.printer;

/** Hands every line to each of its printers in order. */
public class PrinterSet implements Printer {
    private final Printer[] printers;

    public PrinterSet(Printer... printers) {
        this.printers = printers;
    }

    @Override
    public void println(int logLevel, String tag, String msg) {
        for (Printer printer : printers) {
            printer.println(logLevel, tag, msg);
        }
    }
}
