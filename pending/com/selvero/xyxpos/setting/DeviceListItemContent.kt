/*
 * Maps each entry of a mixed list to a settings row composable, with all callbacks and selection
 * values fixed when the object is built. Its invoke takes a LazyItemScope and an index, so it fits
 * a lazy list's item lambda. Each branch wraps its callback in a lambda that captures the entry,
 * so the row reports which entry was touched. A language row click writes languageSelection
 * directly instead of calling a callback, so composables reading that MutableState recompose with
 * the new value.
 */
package com.selvero.xyxpos.setting

import com.selvero.xyxpos.core.ui.authorization.PermissionUserCard
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import com.selvero.xyxpos.core.data.desk.DeskAreaEntity
import com.selvero.xyxpos.core.language.AppLanguage
import com.selvero.xyxpos.core.language.LanguageSelectionRow
import com.selvero.xyxpos.core.ui.adapt.sdp
import com.selvero.xyxpos.core.ui.authorization.CoreStaffAuthorizationUserUiState
import com.selvero.xyxpos.setting.bean.SettingDeviceCardUiState
import com.selvero.xyxpos.setting.bean.SettingNavigationItemUiState
import com.selvero.xyxpos.setting.bean.SettingSection
import com.selvero.xyxpos.setting.component.SettingDeviceCardItem
import com.selvero.xyxpos.setting.component.SettingNavigationItem
import com.selvero.xyxpos.setting.dialog.TableDisplayAreaOptionRow

/**
 * Renders one entry of a list that mixes several row types, picking the row by the entry's runtime
 * type. An entry of any other type renders nothing.
 */
internal class DeviceListItemContent(
    private val items: List<Any>,
    private val onDeviceCardClick: (SettingDeviceCardUiState) -> Unit,
    private val onDeviceEnabledChange: (SettingDeviceCardUiState, Boolean) -> Unit,
    private val selectedLanguage: AppLanguage?,
    private val languageSelection: MutableState<AppLanguage>,
    private val staffAuthorizationVisibleAreaIds: Set<String>,
    private val onStaffAuthorizationAreaClick: (DeskAreaEntity) -> Unit,
    private val onPermissionUserClick: (CoreStaffAuthorizationUserUiState) -> Unit,
    private val selectedNavigationSection: SettingSection?,
    private val onNavigationItemClick: (SettingNavigationItemUiState) -> Unit,
    private val currentUserName: String
) {
    /**
     * Each call works out the selected flag from constructor values. For example, with items
     * [deviceCard, languageX] and selectedLanguage equal to languageX, index 1 draws a selected
     * language row. A null selectedLanguage leaves every language row unselected, and an empty
     * staffAuthorizationVisibleAreaIds leaves every desk area unmarked. Every permission card gets
     * the same currentUserName. If an entry matched more than one branch type, the first listed
     * branch would win.
     */
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // index must be within items, or the lookup throws. The when has no else branch, so an
        // unmatched type emits no UI.
        when (val item = items[index]) {
                is SettingDeviceCardUiState -> SettingDeviceCardItem(
                    item,
                    null,
                    { onDeviceCardClick(item) },
                    { enabled -> onDeviceEnabledChange(item, enabled) }
                )

                is AppLanguage -> LanguageSelectionRow(
                    item,
                    item == selectedLanguage,
                    { languageSelection.value = item }
                )

                is CoreStaffAuthorizationUserUiState -> PermissionUserCard(
                    item,
                    currentUserName,
                    { onPermissionUserClick(item) }
                )

                is SettingNavigationItemUiState -> Box(modifier = Modifier.width(240.sdp())) {
                    // Highlighted only when its section equals selectedNavigationSection. The
                    // fixed 240 width keeps navigation rows the same size.
                    SettingNavigationItem(
                        item,
                        item.section == selectedNavigationSection,
                        { onNavigationItemClick(item) }
                    )
                }

                is DeskAreaEntity -> TableDisplayAreaOptionRow(
                    item,
                    item.id in staffAuthorizationVisibleAreaIds,
                    { onStaffAuthorizationAreaClick(item) }
                )
            }
    }
}
