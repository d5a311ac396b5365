/*
 * Provides four OkHttp interceptors in one class, chosen by the classId given to the constructor.
 * Id 0 runs an optional request guard and then proceeds. Id 1 records in the shared availability
 * state whether the call got a response or an I/O failure. Id 2 turns any non-200 response into a
 * CoreNetworkException carrying the body's trimmed msg field. Any other id strips Retry-After from
 * 503 responses. Every throwable, checked or not, leaves through sneakyThrow, so intercept needs
 * no throws clause.
 */
package com.selvero.xyxpos.core.network;

import androidx.compose.runtime.Anchor$$ExternalSyntheticOutline0;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.io.IOException;

import kotlin.Result;
import kotlin.ResultKt;
import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.text.StringsKt;

import kotlinx.coroutines.flow.MutableStateFlow;

import okhttp3.Interceptor;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;


public final class CoreBackendAuthorityInterceptor implements Interceptor {
    public final int classId;

    public CoreBackendAuthorityInterceptor(int classId) {
        this.classId = classId;
    }

    @Override // okhttp3.Interceptor
    public final Response intercept(Interceptor.Chain chain) {
        try {
            switch (this.classId) {
                case 0: {
                    Interceptor.Chain methodWriter = chain;
                    // The guard is a nullable static hook: when it is unset the request proceeds
                    // unchecked, and when it is set it can stop the request only by throwing.
                    Function1<? super Request, Unit> requestGuard = TuplesKt.requireAllowed;
                    if (requestGuard != null) {
                        requestGuard.invoke(methodWriter.request());
                    }
                    return methodWriter.proceed(methodWriter.request());
                }
                case 1: {
                    Interceptor.Chain methodWriter = chain;
                    try {
                        // Lets the compiler accept the IOException handler below.
                        if (false) {
                            throw (IOException) null;
                        }
                        Request request = methodWriter.request();
                        Response responseProceed = methodWriter.proceed(request);
                        int responseCode = responseProceed.code();
                        String path = (methodWriter.request()).url().encodedPath();
                        MutableStateFlow<CoreApiAvailabilityState> state = CoreApiAvailabilityMonitor._state;
                        // Any HTTP status counts as AVAILABLE, including server errors, because
                        // only transport failures reach the catch; the status code and encoded
                        // path are stored with it.
                        state.setValue(new CoreApiAvailabilityState(CoreApiAvailability.AVAILABLE, responseCode, null, path, 12));
                        return responseProceed;
                    } catch (IOException e) {
                        String message = e.getMessage();
                        MutableStateFlow<CoreApiAvailabilityState> state = CoreApiAvailabilityMonitor._state;
                        // A null exception message is stored as an empty string, and the exception
                        // is rethrown so the caller still sees the failure.
                        state.setValue(new CoreApiAvailabilityState(CoreApiAvailability.UNAVAILABLE, null, message != null ? message : "", null, 26));
                        throw e;
                    }
                }
                case 2: {
                    Interceptor.Chain methodWriter = chain;
                    Response responseProceed2 = methodWriter.proceed(methodWriter.request());
                    int i = responseProceed2.code();
                    // Only exactly 200 passes, so other 2xx codes such as 204 also become errors.
                    if (i != 200) {
                        String string = "";
                        String rawBody = null;
                        try {
                            Object result;
                            try {
                                ResponseBody responseBody = responseProceed2.body();
                                // The declared length is checked first. When that length is small
                                // or unknown, peeking 65537 bytes shows whether the real body
                                // exceeds 65536, and peeking does not consume the body.
                                ResponseBody peekedBody;
                                // Bodies above 64 KiB are not read for an error message.
                                if ((responseBody != null ? responseBody.contentLength() : 0L) > 65536L
                                        || (peekedBody = responseProceed2.peekBody(65537L)).contentLength() > 65536L) {
                                    result = "";
                                } else {
                                    rawBody = peekedBody.string();
                                    // rawBody keeps the peeked text even if parsing throws, so the
                                    // exception can still carry it; a parse failure or a missing
                                    // msg leaves the message empty.
                                    JSONObject jsonObject = JSON.parseObject(rawBody);
                                    String msg = jsonObject != null ? jsonObject.getString("msg") : null;
                                    result = msg != null ? StringsKt.trim(msg).toString() : null;
                                }
                            } catch (Throwable th) {
                                result = ResultKt.createFailure(th);
                            }
                            String str = (String) (result instanceof Result.Failure ? null : result);
                            if (str != null) {
                                string = str;
                            }
                        } catch (Throwable th) {
                            // The response is not returned, so it is closed on both paths before
                            // the throw; failures while closing are swallowed.
                            try {
                                responseProceed2.close();
                            } catch (Throwable th2) {
                                ResultKt.createFailure(th2);
                            }
                            throw th;
                        }
                        try {
                            responseProceed2.close();
                        } catch (Throwable th2) {
                            ResultKt.createFailure(th2);
                        }
                        CoreNetworkErrorType coreNetworkErrorType = CoreNetworkErrorType.HTTP;
                        // A blank msg gives a message built from the prefix "HTTP " and the code,
                        // and leaves the separate message argument null; a non-blank msg fills
                        // both.
                        String strM = StringsKt.isBlank(string) ? Anchor$$ExternalSyntheticOutline0.m(i, "HTTP ") : string;
                        String strM2 = !StringsKt.isBlank(string) ? string : null;
                        throw new CoreNetworkException(coreNetworkErrorType, strM, null, i, false, strM2, rawBody, null);
                    }
                    return responseProceed2;
                }
                default: {
                    Interceptor.Chain methodWriter = chain;
                    Response responseProceed3 = methodWriter.proceed(methodWriter.request());
                    // Only 503 responses are rebuilt, and their status and body pass through
                    // unchanged, just without Retry-After.
                    if (responseProceed3.code() != 503) {
                        return responseProceed3;
                    }
                    Response.Builder builderNewBuilder = responseProceed3.newBuilder();
                    builderNewBuilder.removeHeader("Retry-After");
                    return builderNewBuilder.build();
                }
            }
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    // Rethrows checked exceptions without declaring them.
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast to T is erased at runtime, so the original exception propagates unchanged; the
        // return type lets callers write throw.
        throw (T) thrown;
    }
}
