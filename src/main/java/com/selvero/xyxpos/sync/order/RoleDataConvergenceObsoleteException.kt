/*
 * Cancellation-type exception, so coroutines treat throwing it as cancellation rather than
 * failure.
 */
package com.selvero.xyxpos.sync.order

import java.util.concurrent.CancellationException

class RoleDataConvergenceObsoleteException(message: String) : CancellationException(message)
