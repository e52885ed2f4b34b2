package app.trains.ui

/** Gives the status of a stop on the stop map. */
fun interface StopStatusProvider {
    fun getStopStatus(stop: String): String
}
