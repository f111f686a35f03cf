package vn.talnevan.store

import android.os.Looper
import com.sun.net.httpserver.HttpExchange
import java.io.File
import java.time.Duration
import java.util.Collections
import org.junit.Assert.assertEquals
import org.junit.Assert.fail
import org.robolectric.Shadows.shadowOf
import stubserver.StubServer

/** Runs the main looper until [done] holds (network callbacks arrive from other threads). */
fun waitUntil(what: String, timeoutMs: Long = 15_000, done: () -> Boolean) {
    val end = System.currentTimeMillis() + timeoutMs
    while (true) {
        shadowOf(Looper.getMainLooper()).idle()
        if (done()) return
        if (System.currentTimeMillis() > end) fail("timed out waiting for $what")
        Thread.sleep(20)
    }
}

/** The shared stand-in server with [path] answered by [handler] while [block] runs. */
fun <T> withRoute(path: String, handler: (HttpExchange) -> Unit, block: () -> T): T {
    val http = StubServer.shared.http
    http.createContext(path) { ex -> handler(ex); ex.close() }
    try {
        return block()
    } finally {
        http.removeContext(path)
    }
}

/** Runs [block] and fails if meanwhile a worker thread died of an uncaught exception: on a device, a crash. */
fun <T> withoutCrashes(block: () -> T): T {
    val crashes = Collections.synchronizedList(mutableListOf<Throwable>())
    val handler = Thread.getDefaultUncaughtExceptionHandler()
    Thread.setDefaultUncaughtExceptionHandler { _, e -> crashes += e }
    val result = try {
        block()
    } finally {
        Thread.setDefaultUncaughtExceptionHandler(handler)
    }
    assertEquals(emptyList<Throwable>(), crashes.toList())
    return result
}

/** Runs the main looper for a while as replies from other threads come in. */
fun settle() = repeat(25) {
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(40))
    Thread.sleep(20)
}

/** The stand-in's GET /config reply, from its data file: for routes that answer it late. */
fun storeConfigReply(): String {
    val config = File("stubs/server/data/config.json").readText().replace("{base}", StubServer.shared.baseUrl)
    return """{"code":0,"message":"OK","data":$config}"""
}

fun HttpExchange.answer(code: Int, body: String) {
    val bytes = body.toByteArray()
    responseHeaders.set("Content-Type", "application/json; charset=utf-8")
    sendResponseHeaders(code, bytes.size.toLong())
    responseBody.write(bytes)
}
