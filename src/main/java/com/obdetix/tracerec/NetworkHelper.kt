package com.obdetix.tracerec

import java.net.HttpURLConnection
import java.net.URL
import kotlin.concurrent.thread

object NetworkHelper {

    /**
     * Sends the request on a background thread and calls back there. A GET takes the query onto a
     * URL that has none yet; a POST sends it as the form body. A non-2xx answer or a failure gives a
     * null response (with the exception's message, when there is one).
     */
    fun sendRequest(
        url: String,
        isPost: Boolean,
        headers: Map<String, String>,
        query: String,
        callback: (HttpResponse?, String?) -> Unit
    ) {
        thread {
            var connection: HttpURLConnection? = null
            try {
                val target = if (isPost || url.contains('?')) url else url + query
                connection = URL(target).openConnection() as HttpURLConnection
                val timeoutMs = (LicenseHelper.NETWORK_TIMEOUT_SECONDS * 1000).toInt()
                connection.connectTimeout = timeoutMs
                connection.readTimeout = timeoutMs
                headers.forEach { (name, value) -> connection.setRequestProperty(name, value) }
                if (isPost) {
                    connection.requestMethod = "POST"
                    connection.doOutput = true
                    connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded")
                    connection.outputStream.use { it.write(query.removePrefix("?").toByteArray()) }
                }
                if (connection.responseCode !in 200..299) {
                    callback(null, null)
                    return@thread
                }
                val html = connection.inputStream.bufferedReader().use { it.readText() }
                val cookies = (connection.headerFields["Set-Cookie"] ?: emptyList())
                    .map { it.substringBefore(';') }
                    .filter { it.contains('=') }
                    .associate { it.substringBefore('=').trim() to it.substringAfter('=').trim() }
                callback(HttpResponse(html, cookies), null)
            } catch (e: Exception) {
                callback(null, e.localizedMessage)
            } finally {
                connection?.disconnect()
            }
        }
    }
}
