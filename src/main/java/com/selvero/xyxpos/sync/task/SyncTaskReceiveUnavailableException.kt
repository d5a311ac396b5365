/*
 * IllegalStateException that also carries an errorCode with its message.
 */
package com.selvero.xyxpos.sync.task

class SyncTaskReceiveUnavailableException(
    val errorCode: String,
    message: String
) : IllegalStateException(message)
