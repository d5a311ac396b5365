package com.selvero.xyxpos.setting

// classId selects which body runs; number and target are its captured values.
@Suppress("UNCHECKED_CAST")
class SettingActivityExternalSyntheticLambda52(
    val number: Int,
    val classId: Int,
    val target: Any?,
) : Function0<Unit> {

    override fun invoke() {
        val i = this.number
        val obj = this.target
        when (classId) {
            0 -> {
                val settingActivity = obj as SettingActivity
                // The auto table-clear delay is clamped to 0..99999 minutes. For example, 120000
                // becomes 99999 and -5 becomes 0.
                settingActivity.saveOrderFlowSettings { it.copy(autoTableClearDelayMinutes = i.coerceIn(0, 99999)) }
            }
            1 -> {
                val function1 = obj as Function1<Int, Unit>
                // Decrement with a floor of 1, so 1 stays 1.
                var i3 = i - 1
                if (i3 < 1) {
                    i3 = 1
                }
                function1.invoke(i3)
            }
            else -> {
                val function12 = obj as Function1<Int, Unit>
                // Increment with a ceiling of 9, so 9 stays 9.
                var i4 = i + 1
                if (i4 > 9) {
                    i4 = 9
                }
                function12.invoke(i4)
            }
        }
    }
}
