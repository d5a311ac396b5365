// Stand-in for the font-awesome Compose icons (br.com.devsrsouza.compose.icons), not served: only the members the app calls.
// A plain tick shape (placeholder art).
package compose.icons.fontawesomeicons.solid

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.graphics.vector.path
import androidx.compose.ui.unit.dp
import compose.icons.fontawesomeicons.SolidGroup

private var check: ImageVector? = null

@Suppress("UnusedReceiverParameter")
val SolidGroup.Check: ImageVector
    get() = check ?: ImageVector.Builder(
        name = "Check",
        defaultWidth = 24.dp,
        defaultHeight = 24.dp,
        viewportWidth = 512f,
        viewportHeight = 512f
    ).apply {
        path(fill = SolidColor(Color.Black)) {
            moveTo(40f, 280f)
            lineTo(100f, 220f)
            lineTo(190f, 310f)
            lineTo(412f, 88f)
            lineTo(472f, 148f)
            lineTo(190f, 430f)
            close()
        }
    }.build().also { check = it }
