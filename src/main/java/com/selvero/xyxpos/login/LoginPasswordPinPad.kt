/*
 * Draws a stateless PIN-entry pad for the login screen: a row of six progress dots, an optional
 * middle slot, and a 4x3 circular keypad. The caller owns the password string and passes it back
 * in on each recomposition; the pad only reads its length to fill dots. Key taps are forwarded
 * through the three callbacks, so appending, trimming or clearing the password happens entirely in
 * the caller. digitsAlphaBaseline scales only the vertical gaps, not the key size.
 */
package com.selvero.xyxpos.login

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.Backspace
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import com.selvero.xyxpos.core.ui.adapt.sdp
import com.selvero.xyxpos.core.ui.adapt.ssp
import com.selvero.xyxpos.ordersystem.advertisement.R

/**
 * Only digits 1–9 in reading order; the bottom row (clear, 0, backspace) is built separately in
 * LoginNumberKeypad.
 */
private val LoginPasswordDigitRows = listOf(
  listOf("1", "2", "3"),
  listOf("4", "5", "6"),
  listOf("7", "8", "9"),
)

private val LOGIN_KEY_COLOR = Color(0xFF333333)  // 数字 / 退格 / 清除 共用此色

@Composable
internal fun LoginPasswordPinPad(
  password: String,
  filled: Color,
  digitsAlphaBaseline: Float,
  onDigitClick: (String) -> Unit,
  onDeleteClick: () -> Unit,
  onClearClick: () -> Unit,
  modifier: Modifier = Modifier,
  /** 密码指示点与键盘之间的可选内容 */
  middleContent: (@Composable () -> Unit)? = null
)
 {
  Column(
    modifier = modifier,
    horizontalAlignment = Alignment.CenterHorizontally,
  ) {
    LoginPasswordDots(count = password.length, filledColor = filled)

    // The slot keeps a fixed height even when middleContent is null, so the keypad does not jump
    // when content appears; at baseline 1.0 it is 56.sdp, at 0.5 it is 28.sdp.
    Box(
      modifier = Modifier
        .fillMaxWidth()
        .height((56f * digitsAlphaBaseline).sdp),
      contentAlignment = Alignment.Center,
    ) {
      middleContent?.invoke()
    }

    LoginNumberKeypad(digitsAlphaBaseline, onDigitClick, onDeleteClick, onClearClick)
  }
}

@Composable
private fun LoginNumberKeypad(
  digitsAlphaBaseline: Float,
  onDigitClick: (String) -> Unit,
  onDeleteClick: () -> Unit,
  onClearClick: () -> Unit,
) {
  // Row gap scales with the baseline, e.g. 32.sdp at 1.0 and 16.sdp at 0.5, while keys stay
  // 120.sdp.
  Column(
    modifier = Modifier,
    verticalArrangement = Arrangement.spacedBy((32f * digitsAlphaBaseline).sdp),
    horizontalAlignment = Alignment.CenterHorizontally,
  ) {
    LoginPasswordDigitRows.forEach { row ->
      Row(
        horizontalArrangement = Arrangement.spacedBy(40.sdp),
        verticalAlignment = Alignment.CenterVertically
      ) {
        // Each key sends its own label string, so the caller receives "1" to "9" and "0" as text,
        // never as numbers.
        row.forEach { digit ->
          LoginKeyButton(digit, { onDigitClick(digit) })
        }
      }
    }
    Row(
      horizontalArrangement = Arrangement.spacedBy(40.sdp),
      verticalAlignment = Alignment.CenterVertically,
    ) {
      // Smaller font than digits because this label is a word from resources rather than a single
      // character.
      LoginKeyButton(
        label = stringResource(R.string.core_base_clear),
        onClick = onClearClick,
        fontSizeSp = 24f
      )
      LoginKeyButton("0", { onDigitClick("0") })
      LoginBackspaceButton(onDeleteClick)
    }
  }
}

@Composable
private fun LoginPasswordDots(count: Int, filledColor: Color) {
  Row(
    horizontalArrangement = Arrangement.spacedBy(20.sdp),
    verticalAlignment = Alignment.CenterVertically,
  ) {
    // The dot count is fixed at six: a password of length 0 shows six empty rings, and any length
    // of six or more shows all six filled.
    repeat(6) { index -> // 遍历创建6个圆圈
      val shape = CircleShape
      // Border comes before background in the chain, so the white ring is drawn over the fill and
      // stays visible on filled dots.
      Box(
        modifier = Modifier
          .size(20.sdp)
          .clip(shape)
          .border(2.sdp,Color.White, shape)
          .background(if (index < count) filledColor else Color.Transparent)
      )
    }
  }
}

@Composable
private fun LoginKeyButton(
  label: String,
  onClick: () -> Unit,
  fontSizeSp: Float = 66f,
) {
  // Clipping before clickable keeps the press ripple inside the circle.
  Box(
    modifier = Modifier
      .size(120.sdp)
      .clip(CircleShape)
      .background(LOGIN_KEY_COLOR)
      .clickable(onClick = onClick),
    contentAlignment = Alignment.Center,
  ) {
    Text(
      text = label,
      color = Color.White,
      fontSize = fontSizeSp.ssp,
      fontWeight = FontWeight.Medium,
    )
  }
}

@Composable
private fun LoginBackspaceButton(onClick: () -> Unit) {
  Box(
    modifier = Modifier

      .size(120.sdp)
      .clip(CircleShape)
      .background(LOGIN_KEY_COLOR)
      .clickable(onClick = onClick),
    contentAlignment = Alignment.Center,
  ) {
    // The auto-mirrored icon flips in right-to-left layouts, and the content description gives
    // screen readers a label.
    Icon(
      imageVector = Icons.AutoMirrored.Outlined.Backspace,
      contentDescription = stringResource(R.string.core_base_delete),
      modifier = Modifier.size(48.sdp),
      tint = Color.White,
    )
  }
}
