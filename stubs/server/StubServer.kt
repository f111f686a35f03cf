/*
 * Stand-in for the outside servers the app talks to: the store's CMS API with its image and
 * package files, the warranty REST API, and the shop's WordPress warranty pages with their
 * admin-ajax.php. One in-process HTTP server (JDK com.sun.net.httpserver) on 127.0.0.1 with a free
 * port, answering from the files in stubs/server/data. Built as test sources; see README.md.
 */
package stubserver

import com.google.gson.Gson
import com.google.gson.GsonBuilder
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.util.concurrent.Executors

class StubServer private constructor(dataDir: File) {

    internal val http = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)

    /** Root of the server, e.g. `http://127.0.0.1:40123`. */
    val baseUrl = "http://127.0.0.1:${http.address.port}"
    val storeApiUrl = "$baseUrl/api/v1"
    val warrantyApiUrl = "$baseUrl/api/v1/warranty"
    val warrantyPageUrl = "$baseUrl/tra-cuu-bao-hanh/"
    val activationPageUrl = "$baseUrl/baohanh/"

    private val files = File(dataDir, "files")
    private val store = StoreApiStub(dataDir, baseUrl, files)
    private val warranty = WarrantyStub(dataDir, baseUrl)

    init {
        http.executor = Executors.newCachedThreadPool { r -> Thread(r, "stub-server").apply { isDaemon = true } }
        route("/api/v1/") { store.handle(it) }
        route("/api/v1/warranty") { warranty.rest(it) }
        route("/tra-cuu-bao-hanh") { warranty.lookupPage(it) }
        route("/baohanh") { warranty.activationPage(it) }
        route("/wp-admin/admin-ajax.php") { warranty.adminAjax(it) }
        route("/files/") { serveFile(it) }
        http.start()
    }

    /** Sets the properties the app reads its base URLs (and connectivity check) from to this server; returns this. */
    fun pointAppAtIt(): StubServer {
        System.setProperty("talnevan.store.api", storeApiUrl)
        System.setProperty("talnevan.warranty.api", warrantyApiUrl)
        System.setProperty("talnevan.warranty.page", warrantyPageUrl)
        System.setProperty("talnevan.warranty.activation", activationPageUrl)
        // No public internet here: the connectivity check is pointed at a path this server lacks.
        System.setProperty("talnevan.connectivity.check", "$baseUrl/generate_204")
        return this
    }

    fun stop() = http.stop(0)

    private fun route(prefix: String, handler: (HttpExchange) -> Unit) {
        http.createContext(prefix) { ex ->
            try {
                handler(ex)
            } catch (e: Exception) {
                e.printStackTrace()
                ex.reply(500, "text/plain; charset=utf-8", "stub error: $e".toByteArray())
            }
        }
    }

    /** Images and packages by path; downloads carry their file name in Content-Disposition. */
    private fun serveFile(ex: HttpExchange) {
        val f = File(files, URLDecoder.decode(ex.requestURI.rawPath.removePrefix("/files/"), "UTF-8"))
        if (!f.isFile) return ex.reply(404, "text/plain; charset=utf-8", "not found".toByteArray())
        val type = when (f.extension.lowercase()) {
            "png" -> "image/png"
            "jpg", "jpeg" -> "image/jpeg"
            "apk" -> "application/vnd.android.package-archive"
            "zip", "xapk", "apks" -> "application/zip"
            else -> "application/octet-stream"
        }
        if (type.startsWith("image/")) return ex.reply(200, type, f.readBytes())
        ex.reply(200, type, f.readBytes(), "Content-Disposition" to "attachment; filename=\"${f.name}\"")
    }

    companion object {
        /** A new server with its own state (registered warranty records), on a free port. */
        fun start(): StubServer = StubServer(findDataDir())

        /**
         * One server per JVM (class loader), already pointed at: the app's API objects read the
         * properties once, so tests that run after each other share this one.
         */
        val shared: StubServer by lazy { start().pointAppAtIt() }

        private fun findDataDir(): File {
            var dir: File? = File(System.getProperty("user.dir")).absoluteFile
            while (dir != null) {
                File(dir, "stubs/server/data").takeIf { it.isDirectory }?.let { return it }
                dir = dir.parentFile
            }
            error("stubs/server/data not found above ${System.getProperty("user.dir")}")
        }
    }
}

internal val gson: Gson = GsonBuilder().disableHtmlEscaping().serializeNulls().create()

/** Reads a data file with `{base}` replaced by the server's root URL. */
internal fun readData(dataDir: File, name: String, base: String): String =
    File(dataDir, name).readText().replace("{base}", base)

internal fun HttpExchange.reply(code: Int, type: String, body: ByteArray, vararg headers: Pair<String, String>) {
    responseHeaders.set("Content-Type", type)
    headers.forEach { (k, v) -> responseHeaders.set(k, v) }
    if (requestMethod == "HEAD") {
        responseHeaders.set("Content-Length", body.size.toString())
        sendResponseHeaders(code, -1)
    } else {
        sendResponseHeaders(code, if (body.isEmpty()) -1 else body.size.toLong())
        responseBody.write(body)
    }
    close()
}

internal fun HttpExchange.replyJson(code: Int, value: Any?) =
    reply(code, "application/json; charset=utf-8", gson.toJson(value).toByteArray())

internal fun HttpExchange.replyHtml(code: Int, html: String) =
    reply(code, "text/html; charset=utf-8", html.toByteArray())

/** Query strings and form bodies (application/x-www-form-urlencoded, UTF-8). */
internal fun parseForm(raw: String?): Map<String, String> =
    raw.orEmpty().split('&').filter { it.isNotEmpty() }.associate { pair ->
        val k = pair.substringBefore('=')
        val v = pair.substringAfter('=', "")
        URLDecoder.decode(k, "UTF-8") to URLDecoder.decode(v, "UTF-8")
    }
