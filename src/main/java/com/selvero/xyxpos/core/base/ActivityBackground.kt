/*
 * Draws a full-screen page background from an ActivityBackgroundSpec and draws nothing for a null
 * spec. The layers are a fallback colour fill, then the image faded in over 160 ms once it is
 * available, then a colour layer on top of the image. A blur radius of zero or less takes the
 * plain branch, with dimColor as the top layer. A positive radius loads a Gaussian-blurred
 * resource image and tops it with blurOverlayColor. A custom imageLoader on the spec replaces
 * resource loading in both branches.
 */
package com.selvero.xyxpos.core.base

import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.graphics.RectangleShape
import androidx.compose.ui.unit.dp
import com.selvero.xyxpos.core.ui.image.rememberGaussianBlurredResourceImage
import com.selvero.xyxpos.core.ui.image.rememberResourceImage

@Composable
fun ActivityBackground(spec: ActivityBackgroundSpec?) {
    val currentSpec = spec ?: return

    // Both 0.dp and negative radii take the unblurred path; a radius of 4.dp, for example, loads
    // the blurred image.
    if (currentSpec.blurRadius <= 0.dp) {
        val loader = currentSpec.imageLoader
        // The loader receives the whole spec. If it returns null, only the fallback colour is
        // shown.
        val image = if (loader != null) {
            loader(currentSpec)
        } else {
            rememberResourceImage(
                currentSpec.imageResId,
                currentSpec.imageSampleSize
            )
        }
        // The alpha animates from 0 to 1 when the image arrives after a null, so the image fades
        // in. An image already present on the first composition starts at 1 with no fade.
        val imageAlpha by animateFloatAsState(
            if (image == null) 0f else 1f,
            tween(durationMillis = 160),
            label = "activity_background_alpha"
        )
        // The fallback colour fills the page immediately, so there is a backdrop while the image
        // is still loading.
        Box(
            modifier = Modifier
                .fillMaxSize()
                .background(currentSpec.fallbackColor, RectangleShape),
            contentAlignment = Alignment.TopStart
        ) {
            if (image != null) {
                Box(
                    modifier = Modifier
                        .fillMaxSize()
                        .alpha(imageAlpha)
                ) {
                    Image(
                        bitmap = image,
                        contentDescription = null,
                        modifier = Modifier.fillMaxSize(),
                        contentScale = currentSpec.imageContentScale
                    )
                    // Because it is drawn after the image inside the same alpha box, the dim layer
                    // covers the image and fades in together with it.
                    Box(
                        modifier = Modifier
                            .fillMaxSize()
                            .background(currentSpec.dimColor, RectangleShape)
                    )
                }
            }
        }
    } else {
        val loader = currentSpec.imageLoader
        val image = if (loader != null) {
            loader(currentSpec)
        } else {
            // Unlike the plain branch, the resource loader here also receives the blur radius.
            rememberGaussianBlurredResourceImage(
                currentSpec.imageResId,
                currentSpec.blurRadius,
                currentSpec.imageSampleSize
            )
        }
        // The two branches are different call sites, so moving the radius across 0.dp starts a new
        // animation state under this separate label.
        val imageAlpha by animateFloatAsState(
            if (image == null) 0f else 1f,
            tween(durationMillis = 160),
            label = "activity_blurred_background_alpha"
        )
        Box(
            modifier = Modifier
                .fillMaxSize()
                .background(currentSpec.fallbackColor, RectangleShape),
            contentAlignment = Alignment.TopStart
        ) {
            if (image != null) {
                Box(
                    modifier = Modifier
                        .fillMaxSize()
                        .alpha(imageAlpha)
                ) {
                    Image(
                        bitmap = image,
                        contentDescription = null,
                        modifier = Modifier.fillMaxSize(),
                        contentScale = currentSpec.imageContentScale
                    )
                    // In this branch blurOverlayColor takes the place of dimColor as the top
                    // layer.
                    Box(
                        modifier = Modifier
                            .fillMaxSize()
                            .background(currentSpec.blurOverlayColor, RectangleShape)
                    )
                }
            }
        }
    }
}
