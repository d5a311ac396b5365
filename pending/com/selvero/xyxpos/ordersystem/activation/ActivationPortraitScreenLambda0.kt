/*
 * Draws the portrait activation screen as a composable function object: a full-size box stacks an
 * optional background bitmap and a translucent overlay beneath a padded column. The column holds,
 * from top to bottom, a status bar, a header row, a weighted center area and a footer. The header
 * row shows a fixed label and the shop name read from ShopInfoManager. The center area shows one
 * body, chosen in this order: custom content, then the import panel when uiState carries an import
 * state, then portrait text in INACTIVE mode, and otherwise the status panel wired to the action
 * callbacks. Every input is captured at construction, and only the shop info is observed as state.
 */
package com.selvero.xyxpos.ordersystem.activation

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.RectangleShape
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.style.TextAlign
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.selvero.xyxpos.core.data.shop.ShopInfoManager
import com.selvero.xyxpos.core.ui.adapt.CorePortraitContentScope
import com.selvero.xyxpos.core.ui.adapt.sdp
import com.selvero.xyxpos.core.ui.adapt.ssp
import com.selvero.xyxpos.core.ui.image.rememberAppBackgroundImage
import com.selvero.xyxpos.ordersystem.advertisement.R
import com.selvero.xyxpos.setting.SettingScreenLambda31

/**
 * Implements the composable function type, so an instance can be passed wherever content of that
 * type is expected, with its fields acting as the captured values.
 */
@Suppress("LongParameterList")
class ActivationPortraitScreenLambda0(
  private val showStatusBar: Boolean,
  private val footerPrimary: String,
  private val portraitText: String,
  private val onFooterClick: () -> Unit,
  private val customContent: @Composable (() -> Unit)?,
  private val uiState: ActivationUiState,
  private val onPrimaryAction: () -> Unit,
  private val onSecondaryAction: () -> Unit,
  private val onStatusAction: () -> Unit,
  private val onStatusDismiss: () -> Unit,
) : @Composable () -> Unit {
  @Composable
  override fun invoke() {
    val state = uiState
    val importState = state.importState
    // Collection follows the lifecycle, so changes to the shop info recompose this content; a null
    // shop info or null name shows an empty string through orEmpty.
    val shopInfo = ShopInfoManager.shopInfoState.collectAsStateWithLifecycle()
    // The result may be null, in which case no image is drawn and the box's solid color fills the
    // screen.
    val backgroundImage = rememberAppBackgroundImage(
      resourceId = R.drawable.activation_inactive_background,
      sampleSize = 12,
      blurRadius = 0,
    )
    Box(
      modifier = Modifier.fillMaxSize().background(Color(0xFF19191C), RectangleShape)
    ) {
      if (backgroundImage != null) {
        Image(
          bitmap = backgroundImage,
          contentDescription = null,
          modifier = Modifier.fillMaxSize(),
          contentScale = ContentScale.Crop,
        )
      }
      // Dimming layer drawn over the background image
      Box(
        modifier = Modifier.fillMaxSize().background(
          Color(0x5C000000),
          RectangleShape
        )
      )
      // Top arrangement combined with the weighted center box keeps the status bar and header at
      // the top and pushes the footer to the bottom.
      Column(
        modifier = Modifier
          .fillMaxSize()
          .padding(
            horizontal = sdp(24),
            vertical = sdp(16),
          ),
        horizontalAlignment = Alignment.Start,
        verticalArrangement = Arrangement.Top,
      ) {
        ActivationFlowStatusBar(
          showStatusBar,
          Modifier.fillMaxWidth(),
        )
        Spacer(modifier = Modifier.height(sdp(32)))
        Row(
          modifier = Modifier.fillMaxWidth(),
          verticalAlignment = Alignment.CenterVertically,
        ) {
          Text(
            text = "POS",
            color = Color.White,
            fontSize = ssp(32),
          )
          // The weight gives the name whatever width the unweighted label leaves, and the name is
          // right-aligned inside that space.
          Text(
            text = shopInfo.value?.name.orEmpty(),
            color = Color.White,
            fontSize = ssp(17),
            textAlign = TextAlign.End,
            modifier = Modifier
              .weight(1.0f)
              .padding(start = sdp(16)),
          )
        }
        // weight(1.0f) gives this box all the vertical space left after the status bar, spacer,
        // header and footer, and the chosen body is centered within it.
        Box(
          modifier = Modifier
            .fillMaxWidth()
            .weight(1.0f)
            .padding(vertical = sdp(24)),
          contentAlignment = Alignment.Center,
        ) {
          // A non-null customContent takes precedence even while an import is in progress or the
          // mode is INACTIVE.
          if (customContent != null) {
            customContent.invoke()
          } else {
            // The import state is checked before the mode, so an ongoing import replaces both the
            // inactive text and the status panel.
            if (importState != null) {
              ActivationImportPanel(importState)
            } else {
              if (state.mode == ActivationUiMode.INACTIVE) {
                CorePortraitContentScope(
                  800.0f,
                  Modifier.fillMaxWidth(),
                  SettingScreenLambda31(4, portraitText),
                )
              } else {
                // Any mode other than INACTIVE with no import shows this panel, which receives
                // both action callbacks plus the status action and dismiss handlers.
                ActivationStatusPanel(
                  state,
                  onPrimaryAction,
                  onSecondaryAction,
                  Modifier.fillMaxWidth(),
                  true,
                  onStatusAction,
                  onStatusDismiss,
                )
              }
            }
          }
        }
        // The footer is drawn below the center box whichever body was chosen, and it reuses
        // portraitText alongside footerPrimary.
        ActivationFooter(
          footerPrimary,
          portraitText,
          onFooterClick,
          centered = true,
        )
      }
    }
  }
}
