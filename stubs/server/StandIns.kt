// Stand-in for the vendor's cloud server, used by the tests and the start command: the one entry
// point that starts mosquitto and the HTTP server on 127.0.0.1 with the seed data, and stops both.
package stubs.server

import com.google.gson.JsonParser
import java.io.File

class StandIns private constructor(val store: Store, private val mosquitto: Mosquitto, private val http: HttpRoutes, private val mqtt: MqttPublisher) {
    /** The custom server endpoint for the app (no trailing slash). */
    val baseUrl get() = http.baseUrl
    val mqttHost get() = mosquitto.host
    val mqttPort get() = mosquitto.port
    val mqttUrl get() = mosquitto.url

    /** A device's new reading: stored, checked against the rules and published over MQTT. */
    fun addFeed(channelId: String, values: Map<String, Number>) = synchronized(store) { store.addFeed(channelId, values) }

    /** The channel's device comes online (as after its setup): it counts as activated from now on. */
    fun activateDevice(channelId: String) = synchronized(store) {
        val c = store.channel(channelId) ?: error("No channel $channelId")
        if (c.str("activated_at").isNullOrEmpty()) c.addProperty("activated_at", store.now())
        c.addProperty("net", "1")
        c.addProperty("status_date", store.now())
        store.onChannelChanged(channelId, null)
    }

    /** The last code "sent" to the user by e-mail or SMS ([purpose]: clear, email or mobile), as the user would read it. */
    fun sentCode(userId: String, purpose: String = "clear"): String? = synchronized(store) { store.codes["$purpose:$userId"]?.first }

    fun stop() {
        http.stop()
        mqtt.close()
        mosquitto.stop()
    }

    companion object {
        /** seed.json from -Dstandins.seed, else stubs/server/seed.json under the working directory. */
        fun defaultSeed(): File = File(System.getProperty("standins.seed") ?: "stubs/server/seed.json")

        fun start(seed: File = defaultSeed()): StandIns {
            val store = Store(JsonParser.parseString(seed.readText()).asJsonObject)
            // The seed's icons and avatars (uploads/<kind>/<file>) are image files beside it.
            (store.table("channels").mapNotNull { it.str("c_icon_base") } + store.table("accounts").mapNotNull { it.str("avatar_base") })
                .filter { it.startsWith("uploads/") }.forEach { store.uploads[it] = seed.absoluteFile.resolveSibling(it.substringAfterLast('/')).readBytes() }
            val mosquitto = Mosquitto.start()
            var http: HttpRoutes? = null
            try {
                http = HttpRoutes(store)
                val port = http.baseUrl.substringAfterLast(":").toInt()
                // The product table tells the app (and devices) where the broker and the server are.
                store.config.getAsJsonObject("product_table")?.apply {
                    addProperty("mqtt-endpoint", mosquitto.url)
                    addProperty("mqtt-endpoint-https", mosquitto.url)
                    add("device-config", obj("endpoint" to "127.0.0.1", "port" to port, "backup_ip" to "127.0.0.1",
                        "mqtt-host" to mosquitto.host, "mqtt-port" to mosquitto.port, "mqtt-backup-ip" to "127.0.0.1"))
                }
                val mqtt = MqttPublisher(mosquitto.url, store)
                store.onChannelChanged = { cid, feed -> mqtt.publishChannel(cid, feed) }
                return StandIns(store, mosquitto, http, mqtt)
            } catch (e: Exception) {
                http?.stop()
                mosquitto.stop()
                throw e
            }
        }

        /** Runs the stand-ins until the process is stopped. */
        @JvmStatic
        fun main(args: Array<String>) {
            val standIns = start(args.firstOrNull()?.let(::File) ?: defaultSeed())
            Runtime.getRuntime().addShutdownHook(Thread { standIns.stop() })
            println("stand-in server ${standIns.baseUrl}  mqtt ${standIns.mqttUrl}")
            Thread.currentThread().join()
        }
    }
}
