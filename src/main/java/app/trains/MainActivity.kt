/*
 * Holds one list state per tab, fills the trains, news and stops states from TrainApi when the
 * activity is created, and shows the chosen tab with Compose. Each load sets isLoading, fetches on
 * a background thread and writes the result back on the UI thread, which recomposes whichever tab
 * reads that state. The trip list stays empty until a search runs, and the activity also answers
 * the map's stop colour, operator colour and stop status questions from the loaded stops.
 */
package app.trains

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Tab
import androidx.compose.material3.TabRow
import androidx.compose.material3.Text
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.graphics.Color
import app.trains.model.NewsItem
import app.trains.model.Train
import app.trains.state.ListState
import app.trains.ui.MapScreen
import app.trains.ui.NewsState
import app.trains.ui.OperatorColorProvider
import app.trains.ui.StopColorProvider
import app.trains.ui.StopStatusProvider
import app.trains.ui.TrainsState
import app.trains.ui.TripScreen
import kotlin.concurrent.thread
import org.json.JSONObject

/** The start: tabs for the trains, the news, the trip search and the stop map, and the states they show. */
class MainActivity : ComponentActivity(), StopColorProvider, OperatorColorProvider, StopStatusProvider {
    /**
     * Lazy, so the base address is read from resources only on first use, inside onCreate.
     */
    private val api by lazy { TrainApi(getString(R.string.api_url)) }
    /**
     * Every list starts empty, not loading and not in error, so the trip tab shows only its form
     * until the first search.
     */
    private val trains = mutableStateOf(ListState<Train>(emptyList(), false, false))
    private val news = mutableStateOf(ListState<NewsItem>(emptyList(), false, false))
    private val trips = mutableStateOf(ListState<Train>(emptyList(), false, false))
    private val stops = mutableStateOf(ListState<JSONObject>(emptyList(), false, false))

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        load(trains, api::trains)
        load(news, api::news)
        load(stops, api::stops)
        val tabs = listOf(R.string.trains, R.string.news, R.string.trip, R.string.map)
        setContent {
            MaterialTheme {
                // rememberSaveable keeps the chosen tab when the activity is recreated; index 0 is
                // the trains tab, following the order of tabs.
                val tab = rememberSaveable { mutableIntStateOf(0) }
                // remember keeps one h_2 for the life of this composition, and it is handed to
                // MapScreen.
                val store = remember { N1.h_2() }
                Scaffold(topBar = {
                    TabRow(selectedTabIndex = tab.intValue) {
                        tabs.forEachIndexed { index, label ->
                            Tab(selected = tab.intValue == index, onClick = { tab.intValue = index }, text = { Text(getString(label)) })
                        }
                    }
                }) { padding ->
                    val loadTrains = { load(trains, api::trains) }
                    val loadNews = { load(news, api::news) }
                    // The branch indices follow the order of tabs, and any other index, here 3,
                    // shows the map.
                    when (tab.intValue) {
                        0 -> TrainsState(padding, this, trains.value, loadTrains, loadTrains)
                        1 -> NewsState(padding, this, news.value, loadNews, loadNews)
                        // Search starts a load of trips with the four texts, and the stop names
                        // feed the departure and arrival suggestions.
                        2 -> TripScreen(padding, this, trips.value, { from, to, date, time ->
                            load(trips) { api.trip(from, to, date, time) }
                        }, stops.value.items.map { it.getString("name") })
                        else -> MapScreen(
                            padding, this, store,
                            LinkedHashMap(stops.value.items.associate { it.getString("name") to it.getString("operator") }),
                            this, this, this
                        )
                    }
                }
            }
        }
    }

    /** Sets isLoading, keeping the items, then loads off the main thread: the items, or isError when none came. */
    private fun <T> load(state: MutableState<ListState<T>>, fetch: () -> List<T>) {
        // copy keeps the old items and isError, so both are still there while loading.
        state.value = state.value.copy(isLoading = true)
        thread {
            // Any exception from fetch becomes an empty list, so a failed request and an empty
            // reply both end with isError true; a dropped connection gives ListState(empty, false,
            // true).
            val items = runCatching(fetch).getOrDefault(emptyList())
            // The result is written on the UI thread; when two loads of one state overlap, the one
            // that finishes last wins.
            runOnUiThread { state.value = ListState(items, false, items.isEmpty()) }
        }
    }

    /**
     * Takes the first loaded stop with exactly this name; a name with no stop throws
     * NoSuchElementException.
     */
    override fun getStopStatus(stop: String): String =
        stops.value.items.first { it.getString("name") == stop }.getString("status")

    /**
     * Only the exact status text Open picks the first colour; any other status picks the second.
     */
    override fun getStopColor(stop: String): Color =
        if (getStopStatus(stop) == "Open") Color(0xFF2E7D32) else Color(0xFFC62828)

    /** A colour from the operator's name: opaque, and dark enough to read on a light background. */
    override fun getOperatorColor(operator: String): Color =
        Color(operator.hashCode() and 0x7F7F7F or 0xFF000000.toInt())
}
