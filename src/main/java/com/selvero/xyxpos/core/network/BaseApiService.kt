package com.selvero.xyxpos.core.network

import com.alibaba.fastjson.JSONObject
import io.reactivex.Observable
import okhttp3.RequestBody
import okhttp3.ResponseBody
import retrofit2.http.Body
import retrofit2.http.POST
import retrofit2.http.PUT
import retrofit2.http.Query
import retrofit2.http.GET

/**
 * Device endpoints of the shop backend: activation by hardware SN (the OAuth token endpoint, which
 * needs no token), the shop's device list, device types and unbinding.
 */
interface BaseApiService {
    /**
     * An active device gets its OAuth token reply (access_token, username = SN, user_id, deptId,
     * expires_in, active = true); an unknown or unbound SN gets active = false.
     */
    @POST("/auth/oauth2/token?grant_type=device_sn")
    fun checkDeviceActiveStatus(@Query("sn") sn: String): Observable<JSONObject>

    /** The shop's registered devices with their names. */
    @GET("/organize/rest/app/device/list")
    suspend fun getKdsStalls(@Query("shopId") shopId: Long): List<BackendDeviceRecord>

    /** Registers the master's full device list (a JSON array of sn and type). */
    @PUT("/organize/rest/app/device/batchSetDeviceType")
    fun batchSetDeviceType(@Body body: RequestBody): Observable<ResponseBody>

    /** Unbinds the devices whose SNs are in the JSON array body; data is true on success. */
    @PUT("/organize/rest/app/device/unbind")
    fun unbindDevices(@Body body: RequestBody): Observable<JSONObject>
}

/** One device of the shop as the backend lists it (a plain bean: fastjson needs its no-arg constructor). */
class BackendDeviceRecord {
    var id: Long? = null
    var sn: String? = null
    var name: String? = null
    var type: String? = null
    var host: Boolean? = null
}
