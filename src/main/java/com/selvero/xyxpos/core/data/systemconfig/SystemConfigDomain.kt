package com.selvero.xyxpos.core.data.systemconfig

import com.selvero.xyxpos.core.network.blockingGetNetwork
import com.selvero.xyxpos.core.network.requireSuccess

/** The web domain the system configuration names (data.domainUrl of sysConfig/getInfo), fetched blocking. */
internal fun fetchDomainUrl(): String {
    val raw = SystemConfigRemoteRepository.apiService.value.getInfo().blockingGetNetwork().use { it.string() }
    return requireNotNull(requireSuccess(raw).body.getJSONObject("data")?.getString("domainUrl")) {
        "系统配置缺少域名"
    }
}
