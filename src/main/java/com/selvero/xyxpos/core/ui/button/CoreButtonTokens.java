/*
 * Static button tokens: a circular pill shape and a primary container colour, both set once in the
 * static initializer.
 */
package com.selvero.xyxpos.core.ui.button;

import androidx.compose.foundation.shape.RoundedCornerShape;
import androidx.compose.foundation.shape.RoundedCornerShapeKt;
import androidx.compose.ui.graphics.ColorKt;

public abstract class CoreButtonTokens {
    public static final RoundedCornerShape PillShape;
    public static final long PrimaryContainer;

    static {
        // A circle shape rounds the corners fully, so buttons drawn with it look like pills.
        RoundedCornerShape roundedCornerShape = RoundedCornerShapeKt.getCircleShape();
        PillShape = roundedCornerShape;
        PrimaryContainer = ColorKt.Color(4294925312L);
        long white = ColorKt.Color(4294967295L);
        ColorKt.Color(4281745747L);
        ColorKt.Color(4294964718L);
        ColorKt.Color(4291941852L);
        ColorKt.Color(4293190884L);
        ColorKt.Color(4288453788L);
    }
}
