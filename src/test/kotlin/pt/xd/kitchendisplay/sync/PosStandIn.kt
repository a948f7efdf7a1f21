package pt.xd.kitchendisplay.sync

import com.google.gson.JsonObject
import com.google.gson.JsonParser
import java.io.File
import java.net.DatagramSocket
import java.net.ServerSocket
import java.util.UUID
import java.util.concurrent.TimeUnit

/**
 * The POS server stand-in (stubs/pos-server/PosServer.java) run as a process on free ports, sending
 * to the display's SyncServer on 127.0.0.1:8988. [udpPort] is where it hears ADDMEKITCHEN (the app
 * sends those to 8988-8990 only).
 */
class PosStandIn(udpPort: Int = freeUdpPort()) : AutoCloseable {
    val port = freeTcpPort()
    val log: File = File.createTempFile("pos-server", ".log")
    private val out = File(log.path + ".out")
    private val process: Process

    init {
        val gson = System.getProperty("java.class.path").split(File.pathSeparator).first { "gson-" in it }
        process = ProcessBuilder(
            "java", "-cp", gson, "stubs/pos-server/PosServer.java",
            "--port", "$port", "--udp-port", "$udpPort", "--pair-port", "${freeUdpPort()}",
            "--http-port", "${freeTcpPort()}", "--display", "127.0.0.1:8988", "--log", log.path,
        ).redirectErrorStream(true).redirectOutput(out).start()
        val deadline = System.currentTimeMillis() + 60_000
        while (out.readText().lines().none { it.startsWith("POS stand-in:") }) {
            check(process.isAlive && System.currentTimeMillis() < deadline) { "POS stand-in did not start: ${out.readText()}" }
            Thread.sleep(50)
        }
    }

    /** One stdin command (see the stand-in's header: send, update, delete, peer-complete, item). */
    fun command(line: String) {
        process.outputStream.write("$line\n".toByteArray())
        process.outputStream.flush()
    }

    /** Its log's entries of one kind, oldest first. */
    fun entries(kind: String): List<JsonObject> =
        log.readLines().filter { it.isNotBlank() }.map { JsonParser.parseString(it).asJsonObject }
            .filter { it["kind"].asString == kind }

    override fun close() {
        process.destroy()
        process.waitFor(10, TimeUnit.SECONDS)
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
            val picked = com.google.gson.JsonArray()
            all.filter { it.asJsonObject["OrderId"].asInt in orderIds }.forEach(picked::add)
            picked.flatMap { it.asJsonObject["Content"].asJsonArray }
                .forEach { it.asJsonObject.addProperty("Guid", UUID.randomUUID().toString()) }
            return File.createTempFile("orders", ".json").apply { writeText(picked.toString()); deleteOnExit() }
        }
    }
}
