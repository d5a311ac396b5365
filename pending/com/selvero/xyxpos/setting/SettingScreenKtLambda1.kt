/*
 * Draws a Surface with 10 sdp rounded corners and a fixed fill colour at the modifier passed to
 * invoke, and fills it with the setting body built from the seventeen constructor values. Nothing
 * here reads or changes those values; they are only handed on.
 */
package com.selvero.xyxpos.setting

import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color

import com.selvero.xyxpos.core.ui.adapt.sdp
import com.selvero.xyxpos.setting.bean.SettingScreenUiState
import com.selvero.xyxpos.setting.bean.SettingSection

/**
 * Wraps the setting body in a rounded surface placed with the given content modifier.
 */
class SettingScreenKtLambda1(
    val uiState: SettingScreenUiState,
    val showNavigationPanel: Boolean,
    val sections: List<SettingSection>,
    val selectedSection: SettingSection,
    val onSectionSelected: Function1<*, *>,
    val onSettingChange: Function1<*, *>,
    val showOverview: Boolean,
    val canEdit: Boolean,
    val onTabSelected: Function1<*, *>,
    val onDateChange: Function1<*, *>,
    val onRefresh: () -> Unit,
    val onTextChange: Function1<*, *>,
    val onToggle: Function1<*, *>,
    val onItemSelected: Function1<*, *>,
    val onOptionChange: Function1<*, *>,
    val onValuePairChange: Function2<*, *, *>,
    val onStatusChange: Function1<*, *>,
) {
    @Composable
    operator fun invoke(contentModifier: Modifier) {
        Surface(
            modifier = contentModifier,
            shape = RoundedCornerShape(10.sdp()),
            color = Color(0xFFF4F4F5),
        ) {
            // A new SettingScreenKtLambda7 is built on each recomposition with all seventeen
            // values in the constructor's own order and invoked at once; the star-projected
            // callbacks are passed through, since they cannot be called here.
            SettingScreenKtLambda7(
                uiState,
                showNavigationPanel,
                sections,
                selectedSection,
                onSectionSelected,
                onSettingChange,
                showOverview,
                canEdit,
                onTabSelected,
                onDateChange,
                onRefresh,
                onTextChange,
                onToggle,
                onItemSelected,
                onOptionChange,
                onValuePairChange,
                onStatusChange,
            )()
        }
    }
}
