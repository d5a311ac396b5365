/*
 * Wraps a Glide model so the data class can compare it by value.
 */
package com.selvero.xyxpos.core.ui.image

data class GlideModelTag(val model: Any?)
