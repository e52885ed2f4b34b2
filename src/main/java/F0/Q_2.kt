package F0

/** Gives the status of a stop on the stop map. */
fun interface Q_2 {
    fun getStopStatus(stop: String): String
}
