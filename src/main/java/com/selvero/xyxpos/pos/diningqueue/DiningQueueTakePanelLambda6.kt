package com.selvero.xyxpos.pos.diningqueue

/** Field update callbacks of the dining queue take panel; [classId] selects which field changes. */
class DiningQueueTakePanelLambda6(
    private val function: (DiningQueueInput) -> Unit,
    private val input: DiningQueueInput,
    private val classId: Int,
) : (Any?) -> Unit {
    override fun invoke(value: Any?) {
        // Id 0 and any unknown id set notify. Id 1 keeps up to 20 ASCII digits of the phone, and
        // id 2 (the guests field's edits) up to 3 of the guest count. A value of the wrong type
        // throws ClassCastException.
        when (this.classId) {
            0 -> function(input.copy(notify = value as Boolean))
            1 -> {
                function(
                    input.copy(
                        phone = (value as String).filter { c: Char -> c in '0'..'9' }.take(20),
                    )
                )
            }
            2 -> {
                function(
                    input.copy(
                        guests = (value as String).filter { c: Char -> c in '0'..'9' }.take(3),
                    )
                )
            }
            else -> function(input.copy(notify = value as Boolean))
        }
    }
}
