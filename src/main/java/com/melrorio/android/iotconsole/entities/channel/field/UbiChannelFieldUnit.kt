/*
 * Describes a unit of a channel field by its code string and turns it into things the UI can show:
 * a label, an icon resource, a category, formatted values, an air-quality rank and a remark. The
 * label, value conversion and sensor-profile lookup all read the signed-in account's preferences
 * or product table from UbiAuthService when called, so their results follow the current account
 * state. A custom unit (isCustom) skips the code tables and uses its raw code as its label. Values
 * reach the screen through transformValue, then transformAndFormatValue's formatting, and user
 * input goes back through reverseTransformedValue.
 */
package com.melrorio.android.iotconsole.entities.channel.field

import android.content.Context
import androidx.compose.foundation.text.BasicText
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.SpanStyle
import androidx.core.content.ContextCompat
import com.melrorio.android.iotconsole.R
import com.melrorio.android.iotconsole.entities.account.UbiAccountPreferences
import com.melrorio.android.iotconsole.entities.channel.UbiChannelMetadataKey
import com.melrorio.android.iotconsole.entities.product_table.UbiSensorProfile
import com.melrorio.android.iotconsole.extensions.celsiusToFahrenheit
import com.melrorio.android.iotconsole.extensions.fahrenheitToCelsius
import com.melrorio.android.iotconsole.extensions.feetToMeters
import com.melrorio.android.iotconsole.extensions.metersToFeet
import com.melrorio.android.iotconsole.extensions.scaled
import com.melrorio.android.iotconsole.services.UbiInjectService
import com.melrorio.android.iotconsole.services.auth.UbiAuthService
import java.text.DecimalFormatSymbols

/**
 * Equality and hashing use only u and isCustom, so two units with different aliases or
 * descriptions still compare equal.
 */
data class UbiChannelFieldUnit(val u: String? = "", var alias: String = "", val isCustom: Boolean = false) {
    companion object {
        /**
         * empty has code "", so equals treats it as equal to any other unit with an empty code.
         */
        val empty = UbiChannelFieldUnit()
        /**
         * A new list is built on every read; isLeakDetectionStateLike checks membership in it.
         */
        val uListOfLeakDetectionState: List<String>
            get() = listOf(
                "80"
            )
    }

    // Label captured once at construction time
    val description: String = label

    /**
     * Requires the exact same runtime class, then compares u and isCustom, except that two empty
     * codes match whatever isCustom is.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (javaClass != other?.javaClass) return false

        other as UbiChannelFieldUnit

        // Two units whose codes are both empty are equal even if isCustom differs.
        if (u == "" && other.u == "") return true

        return u == other.u
                && isCustom == other.isCustom
    }

    override fun hashCode(): Int {
        var result = u?.hashCode() ?: 0
        // Leaves isCustom out of the hash for null or empty codes, so empty codes that equals
        // treats as equal also hash alike; a null code always hashes to 0.
        if (u.isNullOrEmpty()) return result
        result = 31 * result + isCustom.hashCode()
        return result
    }

    /**
     * Groups unit codes so that the is...Unit checks and the label fallback can test for a whole
     * family of codes at once.
     */
    enum class Category {
        Unclassified,
        TempScale,
        Humidity,
        Light,
        Volta,
        Signal,
        Boolean,
        Length
    }

    /**
     * Custom units are always Unclassified, and so is any code missing from these lists. For
     * example, "81" maps to Length and "999" to Unclassified.
     */
    private val category: Category
        get() {
            return when {
                isCustom -> Category.Unclassified
                else -> when (u) {
                    "1", "12", "14", "15", "41", "51", "56", "513" -> Category.TempScale
                    "3", "57", "10", "13", "52", "514" -> Category.Humidity
                    "4", "23" -> Category.Light
                    "5", "61" -> Category.Volta
                    "6", "11" -> Category.Signal
                    "30", "60", "80", "601", "602", "603", "604", "610", "611", "661", "662" -> Category.Boolean
                    "81", "82" -> Category.Length
                    else -> Category.Unclassified
                }
            }
        }

    /**
     * Checked in this order: for a custom unit, the raw code (or "" if null); then a non-empty
     * alias; then the fixed table below; then the temperature or length setting; and finally "".
     * For example, code "12" with no alias is not in the table, so it shows "℃" or "℉" depending
     * on the account's temperature scale.
     */
    val label: String
        get() {
            if (isCustom) return u ?: ""

            if (alias.isNotEmpty()) return alias

            // These defaults apply when there are no account preferences, so temperature falls
            // back to "℃" and length to "m".
            var tempScale: UbiAccountPreferences.TempScale = UbiAccountPreferences.TempScale.Celsius
            var lengthUnit: UbiAccountPreferences.LengthUnit = UbiAccountPreferences.LengthUnit.Meter
            UbiAuthService.shared().accountPreferences.value?.also {
                tempScale = it.tempScale
                lengthUnit = it.lengthUnit
            }

            // Fixed labels per unit code; null falls back to the temperature or length setting
            val individualLabel = when (u) {
                "10" -> "%"
                "11" -> "dbm"
                "57" -> "%"
                "58" -> "uS/cm"
                "72" -> "ppm"
                "73" -> "%VOL"
                "3" -> "%"
                "4" -> "lx"
                "5" -> "V"
                "6" -> "dbm"
                "13" -> "%"
                "21" -> "m/s"
                "23" -> "lx"
                "31" -> "dB"
                "61" -> "V"
                "62" -> "A"
                "63" -> "W"
                "64" -> "Wh"
                "65" -> "s"
                "66" -> "mA"
                "67" -> "°"
                "68" -> "Hz"
                "640" -> "V"
                "641" -> "A"
                "642" -> "W"
                "643" -> "W/H"
                "644" -> "V"
                "645" -> "A"
                "646" -> "W"
                "647" -> "W/H"
                "52" -> "%"
                "53" -> "mg/kg"
                "54" -> "mg/kg"
                "55" -> "mg/kg"
                "101" -> "KPa"
                "102" -> "ppb"
                "103" -> "ppm"
                "104" -> "ug/m³"
                "105" -> "ug/m³"
                "106" -> "ug/m³"
                "107" -> "ppm"
                "108" -> "ug/m³"
                "510", "511" -> "ppm"
                "514" -> "%"
                "515" -> "KPa"
                "516" -> "W/m"
                "517" -> "°"
                "518" -> "mm"
                "620", "621" -> ""
                "622" -> "ms"
                "623" -> "ms"
                "624" -> "g"
                "625", "626" -> ""
                "627" -> "%"
                else -> null
            }

            // Codes mapped to "" in the table still return here, so they never reach the fallback
            // below.
            if (individualLabel != null) return individualLabel

            return when {
                isTempScaleUnit -> if (tempScale == UbiAccountPreferences.TempScale.Celsius) "℃" else "℉"
                isLengthUnit -> if (lengthUnit == UbiAccountPreferences.LengthUnit.Meter) "m" else "ft"
                else -> ""
            }
        }

    /**
     * Builds a drawable name from the code and looks it up by name. For example, code "63" looks
     * for "u_63", and a null or empty code looks for "u_default". The application context must be
     * registered in UbiInjectService.dict under this key as a Context.
     */
    fun getIcon(): Int {
        val context = UbiInjectService.dict[Pair("applicationContext", Context::class)] as Context

        val name = "u_" + if (u.isNullOrEmpty()) "default" else u

        val drawable = try {
            context.resources.getIdentifier(name, "drawable", context.packageName)
        } catch (e: Exception) {
            0
        }

        // getIdentifier returns 0 when no drawable has that name, so 0 here means try the default
        // icon next.
        if (drawable != 0) return drawable

        val default = try {
            context.resources.getIdentifier("u_default", "drawable", context.packageName)
        } catch (e: Exception) {
            0
        }

        // Returns 0 when neither the code's drawable nor "u_default" exists, so callers must
        // handle 0.
        if (default != 0) return default

        return 0
    }

    val isBooleanUnit: Boolean
        get() = when {
            isCustom -> false
            else -> category == Category.Boolean
        }

    val isTempScaleUnit: Boolean
        get() = when {
            isCustom -> false
            else -> category == Category.TempScale
        }

    val isHumidityUnit: Boolean
        get() = when {
            isCustom -> false
            else -> category == Category.Humidity
        }

    val isLengthUnit: Boolean
        get() = when {
            isCustom -> false
            else -> category == Category.Length
        }

    /**
     * Only codes "625" and "626" are excluded, and isCustom is not checked.
     */
    val allowScale: Boolean
        get() = u != "625" && u != "626"

    /**
     * Covers the Boolean codes that transformAndFormatValue shows with the switch-state strings.
     */
    val isSwitchStateLike: Boolean
        get() = when {
            isCustom -> false
            else -> u in listOf("60", "601", "602", "603", "604")
        }

    /**
     * True for code "30" (human detection) and for the codes in uListOfLeakDetectionState.
     */
    val isDetectionStateLike: Boolean
        get() = when {
            isCustom -> false
            else -> isHumanDetectionStateLike || isLeakDetectionStateLike
        }

    private val isHumanDetectionStateLike: Boolean
        get() = when {
            isCustom -> false
            else -> u == "30"
        }

    private val isLeakDetectionStateLike: Boolean
        get() = when {
            isCustom -> false
            else -> u in uListOfLeakDetectionState
        }

    val isPowerUnit: Boolean
        get() = u == "63"

    /**
     * first throws when no profile matches, and any exception is caught here, so a missing table
     * or missing match gives UbiSensorProfile.Empty.
     */
    val computedSensorProfile: UbiSensorProfile
        get () {
            return try {
                // Each profile's u is turned into a string with a template before it is compared
                // with this unit's code string.
                UbiAuthService.shared().productTable?.sensorProfiles?.values?.first {
                    "${it.u}" == u
                } ?: UbiSensorProfile.Empty
            } catch (e: Exception) {
                UbiSensorProfile.Empty
            }
        }

    val relatedMetadataKey: UbiChannelMetadataKey?
        get() {
            // Returns null when the profile has no meta or when no UbiChannelMetadataKey has a
            // value equal to it.
            val meta = this.computedSensorProfile.meta ?: return null

            return UbiChannelMetadataKey.values().firstOrNull { it.value == meta }
        }

    /**
     * Converts a stored value into the display unit the account prefers, but only for temperature
     * and length units. Without account preferences, the value is returned unchanged.
     */
    fun transformValue(value: Double): Double {
        var rtn = value
        UbiAuthService.shared().accountPreferences.value?.apply {
            if (isTempScaleUnit && this.tempScale == UbiAccountPreferences.TempScale.Fahrenheit) {
                rtn = value.celsiusToFahrenheit
            } else if (isLengthUnit && this.lengthUnit == UbiAccountPreferences.LengthUnit.Foot) {
                rtn = value.metersToFeet
            }
        }
        return rtn
    }

    /**
     * Returns display text for a value. Detection and switch units give localized state strings
     * when localized is true. Other units are converted, optionally scaled, and printed with
     * fractionLength.first decimals if the number is whole, otherwise fractionLength.second
     * decimals, with trailing zeros dropped.
     */
    fun transformAndFormatValue(
        context: Context,
        value: Double,
        localized: Boolean = true,
        fractionLength: Pair<Int, Int> = Pair(0, 1),
        scale: Boolean = false
    ): String {
        // Any value above 0 counts as the "on" state and anything else as "off". These checks come
        // before conversion, so state units are never formatted as numbers while localized is
        // true.
        if (localized && this.isLeakDetectionStateLike) return when {
            value > 0 -> context.getString(R.string.Unit_Value_LeakDetectionState_1)
            else -> context.getString(R.string.Unit_Value_LeakDetectionState_0)
        }

        if (localized && this.isHumanDetectionStateLike) return when {
            value > 0 -> context.getString(R.string.Unit_Value_HumanDetectionState_1)
            else -> context.getString(R.string.Unit_Value_HumanDetectionState_0)
        }

        if (localized && this.isSwitchStateLike) return when {
            value > 0 -> context.getString(R.string.Unit_Value_SwitchState_1)
            else -> context.getString(R.string.Unit_Value_SwitchState_0)
        }

        val (dLowerBound, dUpperBound) = fractionLength

        val transformedValue = this.transformValue(value = value)

        // With scale on, the scaled extension returns the reduced number plus a suffix that is
        // appended at the end.
        val (dStandardValue, dValueSuffix) = if (scale) transformedValue.scaled else Pair(transformedValue, "")

        // The "," flag adds locale grouping, so 1234.5 with the defaults prints as "1,234.5" in an
        // English locale.
        val dFmt = if (dStandardValue % 1 == 0.0) {
            "%,.${dLowerBound}f"
        } else {
            "%,.${dUpperBound}f"
        }

        // Both this separator and String.format use the default locale, so the separator checks
        // below match the formatted text.
        val dSep = DecimalFormatSymbols.getInstance().decimalSeparator
        val dValueTxt0 = String.format(dFmt, dStandardValue).let {
            // Example with bounds (0, 1): 2.04 formats as "2.0"; only zeros follow the separator,
            // so it becomes "2". 3.25 formats as "3.3" and is kept as it is.
            if (dStandardValue % 1 == 0.0 || !it.contains(dSep)) {
                it
            } else if (it.substringAfter(dSep).all { c -> c == '0' }) {
                it.substringBefore(dSep)
            } else {
                // Drop trailing zeros
                Regex("0*$").replace(it, "")
            }
        }

        // Example: -0.04 formats as "-0.0", which shortens to "-0" and is then shown as "0".
        return "$dValueTxt0$dValueSuffix".let { if (it == "-0") "0" else it }
    }

    /**
     * Only gives back the original value if the account preferences are the same as when
     * transformValue was applied.
     */
    fun reverseTransformedValue(value: Double): Double {
        var rtn = value
        UbiAuthService.shared().accountPreferences.value?.apply {
            // This undoes transformValue, turning a Fahrenheit entry back into Celsius and a feet
            // entry back into meters.
            if (isTempScaleUnit && if (tempScale == UbiAccountPreferences.TempScale.Fahrenheit) true else false) {
                rtn = value.fahrenheitToCelsius
            } else if (isLengthUnit && if (lengthUnit == UbiAccountPreferences.LengthUnit.Foot) true else false) {
                rtn = value.feetToMeters
            }
        }

        return rtn
    }

    /**
     * color holds a color resource id, not a color value, so it must be resolved with a Context
     * (as interpolateRemark does with ContextCompat.getColor).
     */
    enum class Rank(val color: Int) {
        Rank_0(R.color.colorRank0),
        Rank_1(R.color.colorRank1),
        Rank_2(R.color.colorRank2),
        Rank_3(R.color.colorRank3),
        Rank_4(R.color.colorRank4);

        fun label(context: Context): String {
            return when (this) {
                Rank_0 -> context.getString(R.string.Rank_0)
                Rank_1 -> context.getString(R.string.Rank_1)
                Rank_2 -> context.getString(R.string.Rank_2)
                Rank_3 -> context.getString(R.string.Rank_3)
                Rank_4 -> context.getString(R.string.Rank_4)
            }
        }

        /**
         * Returns the same text as label.
         */
        fun description(context: Context): String {
            return label(context)
        }
    }

    /**
     * Lists the same four codes that rankForValue and remarkFor handle; every other code gets
     * Rank_0.
     */
    val rankable: Boolean
        get() {
            return when (u) {
                "102", "108", "105", "107" -> true
                else -> false
            }
        }

    /**
     * Each bound includes its limit. For example, code "107" with 1000 is above 800 but not above
     * 1200, so it gets Rank_2; with 2500 it gets Rank_4. Rank_0 is only returned for codes with no
     * thresholds.
     */
    fun rankForValue(value: Double): Rank {
        return when (u) {
            "102" -> when {
                value <= 300 -> Rank.Rank_1
                value <= 400 -> Rank.Rank_2
                value <= 500 -> Rank.Rank_3
                else -> Rank.Rank_4
            }
            "108" -> when {
                value <= 40 -> Rank.Rank_1
                value <= 60 -> Rank.Rank_2
                value <= 80 -> Rank.Rank_3
                else -> Rank.Rank_4
            }
            "105" -> when {
                value <= 36 -> Rank.Rank_1
                value <= 80 -> Rank.Rank_2
                value <= 150 -> Rank.Rank_3
                else -> Rank.Rank_4
            }
            "107" -> when {
                value <= 800 -> Rank.Rank_1
                value <= 1200 -> Rank.Rank_2
                value <= 2000 -> Rank.Rank_3
                else -> Rank.Rank_4
            }
            else -> Rank.Rank_0
        }
    }

    /**
     * Rankable codes get a composable view of a string resource whose colored rank markers are
     * filled in; all other codes get an empty text remark.
     */
    fun remarkFor(context: Context): Remark {
        return when {
            this.u in listOf("102", "105", "107", "108") -> {
                var content = ""
                try {
                    // If no resource has the built name, getIdentifier returns 0 and getString
                    // throws; the empty catch then leaves content as "".
                    content = context.getString(context.resources.getIdentifier("Sensor_U_${this.u}_Remark", "string", context.packageName))
                } catch (e: Exception) {

                }
                val string1 = interpolateRemark(
                    context = context,
                    input = AnnotatedString(content)
                )

                Remark.View {
                    BasicText(text = string1)
                }
            }
            else -> Remark.Text("")
        }
    }

    /**
     * Replaces each rank placeholder with a newline followed by a "●" in that rank's color. For
     * example, "A[SYMBOL.RANK_1]B" becomes "A", a newline, a dot in colorRank1, then "B".
     */
    private fun interpolateRemark(context: Context, input: AnnotatedString): AnnotatedString {
        val replacements = listOf(
            "[SYMBOL.RANK_4]" to R.color.colorRank4,
            "[SYMBOL.RANK_3]" to R.color.colorRank3,
            "[SYMBOL.RANK_2]" to R.color.colorRank2,
            "[SYMBOL.RANK_1]" to R.color.colorRank1,
            "[SYMBOL.RANK_0]" to R.color.colorRank0
        )

        val builder = AnnotatedString.Builder()
        var remaining = input.text

        // Each pass removes everything up to and including one placeholder from remaining, so the
        // loop ends once no placeholder is left.
        while (true) {
            // Finds the earliest placeholder of any kind, so text is rebuilt in its original order
            // even when ranks are mixed.
            val firstMatch = replacements
                .mapNotNull { (symbol, colorRes) ->
                    val idx = remaining.indexOf(symbol)
                    if (idx != -1) Triple(idx, symbol, colorRes) else null
                }
                .minByOrNull { it.first }

            if (firstMatch == null) {
                // No more placeholders → append the rest and finish
                builder.append(remaining)
                break
            }

            val (idx, symbol, colorRes) = firstMatch

            // Append text before placeholder
            builder.append(remaining.substring(0, idx))

            // Append newline
            builder.append("\n")

            // Apply color to the symbol text
            val spanStyle = SpanStyle(color = Color(ContextCompat.getColor(context, colorRes)))
            // The style index from pushStyle is passed to pop in finally, so the color applies
            // only to the dot, not to the text that follows.
            val style = builder.pushStyle(spanStyle)
            try {
                // Append colored symbol
                builder.append("●")
            } finally {
                builder.pop(style)
            }

            // Update remaining string to continue loop
            remaining = remaining.substring(idx + symbol.length)
        }

        // Any text that came with the input AnnotatedString's own styles is copied only as plain
        // text, because only input.text is read.
        return builder.toAnnotatedString()
    }
}
