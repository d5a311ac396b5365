/*
 * Deferred call that reports a printer's runtime status to the coordinator. It passes the config's
 * id to updateRuntimeStatusSafely with true when classId is 0 and false for any other value, then
 * returns Unit.
 */
package com.selvero.xyxpos.core.print.coordinator;

import com.selvero.xyxpos.core.print.model.PrinterDeviceConfig;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;

public final class CorePrintCoordinator$$ExternalSyntheticLambda2 implements Function0<Unit> {

    /**
     * 0 marks the printer as working; every other value marks it as not working.
     */
    public final int classId;
    public final CorePrintCoordinator coordinator;
    public final PrinterDeviceConfig config;

    public CorePrintCoordinator$$ExternalSyntheticLambda2(CorePrintCoordinator coordinator, PrinterDeviceConfig config, int classId) {
        this.classId = classId;
        this.coordinator = coordinator;
        this.config = config;
    }

    @Override
    public final Unit invoke() {
        switch (this.classId) {
            case 0:
                this.coordinator.updateRuntimeStatusSafely(this.config.getId(), true);
                break;
            default:
                this.coordinator.updateRuntimeStatusSafely(this.config.getId(), false);
                break;
        }
        return Unit.INSTANCE;
    }
}
