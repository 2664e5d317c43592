// Stand-in for a device being set up or diagnosed (used by the tests): the device's side of its JSON
// protocol, and its access-point link: a TCP server on 127.0.0.1 (a free port) that reads one JSON
// request ended by "\r" per connection and writes the device's replies, intermediate "tap" events
// first, then the result with status and code. The Bluetooth LE link is BleDeviceStandIn.
package stubs.server

import com.google.gson.JsonObject
import com.google.gson.JsonParser
import java.io.ByteArrayOutputStream
import java.net.InetAddress
import java.net.ServerSocket
import java.net.Socket
import kotlin.concurrent.thread

/**
 * The device: [networks] are the Wi-Fi networks in its range (SSID to password), [cableIn] whether an
 * Ethernet cable is plugged in, [simIn] whether a SIM card is inserted. [onOnline] runs when a setup
 * command has configured it (the device then reaches the cloud).
 */
class DeviceStandIn(
    val serial: String,
    val productId: String,
    private val networks: Map<String, String> = emptyMap(),
    private val cableIn: Boolean = false,
    private val simIn: Boolean = false,
    private val onOnline: (JsonObject) -> Unit = {},
) {
    /** Every request received, as sent (without the end mark). */
    val received: MutableList<String> = java.util.Collections.synchronizedList(mutableListOf())
    /** The network configuration the last successful setup command stored. */
    @Volatile var config: JsonObject? = null
        private set
    @Volatile private var lastError: String = "0"

    /** The replies to one request, in order: taps, then the result. */
    fun answer(request: String): List<JsonObject> {
        received += request
        val json = runCatching { JsonParser.parseString(request).asJsonObject }.getOrNull()
        val command = json?.get("command")?.takeIf { it.isJsonPrimitive }?.asString
            ?: return listOf(fail(DATA_ERROR))
        return when (command) {
            "CheckProtocol" -> listOf(ok())
            "ReadProduct" -> listOf(ok().apply { addProperty("serial", serial); addProperty("product_id", productId) })
            "ReadMetaData" -> listOf(ok().apply { addProperty("serial", serial); addProperty("product_id", productId); addProperty("configured", config != null) })
            "ReadWifi" -> listOf(ok().apply { addProperty("SSID", config?.get("SSID")?.asString ?: "") })
            "GetLastError" -> listOf(ok().apply { addProperty("last_error", lastError) })
            "ClearData" -> { config = null; listOf(ok()) }
            "SetupWifi" -> if (json.has("apn")) setupCellular(json) else setupWifi(json)
            "SetupEthernet" -> setupEthernet(json)
            else -> listOf(fail(DATA_ERROR))
        }
    }

    private fun setupWifi(json: JsonObject): List<JsonObject> {
        val ssid = json.text("SSID")
        if (ssid.isEmpty() || !json.has("password") || !json.staticFieldsOk()) return listOf(fail(DATA_ERROR))
        val taps = listOf(tap(null))
        val known = networks[ssid] ?: return taps + fail(NO_AP_FOUND)
        if (known != json.text("password")) return taps + fail(AUTH_FAIL)
        return taps + configured(json)
    }

    private fun setupEthernet(json: JsonObject): List<JsonObject> {
        if (!json.staticFieldsOk()) return listOf(fail(DATA_ERROR))
        if (!cableIn) return listOf(tap(null), fail(ETH_CABLE_FAILED))
        return listOf(tap(null), configured(json))
    }

    private fun setupCellular(json: JsonObject): List<JsonObject> {
        if (json.text("apn").isEmpty()) return listOf(fail(DATA_ERROR))
        if (!simIn) return listOf(tap(SEARCHING_MOBILE_NETWORK), fail(SIM_CHECK_FAILED))
        return listOf(tap(SEARCHING_MOBILE_NETWORK), configured(json))
    }

    private fun configured(json: JsonObject): JsonObject {
        config = json
        lastError = "0"
        onOnline(json)
        return ok().apply { addProperty("result", "success") }
    }

    /** Static addressing (dhcp 0) needs ip, mask, gw and dns1. */
    private fun JsonObject.staticFieldsOk() =
        get("dhcp")?.asInt != 0 || listOf("ip", "mask", "gw", "dns1").all { text(it).isNotEmpty() }

    private fun JsonObject.text(key: String) = get(key)?.takeIf { it.isJsonPrimitive }?.asString ?: ""

    private fun ok() = obj("type" to "result", "status" to 0, "code" to "0")
    private fun fail(code: String): JsonObject { lastError = code; return obj("type" to "result", "result" to "fail", "status" to 1, "code" to code) }
    private fun tap(code: String?) = obj("type" to "tap", "status" to 0).apply { code?.let { addProperty("code", it) } }

    /** Starts the device's access point; close() switches it off. */
    fun startAccessPoint(): AccessPoint = AccessPoint(this)

    class AccessPoint internal constructor(private val device: DeviceStandIn) : AutoCloseable {
        private val server = ServerSocket(0, 5, InetAddress.getByName("127.0.0.1"))
        val host: String = "127.0.0.1"
        val port: Int get() = server.localPort

        init {
            thread(isDaemon = true, name = "device-ap") {
                while (!server.isClosed) {
                    val socket = runCatching { server.accept() }.getOrNull() ?: break
                    thread(isDaemon = true, name = "device-ap-conn") { serve(socket) }
                }
            }
        }

        private fun serve(socket: Socket): Unit = socket.use { s ->
            val input = s.getInputStream()
            val request = ByteArrayOutputStream()
            while (true) {
                val b = input.read()
                if (b == -1) return@use
                if (b == '\r'.code) break
                request.write(b)
            }
            val out = s.getOutputStream()
            for (reply in device.answer(request.toString(Charsets.UTF_8).trim())) {
                // The device works between its events; each one leaves as its own packet.
                Thread.sleep(REPLY_GAP_MS)
                out.write((reply.toString() + "\r").toByteArray())
                out.flush()
            }
            // The device closes the link once its result is out and the app has read it.
            runCatching { s.soTimeout = 5000; while (input.read() != -1) Unit }
            Unit
        }

        override fun close() = server.close()
    }

    companion object {
        const val REPLY_GAP_MS = 300L
        // Device codes (the app's LegacyCode table).
        const val DATA_ERROR = "302"
        const val NO_AP_FOUND = "201"
        const val AUTH_FAIL = "202"
        const val ETH_CABLE_FAILED = "501"
        const val SIM_CHECK_FAILED = "402"
        const val SEARCHING_MOBILE_NETWORK = "4100"
    }
}
