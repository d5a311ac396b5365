/*
 * Click handler that passes its captured item to onSelect when invoked.
 */
package com.selvero.xyxpos.core.ui.widght

class CoreDropdownSelectorLambda4(
    private val classId: Int,
    private val item: Any?,
    private val onSelect: (Any?) -> Unit,
): Function0<Unit> {

    override operator fun invoke() {

        onSelect(item)
    }
}
