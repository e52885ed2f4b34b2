package app.trains

import app.trains.model.NewsItem
import app.trains.model.Train
import java.net.URL
import java.net.URLEncoder
import org.json.JSONArray
import org.json.JSONObject

/** Reads the train information web service at [base]; each call returns one of its JSON arrays. */
class TrainApi(private val base: String) {
    fun trains(): List<Train> = get("trains").map(::train)

    fun news(): List<NewsItem> =
        get("news").map { NewsItem(it.getString("title"), it.getString("text"), it.getString("subtitle")) }

    /** Each stop has a name, an operator and a status. */
    fun stops(): List<JSONObject> = get("stops").map { it }

    fun trip(from: String, to: String, date: String, time: String): List<Train> =
        get("trip?from=${encode(from)}&to=${encode(to)}&date=${encode(date)}&time=${encode(time)}").map(::train)

    /** A GET over HttpURLConnection; a failed request throws. */
    private fun get(path: String) = JSONArray(URL(base + path).readText())

    private fun <T> JSONArray.map(transform: (JSONObject) -> T) = (0 until length()).map { transform(getJSONObject(it)) }

    private fun encode(text: String) = URLEncoder.encode(text, "UTF-8")

    private fun train(json: JSONObject): Train = Train(
        json.optString("title"),
        json.optString("subtitle"),
        json.optString("detail"),
        json.optString("status"),
        json.optString("leftInfo"),
        json.optString("rightInfo"),
        json.optJSONArray("subTrains")?.map(::train) ?: emptyList()
    )
}
