/*
 * Compose screens for the train app: news and train lists, a trip form host, a map host, and the
 * loading and empty states around them. TrainsState and NewsState choose between EmptyState on
 * error, LoadingIndicator, or a pull-to-refresh LazyColumn built from the ListState items. Each
 * train row is a TrainPager that pages horizontally through the train and its sub-trains, drawing
 * each page with TrainItem. News bodies go through LinkText, which turns URL-like substrings into
 * underlined, tappable spans opened with the platform URI handler. TripScreen and MapScreen keep
 * no content logic of their own and pass their state and callbacks on to other code.
 */
package app.trains.ui

import android.content.Context
import androidx.compose.foundation.Image
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.pager.HorizontalPager
import androidx.compose.foundation.pager.rememberPagerState
import androidx.compose.material.ExperimentalMaterialApi
import androidx.compose.material.pullrefresh.PullRefreshIndicator
import androidx.compose.material.pullrefresh.pullRefresh
import androidx.compose.material.pullrefresh.rememberPullRefreshState
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ElevatedCard
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalSoftwareKeyboardController
import androidx.compose.ui.platform.LocalUriHandler
import androidx.compose.ui.res.vectorResource
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.TextLayoutResult
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.unit.dp
import app.trains.R
import app.trains.model.NewsItem
import app.trains.model.Train
import app.trains.state.ListState
import java.time.format.DateTimeFormatter
import java.util.regex.Pattern

private val URL_PATTERN = Pattern.compile(
    "(?:^|[\\W])((ht|f)tp(s?):\\/\\/|www\\.)" +
            "(([\\w\\-]+\\.){1,}?([\\w\\-.~]+\\/?)*" +
            "[\\p{Alnum}.,%_=?&#\\-+()\\[\\]\\*$~@!:/{};']*)",
    Pattern.MULTILINE or Pattern.CASE_INSENSITIVE or Pattern.DOTALL
)

@Composable
internal fun NewsCard(news: NewsItem) {
    ElevatedCard(modifier = Modifier.padding(vertical = 6.dp)) {
        Column(modifier = Modifier.padding(horizontal = 16.dp, vertical = 12.dp)) {
            Row {
                // The title is cut to one line, so long titles are truncated rather than growing
                // the card.
                Text(
                    text = news.title,
                    fontWeight = FontWeight.Normal,
                    textAlign = TextAlign.Start,
                    maxLines = 1,
                    style = MaterialTheme.typography.titleMedium
                )
            }
            Spacer(modifier = Modifier.height(12.dp))
            Row {
                // Plain text and URLs are mixed here; LinkText does its own span detection, so
                // news.text needs no preformatting.
                LinkText(text = news.text)
            }
            Spacer(modifier = Modifier.height(8.dp))
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.End
            ) {
                Text(
                    text = news.subtitle,
                    fontWeight = FontWeight.Medium,
                    style = MaterialTheme.typography.bodySmall
                )
            }
        }
    }
}

@Composable
internal fun NewsList(padding: PaddingValues, news: Collection<NewsItem>) {
    LazyColumn(
        modifier = Modifier.padding(start = 16.dp, top = 4.dp, end = 16.dp, bottom = 12.dp),
        contentPadding = padding
    ) {
        // The collection is copied to a list on every composition, and rows follow its iteration
        // order; no item keys are given, so rows are tracked by position.
        items(news.toList()) { newsItem ->
            NewsCard(newsItem)
        }
    }
}

@Composable
internal fun TrainPager(
    context: Context,
    train: Train,
    showCanceled: Boolean = true
) {
    // A train without sub-trains skips the pager entirely, so it cannot be swiped.
    if (train.subTrains.isEmpty()) {
        TrainItem(context = context, train = train, showCanceled = showCanceled)
    } else {
        // Page 0 shows the train itself, the following pages its sub-trains
        val pagerState = rememberPagerState { train.subTrains.size + 1 }
        HorizontalPager(state = pagerState) { page ->
            TrainItemAt(
                context = context,
                train = train,
                showCanceled = showCanceled,
                indexInList = page - 1
            )
        }
    }
}

@Composable
internal fun TrainList(
    padding: PaddingValues, context: Context, trains: Collection<Train>
) {
    LazyColumn(
        modifier = Modifier.padding(start = 16.dp, top = 4.dp, end = 16.dp, bottom = 12.dp),
        contentPadding = padding
    ) {
        // Each row uses TrainPager with its default showCanceled of true, so list rows always get
        // the label and cancel text from resources.
        items(trains.toList()) { train ->
            TrainPager(context = context, train = train)
        }
    }
}

@OptIn(ExperimentalMaterialApi::class)
@Composable
internal fun TrainsState(
    padding: PaddingValues,
    context: Context,
    state: ListState<Train>,
    onRetry: () -> Unit,
    onRefresh: () -> Unit
) {
    if (state.isError) {
        // The retry callback is wrapped in a new lambda, so EmptyState always receives a non-null
        // onRetry and shows its button.
        EmptyState(context = context, onRetry = { onRetry() })
    } else {
        val trains = state.items
        // The list is shown only when there are items and no load is running; otherwise the
        // spinner takes the whole area, including for a successful result with no items.
        if (trains.isNotEmpty() && !state.isLoading) {
            // This branch is only reached when isLoading is false, so the refresh state here is
            // created with refreshing false.
            val refreshState = rememberPullRefreshState(
                refreshing = state.isLoading,
                onRefresh = onRefresh
            )
            Box(modifier = Modifier.pullRefresh(refreshState)) {
                TrainList(padding, context, trains)
                // The indicator is drawn after the list inside the Box, so it sits on top of the
                // list and is pinned to the top center.
                PullRefreshIndicator(
                    refreshing = state.isLoading,
                    state = refreshState,
                    modifier = Modifier.align(Alignment.TopCenter)
                )
            }
        } else {
            LoadingIndicator()
        }
    }
}

@OptIn(ExperimentalMaterialApi::class)
@Composable
internal fun NewsState(
    padding: PaddingValues,
    context: Context,
    state: ListState<NewsItem>,
    onRetry: () -> Unit,
    onRefresh: () -> Unit
) {
    if (state.isError) {
        EmptyState(context = context, onRetry = { onRetry() })
    } else {
        val news = state.items
        // Same gate as TrainsState: an empty news list or a running load replaces the list with
        // the spinner.
        if (news.isNotEmpty() && !state.isLoading) {
            val refreshState = rememberPullRefreshState(
                refreshing = state.isLoading,
                onRefresh = onRefresh
            )
            Box(modifier = Modifier.pullRefresh(refreshState)) {
                NewsList(padding, news)
                PullRefreshIndicator(
                    refreshing = state.isLoading,
                    state = refreshState,
                    modifier = Modifier.align(Alignment.TopCenter)
                )
            }
        } else {
            LoadingIndicator()
        }
    }
}

@Composable
internal fun TrainItem(context: Context, train: Train, showCanceled: Boolean) {
    ElevatedCard(modifier = Modifier.padding(vertical = 6.dp)) {
        Column(modifier = Modifier.padding(horizontal = 16.dp, vertical = 12.dp)) {
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceEvenly
            ) {
                Text(
                    text = train.title,
                    fontWeight = FontWeight.Normal,
                    textAlign = TextAlign.Start,
                    maxLines = 2
                )
                // With showCanceled the title uses the smaller titleSmall style, because the right
                // column then holds a fixed resource label instead of the train's own subtitle.
                val style = if (showCanceled) {
                    MaterialTheme.typography.titleSmall
                } else {
                    MaterialTheme.typography.titleMedium
                }
                val label = if (showCanceled) context.getString(R.string.subtitle_label) else train.subtitle
                Text(
                    text = label,
                    fontWeight = FontWeight.Normal,
                    textAlign = TextAlign.End,
                    maxLines = 2,
                    style = style
                )
            }
            Spacer(modifier = Modifier.height(12.dp))
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceEvenly
            ) {
                Text(text = train.detail, style = MaterialTheme.typography.bodyLarge)
                // The comparison is exact and case-sensitive: only a status equal to "Canceled" is
                // replaced by the localized string, and only when showCanceled is true; every
                // other status is shown as is.
                val status = if (showCanceled && train.status == "Canceled") {
                    context.getString(R.string.status_canceled)
                } else {
                    train.status
                }
                Text(text = status, style = MaterialTheme.typography.bodyLarge)
            }
            Spacer(modifier = Modifier.height(16.dp))
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceEvenly
            ) {
                // leftInfo and rightInfo share a SpaceEvenly row, so the spacing between them
                // depends on their text widths.
                Text(text = train.leftInfo, style = MaterialTheme.typography.bodyMedium)
                Text(text = train.rightInfo, style = MaterialTheme.typography.bodyMedium)
            }
        }
    }
}

@Composable
internal fun LinkText(text: String, modifier: Modifier = Modifier) {
    val uriHandler = LocalUriHandler.current
    // Holds the latest text layout so a tap position can be turned into a character offset; it
    // stays null until the first layout pass, and taps before that are ignored.
    val layoutResult = remember { mutableStateOf<TextLayoutResult?>(null) }

    // The text is scanned again on each recomposition. Every match adds one UrlMatch spanning from
    // group 1's start to the end of the match.
    val matcher = URL_PATTERN.matcher(text)
    val urls = ArrayList<UrlMatch>()
    while (matcher.find()) {
        val start = matcher.start(1)
        val end = matcher.end()
        var url = text.substring(start, end)
        if (url.startsWith("www.", true)) {
            // Only the target URL gets the scheme; start and end still index the original text, so
            // the underline covers exactly the visible characters.
            url = "https://$url"
        }
        urls.add(UrlMatch(url, start, end))
    }

    val annotated = AnnotatedString.Builder().apply {
        append(text)
        for (match in urls) {
            addStyle(SpanStyle(textDecoration = TextDecoration.Underline), match.start, match.end)
            // The annotation tag "URL" must match the tag read in the tap handler below, or taps
            // will find nothing.
            addStringAnnotation("URL", match.url, match.start, match.end)
        }
    }.toAnnotatedString()

    Text(
        text = annotated,
        modifier = modifier.pointerInput(annotated) {
            detectTapGestures { position ->
                val layout = layoutResult.value ?: return@detectTapGestures
                val offset = layout.getOffsetForPosition(position)
                // A zero-width query at the tapped offset returns annotations covering that
                // character; if spans overlap, only the first one found is opened.
                annotated.getStringAnnotations("URL", offset, offset)
                    .firstOrNull()
                    ?.let { uriHandler.openUri(it.item) }
            }
        },
        onTextLayout = { layoutResult.value = it },
        style = MaterialTheme.typography.bodyMedium
    )
}

@Composable
internal fun TripScreen(
    padding: PaddingValues,
    context: Context,
    state: ListState<Train>,
    trip: TripCallback,
    stopList: Collection<*>,
) {
    // The formatters are built on each composition. "HH" gives a 24-hour clock, and the
    // day/month/year order is fixed rather than taken from the locale.
    val dateFormat = DateTimeFormatter.ofPattern("dd/MM/yyyy")
    val timeFormat = DateTimeFormatter.ofPattern("HH:mm")

    // Text, expansion and picker flags use rememberSaveable, so they survive configuration changes
    // and process recreation. The interaction sources below use plain remember and are recreated.
    val departureText = rememberSaveable { mutableStateOf("") }
    val arrivalText = rememberSaveable { mutableStateOf("") }
    val dateText = rememberSaveable { mutableStateOf("") }
    val timeText = rememberSaveable { mutableStateOf("") }
    val dateInteractionSource = remember { MutableInteractionSource() }
    val timeInteractionSource = remember { MutableInteractionSource() }
    val departureExpanded = rememberSaveable { mutableStateOf(false) }
    val arrivalExpanded = rememberSaveable { mutableStateOf(false) }
    val showTimePicker = rememberSaveable { mutableStateOf(false) }
    val showDatePicker = rememberSaveable { mutableStateOf(false) }
    val keyboardController = LocalSoftwareKeyboardController.current

    LazyColumn(
        modifier = Modifier.padding(start = 16.dp, top = 4.dp, end = 16.dp, bottom = 12.dp),
        contentPadding = padding,
        content = TripListContent(
            state,
            dateInteractionSource,
            dateText,
            showDatePicker,
            timeInteractionSource,
            timeText,
            showTimePicker,
            departureText,
            arrivalText,
            departureExpanded,
            stopList,
            context,
            keyboardController,
            arrivalExpanded,
            dateFormat,
            timeFormat,
            trip
        )
    )
}

@Composable
internal fun MapScreen(
    padding: PaddingValues,
    context: Context,
    store: N1.h_2,
    stopsMap: LinkedHashMap<*, *>,
    getStopColor: StopColorProvider,
    getOperatorColor: OperatorColorProvider,
    getStopStatus: StopStatusProvider
) {
    // The padding is applied through the modifier; the map content is built by MapContent from the
    // color and status providers and the stops map.
    p5.t_2.a(
        store,
        Modifier.padding(padding),
        0f,
        0f,
        null,
        MapContent(
            context,
            getOperatorColor,
            stopsMap,
            getStopStatus,
            getStopColor
        )
    )
}

@Composable
internal fun LoadingIndicator() {
    // fillMaxSize makes the spinner stand in for the whole content area, centered.
    Box(modifier = Modifier.fillMaxSize()) {
        CircularProgressIndicator(modifier = Modifier.align(Alignment.Center))
    }
}

@Composable
internal fun EmptyState(
    context: Context, onRetry: (() -> Unit)? = null
) {
    Column(
        modifier = Modifier.fillMaxSize(),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        // The content description comes from a resource, so the image is announced to
        // accessibility services.
        Image(
            imageVector = ImageVector.vectorResource(id = R.drawable.ic_warning_train),
            contentDescription = context.getString(R.string.train_icon_desc)
        )

        Text(
            text = context.getString(R.string.no_results),
            modifier = Modifier.padding(top = 8.dp),
            color = Color(0xFFD2D2D2)
        )

        // The retry button appears only when a callback is given, so callers can show a
        // non-retryable empty state by passing null.
        if (onRetry != null) {
            OutlinedButton(
                onClick = onRetry,
                modifier = Modifier.padding(top = 16.dp)
            ) {
                Text(text = context.getString(R.string.retry))
            }
        }
    }
}

/** Shows [train] itself for an index of -1, otherwise its sub-train at [indexInList]. */
@Composable
internal fun TrainItemAt(
    context: Context,
    train: Train,
    showCanceled: Boolean,
    indexInList: Int
) {
    if (indexInList == -1) {
        TrainItem(context = context, train = train, showCanceled = showCanceled)
    } else {
        // An index outside subTrains would throw; TrainPager keeps page - 1 within 0 until
        // subTrains.size for every page after the first.
        TrainItem(context = context, train = train.subTrains[indexInList], showCanceled = showCanceled)
    }
}
