// Stand-in for the app's API server (https://api.example), which can't be had here: a small HTTPS
// server on the JDK's com.sun.net.httpserver with its own data (data/players.json, data/stats,
// data/version.json). It bills: a new device has no paid time, no code exists until a test's own
// call adds one, and nothing else grants time. The test JVM maps api.example to 127.0.0.1 through
// -Djdk.net.hosts.file and trusts the certificate that keytool makes at build time.
package stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import java.io.File
import java.io.FileInputStream
import java.net.InetSocketAddress
import java.security.KeyStore
import java.security.MessageDigest
import java.util.concurrent.ConcurrentHashMap
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext
import org.json.JSONObject

object ApiServer {
    private const val DAY = 86_400_000L
    private val data = File(System.getProperty("api.data", "stubs/api/data"))
    private val until = ConcurrentHashMap<String, Long>()
    private val codes = ConcurrentHashMap<String, Int>()
    private val stats = ConcurrentHashMap<String, String>()
    @Volatile private var version: String? = null
    private var server: HttpsServer? = null

    /** Starts the server on 127.0.0.1:443 once; later calls keep it. */
    @Synchronized
    fun start() {
        if (server != null) return
        val pass = "changeit".toCharArray()
        val keys = KeyStore.getInstance("PKCS12").apply {
            FileInputStream(System.getProperty("api.keystore", "target/api.p12")).use { load(it, pass) }
        }
        val ssl = SSLContext.getInstance("TLS").apply {
            init(KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm()).apply { init(keys, pass) }.keyManagers, null, null)
        }
        server = HttpsServer.create(InetSocketAddress("127.0.0.1", 443), 0).apply {
            httpsConfigurator = HttpsConfigurator(ssl)
            createContext("/") { ex -> ex.use { handle(it) } }
            start()
        }
    }

    /** A purchased code, worth [days] of paid time; only a test adds one. */
    fun addCode(code: String, days: Int) { codes[code] = days }

    /** Publishes a new app version. */
    fun setVersion(versionCode: Int, url: String) {
        version = """{"versionCode":$versionCode,"url":"$url"}"""
    }

    /** Replaces the stats file served for [rank]. */
    fun setStats(rank: String, text: String) { stats[rank] = text }

    private fun handle(ex: HttpExchange) {
        val device = ex.requestHeaders.getFirst("X-Device").orEmpty()
        val path = ex.requestURI.path
        val post = ex.requestMethod == "POST"
        when {
            path == "/sub" && !post -> send(ex, 200, """{"until":${until[device] ?: 0}}""")
            path.startsWith("/redeem/") && post -> {
                val days = codes.remove(path.removePrefix("/redeem/")) ?: return send(ex, 404, "{}")
                val left = until.merge(device, System.currentTimeMillis() + days * DAY) { old, _ ->
                    maxOf(old, System.currentTimeMillis()) + days * DAY }
                send(ex, 200, """{"until":$left}""")
            }
            path.startsWith("/player/") && !post -> {
                val players = JSONObject(File(data, "players.json").readText())
                val player = players.optJSONObject(path.removePrefix("/player/")) ?: return send(ex, 404, "{}")
                send(ex, 200, player.toString())
            }
            path.startsWith("/data/stats/") && !post -> {
                val rank = path.removePrefix("/data/stats/").removeSuffix(".json")
                val text = stats[rank] ?: File(data, "stats/$rank.json").takeIf { it.isFile }?.readText()
                    ?: return send(ex, 404, "{}")
                val tag = "\"" + MessageDigest.getInstance("SHA-256").digest(text.toByteArray())
                    .joinToString("") { "%02x".format(it) }.take(16) + "\""
                ex.responseHeaders.set("ETag", tag)
                if (ex.requestHeaders.getFirst("If-None-Match") == tag) return send(ex, 304, null)
                send(ex, 200, text)
            }
            path == "/data/version.json" && !post -> send(ex, 200, version ?: File(data, "version.json").readText())
            else -> send(ex, 404, "{}")
        }
    }

    private fun send(ex: HttpExchange, code: Int, body: String?) {
        val bytes = body?.toByteArray() ?: ByteArray(0)
        ex.responseHeaders.set("Content-Type", "application/json; charset=utf-8")
        ex.sendResponseHeaders(code, if (body == null) -1 else bytes.size.toLong())
        if (body != null) ex.responseBody.use { it.write(bytes) }
    }
}
