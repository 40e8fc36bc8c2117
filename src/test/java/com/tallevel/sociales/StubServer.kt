/*
 * Keeps one stub content server process per JVM. ensureRunning starts the Python script only when
 * nothing answers on PORT, waits up to ten seconds for it to accept connections and sends its
 * output to target/stub-server.log, which requests reads back.
 */
package com.tallevel.sociales

import java.io.File
import java.net.InetSocketAddress
import java.net.Socket

/** Starts the content stand-in (stubs/server/server.py) on 127.0.0.1:8765 unless it already runs. */
object StubServer {
    const val PORT = 8765
    const val BASE = "http://127.0.0.1:$PORT"
    private var process: Process? = null

    private fun listening(): Boolean = try {
        // A connection that fails within 200 ms, for any reason, counts as not listening.
        Socket().use { it.connect(InetSocketAddress("127.0.0.1", PORT), 200) }
        true
    } catch (e: Exception) {
        false
    }

    /** Stops the stand-in this JVM started; one started elsewhere can't be stopped here. */
    @Synchronized
    fun stop() {
        // process is null when the server was already running before ensureRunning was called, so
        // stop then fails here.
        val running = checkNotNull(process) { "the stand-in on port $PORT was started outside the tests: stop it first" }
        running.destroy()
        // Returns only after the process has exited, so a following ensureRunning does not find
        // the old one still answering.
        running.waitFor()
        process = null
    }

    /** How many times the stand-in was asked for [path] (its request log). */
    fun requests(path: String) = File("target/stub-server.log").readLines().count { it == "stub-server: GET $path" }

    @Synchronized
    fun ensureRunning() {
        if (listening()) return
        val script = File("stubs/server/server.py").absoluteFile
        process = ProcessBuilder("python3", script.path, PORT.toString())
            .redirectErrorStream(true)
            .redirectOutput(File("target/stub-server.log"))
            .start()
        // The shutdown hook ends the process when the JVM exits.
        Runtime.getRuntime().addShutdownHook(Thread { process?.destroy() })
        val deadline = System.currentTimeMillis() + 10_000
        while (!listening()) {
            check(System.currentTimeMillis() < deadline) { "stub server did not start, see target/stub-server.log" }
            Thread.sleep(100)
        }
    }
}
