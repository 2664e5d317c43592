package com.melrorio.android.iotconsole.services.network

import android.content.Context
import android.net.ConnectivityManager
import android.net.ConnectivityManager.NetworkCallback
import android.net.Network
import android.net.NetworkCapabilities
import android.net.NetworkRequest
import android.net.wifi.SupplicantState
import android.net.wifi.WifiManager
import android.net.wifi.WifiNetworkSpecifier
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.melrorio.android.iotconsole.extensions.withTimeout
import com.melrorio.android.iotconsole.services.UbiInjectService
import com.melrorio.android.iotconsole.services.error.UbiError
import com.melrorio.android.iotconsole.services.location.UbiLocationService
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/*
 UbiNetworkService is a singleton class that manages network connectivity and Wi-Fi connections.
 It provides methods for monitoring network availability, retrieving the current Wi-Fi SSID,
 and connecting to a specified Wi-Fi network.
 */
class UbiNetworkService private constructor(context: Context) {

    /**
     * The value is false until the first onAvailable. Any single onLost sets it false, even while
     * another matching network is still up.
     */
    private val _networkState = MutableStateFlow(false)
    val networkState: StateFlow<Boolean> = _networkState.asStateFlow()

    // The request callback of the latest join, kept registered while that join holds the network.
    private var joinCallback: NetworkCallback? = null

    private val connectivityManager: ConnectivityManager =
        context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
    private val networkCallback = object : NetworkCallback() {
        override fun onAvailable(network: Network) {
            super.onAvailable(network)
            updateNetworkState(true)
        }

        override fun onLost(network: Network) {
            super.onLost(network)
            updateNetworkState(false)
        }
    }

    init {
        try {
            // The transport types are alternatives, so Wi-Fi or cellular with internet both match.
            // If registration fails, networkState stays false.
            connectivityManager.registerNetworkCallback(
                NetworkRequest.Builder()
                    .addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
                    .addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
                    .addTransportType(NetworkCapabilities.TRANSPORT_CELLULAR)
                    .build(),
                networkCallback
            )
        } catch (_: RuntimeException) {
            // Registration failures are ignored
        }
    }

    /*
      Unregisters the network callback to stop monitoring network changes.
      @note This method should be called when the service is no longer needed to free up resources.
     */
    fun unregisterNetworkCallback() {
        // Android throws IllegalArgumentException if the callback is not registered, which happens
        // when registration in init failed or this is called a second time.
        connectivityManager.unregisterNetworkCallback(networkCallback)
    }

    /*
      Retrieves the SSID of the currently connected Wi-Fi network.
      @return The SSID string.
      @throws UbiError.RequestPermissionFailed If location permission is not granted or SSID is unavailable.
     */
    val currentWiFiSSID: String get() {
        if (!requestPermission()) {
            throw UbiError.RequestPermissionFailed
        }

        // Attempt to fetch the current network information
        return fetchCurrentNetworkInfo() ?: throw UbiError.RequestPermissionFailed
    }

    /*
      Fetches the current network information, particularly the SSID of the connected Wi-Fi network.
      @return The SSID string or null if unavailable.
     */
    private fun fetchCurrentNetworkInfo(): String? {
        // The cast throws if no context is stored under this key.
        val applicationContext = UbiInjectService.dict[Pair("applicationContext", Context::class)] as Context
        val wifiManager = applicationContext.applicationContext.getSystemService(Context.WIFI_SERVICE) as WifiManager
        val wifiInfo = wifiManager.connectionInfo

        // An SSID is returned only once the supplicant has finished associating, so a join still
        // in progress gives null.
        return if (wifiInfo != null && wifiInfo.supplicantState == SupplicantState.COMPLETED) {
            // The quotes that Android puts around the SSID are stripped. The "<unknown ssid>"
            // placeholder, which is returned when location access is missing, becomes null, and
            // the caller then throws RequestPermissionFailed.
            wifiInfo.ssid?.replace("\"", "")?.takeIf { it != "<unknown ssid>" }
        } else {
            null
        }
    }

    companion object {
        private var instance: UbiNetworkService? = null

        fun getInstance(context: Context): UbiNetworkService {
            // Only the first caller's context is used, and contexts passed later are ignored.
            return instance ?: synchronized(this) {
                instance ?: UbiNetworkService(context).also { instance = it }
            }
        }

        private var locationManager: UbiLocationService = UbiLocationService.getInstance()
    }

    /*
      Requests permission for accessing network information.
      @return True if permission is granted, false otherwise.
     */
    private fun requestPermission(): Boolean {
        return locationManager.requestAuthorization()
    }

    /*
      Connects to a specified Wi-Fi network.
      @param ssid The SSID of the Wi-Fi network to connect to.
      @throws UbiError.UnableToJoinAP If the connection fails or times out.
     */
    suspend fun connect(ssid: String) {
        val specifier = WifiNetworkSpecifier.Builder()
            .setSsid(ssid)
            .build()
        val request = NetworkRequest.Builder()
            .addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
            .setNetworkSpecifier(specifier)
            .build()

        val applicationContext = UbiInjectService.dict[Pair("applicationContext", Context::class)] as Context
        val manager = applicationContext.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager

        // 0 = pending, 1 = connected, 2 = lost or unavailable
        var network by mutableStateOf(0)
        val networkCallback = object : NetworkCallback() {
            override fun onAvailable(aNetwork: Network) {
                super.onAvailable(aNetwork)
                network = 1
                // Binding sends all of this process's traffic over the joined Wi-Fi network, even
                // if that network has no internet access.
                manager.bindProcessToNetwork(aNetwork)
            }

            override fun onUnavailable() {
                super.onUnavailable()
                network = 2
            }

            // A loss after success is not reported here, because the loop has already returned by
            // then.
            override fun onLost(aNetwork: Network) {
                network = 2
            }
        }

        // The specifier limits the request to the given SSID, and the outcome arrives only through
        // the callback states below.
        joinCallback?.let { manager.unregisterNetworkCallback(it) }
        joinCallback = networkCallback
        manager.requestNetwork(request, networkCallback)

        val flagDuration = 60_000L
        var timeoutTime = System.currentTimeMillis()
        timeoutTime += flagDuration

        // The loop polls once a second and the first check comes after one second, so success is
        // seen up to a second late. The wall-clock check throws "Timeout" once 60,000 ms have
        // passed since the request was made.
        try {
            withTimeout(flagDuration) {
                delay(1_000)
                while (true) {
                    if (network == 1) {
                        return@withTimeout
                    } else if (network == 2) {
                        throw UbiError.UnableToJoinAP("onLost")
                    } else if (System.currentTimeMillis() >= timeoutTime) {
                        throw UbiError.UnableToJoinAP("Timeout")
                    }
                    delay(1_000)
                }
            }
        } catch (e: Throwable) {
            if (joinCallback === networkCallback) {
                manager.unregisterNetworkCallback(networkCallback)
                joinCallback = null
            }
            throw e
        }
    }

    /*
      Updates the network state based on connectivity status.
      @param isConnected True if connected, false otherwise.
     */
    private fun updateNetworkState(isConnected: Boolean) {
        _networkState.value = isConnected
    }
}
