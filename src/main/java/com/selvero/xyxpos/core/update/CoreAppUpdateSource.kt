package com.selvero.xyxpos.core.update

/**
 * evaluate calls requireCurrent and treats anything it throws as a failure. targetFor opens a URL
 * of the update (the manifest or the APK) as a CorePublicResource from this source.
 */
class CoreAppUpdateSource(
        val targetFor: (String) -> Any?,
        val resumeScope: String,
        val validateTarget: ((String, String, Long, String) -> Unit)?,
        val requireCurrent: () -> Unit
)
