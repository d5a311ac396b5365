/*
 * Holds a list of areas together with table display area settings.
 */
package com.selvero.xyxpos.setting.dialog

import com.selvero.xyxpos.core.data.desk.TableDisplayAreaSettings

data class TableDisplayAreaDialogData(
    val areas: List<*>,
    val settings: TableDisplayAreaSettings
)
