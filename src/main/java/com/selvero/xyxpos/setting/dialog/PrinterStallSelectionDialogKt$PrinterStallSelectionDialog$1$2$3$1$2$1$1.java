/*
 * Toggles one stall in a dialog's selection, working on two shared Compose states: an "all stalls"
 * flag and a set of selected stall ids. If the flag is on, the selection is first replaced by
 * every id from the captured stall list. The flag is then cleared, so the dialog stays in
 * explicit-set mode after any toggle. Finally the stall's id is removed if present, otherwise
 * added.
 */
package com.selvero.xyxpos.setting.dialog;

import androidx.compose.runtime.MutableState;

import com.selvero.xyxpos.core.data.shop.ShopStallEntity;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import kotlin.Unit;
import kotlin.collections.CollectionsKt;

import kotlin.collections.SetsKt;
import kotlin.jvm.functions.Function0;

public final class PrinterStallSelectionDialogKt$PrinterStallSelectionDialog$1$2$3$1$2$1$1 implements Function0<Unit> {
    public final MutableState<Boolean> $all$delegate;
    public final MutableState<Set<Long>> $selected$delegate;
    public final List<ShopStallEntity> $stalls;
    public final ShopStallEntity $stall;

    public PrinterStallSelectionDialogKt$PrinterStallSelectionDialog$1$2$3$1$2$1$1(
        List<ShopStallEntity> list,
        ShopStallEntity shopStallEntity,
        MutableState<Boolean> mutableState,
        MutableState<Set<Long>> mutableState2
    ) {
        this.$stalls = list;
        this.$stall = shopStallEntity;
        this.$all$delegate = mutableState;
        this.$selected$delegate = mutableState2;
    }

    @Override
    public final Unit invoke() {
        MutableState<Boolean> allState = this.$all$delegate;
        boolean allSelected = allState.getValue();
        MutableState<Set<Long>> selectedState = this.$selected$delegate;
        if (allSelected) {
            // "All" is expanded into the explicit set of stall ids before one of them is toggled.
            List<ShopStallEntity> stalls = this.$stalls;
            ArrayList<Long> ids = new ArrayList<>(CollectionsKt.collectionSizeOrDefault(stalls, 10));
            for (ShopStallEntity stall : stalls) {
                ids.add(Long.valueOf(stall.getId()));
            }
            selectedState.setValue(CollectionsKt.toSet(ids));
        }
        // Because "all" was expanded first, turning it off here keeps every other stall selected;
        // with stalls 1, 2, 3 and "all" on, tapping stall 2 yields {1, 3}.
        allState.setValue(Boolean.FALSE);
        final Set<Long> selected = selectedState.getValue();
        final long id = this.$stall.getId();
        // A new set is written each time rather than mutating the old one. Selection {1, 3} plus a
        // tap on 2 becomes {1, 3, 2}, and a second tap returns {1, 3}.
        if (selected.contains(Long.valueOf(id))) {
            selectedState.setValue(SetsKt.minus(selectedState.getValue(), Long.valueOf(id)));
            return Unit.INSTANCE;
        }
        selectedState.setValue(SetsKt.plus(selectedState.getValue(), Long.valueOf(id)));
        return Unit.INSTANCE;
    }
}
