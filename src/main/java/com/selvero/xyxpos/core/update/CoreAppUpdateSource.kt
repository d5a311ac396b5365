package com.selvero.xyxpos.core.update

/**
 * evaluate calls requireCurrent and treats anything it throws as a failure.
 */
class CoreAppUpdateSource(
        targetFor: (String) -> Any?,
        val resumeScope: String,
        val validateTarget: ((String, String, Long, String) -> Unit)?,
        val requireCurrent: () -> Unit
)
