/*
 * An item of the news feed: its title, text and subtitle.
 */
package app.trains.model

data class NewsItem(val title: String, val text: String, val subtitle: String)
