/*
 * The reply server's client. `call` sends a JSON body on a worker thread and hands the HTTP status
 * and the parsed JSON answer back on the main thread. Error answers are parsed too, so that their
 * "error" text can show. When the server can't be reached the callback gets -1 and null.
 */
package app.dorranor

import android.content.Context
import android.os.Handler
import android.os.Looper
import java.net.HttpURLConnection
import java.net.URL
import org.json.JSONObject

object Api {
    private val main = Handler(Looper.getMainLooper())

    fun call(ctx: Context, method: String, path: String, body: JSONObject, done: (Int, JSONObject?) -> Unit) {
        val url = Prefs.server(ctx).trimEnd('/') + path
        Thread {
            val (code, json) = try {
                val c = URL(url).openConnection() as HttpURLConnection
                c.requestMethod = method; c.connectTimeout = 10_000; c.readTimeout = 30_000
                c.doOutput = true; c.setRequestProperty("Content-Type", "application/json")
                c.outputStream.use { it.write(body.toString().toByteArray()) }
                val status = c.responseCode
                // Error statuses keep their body in the error stream.
                val text = (if (status < 400) c.inputStream else c.errorStream)?.bufferedReader()?.use { it.readText() }
                c.disconnect()
                // A body that is not a JSON object leaves json null, with the status kept.
                status to (try { JSONObject(text ?: "") } catch (_: Exception) { null })
            } catch (_: Exception) { -1 to null }
            main.post { done(code, json) }
        }.start()
    }
}
