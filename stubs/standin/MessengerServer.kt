// Stand-in for the messenger server (messenger.example, app.example), which cannot be had here:
// an in-process JDK HttpServer on 127.0.0.1 that keeps its state in memory. While it runs, a
// JVM-wide https handler sends those two hosts to it; the app's URLs stay as they are.
package standin

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.io.IOException
import java.net.InetSocketAddress
import java.net.Proxy
import java.net.URL
import java.net.URLConnection
import java.net.URLStreamHandler
import java.net.URLStreamHandlerFactory
import java.nio.file.Files
import java.time.Instant
import java.util.TreeMap
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicLong
import org.json.JSONArray
import org.json.JSONObject

class MessengerServer private constructor(val folder: File, private val ownFolder: Boolean) : AutoCloseable {
    /** A request as it arrived; header names are matched without regard to case. */
    class Request(val method: String, val path: String, val headers: Map<String, String>, val body: String)

    val requests: MutableList<Request> = CopyOnWriteArrayList()
    /** Every stored message in the order posted; each holds `chatId`, `_id`, `createdAt`, `sender._id`. */
    val messages: MutableList<JSONObject> = CopyOnWriteArrayList()
    /** Account -> last posted token, per endpoint. */
    val fcmTokens: MutableMap<String, String> = ConcurrentHashMap()
    val rustoreTokens: MutableMap<String, String> = ConcurrentHashMap()

    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
    private val executor = Executors.newCachedThreadPool()
    private val ids = AtomicLong()
    val port: Int get() = server.address.port

    init {
        server.createContext("/") { exchange -> exchange.use { serve(it) } }
        server.executor = executor
        server.start()
    }

    /** Puts [bytes] at [path] (e.g. "/uploads/a.jpg") of the served folder. */
    fun putFile(path: String, bytes: ByteArray): File =
        File(folder, path.trimStart('/')).apply { parentFile?.mkdirs(); writeBytes(bytes) }

    /** Stores a message of [account], as `POST /api/messages` does, and returns it. */
    fun addMessage(account: String, body: JSONObject): JSONObject {
        val now = System.currentTimeMillis()
        val message = JSONObject(body.toString())
            .put("_id", "%08x%016x".format(now / 1000, ids.incrementAndGet()))
            .put("createdAt", Instant.ofEpochMilli(now).toString())
            .put("sender", JSONObject().put("_id", account).put("username", account))
        messages.add(message)
        return message
    }

    fun messages(chatId: String): List<JSONObject> = messages.filter { it.optString("chatId") == chatId }

    override fun close() {
        synchronized(URL::class.java) {
            if (System.getProperty(PORT) == port.toString()) System.clearProperty(PORT)
        }
        server.stop(0)
        executor.shutdownNow()
        if (ownFolder) folder.deleteRecursively()
    }

    private fun serve(exchange: HttpExchange) {
        val headers = TreeMap<String, String>(String.CASE_INSENSITIVE_ORDER)
        exchange.requestHeaders.forEach { (name, values) -> headers[name] = values.joinToString(",") }
        val body = exchange.requestBody.readBytes().toString(Charsets.UTF_8)
        val path = exchange.requestURI.path
        val method = exchange.requestMethod
        requests.add(Request(method, exchange.requestURI.toString(), headers, body))
        if (!path.startsWith("/api/")) return if (method == "GET") file(exchange, path) else answer(exchange, 405, null)
        val auth = headers["Authorization"].orEmpty()
        val account = auth.removePrefix("Bearer ").trim().takeIf { auth.startsWith("Bearer ") && it.isNotEmpty() }
            ?: return answer(exchange, 401, null)
        val history = Regex("/api/chats/([^/]+)/messages").matchEntire(path)
        when {
            method == "POST" && path == "/api/users/fcm-token" -> token(exchange, body, fcmTokens, account)
            method == "POST" && path == "/api/users/rustore-token/update" -> token(exchange, body, rustoreTokens, account)
            method == "POST" && path == "/api/messages" -> {
                val posted = runCatching { JSONObject(body) }.getOrNull()
                if (posted == null || posted.optString("chatId").isBlank()) answer(exchange, 400, null)
                else answer(exchange, 201, addMessage(account, posted))
            }
            method == "GET" && history != null -> {
                val limit = Regex("(?:^|&)limit=(\\d+)").find(exchange.requestURI.query.orEmpty())?.groupValues?.get(1)?.toIntOrNull() ?: 50
                answer(exchange, 200, JSONObject().put("messages", JSONArray(messages(history.groupValues[1]).takeLast(limit))))
            }
            else -> answer(exchange, 404, null)
        }
    }

    private fun token(exchange: HttpExchange, body: String, store: MutableMap<String, String>, account: String) {
        val token = runCatching { JSONObject(body).optString("token") }.getOrNull()
        if (token.isNullOrBlank()) return answer(exchange, 400, null)
        store[account] = token
        answer(exchange, 200, JSONObject().put("ok", true))
    }

    private fun answer(exchange: HttpExchange, code: Int, json: JSONObject?) {
        val bytes = json?.toString()?.toByteArray(Charsets.UTF_8) ?: ByteArray(0)
        if (json != null) exchange.responseHeaders.set("Content-Type", "application/json; charset=utf-8")
        exchange.sendResponseHeaders(code, if (bytes.isEmpty()) -1 else bytes.size.toLong())
        exchange.responseBody.write(bytes)
    }

    private fun file(exchange: HttpExchange, path: String) {
        val root = folder.canonicalFile
        val file = File(root, path.trimStart('/')).canonicalFile
        if (!file.path.startsWith(root.path + File.separator) || !file.isFile) return answer(exchange, 404, null)
        val length = file.length()
        val etag = "\"${length.toString(16)}-${file.lastModified().toString(16)}\""
        val out = exchange.responseHeaders
        out.set("ETag", etag)
        val ifRange = exchange.requestHeaders.getFirst("If-Range")
        val start = exchange.requestHeaders.getFirst("Range")
            ?.takeIf { ifRange == null || ifRange == etag }
            ?.let { Regex("bytes=(\\d+)-").matchEntire(it.trim())?.groupValues?.get(1)?.toLongOrNull() }
        if (start != null && start >= length) {
            out.set("Content-Range", "bytes */$length")
            return answer(exchange, 416, null)
        }
        if (start != null) out.set("Content-Range", "bytes $start-${length - 1}/$length")
        val size = length - (start ?: 0)
        exchange.sendResponseHeaders(if (start != null) 206 else 200, if (size == 0L) -1 else size)
        file.inputStream().use { input -> input.skip(start ?: 0); input.copyTo(exchange.responseBody) }
    }

    companion object {
        /** The JVM-wide setting the https handler reads; JVM-wide because each test sandbox loads its own copy of this class. */
        private const val PORT = "standin.messenger.port"
        private const val INSTALLED = "standin.messenger.handler"
        private val HOSTS = setOf("messenger.example", "app.example")

        /** Starts a server over [folder] (a new temporary one, removed on close, when null) and points both hosts at it. */
        fun start(folder: File? = null): MessengerServer {
            val server = MessengerServer(folder ?: Files.createTempDirectory("messenger").toFile(), folder == null)
            synchronized(URL::class.java) {
                if (System.getProperty(INSTALLED) == null) {
                    URL.setURLStreamHandlerFactory(Redirect)
                    System.setProperty(INSTALLED, "true")
                }
                System.setProperty(PORT, server.port.toString())
            }
            return server
        }
    }

    /** Gives https its handler; every other protocol keeps the JDK's own (null). */
    private object Redirect : URLStreamHandlerFactory {
        override fun createURLStreamHandler(protocol: String): URLStreamHandler? = if (protocol == "https") Https else null
    }

    private object Https : URLStreamHandler() {
        override fun getDefaultPort() = 443

        override fun openConnection(url: URL): URLConnection {
            val port = System.getProperty(PORT)
            if (url.host.lowercase() !in HOSTS || port == null) throw IOException("No network here: ${url.host}")
            return URL("http", "127.0.0.1", port.toInt(), url.file).openConnection(Proxy.NO_PROXY)
        }
    }
}
