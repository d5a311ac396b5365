/*
 * Loads and saves pickup rules over HTTP; read() builds a service from the default network config,
 * blocks up to 20 seconds on the GET, checks the response envelope and parses its data field into
 * PickupRules.
 */
package com.selvero.xyxpos.sync.pickup

import com.alibaba.fastjson.JSON
import com.selvero.xyxpos.core.network.CoreBasicDataRequest
import com.selvero.xyxpos.core.network.CoreNetwork
import com.selvero.xyxpos.core.pickup.PickupJson
import com.selvero.xyxpos.core.pickup.PickupRules
import io.reactivex.Single
import okhttp3.ResponseBody
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.POST
import java.util.concurrent.TimeUnit

interface PickupRulesApi {

    @CoreBasicDataRequest
    @GET("/organize/shopCallConfig")
    fun fetch(): Single<ResponseBody>

    @POST("/organize/shopCallConfig")
    fun save(@Body rules: PickupRules): Single<ResponseBody>

    companion object {
        fun read(): PickupRules {
            return CoreNetwork.defaultConfig.let { config ->
                (CoreNetwork.createService(
                    PickupRulesApi::class.java,
                    config.defaultBaseUrl,
                ) as PickupRulesApi)
                    .fetch()
                    .timeout(20, TimeUnit.SECONDS)
                    .blockingGet()
                    .use { body ->
                        val root = JSON.parseObject(body.string())
                        // Throws IllegalStateException with the whole response JSON unless code is
                        // 0; a missing ok field passes, and only an explicit false fails.
                        check(root.getInteger("code") == 0 && root.getBoolean("ok") != false) {
                            root.toJSONString()
                        }
                        // A null data field throws IllegalArgumentException instead of reaching
                        // the parser.
                        PickupJson.rules(requireNotNull(root.getString("data")))
                    }
            }
        }
    }
}
