/*
 * Deferred action that runs a given action and then applies a held SharedPreferences editor; kind
 * only picks the return value.
 */
package com.selvero.xyxpos.core.kds;

import android.content.SharedPreferences;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;

public final class KdsSystemWorkRegistryEditorTask implements Function0 {
	public final /* synthetic */ int kind;
	public final /* synthetic */ Function0 action;
	public final /* synthetic */ SharedPreferences.Editor editor;

	public KdsSystemWorkRegistryEditorTask(Function0 action, SharedPreferences.Editor editor, int kind) {
		this.kind = kind;
		this.action = action;
		this.editor = editor;
	}

	@Override
	public final Object invoke() {
		SharedPreferences.Editor editor = this.editor;
		Function0 action = this.action;
		int i = this.kind;
		switch (i) {
			case 0:
				// The action runs first, so edits it makes through the editor are included in the
				// apply; if it throws, nothing is applied.
				action.invoke();
				editor.apply();
				return Unit.INSTANCE;
			default:
				action.invoke();
				editor.apply();
				// Non-zero kinds return Boolean.TRUE instead of Unit.
				return Boolean.TRUE;
		}
	}
}
