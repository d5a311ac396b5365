/*
 * Builds Retrofit services and caches them by base URL, and resolves static resource URLs, all
 * driven by the mutable defaultConfig and isDebuggableApp in the companion. createService checks
 * and normalizes a base URL. On the first use of that URL it builds an OkHttpClient through
 * createOkHttpClient, whose token refresh interceptor gets a coordinator keyed by the same URL,
 * and wraps it in a Retrofit with a fastjson converter and an RxJava2 adapter. Later calls reuse
 * the cached Retrofit, so values createOkHttpClient reads straight from config only apply to base
 * URLs not yet cached. Set both flags before the first createService call.
 */
package com.selvero.xyxpos.core.network

import com.alibaba.fastjson.JSON
import com.alibaba.fastjson.parser.Feature
import com.alibaba.fastjson.parser.ParserConfig
import com.selvero.xyxpos.core.log.CoreLogRedactor
import java.net.URI
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.TimeUnit
import me.jessyan.retrofiturlmanager.RetrofitUrlManager
import okhttp3.ConnectionPool
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.OkHttpClient
import okhttp3.Protocol
import retrofit2.Retrofit
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory
import retrofit2.converter.fastjson.FastJsonConverterFactory

/**
 * 网络层统一入口。
 *
 * 功能：
 * 1. 统一创建 Retrofit / OkHttpClient。
 * 2. 统一处理请求头注入、Token 刷新和日志。
 * 3. 对业务层只暴露 Service 创建能力。
 *
 * 设计要点：
 * - 各 baseUrl 使用独立 refresh coordinator；同一目标共用，不同目标相互隔离。
 * - 日志策略由 `enableLog` / `logFullBodyText` 这两个开关共同决定。
 */
abstract class CoreNetwork {
    companion object {
        /**
         * 默认网络配置。
         */
        @Volatile
        var defaultConfig: CoreNetworkConfig = CoreNetworkConfig()

        /**
         * 当前应用是否为可调试构建。
         */
        @Volatile
        var isDebuggableApp: Boolean = false

        fun resolvePublicResourceUrl(urlOrPath: String): String {
            val raw = urlOrPath.trim()
            require(raw.isNotEmpty()) { "静态资源地址为空" }
            // Any URI syntax or resolution error is rethrown as IllegalArgumentException, so
            // callers only need to handle that one exception type.
            val resolved = runCatching {
                val uri = URI(raw)
                if (uri.isAbsolute) uri else URI(defaultConfig.defaultBaseUrl).resolve(uri)
            }.getOrElse { error ->
                throw IllegalArgumentException("静态资源地址无效", error)
            }
            require(resolved.scheme == "http" || resolved.scheme == "https") {
                "静态资源只支持 HTTP/HTTPS"
            }
            val normalized = resolved.toString()
            val secureUrl = CoreTransportSecurityPolicy.requireSecureHttpUrl(
                normalized,
                defaultConfig.allowCleartextHttp
            )
            // This uses the same gate as createService: the extra remote-URL check is skipped for
            // debuggable builds or when cleartext is allowed by config.
            if (isDebuggableApp || defaultConfig.allowCleartextHttp) return secureUrl
            return CoreTransportSecurityPolicy.requireRemoteHttpUrl(secureUrl)
        }

        /**
         * 已创建 Retrofit 对象缓存，按 baseUrl 维度隔离，避免跨域名混用。
         */
        val retrofitCache = ConcurrentHashMap<String, Retrofit>()
        /**
         * 同一 baseUrl 共用一个 token 刷新协调器，不同 baseUrl 相互隔离。
         */
        val tokenRefreshRegistry = OrderSyncTargetSendGate(2)


        /**
         * FastJson Converter 配置。
         *
         * 当前采用宽松解析策略：允许未加引号的字段名、忽略不匹配字段、关闭循环引用检测。
         */
        fun createFastJsonConverterFactory(): FastJsonConverterFactory {
            val fastJsonConverterFactory = FastJsonConverterFactory()
            // This is the process-wide fastjson ParserConfig, so global changes to it also affect
            // every converter built here.
            fastJsonConverterFactory.setParserConfig(ParserConfig.getGlobalInstance());

            //设置fastjson的默认属性
            fastJsonConverterFactory.setFeatureValues(JSON.DEFAULT_PARSER_FEATURE);
            //设置fastjson的解析特性
            fastJsonConverterFactory.setFeatures(Feature.AllowUnQuotedFieldNames, Feature.IgnoreNotMatch,
                Feature.DisableCircularReferenceDetect, Feature.InternFieldNames, Feature.SortFeidFastMatch);
            return fastJsonConverterFactory
        }

        /**
         * 创建统一的 OkHttpClient。
         *
         * 这里集中配置拦截器、超时、重试和协议策略。
         */
        fun createOkHttpClient(
            config: CoreNetworkConfig,
            refreshTargetBaseUrl: String,
            configProvider: () -> CoreNetworkConfig
        ): OkHttpClient {
            // Application interceptors run in the order they are added. Headers are set before the
            // token refresh step, then common params, basic data and logging follow, and caller
            // interceptors come last. Redirects and OkHttp's own retry are off, only HTTP/1.1 is
            // offered, and callTimeout is in milliseconds while the other timeouts are in seconds.
            // Each distinct refreshTargetBaseUrl gets one coordinator through computeIfAbsent, so
            // clients built for the same target share it. The finished builder goes through
            // RetrofitUrlManager before build.
            return OkHttpClient.Builder()
                .eventListenerFactory(CoreOnlineCapability())
                .callTimeout(config.requestTimeoutMillis, TimeUnit.MILLISECONDS)
                .protocols(
                    listOf(
                        Protocol.HTTP_1_1
                    )
                )
                .connectionPool(ConnectionPool(8, 30, TimeUnit.SECONDS))
                //关闭OKHTTP的默认重试机制
                .retryOnConnectionFailure(false)
                .addNetworkInterceptor(CoreBackendAuthorityInterceptor(3))
                .connectTimeout(config.connectTimeoutSeconds, java.util.concurrent.TimeUnit.SECONDS)
                .readTimeout(config.readTimeoutSeconds, java.util.concurrent.TimeUnit.SECONDS)
                .writeTimeout(config.writeTimeoutSeconds, java.util.concurrent.TimeUnit.SECONDS)
                // 不自动跟随重定向，保留原始响应。
                .followRedirects(false)
                .followSslRedirects(false)
                .addInterceptor(CoreBackendAuthorityInterceptor(2))
                //请求头拦截器放在刷新token拦截器前面
                .addInterceptor(
                CoreNetworkHeaderInterceptor(configProvider)
            )
                //刷新token 拦截器，同一 baseUrl 共用一个刷新协调器
                .addInterceptor(
                CoreNetworkTokenRefreshInterceptor(
                    configProvider,
                    tokenRefreshRegistry.locksByTarget.computeIfAbsent(
                        refreshTargetBaseUrl
                    ) { CoreTokenRefreshCoordinator() }
                )
            )
                .addInterceptor(
                    CoreNetworkCommonParamsInterceptor(configProvider)
                )
                .addInterceptor(CoreBasicDataRequestInterceptor())
                .addNetworkInterceptor(
                    CoreNetworkTransportSecurityInterceptor(
                        trustedBaseUrl = refreshTargetBaseUrl,
                        allowCleartextHttp = config.allowCleartextHttp,
                        enforceTrustedAuthority = !isDebuggableApp
                    )
                )
                .apply {
                    // logFullBodyText wins over enableLog. When redaction is on, it still uses the
                    // redacting logger, capped at 1 MiB with sensitive data hidden, even in debug
                    // builds.
                    if (config.logFullBodyText) {
                        if (CoreLogRedactor.redactionEnabled) {
                            addInterceptor(
                                CoreNetworkLoggingInterceptor(
                                    maxLogBodyBytes = 1024L * 1024L,
                                    showSensitiveData = false,
                                    logAllEndpointBodies = false
                                )
                            )
                        } else {
                            // The plain full-text interceptor is used only when full-body logging
                            // is requested and redaction is off.
                            addInterceptor(CoreNetworkFullTextInterceptor())
                        }
                    } else if (config.enableLog) {
                        // 仅在 debug 构建且配置允许时输出敏感字段和端点报文。
                        val safeLogBodyLimit = config.maxLogBodyBytes
                        // Sensitive values and endpoint bodies are logged only when the build is
                        // debuggable and the config flag is also set.
                        val enableDebugSensitiveLog = isDebuggableApp && config.showSensitiveDataInDebugLog
                        val enableDebugEndpointBodyLog = isDebuggableApp && config.logEndpointBodiesInDebug
                        addInterceptor(
                            CoreNetworkLoggingInterceptor(
                                maxLogBodyBytes = safeLogBodyLimit,
                                showSensitiveData = enableDebugSensitiveLog,
                                logAllEndpointBodies = enableDebugEndpointBodyLog
                            )
                        )
                    }
                }
                .addInterceptor(CoreBackendAuthorityInterceptor(0))
                .apply {
                    // 业务调用方传入的拦截器
                    config.interceptors.forEach { addInterceptor(it) }
                }
                .addInterceptor(CoreBackendAuthorityInterceptor(1))
                .let { RetrofitUrlManager.getInstance().with(it) }
                .build()
        }

        /**
         * 按接口定义创建服务实现。
         *
         * 每个 baseUrl 复用同一 Retrofit 实例，每次调用 create 生成目标接口代理。
         */
        fun <T> createService(
            serviceClass: Class<T>,
            baseUrl: String = defaultConfig.defaultBaseUrl
        ): T {
            // Local or cleartext addresses get past the remote check only in debuggable builds or
            // when config allows cleartext.
            val allowLocalHttp = isDebuggableApp || defaultConfig.allowCleartextHttp
            val cleanBaseUrl = CoreTransportSecurityPolicy.requireSecureHttpUrl(
                baseUrl,
                defaultConfig.allowCleartextHttp
            ).let { secureBaseUrl ->
                if (allowLocalHttp) secureBaseUrl else CoreTransportSecurityPolicy.requireRemoteHttpUrl(secureBaseUrl)
            }
            val key = if (cleanBaseUrl.endsWith("/")) cleanBaseUrl else "$cleanBaseUrl/"
            // On a cache hit nothing below runs, so config changes made since then do not change
            // this client's timeouts, logging or transport flags.
            return retrofitCache.getOrPut(key) {
                val builder = Retrofit.Builder()
                    .baseUrl(key) // 设置主域名
                // The config argument is read once at build time. The lambda reads defaultConfig
                // again on each call, so the header, refresh and common-params interceptors see a
                // later replacement of defaultConfig.
                val client = createOkHttpClient(defaultConfig, key) { defaultConfig }
                // 调用工厂包装 baseUrl 对应的 OkHttpClient
                builder.callFactory(Logger.Builder(key.toHttpUrl(), 25, client))
                    .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
                    .addConverterFactory(
                        createFastJsonConverterFactory()
                    )
                    .build()
            }.create(serviceClass)
        }

    }
}
