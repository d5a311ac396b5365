package com.selvero.xyxpos.core.print.execute

/**
 * A print job skipped without trying the printer (its failure cooldown is running or it refused
 * the connection); [cause] is the failure that set the cooldown, when known.
 */
class UndeliverableException(message: String, cause: Throwable?) : IllegalStateException(message, cause)
