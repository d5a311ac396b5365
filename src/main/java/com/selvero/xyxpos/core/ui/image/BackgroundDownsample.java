/*
 * A Glide downsample strategy, shared through INSTANCE, that scales decoded images from the
 * requested size while capping their decoded dimensions.
 */
package com.selvero.xyxpos.core.ui.image;

import com.bumptech.glide.load.resource.bitmap.DownsampleStrategy;

public final class BackgroundDownsample extends DownsampleStrategy {

    public static final BackgroundDownsample INSTANCE = new BackgroundDownsample();

    @Override // com.bumptech.glide.load.resource.bitmap.DownsampleStrategy
    public final DownsampleStrategy.SampleSizeRounding getSampleSizeRounding(int sourceWidth, int sourceHeight, int requestedWidth, int requestedHeight) {
        // Glide is asked to round sample sizes in favour of image quality rather than memory use.
        return DownsampleStrategy.SampleSizeRounding.QUALITY;
    }

    // Never upscales; limits the longer side to 4096 px and the total area to 8294400 px.
    @Override // com.bumptech.glide.load.resource.bitmap.DownsampleStrategy
    public final float getScaleFactor(int sourceWidth, int sourceHeight, int requestedWidth, int requestedHeight) {
        float width = sourceWidth;
        float height = sourceHeight;
        // For an 8000x6000 source and a 1000x1000 request, the larger ratio 0.1667 keeps both
        // sides covering the request, the caps give 0.512 and about 0.416, so 0.1667 is returned.
        return Math.min(1.0f, Math.min(Math.max(requestedWidth / width, requestedHeight / height), Math.min(4096.0f / Math.max(sourceWidth, sourceHeight), (float) Math.sqrt(8294400.0f / (width * height)))));
    }
}
