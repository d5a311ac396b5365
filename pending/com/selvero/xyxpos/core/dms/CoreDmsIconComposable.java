/*
 * Recomposition callback that renders one of three composables for a stored modifier. The compose
 * runtime passes a composer and a changed-flags Integer, and kind picks which function runs, each
 * with a fixed flag value.
 */
package com.selvero.xyxpos.core.dms;

import androidx.compose.runtime.AnchoredGroupPath;
import androidx.compose.runtime.ComposerImpl;
import androidx.compose.ui.Modifier;

import com.selvero.xyxpos.setting.component.DmsSettingEntryKt;
import com.printer.sdk.utils.XLog;

import kotlin.Unit;
import kotlin.jvm.functions.Function2;

import okio._Util;

/**
 * 按 kind 分派到对应 Composable 的重组回调。
 */
public final class CoreDmsIconComposable implements Function2 {
	public final /* synthetic */ int kind;
	public final /* synthetic */ Modifier modifier;

	public CoreDmsIconComposable(Modifier modifier, int changed, int kind) {
		this.kind = kind;
		this.modifier = modifier;
	}

	@Override
	public final Object invoke(Object composerArg, Object changedArg) {
		Modifier modifier = this.modifier;
		ComposerImpl composer = (ComposerImpl) composerArg;
		((Integer) changedArg).getClass();
		int i = this.kind;
		switch (i) {
			case 0:
				int updateChangedFlags = AnchoredGroupPath.updateChangedFlags(1);
				XLog.CoreDmsIcon(modifier, composer, updateChangedFlags);
                break;
			case 1:
				int updateChangedFlags2 = AnchoredGroupPath.updateChangedFlags(7);
				_Util.CoreAuthenticationBackground(modifier, composer, updateChangedFlags2);
                break;
			// Any kind other than 0 or 1 lands here, so unknown values still call
			// SettingShopDeviceHeaderCard.
			default:
				int updateChangedFlags3 = AnchoredGroupPath.updateChangedFlags(1);
				DmsSettingEntryKt.SettingShopDeviceHeaderCard(modifier, composer, updateChangedFlags3);
                break;
		}
		// Unit is returned on every branch, as the Function2 contract expects.
		return Unit.INSTANCE;
	}
}
