/*
 * Returns a composable that lists each stopsMap entry, in the map's insertion order, as a row with
 * a coloured marker, the stop name, its status and its operator. The marker colour, the status and
 * the operator colour all come from the providers by name, with keys and values turned to text by
 * toString.
 */
package app.trains.ui

import android.content.Context
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

/** Gives the colour of a stop's marker on the stop map. */
fun interface StopColorProvider {
    /**
     * A fun interface, so a lambda or any implementing class, such as the activity, can serve.
     */
    fun getStopColor(stop: String): Color
}

/** The map's content: each stop of [stopsMap] (stop name -> operator) with a marker, its status and its operator. */
internal fun MapContent(
    context: Context,
    getOperatorColor: OperatorColorProvider,
    stopsMap: LinkedHashMap<*, *>,
    getStopStatus: StopStatusProvider,
    getStopColor: StopColorProvider
): @Composable () -> Unit = {
    Column(modifier = Modifier.padding(16.dp)) {
        for ((stop, operator) in stopsMap) {
            Row(modifier = Modifier.padding(vertical = 6.dp)) {
                Text(text = "●  ", color = getStopColor.getStopColor(stop.toString()), style = MaterialTheme.typography.titleMedium)
                Column {
                    Text(text = stop.toString(), style = MaterialTheme.typography.titleMedium)
                    // The status is looked up by the stop's name each time this row composes.
                    Text(text = getStopStatus.getStopStatus(stop.toString()), style = MaterialTheme.typography.bodyMedium)
                    Text(
                        text = operator.toString(),
                        color = getOperatorColor.getOperatorColor(operator.toString()),
                        style = MaterialTheme.typography.bodySmall
                    )
                }
            }
        }
    }
}
