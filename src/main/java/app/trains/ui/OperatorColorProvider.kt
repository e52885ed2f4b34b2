package app.trains.ui

import androidx.compose.ui.graphics.Color

/** Gives the colour of an operator on the stop map. */
fun interface OperatorColorProvider {
    fun getOperatorColor(operator: String): Color
}
