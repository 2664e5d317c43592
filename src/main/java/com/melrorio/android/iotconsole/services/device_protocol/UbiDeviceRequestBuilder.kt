/*
 * Builds the JSON commands sent to the device, each wrapped in a UbiDeviceRequest. Fixed queries
 * are getters that build a new request on each read. The setup functions assemble Wi-Fi, cellular
 * APN and Ethernet configuration payloads from their arguments. Optional server and MQTT fields
 * are written only when non-null, so an omitted argument leaves no key at all. Only the APN setup
 * and the protocol check set a timeout; every other request leaves it null.
 */
package com.melrorio.android.iotconsole.services.device_protocol

import java.util.concurrent.TimeUnit

import org.json.JSONObject

object UbiDeviceRequestBuilder {
  /**
   * A getter rather than a stored value, so each access creates a fresh JSONObject that no other
   * caller shares.
   */
  val readProduct: UbiDeviceRequest
    get() = UbiDeviceRequest(JSONObject().put("command", "ReadProduct"))

  val getLastError: UbiDeviceRequest
    get() = UbiDeviceRequest(JSONObject().put("command", "GetLastError"))

  val clearData: UbiDeviceRequest
    get() = UbiDeviceRequest(JSONObject().put("command", "ClearData"))

  val readWifi: UbiDeviceRequest
    get() = UbiDeviceRequest(JSONObject().put("command", "ReadWifi"))

  val readMetaData: UbiDeviceRequest
    get() = UbiDeviceRequest(JSONObject().put("command", "ReadMetaData"))

  /**
   * Sends a caller-built command unchanged and without a timeout.
   */
  fun custom(command: JSONObject): UbiDeviceRequest {
    return UbiDeviceRequest(command)
  }

  fun setupWiFiDHCP(
    ssid: String,
    password: String,
    encryptionType: String,
    backupIp: String,
    host: String? = null,
    port: Int? = null,
    mqttHost: String? = null,
    mqttPort: Int? = null,
    mqttIp: String? = null
  ): UbiDeviceRequest {
    val command = JSONObject().apply {
      put("command", "SetupWifi")
      put("SSID", ssid)
      put("password", password)
      put("type", encryptionType)
      // dhcp is 1 for DHCP and 0 for static addressing, matching setupWiFiStatic and the Ethernet
      // builders.
      put("dhcp", 1)
      put("backup_ip", backupIp)
      // Each optional key is put only when its argument is non-null, so the payload never carries
      // these keys with null values.
      host?.let { put("Host", it) }
      port?.let { put("Port", it) }
      mqttHost?.let { put("MqttHost", it) }
      mqttPort?.let { put("MqttPort", it) }
      mqttIp?.let { put("MqttIp", it) }
    }
    return UbiDeviceRequest(command)
  }

  fun setupWiFiStatic(
    ssid: String,
    password: String,
    encryptionType: String,
    ip: String,
    mask: String,
    gw: String,
    dns1: String,
    dns2: String?,
    backupIp: String,
    host: String? = null,
    port: Int? = null,
    mqttHost: String? = null,
    mqttPort: Int? = null,
    mqttIp: String? = null
  ): UbiDeviceRequest {
    val command = JSONObject().apply {
      put("command", "SetupWifi")
      put("SSID", ssid)
      put("password", password)
      put("type", encryptionType)
      put("dhcp", 0)
      put("ip", ip)
      put("mask", mask)
      put("gw", gw)
      put("dns1", dns1)
      put("backup_ip", backupIp)
      host?.let { put("Host", it) }
      port?.let { put("Port", it) }
      mqttHost?.let { put("MqttHost", it) }
      mqttPort?.let { put("MqttPort", it) }
      mqttIp?.let { put("MqttIp", it) }
      // A non-null dns2 is added even when empty, whereas setupEthernetStatic also drops empty
      // strings.
      dns2?.let { put("dns2", it) }
    }
    return UbiDeviceRequest(command)
  }

  fun setupAPN(
    apn: String,
    user: String,
    pwd: String,
    backupIp: String,
    host: String? = null,
    port: Int? = null,
    mqttHost: String? = null,
    mqttPort: Int? = null,
    mqttIp: String? = null
  ): UbiDeviceRequest {
    val command = JSONObject().apply {
      // Reuses the SetupWifi command name, but sends apn, user and pwd keys with no SSID, type or
      // dhcp key.
      put("command", "SetupWifi")
      put("apn", apn)
      put("user", user)
      put("pwd", pwd)
      put("backup_ip", backupIp)
      host?.let { put("Host", it) }
      port?.let { put("Port", it) }
      mqttHost?.let { put("MqttHost", it) }
      mqttPort?.let { put("MqttPort", it) }
      mqttIp?.let { put("MqttIp", it) }
    }
    // Six minutes converted to 360 seconds, the unit that UbiDeviceRequest.timeout is documented
    // to use.
    val timeout = TimeUnit.MINUTES.toSeconds(6)
    return UbiDeviceRequest(command, timeout)
  }

  fun setupEthernetStatic(
    ip: String,
    mask: String,
    gw: String,
    dns1: String,
    dns2: String?,
    backupIp: String,
    host: String? = null,
    port: Int? = null,
    mqttHost: String? = null,
    mqttPort: Int? = null,
    mqttIp: String? = null
  ): UbiDeviceRequest {
    val command = JSONObject().apply {
      put("command", "SetupEthernet")
      put("dhcp", 0)
      put("ip", ip)
      put("mask", mask)
      put("gw", gw)
      put("dns1", dns1)
      put("backup_ip", backupIp)
      dns2?.let { value ->
        value.takeIf { it.isNotEmpty() }?.let { put("dns2", it) }
      }
      host?.let { put("Host", it) }
      port?.let { put("Port", it) }
      mqttHost?.let { put("MqttHost", it) }
      mqttPort?.let { put("MqttPort", it) }
      mqttIp?.let { put("MqttIp", it) }
    }
    return UbiDeviceRequest(command)
  }

  fun setupEthernetDHCP(
    backupIp: String,
    host: String? = null,
    port: Int? = null,
    mqttHost: String? = null,
    mqttPort: Int? = null,
    mqttIp: String? = null
  ): UbiDeviceRequest {
    val command = JSONObject().apply {
      // With dhcp set to 1, no address fields are sent; only the backup IP and the optional server
      // keys follow.
      put("command", "SetupEthernet")
      put("dhcp", 1)
      put("backup_ip", backupIp)
      host?.let { put("Host", it) }
      port?.let { put("Port", it) }
      mqttHost?.let { put("MqttHost", it) }
      mqttPort?.let { put("MqttPort", it) }
      mqttIp?.let { put("MqttIp", it) }
    }
    return UbiDeviceRequest(command)
  }

  fun checkProtocol(): UbiDeviceRequest {
    val command = JSONObject().put("command", "CheckProtocol")
    // Three seconds, given directly in the request's timeout unit.
    val timeout = 3L
    return UbiDeviceRequest(command = command, timeout = timeout)
  }
}
