// Stand-in for the vendor's cloud server, used by the tests and the start command: runs Debian's
// mosquitto (MQTT 5, plain TCP on 127.0.0.1) and publishes channel updates on the app's topics.
package stubs.server

import com.google.gson.JsonObject
import java.io.File
import java.net.InetAddress
import java.net.ServerSocket
import java.net.Socket
import java.nio.file.Files
import java.util.UUID
import java.util.concurrent.TimeUnit
import org.eclipse.paho.mqttv5.client.MqttClient
import org.eclipse.paho.mqttv5.client.MqttConnectionOptions
import org.eclipse.paho.mqttv5.client.persist.MemoryPersistence

fun freePort(): Int = ServerSocket(0, 0, InetAddress.getLoopbackAddress()).use { it.localPort }

/** A mosquitto process on 127.0.0.1 and a free port, with a temporary config and no persistence. */
class Mosquitto private constructor(val port: Int, private val process: Process, private val dir: File) {
    val host = "127.0.0.1"
    val url get() = "tcp://$host:$port"

    fun stop() {
        process.destroy()
        if (!process.waitFor(5, TimeUnit.SECONDS)) process.destroyForcibly().waitFor()
        dir.deleteRecursively()
    }

    companion object {
        fun start(binary: String = "/usr/sbin/mosquitto"): Mosquitto {
            val port = freePort()
            val dir = Files.createTempDirectory("standin-mosquitto").toFile()
            val conf = File(dir, "mosquitto.conf")
            conf.writeText("listener $port 127.0.0.1\nallow_anonymous true\npersistence false\n")
            val log = File(dir, "mosquitto.log")
            val process = ProcessBuilder(binary, "-c", conf.path).redirectErrorStream(true).redirectOutput(log).start()
            val until = System.currentTimeMillis() + 10_000
            while (System.currentTimeMillis() < until) {
                if (!process.isAlive) break
                try {
                    Socket("127.0.0.1", port).close()
                    // A run that ends without stop() does not leave the broker behind.
                    Runtime.getRuntime().addShutdownHook(Thread { process.destroy() })
                    return Mosquitto(port, process, dir)
                } catch (_: Exception) { Thread.sleep(50) }
            }
            process.destroyForcibly()
            throw IllegalStateException("mosquitto did not start on port $port: ${log.takeIf { it.exists() }?.readText()}")
        }
    }
}

/** Publishes a channel's update as the app reads it, on its channel topic and its users' account topics. */
class MqttPublisher(url: String, private val store: Store) {
    private val client = MqttClient(url, "standin-server-${UUID.randomUUID()}", MemoryPersistence()).apply {
        connect(MqttConnectionOptions().apply { isCleanStart = true; isAutomaticReconnect = true })
    }

    fun publishChannel(cid: String, feed: JsonObject?) {
        val c = store.channel(cid) ?: return
        val channel = store.channelJson(cid)
        val feedJson = feed?.let { store.feedJson(it) }
        // Channel topic: the channel object with its new feeds; sensors as an array of objects.
        val status = channel.copy()
        status.add("feeds", json(listOfNotNull(feedJson)))
        c.get("sensors")?.takeIf { it.isJsonObject }?.let { status.add("sensors", json(listOf(it))) }
        c.str("product_id")?.let { publish("/product/$it/channel/$cid/status", status) }
        // Account topic: the channel as text plus the updated values.
        val updates = obj("status" to channel.str("status"), "status_date" to channel.str("status_date"))
        if (feed != null) {
            updates.add("last_values", json(store.valuesOf(feed)))
            updates.addProperty("last_entry_date", iso(feed.get("t").asLong))
        }
        val payload = obj("channel_id" to cid, "data" to channel.toString(), "created_at" to store.clock() / 1000, "updates" to updates)
        store.readers(cid).forEach { publish("/user/$it/channel_feeds/$cid", payload) }
    }

    private fun publish(topic: String, payload: JsonObject) {
        try { client.publish(topic, payload.toString().toByteArray(), 1, false) } catch (e: Exception) { System.err.println("stand-in MQTT publish to $topic failed: $e") }
    }

    fun close() {
        // Bounded: a plain disconnect() waits for the broker's answer without end and can hold the JVM's exit.
        try { client.disconnectForcibly(0, 2_000); client.close(true) } catch (_: Exception) {}
    }
}
