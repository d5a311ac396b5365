package com.selvero.xyxpos.core.print.execute;

import java.nio.charset.Charset;

import kotlin.Result;
import kotlin.ResultKt;
import kotlin.text.Charsets;

public final class EscPosPrintRenderer {

    static {
        Object obj;
        try {
            // forName throws when GBK is unsupported, and wrapping the failure keeps this static
            // initializer from throwing.
            obj = Charset.forName("GBK");
        } catch (Throwable th) {
            obj = ResultKt.createFailure(th);
        }
        Charset charset = Charsets.UTF_8;
        // Falls back to UTF-8 when GBK is unavailable.
        Charset legacyGbkCharset = (Charset) (obj instanceof Result.Failure ? charset : obj);
    }
}
