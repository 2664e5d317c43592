/*
 * Describes the backend regions the app can sign in to and the addresses each one uses. A fixed
 * set of regional servers lives in the companion object, and a custom server can be built from a
 * user-supplied endpoint. The chosen key, plus the endpoint for a custom server, goes to local
 * storage through save(), and current() reads it back on the next lookup. Each instance turns its
 * hosts into web page, service, support and MQTT addresses and decides which features the region
 * offers.
 */
package com.melrorio.android.iotconsole.entities

import android.content.Context
import android.net.Uri
import com.melrorio.android.iotconsole.R
import com.melrorio.android.iotconsole.services.UbiLocalStorageService
import com.melrorio.android.iotconsole.services.error.UbiError
import com.melrorio.android.iotconsole.services.remote.UbiRemoteService
import com.melrorio.android.iotconsole.services.remote.utils.checkServerConnectivity
import com.melrorio.android.iotconsole.services.remote.utils.getIPCountry
import java.net.URL

/**
 * One server region as a value type, so equals compares all twelve fields; isRegionChina relies on
 * that. label is either a string resource id or a literal string, and description() resolves both.
 */
data class UbiServer(
    val key: String,
    val label: Any,             // Int/String
    val endPoint: String,
    val endPointLabel: String,
    val webPrivacy: String,
    val webServiceTerms: String,
    val webCreditTerms: String,
    val webRegister: String,
    val webForgot: String,
    val webPortal: String,
    val webConsole: String,
    val webH5: String
) {


    /**
     * Two host families: the CN constants are used only by China, and every other predefined
     * region and the custom server use the COM constants.
     */
    companion object {
        private const val WebPortalCN = "https://www.iot-cn.example"
        private const val WebPortalCOM = "https://www.iot-global.example"

        /**
         * Public, unlike its siblings, because makeDeleteAccountUrl compares endPoint against it
         * to choose the CN or COM delete-account page.
         */
        const val WebEndPointCN = "https://api-cdn.iot-cn.example"
        private const val WebEndPointCOM = "https://api-cdn.iot-global.example"

        private const val WebConsoleCN = "https://console.iot-cn.example"
        private const val WebConsoleCOM = "https://console.iot-global.example"

        private const val WebPrivacyCN = "https://www.iot-cn.example/privacy-agreement/?platform=android"
        private const val WebPrivacyCOM = "https://www.iot-global.example/privacy/"

        private const val WebServiceTermsCN = "https://www.iot-cn.example/privacy/?platform=android"
        private const val WebServiceTermsCOM = "https://www.iot-global.example/terms/?platform=android"

        private const val WebCreditTermsCN = "https://www.iot-cn.example/topup-agreement/?platform=android"
        private const val WebCreditTermsCOM = "https://www.iot-global.example/topup-agreement/?platform=android"

        private const val WebRegisterCN = "https://console.iot-cn.example/register/?platform=android"
        private const val WebRegisterCOM = "https://console.iot-global.example/register/"

        private const val WebForgotCN = "https://console.iot-cn.example/register/forget-password.html?platform=android"
        private const val WebForgotCOM = "https://console.iot-global.example/register/forget-password.html"

        private const val WebH5CN = "https://app-ext.iot-cn.example/h5"
        private const val WebH5COM = "https://app-ext.iot-global.example/h5"


        /**
         * Key stored for a user-defined server. current(), isRegionCustom() and save() all test
         * for it, so it must not match any predefined key.
         */
        const val SERVER_CUSTOM_KEY = "custom"

        private val China = UbiServer(
            key = "cn",
            label = "中国",
            endPoint = WebEndPointCN,
            endPointLabel = "iot-cn.example",
            webPrivacy = WebPrivacyCN,
            webServiceTerms = WebServiceTermsCN,
            webCreditTerms = WebCreditTermsCN,
            webRegister = WebRegisterCN,
            webForgot = WebForgotCN,
            webPortal = WebPortalCN,
            webConsole = WebConsoleCN,
            webH5 = WebH5CN
        )

        private val UnitedStates = UbiServer(
            key = "us",
            label = "United States",
            endPoint = WebEndPointCOM,
            endPointLabel = "iot-global.example",
            webPrivacy = WebPrivacyCOM,
            webServiceTerms = WebServiceTermsCOM,
            webCreditTerms = WebCreditTermsCOM,
            webRegister = WebRegisterCOM,
            webForgot = WebForgotCOM,
            webPortal = WebPortalCOM,
            webConsole = WebConsoleCOM,
            webH5 = WebH5COM
        )

        private val UnitedKingdom = UbiServer(
            key = "uk",
            label = "United Kingdom",
            endPoint = WebEndPointCOM,
            endPointLabel = "iot-global.example",
            webPrivacy = WebPrivacyCOM,
            webServiceTerms = WebServiceTermsCOM,
            webCreditTerms = WebCreditTermsCOM,
            webRegister = WebRegisterCOM,
            webForgot = WebForgotCOM,
            webPortal = WebPortalCOM,
            webConsole = WebConsoleCOM,
            webH5 = WebH5COM
        )

        private val Japan = UbiServer(
            key = "jp",
            label = "日本",
            endPoint = WebEndPointCOM,
            endPointLabel = "iot-global.example",
            webPrivacy = WebPrivacyCOM,
            webServiceTerms = WebServiceTermsCOM,
            webCreditTerms = WebCreditTermsCOM,
            webRegister = WebRegisterCOM,
            webForgot = WebForgotCOM,
            webPortal = WebPortalCOM,
            webConsole = WebConsoleCOM,
            webH5 = WebH5COM
        )

        private val Korean = UbiServer(
            key = "kr",
            label = "대한민국",
            endPoint = WebEndPointCOM,
            endPointLabel = "iot-global.example",
            webPrivacy = WebPrivacyCOM,
            webServiceTerms = WebServiceTermsCOM,
            webCreditTerms = WebCreditTermsCOM,
            webRegister = WebRegisterCOM,
            webForgot = WebForgotCOM,
            webPortal = WebPortalCOM,
            webConsole = WebConsoleCOM,
            webH5 = WebH5COM
        )

        private val HongKong = UbiServer(
            key = "hk",
            label = "香港",
            endPoint = WebEndPointCOM,
            endPointLabel = "iot-global.example",
            webPrivacy = WebPrivacyCOM,
            webServiceTerms = WebServiceTermsCOM,
            webCreditTerms = WebCreditTermsCOM,
            webRegister = WebRegisterCOM,
            webForgot = WebForgotCOM,
            webPortal = WebPortalCOM,
            webConsole = WebConsoleCOM,
            webH5 = WebH5COM
        )

        private val Taiwan = UbiServer(
            key = "tw",
            label = "台灣",
            endPoint = WebEndPointCOM,
            endPointLabel = "iot-global.example",
            webPrivacy = WebPrivacyCOM,
            webServiceTerms = WebServiceTermsCOM,
            webCreditTerms = WebCreditTermsCOM,
            webRegister = WebRegisterCOM,
            webForgot = WebForgotCOM,
            webPortal = WebPortalCOM,
            webConsole = WebConsoleCOM,
            webH5 = WebH5COM
        )
        /**
         * Its label is a resource id rather than text, so callers must go through
         * description(context) to get a displayable name.
         */
        private val Others = UbiServer(
            key = "etc",
            label = R.string.Login_Regions_Others,
            endPoint = WebEndPointCOM,
            endPointLabel = "iot-global.example",
            webPrivacy = WebPrivacyCOM,
            webServiceTerms = WebServiceTermsCOM,
            webCreditTerms = WebCreditTermsCOM,
            webRegister = WebRegisterCOM,
            webForgot = WebForgotCOM,
            webPortal = WebPortalCOM,
            webConsole = WebConsoleCOM,
            webH5 = WebH5COM
        )

        /**
         * Order matters: find in current() returns the first key match, and uniqueEndpointServers
         * keeps the first server for each endpoint.
         */
        private val AllServers = listOf(
            UnitedKingdom, // default server
            UnitedStates,
            China,
            HongKong,
            Taiwan,
            Japan,
            Korean,
            Others,
        )

        /**
         * Maps the stored key to a server; any other stored value, or none, falls back to United
         * Kingdom. For example, a stored "custom" with no stored endpoint also yields United
         * Kingdom.
         */
        fun current(context: Context): UbiServer {

            val key = UbiLocalStorageService.singleton.getString(UbiLocalStorageService.LocalStorageKey.SERVER)
            key?.also {
                // A predefined key wins before the custom check, so a stored "jp" returns Japan
                // without reading the custom endpoint.
                allServers.find { it.key == key }?.also { return it }

                val customEndPoint = serverCustomEndpoint
                // The custom server is rebuilt on every call, so its labels follow the context's
                // current locale.
                if (key == SERVER_CUSTOM_KEY && customEndPoint != null) {
                    return custom(context, customEndPoint)
                }
            }
            return unitedKingdom
        }

        val china get() = China

        val unitedStates get() = UnitedStates

        val unitedKingdom get() = UnitedKingdom

        val hongKong get() = HongKong

        val allServers get() = AllServers

        /**
         * Written by save() only when the saved server is custom; it is left in storage when a
         * predefined server is saved later.
         */
        val serverCustomEndpoint: String?
            get() = UbiLocalStorageService.singleton.getString(UbiLocalStorageService.LocalStorageKey.SERVER_CUSTOM_ENDPOINT)

        /**
         * Not part of allServers; its labels are resolved to String immediately, while its web
         * pages reuse the COM addresses.
         */
        fun custom(context: Context, endPoint: String) =
            UbiServer(
                key = SERVER_CUSTOM_KEY,
                label = context.getString(R.string.Login_Regions_Custom),
                endPoint = endPoint,
                endPointLabel = context.getString(R.string.Login_Regions_Custom),
                webPrivacy = WebPrivacyCOM,
                webServiceTerms = WebServiceTermsCOM,
                webCreditTerms = WebCreditTermsCOM,
                webRegister = WebRegisterCOM,
                webForgot = WebForgotCOM,
                webPortal = WebPortalCOM,
                webConsole = WebConsoleCOM,
                webH5 = WebH5COM
            )

        /**
         * Keeps the first server per endpoint, so with the current list it yields United Kingdom
         * (COM) then China (CN).
         */
        val uniqueEndpointServers get() = AllServers.distinctBy { it.endPoint }

        /**
         * The token is appended after the '#', so it ends up in the fragment's own query rather
         * than in the URL query.
         */
        fun webDeleteAccountCOM(token: String) = "https://console.iot-global.example/?mode=simplify&login_type=token&login_force=true#/settings?type=safety" + "&token_id=$token"

        fun webDeleteAccountCN(token: String) = "https://console.iot-cn.example/?mode=simplify&login_type=token&login_force=true#/settings?type=safety" + "&token_id=$token"
    }


    /**
     * Structural equality, so a server is China only if all twelve fields match that instance.
     */
    fun isRegionChina() = this == China


    fun isRegionCustom(): Boolean {
        return (key == SERVER_CUSTOM_KEY)
    }


    private fun parseHost(url: String): String {

        val u = URL(url)
        val protocol = u.protocol
        val host = u.host
        val port = u.port.let { if (it != -1) it else null }

        return port?.let { "$protocol://$host:$port" } ?: "$protocol://$host"
    }


    /**
     * Derived from webPrivacy rather than webPortal; for the predefined servers both give the same
     * host.
     */
    private val portal get() = parseHost(webPrivacy)

    private val console get() = parseHost(webRegister)

    fun makePortalUrl(theme: String = "", lang: String = "", token: String? = null) =
        makeOpenServiceUrl(
            portal,
            token,
            listOf(
                Pair("lang", lang),
                Pair("theme", theme),
                Pair("platform", "app"),
                Pair("os", "android")
            )
        )


    /**
     * Adds params in their given order and then token_id when a token is given; any query already
     * in urlString is kept. Uri.Builder encodes each value, and empty values are still added, e.g.
     * "/app-h5?lang=en&theme=&platform=app&os=android&token_id=abc".
     */
    private fun makeOpenServiceUrl(urlString: String, token: String? = null, params: List<Pair<String, String>> = emptyList()): String {
        val queries = mutableListOf<Pair<String, String>>().also {
            it.addAll(params)
            if (token != null) {
                it.add(Pair("token_id", token))
            }
        }

        val uri = Uri.parse(urlString)
        val url = uri.buildUpon().also {
            queries.forEach { query ->
                it?.appendQueryParameter(query.first, query.second)
            }
        }.build()?.toString()

        // Falls back to the server's API endpoint if building yields null.
        return (url ?: endPoint)
    }

    /**
     * China uses the /app-h5-products page and every other server uses /app-h5; both share the
     * same query parameters.
     */
    fun makeNewsUrl(theme: String = "", lang: String = "", token: String? = null) =
        if (isRegionChina())
            makeOpenServiceUrl(
                portal + "/app-h5-products",
                token,
                listOf(
                    Pair("lang", lang),
                    Pair("theme", theme),
                    Pair("platform", "app"),
                    Pair("os", "android")
                )
            )
        else
            makeOpenServiceUrl(
                portal + "/app-h5",
                token,
                listOf(
                    Pair("lang", lang),
                    Pair("theme", theme),
                    Pair("platform", "app"),
                    Pair("os", "android")
                )
            )

    /**
     * China uses /app-h5-help and every other server uses /app-h5-faq on the portal host.
     */
    fun makeHelpUrl(theme: String = "", lang: String = "", token: String? = null) =
        if (isRegionChina())
            makeOpenServiceUrl(
                portal + "/app-h5-help",
                token,
                listOf(
                    Pair("lang", lang),
                    Pair("theme", theme),
                    Pair("platform", "app"),
                    Pair("os", "android")
                )
            )
        else
            makeOpenServiceUrl(
                portal + "/app-h5-faq",
                token,
                listOf(
                    Pair("lang", lang),
                    Pair("theme", theme),
                    Pair("platform", "app"),
                    Pair("os", "android")
                )
            )

    /**
     * The null token is replaced with "", so token_id is always appended, with an empty value when
     * there is no token.
     */
    fun makeTicketsUrl(theme: String = "", lang: String = "", token: String? = null) =
        makeOpenServiceUrl(
            console + "/tickets/index.php",
            token ?: "",
            listOf(
                Pair("lang", lang),
                Pair("theme", theme),
                Pair("platform", "app"),
                Pair("os", "android")
            )
        )

    /**
     * Built by plain string concatenation instead of Uri.Builder, so path and token are inserted
     * exactly as passed.
     */
    fun makeServiceUrl(path: String, token: String? = null): String {
        return if (token != null) "$endPoint/$path?token_id=$token" else "$endPoint/$path"
    }

    /**
     * Rooted at the API endpoint rather than the portal, so a custom server points this page at
     * its own host.
     */
    fun makeTawkUrl(theme: String = "", lang: String = "", token: String? = null) =
        makeOpenServiceUrl(
            "$endPoint/app/tawk/app-chat.php",
            token,
            listOf(
                Pair("lang", lang),
                Pair("theme", theme),
                Pair("platform", "app"),
                Pair("os", "android")
            )
        )

    /**
     * @throws java.net.MalformedURLException
     */
    fun makeDeleteAccountUrl(token: String): URL = if (endPoint == WebEndPointCN) URL(webDeleteAccountCN(token)) else URL(webDeleteAccountCOM(token))

    /**
     * ip <--> country
     */
    fun ping(context: Context): String? {
        // Looks up the country for this server through the remote service; the result may be null.
        return UbiRemoteService.singleton.getIPCountry(context, this)
    }

    /**
     * Call before relying on current(): only this method writes the keys that current() reads.
     */
    fun save() {
        UbiLocalStorageService.singleton.set(key, UbiLocalStorageService.LocalStorageKey.SERVER)
        if (isRegionCustom())
            UbiLocalStorageService.singleton.set(endPoint, UbiLocalStorageService.LocalStorageKey.SERVER_CUSTOM_ENDPOINT)
    }


    fun description(context: Context): String {
        val description = if (label is Int) context.getString(label) else if (label is String) label else ""

        return if (isRegionCustom()) ("$description: $endPoint") else description
    }

    /**
     * Chosen by region alone, so a custom server gets the global list.
     */
    val faqListEndpoint get() = 	if (isRegionChina()) "https://www.iot-cn.example/app-h5-faq-list/" else "https://www.iot-global.example/app-h5-faq-list/"

    /**
     * Feature flags derived only from the region. A custom server counts as non-China, so flags
     * that exclude only China stay true for it.
     */
    val isSupportWechat get() = (isRegionChina())

    val isSupportWhatsApp get() =  !isRegionChina()

    val isSupportLine get() = false

    /**
     * Both China and custom servers are excluded here and in the next flag.
     */
    val isSupportAlexa get() = !(isRegionChina() || isRegionCustom())

    val isSupportGoogleHome get() = !(isRegionChina() || isRegionCustom())

    /**
     * Only a custom server loses top-up; China and every other predefined region keep it.
     */
    fun isSupportTopUp() = !isRegionCustom()

    fun isSupportBindingMobile() = isRegionChina()

    val isSupportBindingEmail get() = true

    /**
     * Any exception from the connectivity check is replaced with UbiError.NoAvailableNetwork, so
     * callers see only that error and not the original cause.
     */
    fun checkConnectivity(context: Context) =
        try {
            UbiRemoteService.singleton.checkServerConnectivity(context)
        }
        catch (e: Exception) {
            throw UbiError.NoAvailableNetwork
        }

    /**
     * Secure WebSocket MQTT address by region; a custom server gets the global broker, not one
     * derived from its endpoint.
     */
    val mqttWSTLSEndpoint: String get() =
        if (isRegionChina()) "wss://mqtt.iot-cn.example:8084/mqtt" else "wss://mqtt.iot-global.example:8084/mqtt"
}
