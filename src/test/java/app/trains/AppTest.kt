/*
 * Robolectric tests that launch MainActivity, which loads from the web service at the configured
 * address, and check the tabs, train cards, news, trip search and map through the semantics tree.
 * Texts such as IC 101 or Central come from that service's data. Two tests replace the activity's
 * content with setContent to check LinkText and the error state of TrainsState on their own.
 */
package app.trains

import androidx.activity.compose.setContent
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.platform.LocalUriHandler
import androidx.compose.ui.platform.UriHandler
import androidx.compose.ui.test.*
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import app.trains.state.ListState
import app.trains.ui.LinkText
import app.trains.ui.TrainsState
import java.time.LocalDate
import java.time.ZoneOffset
import java.time.format.DateTimeFormatter
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The app's jobs, through MainActivity against the web service's stand-in (stubs/api.py). */
@RunWith(RobolectricTestRunner::class)
class AppTest {
    @get:Rule val rule = createAndroidComposeRule<MainActivity>()

    /**
     * Loads run on a background thread, so tests poll for up to ten seconds until any node shows
     * the text.
     */
    private fun waitFor(text: String) =
        rule.waitUntil(10_000) { rule.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty() }

    private fun node(text: String) = rule.onNodeWithText(text)

    @Test fun startsOnTrainsAndSwitchesTabs() {
        node("Trains").assertIsSelected()
        waitFor("IC 101")
        // Prints the semantics tree to the test output; it asserts nothing.
        println(rule.onRoot().printToString())
        node("News").performClick()
        node("News").assertIsSelected()
        node("Trip").performClick()
        node("Search").assertIsDisplayed()
        node("Map").performClick()
        waitFor("Airport")
    }

    @Test fun trainCardsShowCanceledTextAndLabel() {
        waitFor("RE 202")
        node("Train canceled").assertIsDisplayed()
        rule.onAllNodesWithText("Live status").assertCountEquals(3)
    }

    @Test fun swipingTrainShowsItsFirstSubTrain() {
        waitFor("EX 303")
        // Several nested scrollables contain EX 303; onLast takes the last of them in tree order,
        // the innermost, so the swipe moves the train's own pager rather than the outer list.
        rule.onAllNodes(hasScrollAction() and hasAnyDescendant(hasText("EX 303"))).onLast().performTouchInput { swipeLeft() }
        node("EX 303a").assertIsDisplayed()
    }

    @Test fun newsShown() {
        node("News").performClick()
        waitFor("New line to Hill")
        node("14/12/2026").assertIsDisplayed()
    }

    @Test fun tapOnLinkOpensIt() {
        val opened = mutableListOf<String>()
        val see = mutableStateOf("See www.trains.example")
        rule.activity.setContent {
            CompositionLocalProvider(LocalUriHandler provides object : UriHandler {
                override fun openUri(uri: String) { opened += uri }
            }) { Column { LinkText("www.trains.example/works until Friday"); LinkText(see.value) } }
        }
        // Robolectric lays text out without real fonts: a tap on the left half lands on the first character.
        node("See www.trains.example").performTouchInput { click(centerLeft) }
        // A tap on the S of See opens nothing, since that character is not part of the address.
        assertEquals(listOf<String>(), opened)
        node("www.trains.example/works until Friday").performTouchInput { click(centerLeft) }
        // Changing the state recomposes the second LinkText, so the next lookup finds the new
        // text.
        see.value = "ftp://trains.example/t"
        node(see.value).performTouchInput { click(centerLeft) }
        // The first tap opens the address up to the space, with https added; the ftp address is
        // opened as it stands.
        assertEquals(listOf("https://www.trains.example/works", see.value), opened)
    }

    @Test fun errorStateRetries() {
        var retries = 0
        rule.activity.setContent {
            // Given isError directly, so no load is needed; the fourth argument is what Retry
            // calls.
            TrainsState(PaddingValues(), rule.activity, ListState(emptyList(), false, true), { retries++ }, {})
        }
        node("No results").assertIsDisplayed()
        node("Retry").performClick()
        assertEquals(1, retries)
    }

    @Test fun tripSearchShowsTripsOrNoResults() {
        node("Trip").performClick()
        node("Departure").performTextInput("entr")
        waitFor("Central")
        node("Central").performClick()
        node("Arrival").performTextInput("arb")
        node("Harbour").performClick()
        node("Date").performClick()
        node("OK").performClick()
        // The picker's default of today, read in UTC, must appear as the field's text.
        node(LocalDate.now(ZoneOffset.UTC).format(DateTimeFormatter.ofPattern("dd/MM/yyyy"))).assertExists()
        node("Time").performClick()
        node("OK").performClick()
        node("00:00").assertExists()
        node("Search").performClick()
        waitFor("IC 99")
        // With Hill as arrival the service returns no trips, so the empty reply shows as No
        // results.
        node("Harbour").performTextReplacement("Hill")
        node("Search").performClick()
        waitFor("No results")
        // The trip list's empty state must show no Retry button.
        node("Retry").assertDoesNotExist()
    }

    @Test fun mapShowsEveryStop() {
        node("Map").performClick()
        waitFor("Airport")
        for (stop in listOf("Central", "Harbour", "Airport", "Hill", "Closed")) node(stop).assertIsDisplayed()
        // Texts are matched exactly, so Open counts only the status lines that read Open.
        rule.onAllNodesWithText("Open").assertCountEquals(3)
        rule.onAllNodesWithText("City Rail").assertCountEquals(2)
        rule.onAllNodesWithText("Coast Lines").assertCountEquals(2)
    }
}
