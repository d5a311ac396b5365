/*
 * Stores an operation name and its fields, then runs them through
 * MemberBusinessCommands.remoteWithOriginalSource.
 */
package com.selvero.xyxpos.core.data.member

internal class MemberBusinessCommandsRemote2(
    private val operation: String,
    private val fields: Array<out Pair<String, Any?>>
) {
    suspend fun run(): Any? {
        return MemberBusinessCommands.remoteWithOriginalSource(operation, *fields)
    }
}
