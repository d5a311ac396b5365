/*
 * Declares Retrofit GET calls that list roles and fetch one role's menu, each returning the
 * unparsed response body in an RxJava Single for the caller to decode.
 */
package com.selvero.xyxpos.core.data.permission;

import com.selvero.xyxpos.core.network.CoreBasicDataRequest;

import io.reactivex.Single;

import okhttp3.ResponseBody;

import retrofit2.http.GET;
import retrofit2.http.Path;

public interface PosRolePermissionApiService {

    @CoreBasicDataRequest
    @GET("/admin/rest/sys/role/list")
    Single<ResponseBody> listRoles();

    @CoreBasicDataRequest
    @GET("/admin/rest/sys/role/getRoleMenu/{roleId}")
    Single<ResponseBody> getRoleMenu(@Path("roleId") long roleId);
}
