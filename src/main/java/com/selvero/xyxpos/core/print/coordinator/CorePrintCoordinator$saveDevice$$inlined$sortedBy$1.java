/*
 * Comparator that orders PrinterDeviceConfig values by ascending getId(). All three classId
 * branches compare the same way, so the resulting order never depends on classId.
 */
package com.selvero.xyxpos.core.print.coordinator;

import com.selvero.xyxpos.core.print.model.PrinterDeviceConfig;

import java.util.Comparator;

import kotlin.comparisons.ComparisonsKt;

public final class CorePrintCoordinator$saveDevice$$inlined$sortedBy$1 implements Comparator<PrinterDeviceConfig> {

    public final int classId;

    public CorePrintCoordinator$saveDevice$$inlined$sortedBy$1(int classId) {
        this.classId = classId;
    }

    @Override
    public final int compare(PrinterDeviceConfig printerDeviceConfig, PrinterDeviceConfig printerDeviceConfig2) {
        switch (this.classId) {
            case 0:
                // The ids are boxed and compared with compareValues. For example, ids 3 and 7 give
                // a negative result, so 3 sorts first; equal ids give 0.
                return ComparisonsKt.compareValues(Long.valueOf(printerDeviceConfig.getId()), Long.valueOf(printerDeviceConfig2.getId()));
            case 1:
                return ComparisonsKt.compareValues(Long.valueOf(printerDeviceConfig.getId()), Long.valueOf(printerDeviceConfig2.getId()));
            default:
                return ComparisonsKt.compareValues(Long.valueOf(printerDeviceConfig.getId()), Long.valueOf(printerDeviceConfig2.getId()));
        }
    }
}
