/*
 * Scales design-time sizes to the current screen width in Compose. rememberComposeAutoSize builds
 * a ComposeAutoSize from the configuration's screen width in dp and a design width. The sdp and
 * ssp helpers read the instance provided through LocalComposeAutoSize and multiply their input by
 * its scale factor. ssp also applies the font scale factor and returns a packed long. All helpers
 * must run inside a composition; LocalComposeAutoSize falls back to a default from
 * CoreUiDispatchAction(5).
 */
package com.selvero.xyxpos.core.ui.adapt;

import androidx.compose.runtime.Composer;
import androidx.compose.runtime.DynamicProvidableCompositionLocal;
import androidx.compose.runtime.SnapshotStateKt;
import androidx.compose.ui.platform.AndroidCompositionLocals_androidKt;

import com.selvero.xyxpos.core.ui.CoreUiDispatchAction;

public abstract class ComposeAutoSizeKt {
    /**
     * Structural equality means providing an equal ComposeAutoSize does not invalidate readers.
     */
    public static final DynamicProvidableCompositionLocal LocalComposeAutoSize = new DynamicProvidableCompositionLocal(SnapshotStateKt.structuralEqualityPolicy(), new CoreUiDispatchAction(5));

    public static final ComposeAutoSize currentComposeAutoSize(Composer composerImpl) {
        return (ComposeAutoSize) composerImpl.consume(LocalComposeAutoSize);
    }

    public static final ComposeAutoSize rememberComposeAutoSize(float designWidthDp, float fontScaleFactor, Composer composerImpl, int changedFlags) {
        float screenWidthDp = composerImpl.consume(AndroidCompositionLocals_androidKt.getLocalConfiguration()).screenWidthDp;
        // Both widths are raised to at least 1 so the division below never divides by zero or a
        // negative; a design width of 0 becomes 1.
        if (screenWidthDp < 1.0f) {
            screenWidthDp = 1.0f;
        }
        if (designWidthDp < 1.0f) {
            designWidthDp = 1.0f;
        }
        // For example, a 600 dp screen against a 360 dp design gives 600 / 360 ≈ 1.667.
        float scaleFactor = screenWidthDp / designWidthDp;
        // The non-short-circuit | makes changed() run for all four inputs, so the composer records
        // each one on every pass.
        boolean changed = composerImpl.changed(screenWidthDp) | composerImpl.changed(designWidthDp) | composerImpl.changed(scaleFactor) | composerImpl.changed(fontScaleFactor);
        Object rememberedValue = composerImpl.rememberedValue();
        // A new instance is built only when an input changed or nothing is remembered yet;
        // otherwise the cached one is returned.
        if (changed || rememberedValue == Composer.Companion.getEmpty()) {
            rememberedValue = new ComposeAutoSize(screenWidthDp, designWidthDp, scaleFactor, fontScaleFactor);
            composerImpl.updateRememberedValue(rememberedValue);
        }
        return (ComposeAutoSize) rememberedValue;
    }

    public static final float sdp(int value, Composer composerImpl) {
        return ((ComposeAutoSize) composerImpl.consume(LocalComposeAutoSize)).getScaleFactor() * value;
    }

    public static final float sdpAtLeast(float min, int value, Composer composerImpl) {
        float scaled = value * ((ComposeAutoSize) composerImpl.consume(LocalComposeAutoSize)).getScaleFactor();
        // The result never falls below min; 10 at scale 0.8 gives 8, so with min 9 the result is
        // 9.
        return scaled < min ? min : scaled;
    }

    public static final long ssp(int value, Composer composerImpl) {
        ComposeAutoSize composeAutoSize = (ComposeAutoSize) composerImpl.consume(LocalComposeAutoSize);
        // The text size is value × scale factor × font scale factor, packed by WindowCompat.pack;
        // for example 14 × 1.5 × 1.2 = 25.2.
        return WindowCompat.pack(value * composeAutoSize.getScaleFactor() * composeAutoSize.getFontScaleFactor(), 4294967296L);
    }

    public static final long sspAtLeast(float min, int value, Composer composerImpl) {
        // The min clamp for text is done by ComposeAutoSize.spAtLeast_5XXgJZs.
        return ((ComposeAutoSize) composerImpl.consume(LocalComposeAutoSize)).spAtLeast_5XXgJZs(value, min);
    }

    public static final float sdp(float value, Composer composerImpl) {
        return ((ComposeAutoSize) composerImpl.consume(LocalComposeAutoSize)).getScaleFactor() * value;
    }

    /**
     * Unlike the int overload, this one takes value first and min second.
     */
    public static final float sdpAtLeast(float value, float min, Composer composerImpl) {
        float scaled = value * ((ComposeAutoSize) composerImpl.consume(LocalComposeAutoSize)).getScaleFactor();
        return scaled < min ? min : scaled;
    }

    public static final long ssp(float value, Composer composerImpl) {
        ComposeAutoSize composeAutoSize = (ComposeAutoSize) composerImpl.consume(LocalComposeAutoSize);
        return WindowCompat.pack(value * composeAutoSize.getScaleFactor() * composeAutoSize.getFontScaleFactor(), 4294967296L);
    }
}
