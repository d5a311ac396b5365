package com.selvero.xyxpos.core.ui.font

/**
 * The companion object of [AppFontScaleLevel], merged by the shrinker into a class named like
 * Glide's `GlideBuilder$1` and told apart by [classId]; no caller reads a member of it.
 */
class `GlideBuilder$1`(val classId: Int)
