package com.melrorio.android.iotconsole.extensions.string

import android.content.Context
import android.util.Patterns
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.withStyle
import com.melrorio.android.iotconsole.R
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull
import org.json.JSONObject

/**
 * An absolute http or https URL with a host, e.g. "https://example.com/a?b=1"; anything else,
 * HTML text included, is not.
 */
fun String.isValidURL(): Boolean = this.toHttpUrlOrNull() != null

/**
 * A device field key: "field" followed by its number, e.g. "field3".
 */
fun String.isFieldKey(): Boolean = Regex("^field\\d+$").matches(this)

/**
 * A virtual field key: "vfield" followed by its number, e.g. "vfield3".
 */
fun String.isVirtualFieldKey(): Boolean = Regex("^vfield\\d+$").matches(this)

/**
 * The JSON object this text holds, or null when it is not one.
 */
fun String.asJSONObject(): JSONObject? {
    return try {
        JSONObject(this)
    } catch (e: Exception) {
        null
    }
}

/**
 * Dotted-quad IPv4 address, each part 0 to 255 without leading zeros, e.g. "192.168.1.1".
 */
fun String.isIPv4(): Boolean {
    val parts = this.split(".")
    if (parts.size != 4) return false
    return parts.all { part ->
        part.isNotEmpty() && part.length <= 3 && part.all { it in '0'..'9' } &&
                (part.length == 1 || part[0] != '0') && part.toInt() <= 255
    }
}

/**
 * IPv6 address in full or "::"-shortened form, with an optional IPv4 tail, e.g. "fe80::1" or
 * "::ffff:192.168.1.1".
 */
fun String.isIPv6(): Boolean {
    if (this.count { it == ':' } < 2) return false
    var address = this
    val lastColon = address.lastIndexOf(':')
    val tail = address.substring(lastColon + 1)
    if (tail.contains('.')) {
        // An IPv4 tail takes the place of the last two groups.
        if (!tail.isIPv4()) return false
        address = address.substring(0, lastColon + 1) + "0:0"
    }
    val halves = address.split("::")
    if (halves.size > 2) return false
    val groups = halves.map { if (it.isEmpty()) emptyList() else it.split(":") }
    val hexGroup = Regex("^[0-9a-fA-F]{1,4}$")
    if (groups.flatten().any { !hexGroup.matches(it) }) return false
    val count = groups.sumOf { it.size }
    return if (halves.size == 2) count < 8 else count == 8
}

val Char.isAscii: Boolean
    get() = this.code < 128

fun String.isValidEmail(): Boolean = Patterns.EMAIL_ADDRESS.matcher(this).matches()

/**
 * A unit typed by the user: one line, not blank, shorter than 20 characters (the same bound as a
 * field label).
 */
fun String.isValidCustomUnit(): Boolean =
    this.isNotBlank() && this.length < 20 && this.none { it == '\n' || it == '\r' }

/**
 * The string resource named by this key, or the key itself when there is none.
 */
fun String.asLocalizedString(context: Context): String {
    val id = context.resources.getIdentifier(this, "string", context.packageName)
    return if (id == 0) this else context.getString(id)
}

/**
 * The drawable named by this key, or the question mark when there is none.
 */
fun String.asNamedImage(context: Context): Int {
    val id = context.resources.getIdentifier(this, "drawable", context.packageName)
    return if (id == 0) R.drawable.questionmark else id
}

/**
 * Text with markdown emphasis: **bold**, *italic* or _italic_, and `code`. Markers without a
 * closing partner stay as they are.
 */
fun String.markdownToAttributed(): AnnotatedString {
    val source = this
    return buildAnnotatedString {
        var i = 0
        while (i < source.length) {
            val marker = when {
                source.startsWith("**", i) -> "**"
                source[i] == '*' || source[i] == '_' || source[i] == '`' -> source[i].toString()
                else -> null
            }
            val end = marker?.let { source.indexOf(it, i + it.length) } ?: -1
            if (marker != null && end > i + marker.length) {
                val style = when (marker) {
                    "**" -> SpanStyle(fontWeight = FontWeight.Bold)
                    "`" -> SpanStyle(fontFamily = FontFamily.Monospace)
                    else -> SpanStyle(fontStyle = FontStyle.Italic)
                }
                withStyle(style) { append(source.substring(i + marker.length, end)) }
                i = end + marker.length
            } else {
                append(source[i])
                i++
            }
        }
    }
}
