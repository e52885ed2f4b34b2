package app.trains.ui

/** A web address found in a text, and where it stands there. */
data class UrlMatch(val url: String, val start: Int, val end: Int)
