package com.selvero.xyxpos.core.network

/** 业务接口路径。 */
internal data class EndpointBusinessPath(val encodedPath: String)
