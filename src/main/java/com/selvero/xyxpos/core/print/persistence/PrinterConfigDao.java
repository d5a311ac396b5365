package com.selvero.xyxpos.core.print.persistence;

import java.util.List;

/**
 * Room access to the four printer tables, every call limited to one shop (dept_id). Rows written
 * before any shop was bound carry dept_id -1.
 */
public interface PrinterConfigDao {
    List<PrinterDeviceConfigEntity> getDevicesForDept(long deptId);

    List<PrinterSceneBindingEntity> getBindingsForDept(long deptId);

    List<PrinterDocumentRuleEntity> getRulesForDept(long deptId);

    List<PrinterRuntimeStatusEntity> getRuntimeStatusesForDept(long deptId);

    void insertDeviceConfigs(List<PrinterDeviceConfigEntity> entities);

    void insertSceneBindings(List<PrinterSceneBindingEntity> entities);

    void insertDocumentRules(List<PrinterDocumentRuleEntity> entities);

    void insertRuntimeStatuses(List<PrinterRuntimeStatusEntity> entities);

    void insertRuntimeStatus(PrinterRuntimeStatusEntity entity);

    void deleteDeviceConfigs(long deptId);

    void deleteSceneBindings(long deptId);

    void deleteDocumentRules(long deptId);

    void deleteRuntimeStatuses(long deptId);

    /**
     * Moves the rows saved before a shop was bound (dept_id -1) to [deptId] when that shop has no
     * printer devices of its own yet; otherwise leaves everything as it is.
     */
    void migrateLegacyIfNeeded(long deptId);
}
