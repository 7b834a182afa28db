/*
 * Opens GET connections for media URLs and follows redirects by hand, so every hop is validated.
 * The bearer token goes only to hops whose scheme, host and effective port match the API origin.
 * Range and If-Range let a download resume. The first non-redirect response is returned already
 * connected, for the caller to read and disconnect.
 */
package ru.taltenix.twa

import android.content.Context
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL

object AuthenticatedMediaConnection {
  fun isTrusted(url: URL, origin: URL): Boolean =
    url.userInfo == null &&
      url.protocol == origin.protocol &&
      url.host.equals(origin.host, ignoreCase = true) &&
      (if (url.port == -1) url.defaultPort else url.port) ==
      if (origin.port == -1) origin.defaultPort else origin.port

  @Throws(IOException::class)
  fun open(
    context: Context,
    source: String,
    offset: Long = 0,
    ifRange: String? = null,
    identityEncoding: Boolean = false,
    capturedToken: String? = null,
  ): HttpURLConnection {
    val api = URL(NativeAuthTokenStore.apiOrigin(context))
    var current = URL(source)

    // Allows the first request plus at most five redirects; a redirect on attempt 5 fails as an
    // invalid redirect.
    repeat(6) { attempt ->
      if (current.userInfo != null || current.protocol !in setOf("http", "https")) {
        throw IOException("Invalid media URL")
      }
      val connection = current.openConnection() as HttpURLConnection
      connection.requestMethod = "GET"
      connection.connectTimeout = 30_000
      connection.readTimeout = 300_000
      // Automatic redirects are off so that each Location is checked and the Authorization header
      // is decided again for every hop.
      connection.instanceFollowRedirects = false
      connection.setRequestProperty("Accept", "*/*")
      if (identityEncoding) connection.setRequestProperty("Accept-Encoding", "identity")
      // If-Range makes the server send the whole body instead of the range when the validator no
      // longer matches.
      if (offset > 0) {
        connection.setRequestProperty("Range", "bytes=$offset-")
        ifRange?.let { connection.setRequestProperty("If-Range", it) }
      }
      // The bearer token is only sent to the API origin itself.
      if (isTrusted(current, api)) {
        (capturedToken ?: NativeAuthTokenStore.read(context))?.let {
          connection.setRequestProperty("Authorization", "Bearer $it")
        }
      }

      val response = connection.responseCode
      if (response !in setOf(301, 302, 303, 307, 308)) return connection
      val header = connection.getHeaderField("Location")
      connection.disconnect()
      val location =
        header
          .takeIf { attempt < 5 && !it.isNullOrBlank() }
          ?: throw IOException("Invalid media redirect")
      // Resolving against the current URL supports relative Locations. A redirect from https to
      // http is refused, while http to https is allowed.
      val next = URL(current, location)
      if (current.protocol == "https" && next.protocol != "https") {
        throw IOException("Media redirect downgrade")
      }
      current = next
    }

    throw IOException("Too many media redirects")
  }
}
