/*
 * Checks the device protocol layer with no device attached, using only its public builders and
 * parsers. Requests from UbiDeviceRequestBuilder are checked three ways: as JSON command objects,
 * as strings and bytes ending in a carriage return, and by their timeouts. UbiDeviceResponse is
 * fed raw strings, both whole and cut short, to check how it tells taps from results and success
 * from failure. UbiDeviceCode descriptions are looked up in the app's string resources through the
 * Robolectric application context. The tests share no state, so they can run in any order.
 */
package com.melrorio.android.iotconsole.core

import android.app.Application
import androidx.test.core.app.ApplicationProvider
import com.melrorio.android.iotconsole.R
import com.melrorio.android.iotconsole.services.device_protocol.UbiDeviceRequestBuilder
import com.melrorio.android.iotconsole.services.device_protocol.UbiDeviceResponse
import com.melrorio.android.iotconsole.services.error.UbiDeviceCode
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * Robolectric supplies the Application behind getApplicationContext, which the code-description
 * test needs for its R.string lookups.
 */
@RunWith(RobolectricTestRunner::class)
class DeviceProtocolTest {
    private val context = ApplicationProvider.getApplicationContext<Application>()

    @Test
    fun requestsAreJsonEndedByCarriageReturnWithTheirTimeouts() {
        val read = UbiDeviceRequestBuilder.readProduct
        assertEquals("{\"command\":\"ReadProduct\"}\r", read.asStringWithEndMark())
        // Byte 13 is the carriage return, so the byte form ends with the same mark as the string
        // form.
        assertEquals(13.toByte(), read.asDataWithEndMark().last())
        // readProduct carries no timeout at all, while checkProtocol carries 3 and setupAPN
        // carries 360, as the builder sets them.
        assertNull(read.timeout)
        assertEquals(3L, UbiDeviceRequestBuilder.checkProtocol().timeout)
        assertEquals(360L, UbiDeviceRequestBuilder.setupAPN("iot.example", "u", "p", "10.0.0.9").timeout)
    }

    @Test
    fun networkSetupCommandsCarryTheirAddressing() {
        // A DHCP Wi-Fi command sets the dhcp flag to 1 and puts host and port under the
        // capitalised keys "Host" and "Port".
        val dhcp = UbiDeviceRequestBuilder.setupWiFiDHCP("Farm", "secret", "WPA2", "10.0.0.9", host = "127.0.0.1", port = 1883).command
        assertEquals("SetupWifi", dhcp.getString("command"))
        assertEquals("Farm", dhcp.getString("SSID"))
        assertEquals("secret", dhcp.getString("password"))
        assertEquals(1, dhcp.getInt("dhcp"))
        assertEquals("127.0.0.1", dhcp.getString("Host"))
        assertEquals(1883, dhcp.getInt("Port"))
        // None of the static addressing keys is written, and no "MqttHost" key is written either,
        // even though a host is given.
        assertFalse(dhcp.has("ip"))
        assertFalse(dhcp.has("MqttHost"))

        // The null dns2 argument leaves the dns2 key out of the command rather than writing it as
        // null.
        val static = UbiDeviceRequestBuilder.setupWiFiStatic(
            "Farm", "secret", "WPA2", "10.0.0.5", "255.255.255.0", "10.0.0.1", "8.8.8.8", null, "10.0.0.9"
        ).command
        assertEquals(0, static.getInt("dhcp"))
        assertEquals("10.0.0.5", static.getString("ip"))
        assertEquals("255.255.255.0", static.getString("mask"))
        assertEquals("10.0.0.1", static.getString("gw"))
        assertEquals("8.8.8.8", static.getString("dns1"))
        assertFalse(static.has("dns2"))

        // Here dns2 is an empty string, and the command still has no dns2 key, so an empty value
        // is dropped just as null is.
        val ethernet = UbiDeviceRequestBuilder.setupEthernetStatic(
            "10.0.0.5", "255.255.255.0", "10.0.0.1", "8.8.8.8", "", "10.0.0.9"
        ).command
        assertEquals("SetupEthernet", ethernet.getString("command"))
        assertEquals(0, ethernet.getInt("dhcp"))
        assertFalse(ethernet.has("dns2"))
        assertEquals(1, UbiDeviceRequestBuilder.setupEthernetDHCP("10.0.0.9").command.getInt("dhcp"))

        val apn = UbiDeviceRequestBuilder.setupAPN("iot.example", "u", "p", "10.0.0.9").command
        assertEquals("iot.example", apn.getString("apn"))
        // An APN command carries no dhcp key at all, not even 0.
        assertFalse(apn.has("dhcp"))

        // custom sends the caller's JSONObject as it is and only adds the end mark.
        val custom = JSONObject().put("command", "Reboot")
        assertEquals("{\"command\":\"Reboot\"}\r", UbiDeviceRequestBuilder.custom(custom).asStringWithEndMark())
    }

    @Test
    fun responsesTellTapsFromResultsAndSuccessFromFailure() {
        // A "tap" type wins over a "success" result, so a tap never counts as a successful result.
        val tap = UbiDeviceResponse("{\"type\":\"tap\",\"result\":\"success\"}")
        assertTrue(tap.isTap)
        assertFalse(tap.isResultSuccess)

        // Success is accepted in two forms: a "success" result with no type, or a "result" type
        // with status 0.
        assertTrue(UbiDeviceResponse("{\"result\":\"success\"}").isResultSuccess)
        assertTrue(UbiDeviceResponse("{\"type\":\"result\",\"status\":0}").isResultSuccess)

        // Status 3 reads as failure. The "302" string is wrapped in a UbiDeviceCode, which must
        // compare by value for this assertEquals to pass.
        val failed = UbiDeviceResponse("{\"type\":\"result\",\"status\":3,\"code\":\"302\"}")
        assertTrue(failed.isResult)
        assertFalse(failed.isResultSuccess)
        assertEquals(UbiDeviceCode("302"), failed.code)
        // A response with no "code" key yields a null code, even when it reports success.
        assertNull(UbiDeviceResponse("{\"status\":0}").code)

        // A truncated frame does not throw. It reads as not successful with no code, and the
        // static validity check rejects it while accepting a complete object.
        val partial = UbiDeviceResponse("{\"type\":\"res")
        assertFalse(partial.isResultSuccess)
        assertNull(partial.code)
        assertFalse(UbiDeviceResponse.testResponseStringIsValid("{\"type\":\"res"))
        assertTrue(UbiDeviceResponse.testResponseStringIsValid("{\"type\":\"result\"}"))
    }

    @Test
    fun deviceCodesReadLegacyTextsFirst() {
        // "302" resolves to its legacy text, "60010200" to the DeviceCode_ text, and "777", which
        // has neither, falls back to the bare name "DeviceCode_777".
        assertEquals(context.getString(R.string.DeviceCodeLegacy_302), UbiDeviceCode("302").description(context))
        assertEquals(context.getString(R.string.DeviceCode_60010200), UbiDeviceCode("60010200").description(context))
        assertEquals("DeviceCode_777", UbiDeviceCode("777").description(context))
    }
}
