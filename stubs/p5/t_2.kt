// Stand-in for the map library, which is not to be had: the map view is a plain surface of the
// modifier's size that shows the content.
package p5

import androidx.compose.foundation.layout.Box
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import N1.h_2

object t_2 {
    @Composable
    fun a(store: h_2, modifier: Modifier, x: Float, y: Float, overlay: Any?, content: @Composable () -> Unit) {
        Box(modifier) { content() }
    }
}
