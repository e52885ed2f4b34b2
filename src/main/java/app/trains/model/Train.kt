/*
 * A train card's texts, and its sub-trains, built the same way.
 */
package app.trains.model

data class Train(
    val title: String,
    val subtitle: String,
    val detail: String,
    val status: String,
    val leftInfo: String,
    val rightInfo: String,
    val subTrains: List<Train>
)
