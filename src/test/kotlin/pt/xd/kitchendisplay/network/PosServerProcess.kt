package pt.xd.kitchendisplay.network

import com.google.gson.JsonArray
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import java.io.File
import java.net.URI
import java.net.DatagramSocket
import java.net.ServerSocket
import java.util.UUID
import java.util.concurrent.TimeUnit

/**
 * The POS server stand-in (stubs/pos-server/PosServer.java) as a process that can be stopped and
 * started again on the same ports, keeping one log. Free ports unless given; [pairPort] is where it
 * refuses pairing (the app asks on 8978), [httpPort] the refusing MyXD REST service, [udpPort] where
 * it hears ADDMEKITCHEN (the app sends those to 8988-8990 only) and [display] where its stdin
 * commands send orders (the display's SyncServer listens on 8988).
 */
class PosServerProcess(
    val pairPort: Int = freeUdpPort(),
    private val data: String = "stubs/pos-server/data",
    private val udpPort: Int = freeUdpPort(),
    private val display: String = "127.0.0.1:${freeTcpPort()}",
) : AutoCloseable {
    val port = freeTcpPort()
    val httpPort = freeTcpPort()
    val log: File = File.createTempFile("pos-server", ".log")
    private val out = File(log.path + ".out")
    private var process: Process? = null

    init {
        start()
    }

    fun start() {
        // The Gson jar of the test class path ("jar:file:/…/gson-x.jar!/com/…").
        val gson = File(URI(ClassLoader.getSystemResource("com/google/gson/Gson.class").path.substringBefore("!"))).path
        out.writeText("")
        val started = ProcessBuilder(
            "java", "-cp", gson, "stubs/pos-server/PosServer.java",
            "--port", "$port", "--udp-port", "$udpPort", "--pair-port", "$pairPort",
            "--http-port", "$httpPort", "--display", display, "--data", data, "--log", log.path,
        ).redirectErrorStream(true).redirectOutput(out).start()
        process = started
        val deadline = System.currentTimeMillis() + 60_000
        while (out.readText().lines().none { it.startsWith("POS stand-in:") }) {
            check(started.isAlive && System.currentTimeMillis() < deadline) { "POS stand-in did not start: ${out.readText()}" }
            Thread.sleep(50)
        }
    }

    fun stop() {
        process?.let {
            it.destroy()
            it.waitFor(10, TimeUnit.SECONDS)
        }
        process = null
    }

    /** One stdin command (see the stand-in's header: send, update, delete, peer-complete, item). */
    fun command(line: String) {
        process!!.outputStream.apply { write("$line\n".toByteArray()); flush() }
    }

    /** Its log's entries of one kind, oldest first. */
    fun entries(kind: String): List<JsonObject> =
        log.readLines().filter { it.isNotBlank() }.map { JsonParser.parseString(it).asJsonObject }
            .filter { it["kind"].asString == kind }

    override fun close() {
        stop()
        log.delete()
        out.delete()
    }

    companion object {
        fun freeTcpPort(): Int = ServerSocket(0).use { it.localPort }
        fun freeUdpPort(): Int = DatagramSocket(0).use { it.localPort }

        /**
         * A JSON array file holding the stand-in's sample orders of the given ids, as its commands
         * read them, with fresh line GUIDs so no earlier test's completions apply to them.
         */
        fun ordersFile(vararg orderIds: Int): File {
            val all = JsonParser.parseString(File("stubs/pos-server/data/orders.json").readText()).asJsonArray
            val picked = JsonArray()
            all.filter { it.asJsonObject["OrderId"].asInt in orderIds }.forEach(picked::add)
            picked.flatMap { it.asJsonObject["Content"].asJsonArray }
                .forEach { it.asJsonObject.addProperty("Guid", UUID.randomUUID().toString()) }
            return File.createTempFile("orders", ".json").apply { writeText(picked.toString()); deleteOnExit() }
        }
    }
}
