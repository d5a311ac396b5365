/*
 * Deferred action that commits a held SharedPreferences editor with apply, which updates memory at
 * once and writes to disk in the background, then returns Unit.
 */
package com.selvero.xyxpos.core.kds;

import android.content.SharedPreferences;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;

/**
 * 提交 SharedPreferences 编辑的回调。
 */
public final class KdsSystemWorkRegistryEditorApply implements Function0 {
	public final /* synthetic */ int kind;
	public final /* synthetic */ SharedPreferences.Editor editor;

	public KdsSystemWorkRegistryEditorApply(SharedPreferences.Editor editor, int kind) {
		this.kind = kind;
		this.editor = editor;
	}

	@Override
	public final Object invoke() {
		SharedPreferences.Editor editor = this.editor;
		int i = this.kind;
		// Both branches call apply the same way; kind does not change the result.
		switch (i) {
			case 0:
				editor.apply();
				return Unit.INSTANCE;
			default:
				editor.apply();
				return Unit.INSTANCE;
		}
	}
}
