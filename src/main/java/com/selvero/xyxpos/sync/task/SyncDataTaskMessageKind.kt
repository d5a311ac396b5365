package com.selvero.xyxpos.sync.task

/**
 * The four steps of a chunked task transfer; the wire field "taskKind" carries the name.
 */
enum class SyncDataTaskMessageKind {
    META,
    CHUNK,
    COMPLETE,
    RESULT
}
