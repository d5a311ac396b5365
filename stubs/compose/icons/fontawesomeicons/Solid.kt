// Stand-in for the font-awesome Compose icons (br.com.devsrsouza.compose.icons), not served: only the members the app calls.
package compose.icons.fontawesomeicons

import compose.icons.FontAwesomeIcons

object SolidGroup

@Suppress("UnusedReceiverParameter")
val FontAwesomeIcons.Solid: SolidGroup
    get() = SolidGroup
