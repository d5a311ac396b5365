package com.selvero.xyxpos.core.update

import com.selvero.xyxpos.core.network.CoreAccessTokenRenewal

/** 条件成立时透出续期信息，否则为 null。 */
internal val activeRenewal: suspend (CoreAccessTokenRenewal, Boolean) -> CoreAccessTokenRenewal? =
    { renewal, active -> if (!active) null else renewal }
