package C

import androidx.compose.ui.graphics.Color

/** Gives the colour of an operator on the stop map. */
fun interface P_2 {
    fun getOperatorColor(operator: String): Color
}
