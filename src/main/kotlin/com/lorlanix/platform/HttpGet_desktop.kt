/*
 * Fetches a URL's text on the IO dispatcher, optionally as a conditional GET, and reduces every
 * outcome to an HttpTextResult of status, body and ETag.
 */
package com.lorlanix.platform

import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun httpGetText(
    url: String, etag: String?, headers: Map<String, String>
): HttpTextResult = withContext(Dispatchers.IO) {
    try {
        val conn = URL(url).openConnection() as HttpURLConnection
        conn.connectTimeout = 8_000
        conn.readTimeout = 8_000
        conn.requestMethod = "GET"
        if (etag != null) conn.setRequestProperty("If-None-Match", etag)
        // These are set after If-None-Match, so a caller header with exactly that name replaces
        // it.
        for ((k, v) in headers) conn.setRequestProperty(k, v)
        val code = conn.responseCode
        when (code) {
            // The caller's ETag is echoed back, since a 304 carries no body.
            304 -> { conn.disconnect(); HttpTextResult(304, null, etag) }
            in 200..299 -> {
                val body = conn.inputStream.bufferedReader().use { it.readText() }
                val newEtag = conn.getHeaderField("ETag")
                conn.disconnect()
                // Every 2xx status is reported as 200, and newEtag is null if the response has no
                // ETag header.
                HttpTextResult(200, body, newEtag)
            }

            else -> { conn.disconnect(); HttpTextResult(code, null, null) }
        }
    } catch (_: Throwable) {
        // Any failure (no network, unreachable host, ...) is reported as status 0.
        HttpTextResult(0, null, null)
    }
}
