/*
 * An immutable value that records one distribution measurement: targets addressed, targets that
 * succeeded, payload size, elapsed time and frame count. The constructor rejects inconsistent
 * input. Any instance that exists therefore has no negative count, byte size or duration, and its
 * success count never exceeds its target count. Equality and hashing both use all five fields.
 */
package com.selvero.xyxpos.sync.metrics;

import androidx.compose.runtime.Anchor$$ExternalSyntheticOutline0;

public final class SyncDistributionMetricSample {
    public final int targetCount;
    public final int successTargetCount;
    public final long payloadBytes;
    public final long durationMillis;
    public final int frameCount;

    public SyncDistributionMetricSample(int targetCount, int successTargetCount, long payloadBytes, long durationMillis, int frameCount) {
        this.targetCount = targetCount;
        this.successTargetCount = successTargetCount;
        this.payloadBytes = payloadBytes;
        this.durationMillis = durationMillis;
        this.frameCount = frameCount;
        // The fields are assigned before the checks, but a failing check throws out of the
        // constructor, so no invalid instance is ever returned.
        if (targetCount < 0) {
            throw new IllegalArgumentException("分发指标目标数不能为负数");
        } else if (successTargetCount < 0 || successTargetCount > targetCount) {
            throw new IllegalArgumentException("分发指标成功目标数无效");
        } else if (payloadBytes < 0) {
            throw new IllegalArgumentException("分发指标正文大小不能为负数");
        } else if (durationMillis < 0) {
            throw new IllegalArgumentException("分发指标耗时不能为负数");
        } else if (frameCount < 0) {
            throw new IllegalArgumentException("分发指标帧数不能为负数");
        }
    }

    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof SyncDistributionMetricSample)) {
            return false;
        }
        SyncDistributionMetricSample syncDistributionMetricSample = (SyncDistributionMetricSample) obj;
        if (this.targetCount != syncDistributionMetricSample.targetCount) {
            return false;
        }
        if (this.successTargetCount != syncDistributionMetricSample.successTargetCount) {
            return false;
        }
        if (this.payloadBytes != syncDistributionMetricSample.payloadBytes) {
            return false;
        }
        if (this.durationMillis != syncDistributionMetricSample.durationMillis) {
            return false;
        }
        return this.frameCount == syncDistributionMetricSample.frameCount;
    }

    /**
     * Combines the same five fields that equals compares, so equal samples always produce equal
     * hashes.
     */
    public int hashCode() {
        return Integer.hashCode(this.frameCount) + Anchor$$ExternalSyntheticOutline0.m(this.durationMillis, Anchor$$ExternalSyntheticOutline0.m(this.payloadBytes, Anchor$$ExternalSyntheticOutline0.m(this.successTargetCount, Integer.hashCode(this.targetCount) * 31, 31), 31), 31);
    }

    /**
     * Prints every field in declaration order inside SyncDistributionMetricSample(...), with each
     * value labelled by its field name.
     */
    public String toString() {
        StringBuilder startBuilderWithInts = Anchor$$ExternalSyntheticOutline0.m(this.targetCount, this.successTargetCount, "SyncDistributionMetricSample(targetCount=", ", successTargetCount=", ", payloadBytes=");
        startBuilderWithInts.append(this.payloadBytes);
        startBuilderWithInts.append(", durationMillis=").append(this.durationMillis).append(", frameCount=");
        return Anchor$$ExternalSyntheticOutline0.m(startBuilderWithInts, this.frameCount, ")");
    }
}
