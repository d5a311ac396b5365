/*
 * Holds two preset printer scene states, a cashier scene and a kitchen scene, each built once at
 * class load and shared as a static constant. Each scene takes a scene type, two booleans, a
 * dispatch policy and a list of document rules. Every rule in both scenes uses the same arguments
 * 0L, true and 1, and the rules differ only by document type.
 */
package com.selvero.xyxpos.setting;

import com.selvero.xyxpos.core.print.model.PrintDispatchPolicy;
import com.selvero.xyxpos.core.print.model.PrinterDocumentType;
import com.selvero.xyxpos.core.print.model.PrinterSceneType;
import com.selvero.xyxpos.setting.bean.printer.PrinterDocumentRuleEditorUiState;
import com.selvero.xyxpos.setting.bean.printer.PrinterSceneEditorUiState;

import kotlin.collections.ArraysKt;

/**
 * 本地打印场景的运行时默认配置：前台场景与后厨场景。
 */
public abstract class PrinterRuntimeDefaults {

    /**
     * The cashier scene passes true then false for its two booleans, uses policy ALL, and lists
     * ten front-desk document types, from CUSTOMER through DINING_QUEUE. No one of these types is
     * a kitchen or KDS type, so it overlaps with no rule in kitchenScene.
     */
    public static final PrinterSceneEditorUiState frontDeskScene = new PrinterSceneEditorUiState(
            PrinterSceneType.CASHIER,
            true,
            PrintDispatchPolicy.ALL,
            false,
            ArraysKt.asList(new PrinterDocumentRuleEditorUiState[]{
                    new PrinterDocumentRuleEditorUiState(0L, PrinterDocumentType.CUSTOMER, true, 1),
                    new PrinterDocumentRuleEditorUiState(0L, PrinterDocumentType.BILL, true, 1),
                    new PrinterDocumentRuleEditorUiState(0L, PrinterDocumentType.REFUND, true, 1),
                    new PrinterDocumentRuleEditorUiState(0L, PrinterDocumentType.CANCEL, true, 1),
                    new PrinterDocumentRuleEditorUiState(0L, PrinterDocumentType.PRE_CHECK, true, 1),
                    new PrinterDocumentRuleEditorUiState(0L, PrinterDocumentType.HANDOVER, true, 1),
                    new PrinterDocumentRuleEditorUiState(0L, PrinterDocumentType.TABLE_TRANSFER, true, 1),
                    new PrinterDocumentRuleEditorUiState(0L, PrinterDocumentType.MERGE_ORDERS, true, 1),
                    new PrinterDocumentRuleEditorUiState(0L, PrinterDocumentType.MEMBER_ACTION, true, 1),
                    new PrinterDocumentRuleEditorUiState(0L, PrinterDocumentType.DINING_QUEUE, true, 1)
            })
    );

    /**
     * The kitchen scene flips both booleans relative to frontDeskScene (false then true) and uses
     * ALL_EACH instead of ALL. It covers only five types, the three kitchen types and the two KDS
     * types. Adding a document type here does not add it to the cashier scene; each list must be
     * kept up to date on its own.
     */
    public static final PrinterSceneEditorUiState kitchenScene = new PrinterSceneEditorUiState(
            PrinterSceneType.KITCHEN,
            false,
            PrintDispatchPolicy.ALL_EACH,
            true,
            ArraysKt.asList(new PrinterDocumentRuleEditorUiState[]{
                    new PrinterDocumentRuleEditorUiState(0L, PrinterDocumentType.KITCHEN, true, 1),
                    new PrinterDocumentRuleEditorUiState(0L, PrinterDocumentType.KITCHEN_CANCEL, true, 1),
                    new PrinterDocumentRuleEditorUiState(0L, PrinterDocumentType.KITCHEN_DINNER_CANCEL, true, 1),
                    new PrinterDocumentRuleEditorUiState(0L, PrinterDocumentType.KDS_SINGLE_GOODS, true, 1),
                    new PrinterDocumentRuleEditorUiState(0L, PrinterDocumentType.KDS_GOODS_LIST, true, 1)
            })
    );
}
