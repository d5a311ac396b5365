package com.selvero.xyxpos.core.base;

import androidx.compose.ui.graphics.ColorKt;

import com.selvero.xyxpos.core.log.CoreLogger$$ExternalSyntheticLambda0;
import com.selvero.xyxpos.core.ui.image.AppBackgroundImageKt;

public abstract class PosActivityBackground {
    public static final ActivityBackgroundSpec spec;

    static {
        // 读取背景图加载器，确保其所在类已初始化
        CoreLogger$$ExternalSyntheticLambda0 appBackgroundImageLoader = AppBackgroundImageKt.appBackgroundImageLoader;
        // Built once when the class loads; every caller shares this spec instance.
        spec = new ActivityBackgroundSpec(ColorKt.Color(4279834388L), ColorKt.Color(1711276032), 12, ColorKt.Color(2148733734L));
    }
}
