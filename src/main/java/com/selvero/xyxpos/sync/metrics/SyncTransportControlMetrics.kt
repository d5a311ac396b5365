/*
 * Checks and clamps the figures for one control-message send, then records it as a one-frame
 * sample with transport-control category and control granularity. The record call runs inside a
 * lambda given to RxJavaPlugins.diagnosticOrNull, together with a text line built from the raw,
 * unclamped arguments. utf8Bytes supplies a body's encoded length for the bytes argument.
 */
package com.selvero.xyxpos.sync.metrics

import com.selvero.xyxpos.core.log.RxJavaPlugins
import kotlin.text.Charsets

object SyncTransportControlMetrics {

    fun record(
        shopId: Long,
        type: String,
        domain: String,
        sourceRoute: String,
        targets: Int,
        success: Int,
        bytes: Long,
        duration: Long
    ) {
        // A non-positive shop id or any blank text field drops the sample with no record or
        // diagnostic text.
        if (shopId <= 0L || type.isBlank() || domain.isBlank() || sourceRoute.isBlank()) return
        // Negative targets count as zero here, while the diagnostic string still shows the raw
        // value.
        val targetCount = if (targets < 0) 0 else targets
        RxJavaPlugins.diagnosticOrNull(
            "control_distribution shopId=$shopId type=$type" +
                " domain=$domain sourceRoute=$sourceRoute" +
                " targets=$targets success=$success" +
                " bytes=$bytes duration=$duration frames=1"
        ) {
            SyncDistributionMetrics.record(
                descriptor = SyncDistributionMetricDescriptor(
                    key = SyncDistributionMetricKey(
                        shopId = shopId,
                        category = SyncDistributionCategory.TRANSPORT_CONTROL,
                        type = type,
                        domain = domain,
                        granularity = SyncDistributionGranularity.CONTROL,
                        reason = "",
                        sourceRoute = sourceRoute
                    )
                ),
                sample = SyncDistributionMetricSample(
                    targetCount,
                    success.coerceIn(0, targetCount),
                    bytes.coerceAtLeast(0L),
                    duration.coerceAtLeast(0L),
                    1
                )
            )
        }
    }

    /**
     * This counts encoded bytes, not characters: "é" gives 2.
     */
    fun utf8Bytes(body: String): Long {
        return body.toByteArray(Charsets.UTF_8).size.toLong()
    }
}
