package com.selvero.xyxpos.pos.diningqueue

/**
 * The take-a-number form: guest count and phone as typed, the verification code, whether the
 * guest wants a notice and whether the ticket is printed. A new [formRevision] starts a fresh form.
 */
data class DiningQueueInput(
    val formRevision: Int = 0,
    val guests: String = "",
    val phone: String = "",
    val code: String = "",
    val notify: Boolean = false,
    val print: Boolean = true,
)
