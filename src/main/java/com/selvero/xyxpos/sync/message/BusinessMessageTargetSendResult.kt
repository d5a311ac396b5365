/*
 * Holds whether sending a business message to the target with the given sn succeeded.
 */
package com.selvero.xyxpos.sync.message

data class BusinessMessageTargetSendResult(
    val sn:String,
    val sent:Boolean
)
