/*
 * Builds the trip screen's list content: two stop fields with suggestions, date and time fields
 * that open pickers, a Search button, then the results. Every text and every open flag lives in a
 * MutableState passed in, so this lambda only reads and writes them and the caller keeps them
 * across recompositions. Search hands the four texts to the TripCallback as they stand, and the
 * rows below follow state: a spinner while loading, EmptyState on error, otherwise one TrainPager
 * per train.
 */
package app.trains.ui

import android.content.Context
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.PressInteraction
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.DatePicker
import androidx.compose.material3.DatePickerDialog
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TimePicker
import androidx.compose.material3.rememberDatePickerState
import androidx.compose.material3.rememberTimePickerState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.SoftwareKeyboardController
import androidx.compose.ui.window.PopupProperties
import app.trains.R
import app.trains.model.Train
import app.trains.state.ListState
import java.time.Instant
import java.time.LocalTime
import java.time.ZoneOffset
import java.time.format.DateTimeFormatter

/** What Search calls, with the texts of the departure, arrival, date and time fields. */
fun interface TripCallback {
    /**
     * The texts are passed unchecked, so any of them may be empty or typed freely in the stop
     * fields.
     */
    fun search(departure: String, arrival: String, date: String, time: String)
}

/** The trip search form and its results, as the content of TripScreen's list. */
@OptIn(ExperimentalMaterial3Api::class)
internal fun TripListContent(
    state: ListState<Train>,
    dateInteractionSource: MutableInteractionSource,
    dateText: MutableState<String>,
    showDatePicker: MutableState<Boolean>,
    timeInteractionSource: MutableInteractionSource,
    timeText: MutableState<String>,
    showTimePicker: MutableState<Boolean>,
    departureText: MutableState<String>,
    arrivalText: MutableState<String>,
    departureExpanded: MutableState<Boolean>,
    stopList: Collection<*>,
    context: Context,
    keyboardController: SoftwareKeyboardController?,
    arrivalExpanded: MutableState<Boolean>,
    dateFormat: DateTimeFormatter,
    timeFormat: DateTimeFormatter,
    trip: TripCallback
): LazyListScope.() -> Unit = {
    item { StopField(context.getString(R.string.departure), departureText, departureExpanded, stopList) }
    item { StopField(context.getString(R.string.arrival), arrivalText, arrivalExpanded, stopList) }
    item {
        // A press on the field sets showDatePicker, and the dialog appears on the next composition
        // of this item.
        PickerField(context.getString(R.string.date), dateText, dateInteractionSource, showDatePicker)
        if (showDatePicker.value) {
            val pickerState = rememberDatePickerState(System.currentTimeMillis())
            DatePickerDialog(onDismissRequest = { showDatePicker.value = false }, confirmButton = {
                TextButton(onClick = {
                    pickerState.selectedDateMillis?.let {
                        // The date picker's selection is the start of a day in UTC, so formatting
                        // in UTC keeps that calendar day; with no selection the text stays as it
                        // was and the dialog still closes.
                        dateText.value = Instant.ofEpochMilli(it).atZone(ZoneOffset.UTC).format(dateFormat)
                    }
                    showDatePicker.value = false
                }) { Text(context.getString(R.string.ok)) }
            }) { DatePicker(state = pickerState) }
        }
    }
    item {
        PickerField(context.getString(R.string.time), timeText, timeInteractionSource, showTimePicker)
        if (showTimePicker.value) {
            // Starts at 00:00 in 24-hour mode, so OK without a change writes midnight, for example
            // 00:00 with an HH:mm format.
            val pickerState = rememberTimePickerState(is24Hour = true)
            AlertDialog(onDismissRequest = { showTimePicker.value = false }, confirmButton = {
                TextButton(onClick = {
                    timeText.value = LocalTime.of(pickerState.hour, pickerState.minute).format(timeFormat)
                    showTimePicker.value = false
                }) { Text(context.getString(R.string.ok)) }
            }, text = { TimePicker(state = pickerState) })
        }
    }
    item {
        // The keyboard is hidden before the search; a null controller skips that step.
        Button(onClick = {
            keyboardController?.hide()
            trip.search(departureText.value, arrivalText.value, dateText.value, timeText.value)
        }) { Text(context.getString(R.string.search)) }
    }
    when {
        // Loading is checked before error, so a reload shows the spinner even while isError from
        // the last load is still set; with neither set and no items, no result rows appear.
        state.isLoading -> item { LoadingIndicator() }
        state.isError -> item { EmptyState(context = context) }
        else -> items(state.items.toList()) { train -> TrainPager(context = context, train = train) }
    }
}

/** A stop's field, with a drop-down of the stops whose names contain what is typed. */
@Composable
private fun StopField(label: String, text: MutableState<String>, expanded: MutableState<Boolean>, stopList: Collection<*>) {
    // Recomputed on every composition; matching ignores case and an empty text matches every stop,
    // so typing entr lists Central.
    val matches = stopList.map { it.toString() }.filter { it.contains(text.value, ignoreCase = true) }
    Box {
        OutlinedTextField(text.value, { text.value = it; expanded.value = true }, Modifier.fillMaxWidth(), label = { Text(label) })
        // The menu shows only when opened and something matches; focusable false keeps focus, and
        // so typing, in the text field.
        DropdownMenu(
            expanded = expanded.value && matches.isNotEmpty(),
            onDismissRequest = { expanded.value = false },
            properties = PopupProperties(focusable = false)
        ) {
            for (stop in matches) {
                // Picking a stop puts its whole name in the field and closes the menu until the
                // next keystroke.
                DropdownMenuItem(text = { Text(stop) }, onClick = { text.value = stop; expanded.value = false })
            }
        }
    }
}

/** A read-only field whose press sets [show], which opens its picker. */
@Composable
private fun PickerField(label: String, text: MutableState<String>, source: MutableInteractionSource, show: MutableState<Boolean>) {
    // Keyed on source, so the collector starts once per source; it opens the picker when a press
    // is released, and a cancelled press does not open it.
    LaunchedEffect(source) {
        source.interactions.collect { if (it is PressInteraction.Release) show.value = true }
    }
    // readOnly with an empty onValueChange, so only the picker's OK changes this text.
    OutlinedTextField(
        text.value, {}, Modifier.fillMaxWidth(), readOnly = true, label = { Text(label) }, interactionSource = source
    )
}
