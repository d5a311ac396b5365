package com.selvero.xyxpos.core.network;

import androidx.compose.runtime.Anchor$$ExternalSyntheticOutline0;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.asm.MethodWriter;
import com.selvero.xyxpos.ordersystem.PosApplicationRequestGuard;

import java.io.IOException;

import kotlin.Result$Failure;
import kotlin.TuplesKt;
import kotlin.text.StringsKt;

import kotlinx.coroutines.flow.StateFlowImpl;

import okhttp3.Interceptor;
import okhttp3.Interceptor$Chain;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.Response$Builder;
import okhttp3.ResponseBody;
import okhttp3.internal.http.RealResponseBody;

import okio._Util;

/**
 * One class with four behaviours picked by classId. 0 runs the request guard. 1 records API
 * availability. 2 turns non-200 replies into CoreNetworkException. Any other value strips
 * Retry-After from 503 replies.
 */
public final class CoreBackendAuthorityInterceptor implements Interceptor {
    public final int classId;

    public CoreBackendAuthorityInterceptor(int classId) {
        this.classId = classId;
    }

    @Override // okhttp3.Interceptor
    public final Response intercept(Interceptor$Chain chain) {
        try {
            switch (this.classId) {
                case 0: {
                    MethodWriter methodWriter = (MethodWriter) chain;
                    // The guard is optional, and with none set every request proceeds. If the
                    // guard throws, the call stops before it is sent.
                    PosApplicationRequestGuard requestGuard = TuplesKt.requireAllowed;
                    if (requestGuard != null) {
                        requestGuard.invoke((Request) methodWriter.code);
                    }
                    return methodWriter.proceed((Request) methodWriter.code);
                }
                case 1: {
                    MethodWriter methodWriter = (MethodWriter) chain;
                    try {
                        // Lets the compiler accept the IOException handler below.
                        if (false) {
                            throw (IOException) null;
                        }
                        Request request = (Request) methodWriter.code;
                        Response responseProceed = methodWriter.proceed(request);
                        int responseCode = responseProceed.code;
                        String path = ((Request) methodWriter.code).url.encodedPath();
                        StateFlowImpl state = CoreApiAvailabilityMonitor._state;
                        // Any response counts as available, including 4xx and 5xx. Only a
                        // transport IOException marks the API down.
                        state.updateState(null, new CoreApiAvailabilityState(CoreApiAvailability.AVAILABLE, responseCode, null, path, 12));
                        return responseProceed;
                    } catch (IOException e) {
                        String message = e.getMessage();
                        StateFlowImpl state = CoreApiAvailabilityMonitor._state;
                        // A null message is stored as an empty string. The exception is rethrown
                        // so the caller still fails.
                        state.updateState(null, new CoreApiAvailabilityState(CoreApiAvailability.UNAVAILABLE, null, message != null ? message : "", null, 26));
                        throw e;
                    }
                }
                case 2: {
                    MethodWriter methodWriter = (MethodWriter) chain;
                    Response responseProceed2 = methodWriter.proceed((Request) methodWriter.code);
                    int i = responseProceed2.code;
                    // Only exactly 200 passes, so other 2xx codes are turned into errors too.
                    if (i != 200) {
                        String string = "";
                        String rawBody = null;
                        try {
                            Object result;
                            try {
                                // contentLength() is -1 when the length is unknown, which passes
                                // the first test. Peeking one byte past the limit catches such
                                // bodies, and peeking leaves the real body unread.
                                ResponseBody responseBody = responseProceed2.body;
                                RealResponseBody peekedBody;
                                // Bodies above 64 KiB are not read for an error message.
                                if ((responseBody != null ? responseBody.contentLength() : 0L) > 65536L
                                        || (peekedBody = responseProceed2.peekBody(65537L)).contentLength > 65536L) {
                                    result = "";
                                } else {
                                    rawBody = peekedBody.string();
                                    JSONObject jsonObject = JSON.parseObject(rawBody);
                                    // Only the trimmed msg field is used. A non-JSON body or any
                                    // parse error is caught below and leaves the message empty.
                                    String msg = jsonObject != null ? jsonObject.getString("msg") : null;
                                    result = msg != null ? StringsKt.trim(msg).toString() : null;
                                }
                            } catch (Throwable th) {
                                result = _Util.createFailure(th);
                            }
                            String str = (String) (result instanceof Result$Failure ? null : result);
                            if (str != null) {
                                string = str;
                            }
                        } catch (Throwable th) {
                            try {
                                responseProceed2.close();
                            } catch (Throwable th2) {
                                _Util.createFailure(th2);
                            }
                            throw th;
                        }
                        // The response is closed on both the normal and the failure path before
                        // anything is thrown, which frees its connection. Errors from close are
                        // swallowed.
                        try {
                            responseProceed2.close();
                        } catch (Throwable th2) {
                            _Util.createFailure(th2);
                        }
                        CoreNetworkErrorType coreNetworkErrorType = CoreNetworkErrorType.HTTP;
                        // A blank msg falls back to text built from "HTTP " and the status code.
                        // The separate detail argument gets msg only when it is non-blank.
                        String strM = StringsKt.isBlank(string) ? Anchor$$ExternalSyntheticOutline0.m(i, "HTTP ") : string;
                        String strM2 = !StringsKt.isBlank(string) ? string : null;
                        // rawBody is null only when the body was over the limit or could not be
                        // read. Unparseable text is still passed on.
                        throw new CoreNetworkException(coreNetworkErrorType, strM, null, i, false, strM2, rawBody, null, 148);
                    }
                    return responseProceed2;
                }
                default: {
                    MethodWriter methodWriter = (MethodWriter) chain;
                    Response responseProceed3 = methodWriter.proceed((Request) methodWriter.code);
                    // Only 503 replies are rebuilt. Every Retry-After header is removed, and the
                    // other headers and the body are kept.
                    if (responseProceed3.code != 503) {
                        return responseProceed3;
                    }
                    Response$Builder builderNewBuilder = responseProceed3.newBuilder();
                    builderNewBuilder.headers.removeAll("Retry-After");
                    return builderNewBuilder.build();
                }
            }
        } catch (Throwable thrown) {
            // Checked exceptions such as IOException leave unchanged instead of being wrapped.
            throw sneakyThrow(thrown);
        }
    }

    // Rethrows checked exceptions without declaring them.
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
