/*
 * Renders the low-storage alert for a CoreStorageSpaceWarning inside CoreAlertDialog, titled in
 * Chinese as insufficient storage space. A tinted card shows the remaining space, formatted by
 * Android's Formatter, together with the reason for the operation. Below it comes advice to free
 * phone space before pulling ads or store data again. The dialog closes only through its single
 * button, which calls onDismiss.
 */
package com.selvero.xyxpos.core.storage

import android.text.format.Formatter
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import com.selvero.xyxpos.core.ui.adapt.sdp
import com.selvero.xyxpos.core.ui.dialog.CoreAlertDialog

/**
 * The dialog shows whenever it is composed, so the caller must stop composing it in onDismiss for
 * it to disappear.
 */
@Composable
fun CoreStorageSpaceDialog(
    warning: CoreStorageSpaceWarning?,
    onDismiss: () -> Unit
) {
    CoreAlertDialog(
        onDismissRequest = {},
        confirmButton = {
            TextButton(
                onClick = onDismiss,
                contentPadding = PaddingValues(
                    horizontal = 12f.sdp(),
                    vertical = 8f.sdp()
                )
            ) {
                Text(
                    text = "我知道了",
                    style = MaterialTheme.typography.labelLarge
                )
            }
        },
        title = {
            Text(
                text = "存储空间不足",
                style = MaterialTheme.typography.titleLarge.copy(
                    fontWeight = FontWeight.Bold
                )
            )
        },
        text = {
            Column(
                modifier = Modifier
                    .padding(horizontal = 2f.sdp())
                    .fillMaxWidth(),
                verticalArrangement = Arrangement.spacedBy(8f.sdp())
            ) {
                Card(
                    shape = RoundedCornerShape(16f.sdp()),
                    colors = CardDefaults.cardColors(
                        containerColor = Color(0xFFFEF3C7),
                        contentColor = Color(0xFF854D0E)
                    ),
                    elevation = CardDefaults.cardElevation(defaultElevation = 0.dp)
                ) {
                    Text(
                        text = "当前剩余空间 ${Formatter.formatShortFileSize(LocalContext.current, warning?.availableBytes ?: 0L)}，" +
                                "操作原因：${warning?.reason.orEmpty()}。",
                        modifier = Modifier.padding(
                            horizontal = 14f.sdp(),
                            vertical = 10f.sdp()
                        ),
                        style = MaterialTheme.typography.bodyMedium
                    )
                }
                Text(
                    text = "请先清理手机空间，再继续拉取广告或门店数据。",
                    style = MaterialTheme.typography.bodyMedium
                )
            }
        }
    )
}
