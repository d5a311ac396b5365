/*
 * Wraps a deferred call to CoreTemporaryLanguageProvider as a two-argument function that Compose
 * can invoke later with a composer. The constructor captures the language and the content lambda,
 * and invoke replays them against whatever composer it is given.
 */
package com.selvero.xyxpos.core.language;

import com.selvero.xyxpos.core.ui.AnchoredGroupPath;
import androidx.compose.runtime.Composer;
import androidx.compose.runtime.internal.ComposableLambdaImpl;

import kotlin.Unit;
import kotlin.jvm.functions.Function2;

public final class CoreTemporaryLanguageProviderLambda implements Function2 {
    public final int classId;
    public final AppLanguage language;
    public final ComposableLambdaImpl content;

    public CoreTemporaryLanguageProviderLambda(AppLanguage language, ComposableLambdaImpl content, int changed, int classId) {
        this.classId = classId;
        this.language = language;
        this.content = content;
    }

    // Recomposes CoreTemporaryLanguageProvider with the captured arguments.
    @Override // kotlin.jvm.functions.Function2
    public final Object invoke(Object composer, Object changedFlags) {
        // Every classId reaches the same call with the same captured arguments, and the second
        // parameter of invoke is never read.
        switch (this.classId) {
            case 0:
                Composer composerImpl = (Composer) composer;
                // The flags are rebuilt from a fixed 49 on each invoke, not taken from the
                // incoming value.
                int iUpdateChangedFlags = AnchoredGroupPath.updateChangedFlags(49);
                CoreLanguageSelectDialogKt.CoreTemporaryLanguageProvider(this.language, (Function2) this.content, composerImpl, iUpdateChangedFlags);
                return Unit.INSTANCE;
            default:
                Composer composerImpl2 = (Composer) composer;
                int iUpdateChangedFlags2 = AnchoredGroupPath.updateChangedFlags(49);
                CoreLanguageSelectDialogKt.CoreTemporaryLanguageProvider(this.language, (Function2) this.content, composerImpl2, iUpdateChangedFlags2);
                return Unit.INSTANCE;
        }
    }
}
