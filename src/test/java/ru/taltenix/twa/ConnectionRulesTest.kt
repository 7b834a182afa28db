package ru.taltenix.twa

import android.content.Context
import com.sun.net.httpserver.HttpServer
import com.valsaza.webrtc.DeviceIdConstraint
import java.io.IOException
import java.net.InetSocketAddress
import java.net.URL
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import standin.StandIns

/** AuthenticatedMediaConnection's redirect and token rules, and the WebRTC device id constraint. */
@RunWith(RobolectricTestRunner::class)
class ConnectionRulesTest {
    private val app = RuntimeEnvironment.getApplication()

    /**
     * Passes only if open throws an IOException with exactly this message; fail's AssertionError
     * is not an IOException and escapes the catch.
     */
    private fun refused(url: String, message: String) = try {
        AuthenticatedMediaConnection.open(app, url).disconnect()
        fail("opened $url")
    } catch (error: IOException) {
        assertEquals(message, error.message)
    }

    @Test
    fun tokenGoesOnlyToTheApiOrigin() {
        // The stored value " tok " is sent as "Bearer tok", so the token is trimmed.
        app.getSharedPreferences("FlutterSharedPreferences", Context.MODE_PRIVATE).edit()
            .putString("flutter.taltenix_fallback_taltenix_jwt", " tok ").commit()
        StandIns.install().use { standIns ->
            val server = standIns.server
            server.putFile("/files/a.txt", "a".toByteArray())
            fun authorization(url: String, captured: String? = null): String? {
                AuthenticatedMediaConnection.open(app, url, capturedToken = captured).run { assertEquals(200, responseCode); disconnect() }
                return server.requests.last().headers["Authorization"]
            }
            assertEquals("Bearer tok", authorization("https://messenger.example/files/a.txt"))
            // An upper-case host and an explicit :443 still count as the API origin, and a
            // captured token wins over the stored one.
            assertEquals("Bearer old", authorization("https://MESSENGER.example:443/files/a.txt", "old"))
            assertNull(authorization("https://app.example/files/a.txt"))

            // Redirects are followed by hand; only the hop that reaches the API origin gets the token.
            val hops = mutableListOf<String?>()
            // Port 0 lets the system choose a free port, read back through local.address.port.
            val local = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
                createContext("/") { exchange ->
                    hops += exchange.requestHeaders.getFirst("Authorization")
                    val path = exchange.requestURI.path
                    // Trace for "/relative": it redirects to "/api-file" on the same local server,
                    // which redirects to the API file, which returns 200 "a". That is two local
                    // hops without a token. "loop" is relative, so it resolves back to /loop every
                    // time.
                    exchange.responseHeaders.set("Location", if (path == "/relative") "/api-file" else if (path == "/loop") "loop" else "https://messenger.example/files/a.txt")
                    // -1 sends the 302 with no body.
                    exchange.sendResponseHeaders(302, -1)
                    exchange.close()
                }
                start()
            }
            try {
                val connection = AuthenticatedMediaConnection.open(app, "http://127.0.0.1:${local.address.port}/relative")
                assertEquals(200, connection.responseCode)
                assertEquals("a", connection.inputStream.readBytes().decodeToString())
                assertEquals(listOf(null, null), hops)
                assertEquals("Bearer tok", server.requests.last().headers["Authorization"])
                // The first request and five redirects; a sixth is refused.
                refused("http://127.0.0.1:${local.address.port}/loop", "Invalid media redirect")
                // The two earlier hops plus six from the loop: the first request and five
                // redirects.
                assertEquals(8, hops.size)
            } finally {
                local.stop(0)
            }
        }
        // User info and a non-HTTP scheme are refused before any request, with "Invalid media
        // URL".
        refused("https://user@messenger.example/files/a.txt", "Invalid media URL")
        refused("ftp://messenger.example/files/a.txt", "Invalid media URL")

        // The rule each hop is checked by: same scheme, host and (default) port, no user info.
        val api = URL("https://messenger.example")
        assertTrue(AuthenticatedMediaConnection.isTrusted(URL("https://messenger.example:443/x"), api))
        assertFalse(AuthenticatedMediaConnection.isTrusted(URL("http://messenger.example/x"), api))
        assertFalse(AuthenticatedMediaConnection.isTrusted(URL("https://messenger.example:8443/x"), api))
        assertFalse(AuthenticatedMediaConnection.isTrusted(URL("https://messenger.example.evil.test/x"), api))
        assertFalse(AuthenticatedMediaConnection.isTrusted(URL("https://u@messenger.example/x"), api))
    }

    @Test
    fun deviceIdIsReadFromEachForm() {
        assertEquals("cam1", DeviceIdConstraint.read(mapOf("deviceId" to "cam1")))
        assertEquals("cam1", DeviceIdConstraint.read(mapOf("deviceId" to mapOf("exact" to "cam1", "ideal" to "cam2"))))
        // An empty exact falls through to ideal, where the first non-empty list entry wins.
        assertEquals("cam2", DeviceIdConstraint.read(mapOf("deviceId" to mapOf("exact" to "", "ideal" to listOf("", "cam2")))))
        // A list of forms is searched in order; the empty string is skipped and the map's exact
        // list supplies cam3.
        assertEquals("cam3", DeviceIdConstraint.read(mapOf("deviceId" to listOf("", mapOf("exact" to listOf("cam3"))))))
        // Only when deviceId gives nothing: the first option with a usable sourceId.
        val optional = listOf("x", mapOf("sourceId" to ""), mapOf("sourceId" to "mic1"), mapOf("sourceId" to "mic2"))
        // Skips the non-map "x" and the empty sourceId, and stops at the first usable one.
        assertEquals("mic1", DeviceIdConstraint.read(mapOf("deviceId" to "", "optional" to optional)))
        assertEquals("cam1", DeviceIdConstraint.read(mapOf("deviceId" to "cam1", "optional" to optional)))
        // A non-string deviceId and a non-list optional both give nothing, so the result is null.
        assertNull(DeviceIdConstraint.read(mapOf("deviceId" to 7, "optional" to "mic1")))
        assertNull(DeviceIdConstraint.read(null))
    }
}
