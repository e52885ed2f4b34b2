/*
 * A list screen's items, and whether it is loading or failed.
 */
package app.trains.state

data class ListState<T>(val items: Collection<T>, val isLoading: Boolean, val isError: Boolean)
