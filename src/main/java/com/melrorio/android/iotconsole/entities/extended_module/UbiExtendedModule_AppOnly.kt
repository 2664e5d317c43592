/*
 * Builds the web entry URLs and icons for extended modules. brewURLString appends query items to a
 * base string with Uri.Builder. brewURLStringWithDefaultSettings puts the session items from
 * defaultQueryItems in front of any extras. Those items are read from the auth, color scheme,
 * server and MQTT singletons at the moment of the call. defaultModules bakes those URLs into a
 * fixed module list per path key, entryWithDefaultParams rebuilds a module's entry and adds caller
 * parameters through OkHttp's HttpUrl builder, and IconView draws a module's icon_2 as a drawable,
 * a remote image or a short text taken from its label.
 */
package com.melrorio.android.iotconsole.entities.extended_module

import android.content.Context
import android.net.Uri
import androidx.compose.foundation.layout.size
import androidx.compose.material.Icon
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ColorFilter
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.melrorio.android.iotconsole.R
import com.melrorio.android.iotconsole.components.ubi_async_image.UbiExtendedAsyncImageView
import com.melrorio.android.iotconsole.entities.UbiServer
import com.melrorio.android.iotconsole.entities.account.computedTimezone
import com.melrorio.android.iotconsole.extensions.getUbiLangCode
import com.melrorio.android.iotconsole.extensions.string.asLocalizedString
import com.melrorio.android.iotconsole.extensions.string.isAscii
import com.melrorio.android.iotconsole.services.auth.UbiAuthService
import com.melrorio.android.iotconsole.services.color_scheme.ColorScheme
import com.melrorio.android.iotconsole.services.color_scheme.UbiColorScheme
import com.melrorio.android.iotconsole.services.mqtt.UbiMQTTClientService
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull

/**
 * Renders the icon for this module at the given size and tint. The same color is used for text
 * fallbacks, drawables and remote images, so callers change one value to recolor every case.
 */
@Composable
fun UbiExtendedModule.IconView(
    size: Dp = 25.dp,
    color: Color = colorResource(id = R.color.melroRioBlueColor)
) {
    // The context is needed to look up drawables by name at runtime instead of through
    // compile-time R ids.
    val context = LocalContext.current
    when (val icon = this.icon_2) {
        is UbiExtendedModule.Icon.BuiltIn -> {
            val text = this.localizedLabel
            // Takes at most two characters of the label for a text fallback: "Home" gives "Ho",
            // "H" gives "H", and an empty label gives "", which later selects the question mark
            // icon.
            val leadingCharacters = when {
                text.length >= 2 -> text.substring(0, 2)
                text.length == 1 -> text.substring(0, 1)
                else -> ""
            }
            // An empty built-in name means no drawable was named, so the icon is derived from the
            // label alone.
            when (icon.name) {
                "" -> {
                    // Both characters are shown only when every one passes isAscii.
                    if (leadingCharacters.isNotEmpty() && leadingCharacters.all { it.isAscii }) {
                        Text(text = leadingCharacters, color = color)
                    } else if (leadingCharacters.isNotEmpty()) {
                        // A label whose leading characters are not all ASCII, such as two CJK
                        // characters, is cut to its first character, likely because a wide glyph
                        // fills the icon area.
                        Text(text = leadingCharacters.substring(0, 1), color = color)
                    } else {
                        Icon(
                            painter = painterResource(id = R.drawable.questionmark),
                            contentDescription = null,
                            tint = color,
                            modifier = Modifier.size(size)
                        )
                    }
                }
                else -> {
                    // One reserved name maps directly to a bundled logo drawable without a runtime
                    // lookup. Any other name is resolved as a drawable resource name.
                    when (val resourceString = icon.name) {
                        "MelroRioLogo" -> {
                            Icon(
                                painter = painterResource(id = R.drawable.melrorio_logo),
                                contentDescription = null,
                                tint = color,
                                modifier = Modifier.size(size)
                            )
                        }
                        else -> {
                            // Resources.getIdentifier returns 0 when no drawable with that name
                            // exists in this package, which the next branch checks.
                            val imageId = context.resources.getIdentifier(
                                resourceString, "drawable", context.packageName
                            )
                            // An unknown built-in name falls back to the same label-based text or
                            // question mark as an empty name, so a bad name never leaves the slot
                            // blank.
                            if (imageId == 0) {
                                if (leadingCharacters.isNotEmpty() && leadingCharacters.all { it.isAscii }) {
                                    Text(text = leadingCharacters, color = color)
                                } else if (leadingCharacters.isNotEmpty()) {
                                    Text(text = leadingCharacters.substring(0, 1), color = color)
                                } else {
                                    Icon(
                                        painter = painterResource(id = R.drawable.questionmark),
                                        contentDescription = null,
                                        tint = color,
                                        modifier = Modifier.size(size)
                                    )
                                }
                            } else {
                                val painter = painterResource(id = imageId)
                                Icon(
                                    painter = painter,
                                    contentDescription = null,
                                    tint = color,
                                    modifier = Modifier.size(size)
                                )
                            }
                        }
                    }
                }
            }
        }
        is UbiExtendedModule.Icon.System -> {
            val resourceString = icon.name
            // System icons are resolved only by drawable name. A missing one shows the question
            // mark and never falls back to label text.
            val imageId = context.resources.getIdentifier(
                resourceString, "drawable", context.packageName
            )
            if (imageId == 0) {
                Icon(
                    painter = painterResource(id = R.drawable.questionmark),
                    contentDescription = null,
                    tint = color,
                    modifier = Modifier.size(size)
                )
            } else {
                val painter = painterResource(id = imageId)
                Icon(
                    painter = painter,
                    contentDescription = null,
                    tint = color,
                    modifier = Modifier.size(size)
                )
            }
        }
        is UbiExtendedModule.Icon.Remote -> {
            val url = icon.url
            // Remote icons are loaded asynchronously and are tinted through a color filter rather
            // than the Icon tint.
            UbiExtendedAsyncImageView(
                modifier = Modifier.size(size),
                url = url,
                colorFilter = ColorFilter.tint(color)
            )
        }
        else -> Unit
    }
}

/**
 * Rebuilds this module's entry with the default session query items and then appends each entry of
 * params. If the rebuilt string is not a URL that OkHttp accepts, the raw entry is returned
 * without any parameters.
 */
fun UbiExtendedModule.entryWithDefaultParams(context: Context, params: Map<String, String> = mapOf()): String {
    val urlString = UbiExtendedModule.brewURLStringWithDefaultSettings(context, this.entry)
    // toHttpUrlOrNull yields null for strings that are not valid http or https URLs, for example a
    // custom scheme.
    val url = urlString.toHttpUrlOrNull()?.newBuilder()
    if (url != null) {
        for ((key, value) in params) {
            if (value != null) {
                // addQueryParameter appends, so a key that is already present in the URL appears
                // twice instead of being replaced.
                url.addQueryParameter(key, value)
            }
        }
        return url.build().toString()
    } else {
        return this.entry
    }
}

/**
 * Builds the built-in module list for each path key. Every entry URL is computed now, so the
 * token, theme, language and endpoints are the ones current at this call and do not update later.
 */
fun UbiExtendedModule.Companion.defaultModules(context: Context): Map<String, List<UbiExtendedModule>> {
    val modules = mutableMapOf<String, List<UbiExtendedModule>>()
    // Map keys are the rawValue strings of UbiExtendedModulePathKey, so lookups must use the same
    // raw strings.
    modules[UbiExtendedModulePathKey.Home.rawValue] = listOf(
        UbiExtendedModule(
            id = "Home.1",
            label = "Home_Extend",
            localizedLabel = "Home_Extend".asLocalizedString(context),
            entry = brewURLStringWithDefaultSettings(context, "https://h5.iot-vendor.example/h5-payment/", listOf("methods" to "ubitest,paypal,wechat"))
        ),
        UbiExtendedModule(
            id = "Home.2",
            label = "Home_UbiH5Bridge",
            localizedLabel = "Home_UbiH5Bridge".asLocalizedString(context),
            entry = brewURLStringWithDefaultSettings(context, "https://h5.iot-vendor.example/bridge-test", listOf("action" to "ScanAndPushPage", "title" to "test", "url" to "https://h5.iot-vendor.example/bridge-test"))
        )
    )
    modules[UbiExtendedModulePathKey.Channel.rawValue] = listOf(
        UbiExtendedModule(
            id = "Channel.1",
            label = "Home_Extend",
            localizedLabel = "Home_Extend".asLocalizedString(context),
            entry = brewURLStringWithDefaultSettings(context, "https://h5.iot-vendor.example/simcard-renew")
        ),
        UbiExtendedModule(
            id = "Channel.2",
            label = "拓展测试",
            localizedLabel = "拓展测试".asLocalizedString(context),
            entry = brewURLStringWithDefaultSettings(context, "https://h5.iot-vendor.example/simcard-renew")
        )
    )
    modules[UbiExtendedModulePathKey.Gateway.rawValue] = listOf(
        UbiExtendedModule(
            id = "Gateway.1",
            label = "测试",
            localizedLabel = "测试".asLocalizedString(context),
            entry = brewURLStringWithDefaultSettings(context, "https://h5.iot-vendor.example/simcard-renew")
        )
    )
    modules[UbiExtendedModulePathKey.Group.rawValue] = listOf(
        UbiExtendedModule(
            id = "Group.1",
            label = "Group_Extend",
            localizedLabel = "Group_Extend".asLocalizedString(context),
            entry = brewURLStringWithDefaultSettings(context, "https://h5.iot-vendor.example/simcard-renew")
        )
    )
    // The SIMCard list is ordered by insertion, and its ids such as "SIMCard.1.5" only need to be
    // distinct within the list.
    modules[UbiExtendedModulePathKey.SIMCard.rawValue] = listOf(
        UbiExtendedModule(
            id = "SIMCard.1",
            label = "SIMCard_Renew",
            localizedLabel = "SIMCard_Renew".asLocalizedString(context),
            entry = brewURLStringWithDefaultSettings(context, "https://h5.iot-vendor.example/simcard-renew")
        ),
        UbiExtendedModule(
            id = "SIMCard.1.5",
            label = "Payment",
            localizedLabel = "Payment".asLocalizedString(context),
            entry = brewURLStringWithDefaultSettings(context, "https://h5.iot-vendor.example/h5-payment")
        ),
        UbiExtendedModule(
            id = "SIMCard.1.6",
            label = "Paypal",
            localizedLabel = "Paypal".asLocalizedString(context),
            entry = brewURLStringWithDefaultSettings(context, "https://h5.iot-vendor.example/paypal-test")
        ),
        UbiExtendedModule(
            id = "SIMCard.2",
            label = "SIMCardPage_Detail",
            localizedLabel = "SIMCardPage_Detail".asLocalizedString(context),
            entry = brewURLStringWithDefaultSettings(context, "https://www.example.com/")
        ),
        UbiExtendedModule(
            id = "SIMCard.3",
            label = "Slong for scroll test 1234567890",
            localizedLabel = "Slong for scroll test 1234567890".asLocalizedString(context),
            entry = brewURLStringWithDefaultSettings(context, "https://h5.iot-vendor.example/")
        )
    )
    return modules
}

/**
 * Collects the session parameters passed to every module page, in a fixed order. The first seven
 * keys are always present, using an empty string when the token or user id is missing. Timezone
 * and datetimeFormat are added only when they are available.
 */
fun UbiExtendedModule.Companion.defaultQueryItems(context: Context): List<Pair<String, String>> {
    val shared = UbiAuthService.shared()
    // A logged-out session still sends token_id, just with an empty value.
    val token = shared.token ?: ""
    val colorScheme = UbiColorScheme.singleton.currentColorScheme ?: ColorScheme.Light
    // Only the first, highest-priority locale of the configuration decides the language code.
    val locale = context.resources.configuration.locales[0]
    val language = locale.getUbiLangCode()
    val endpoint = UbiServer.current(context).endPoint
    val mqttEndpoint = UbiMQTTClientService.mqttEndpoint(context)
    val userId = shared.currentAccount.value?.userId ?: ""
    val items = mutableListOf<Pair<String, String>>()
    items.add(Pair("token_id", token))
    items.add(Pair("theme", colorScheme.asUbiKey))
    items.add(Pair("platform", "android"))
    items.add(Pair("language", language))
    items.add(Pair("endpoint", endpoint))
    items.add(Pair("mqttEndpoint", mqttEndpoint))
    items.add(Pair("userId", userId))

    // add timezone
    val account = shared.currentAccount.value
    // An account without a computed timezone, or one that formats to an empty string, produces no
    // timezone parameter at all.
    val timezoneStr = account?.computedTimezone?.toTimeZoneString() ?: ""
    if (timezoneStr.isNotEmpty()) {
        items.add(Pair("timezone", timezoneStr))
    }

    // add date time format
    val preferences = shared.accountPreferences.value
    // Preferences may not be loaded yet, in which case datetimeFormat is simply omitted.
    val datetimeFormat = preferences?.datetimeFormat
    if (datetimeFormat != null) {
        items.add(Pair("datetimeFormat", datetimeFormat.string))
    }

    return items
}

/**
 * Default items come first and caller items follow, so for a base with no query, ("action", "x")
 * ends up after userId and any optional timezone or format items in the final URL.
 */
private fun UbiExtendedModule.Companion.brewURLStringWithDefaultSettings(context: Context, base: String, queryItems: List<Pair<String, String>> = listOf()): String {
    return brewURLString(base, UbiExtendedModule.defaultQueryItems(context) + queryItems)
}

private fun UbiExtendedModule.Companion.brewURLString(base: String, queryItems: List<Pair<String, String>> = listOf()): String {
    val uri = Uri.parse(base)
    // buildUpon keeps any query already in base, and appendQueryParameter encodes each key and
    // value and adds it after the existing ones.
    val builder = uri.buildUpon()
    for ((k, v) in queryItems) {
        builder.appendQueryParameter(k, v)
    }
    val result = builder.build().toString()
    // An empty built string is replaced with a fixed fallback URL, so callers never receive an
    // empty entry.
    return if (result.isEmpty()) {
        "https://api.iot-vendor.example/404"
    } else {
        result
    }
}
