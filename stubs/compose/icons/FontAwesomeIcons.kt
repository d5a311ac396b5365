// Stand-in for the font-awesome Compose icons (br.com.devsrsouza.compose.icons), not served: only the members the app calls.
package compose.icons

object FontAwesomeIcons
