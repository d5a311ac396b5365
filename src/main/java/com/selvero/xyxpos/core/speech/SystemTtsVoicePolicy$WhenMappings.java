/*
 * Lookup from AppLanguage ordinal to branch number. Index 0 maps to 1, and every other language
 * keeps 0, meaning no dedicated branch.
 */
package com.selvero.xyxpos.core.speech;

import com.selvero.xyxpos.core.language.AppLanguage;

/** 按 AppLanguage 分支的 when 映射表。 */
public abstract class SystemTtsVoicePolicy$WhenMappings {
    public static final /* synthetic */ int[] $EnumSwitchMapping$0;

    static {
        final int[] iArr = new int[AppLanguage.values().length];
        // 仅第一个语言常量有单独分支
        iArr[0] = 1;
        $EnumSwitchMapping$0 = iArr;
    }
}
