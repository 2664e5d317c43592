/*
 * Holds extension helpers that turn raw numbers into display text for the app: credit amounts,
 * lengths, percentages, durations, data sizes, clock times and letter labels. It also has unit
 * conversions, range checks and sign checks. Most text formatting goes through NumberFormat or
 * DecimalFormat with the default locale, so separators follow the device settings. The length and
 * credit helpers build on the lower-level formatters and conversions defined here. They read
 * labels from string resources through a Context or LocalContext.
 */
package com.melrorio.android.iotconsole.extensions

import android.content.Context
import android.content.res.Resources
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.melrorio.android.iotconsole.R
import com.melrorio.android.iotconsole.entities.account.UbiAccountPreferences
import com.melrorio.android.iotconsole.services.auth.UbiAuthService
import java.math.BigDecimal
import java.math.RoundingMode
import java.text.DecimalFormat
import java.text.DecimalFormatSymbols
import java.text.NumberFormat
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale
import kotlin.math.abs
import kotlin.math.pow
import kotlin.math.roundToInt

/**
 * The argument is pasted between "%" and "f", so ".2" gives the pattern "%.2f", and 3.14159
 * becomes "3.14".
 */
fun Double.format(f: String) = "%${f}f".format(this)

/**
 * The BigDecimal is built from the exact binary double and then rounded HALF_UP. So 100°F gives
 * 37.777… and becomes 37.78, while 212°F gives exactly 100.0.
 */
val Double.fahrenheitToCelsius: Double
    get() {
        // Rounded to 2 decimal places
        return BigDecimal((this - 32) * 5 / 9)
            .setScale(2, RoundingMode.HALF_UP)
            .toDouble()
    }

/**
 * With the default Pair(0, 1), 3.14159 gives "3.1" and 5.0 gives "5", because trailing zeros are
 * only kept up to the minimum fraction digits.
 */
fun Double.formatted(
    fractionLength: Pair<Int, Int> = Pair(0, 1),
    groupingUsed: Boolean = false
): String {
    val formatter = NumberFormat.getNumberInstance(Locale.getDefault())
    formatter.minimumFractionDigits = fractionLength.first
    formatter.maximumFractionDigits = fractionLength.second
    formatter.isGroupingUsed = groupingUsed
    return formatter.format(this)
}

/**
 * Picks between two rules. Dynamic shows every significant fraction digit, up to sixteen, with
 * grouping. The other style floors the value to two decimals and pads it to the fraction bounds.
 */
fun Double.formatted(
    style: CreaditStyle = CreaditStyle.Dynamic,
    fractionLength: Pair<Int, Int> = Pair(2, 2)
): String {
    if (style == CreaditStyle.Dynamic){

        // 设置 DecimalFormatSymbols 来使用系统的显示样式
        val symbols = DecimalFormatSymbols.getInstance(Locale.getDefault())

        // 创建一个 DecimalFormat，并设置显示规则
        return DecimalFormat("#,##0.################", symbols).format(this)

    }else{
        val formatter = NumberFormat.getNumberInstance(Locale.getDefault())
        formatter.minimumFractionDigits = fractionLength.first
        formatter.maximumFractionDigits = fractionLength.second
        formatter.isGroupingUsed = true

        // Cuts the value down to two decimals from its shortest decimal form, so 0.29 stays 0.29
        val truncatedValue = BigDecimal.valueOf(this).setScale(2, RoundingMode.FLOOR).toDouble()

        return formatter.format(
            truncatedValue
        )
    }

}

/**
 * Fixed_RoundDown always asks for exactly two fraction digits; Dynamic leaves the fraction length
 * to the Dynamic branch of formatted.
 */
fun Double.formatCredits(style: CreaditStyle = CreaditStyle.Dynamic): String {
    return when(style){
        CreaditStyle.Fixed_RoundDown -> this.formatted(style, Pair(2,2))
        CreaditStyle.Dynamic -> this.formatted(style)
    }
}

fun Double.formattedCreditsLocalized(context: Context): String {
    // The amount and the Credits label are joined with one space, so the amount uses the Dynamic
    // style.
    return "${this.formatCredits()} ${context.getString(R.string.Credits)}"
}

/**
 * The default color is resolved from resources during composition. Only the number Text gets that
 * color; the label Text keeps the default text color.
 */
@Composable
fun Double.FormatCreditsLocalizedAndEmphasized(
    color: Color = colorResource(id = R.color.melroRioBlueColor)
) {
    val context = LocalContext.current
    Row(
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Format credits localized
        Text(
            modifier = Modifier
                .padding(start = 2.dp),
            text = "${this@FormatCreditsLocalizedAndEmphasized.formatCredits()}",
            color = color,
            fontSize = 14.sp
        )

        Text(
            modifier = Modifier
                .padding(start = 2.dp),
            text = "${context.getString(R.string.Credits)}",
            fontSize = 14.sp
        )
    }
}

/**
 * Works like the credit row above, but it floors the amount to two decimals, and the size
 * parameter sets the font of both Texts.
 */
@Composable
fun Double.FormatBalanceCreditsLocalizedAndEmphasized(
    color: Color = colorResource(id = R.color.melroRioBlueColor),
    size: TextUnit = 28.sp
) {
    val context = LocalContext.current
    Row(
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Format balance credits localized
        Text(
            modifier = Modifier
                .padding(start = 2.dp),
            text = "${this@FormatBalanceCreditsLocalizedAndEmphasized.formatCredits(CreaditStyle.Fixed_RoundDown)}",
            color = color,
            fontSize = size
        )

        Text(
            modifier = Modifier
                .padding(start = 2.dp),
            text = "${context.getString(R.string.Credits)}",
            fontSize = size
        )
    }
}

/**
 * If there are no account preferences, the value is shown in meters. Only a Foot preference
 * converts the value, through metersToFeet. All three branches then apply the same trimming rule.
 */
fun Double.computeLengthLabelByMeters(
    context: Context,
    fractionLength: Pair<Int, Int>
): String {
    val preferences = UbiAuthService.shared().accountPreferences.value
    return if (preferences != null) {
        if (preferences.lengthUnit == UbiAccountPreferences.LengthUnit.Foot) {
            val truncatedIntValue = metersToFeet
            // Whole numbers use the first fraction length. Other values are printed with the
            // second one and then trimmed. With Pair(0, 2), 2.004 prints "2.00", and the all-zero
            // fraction is cut to "2". 2.5 prints "2.50", and the trailing zero is stripped to
            // "2.5".
            val truncatedString = if (truncatedIntValue % 1 == 0.0) {
                "%.${fractionLength.first}f".format(truncatedIntValue)
            } else {
                "%.${fractionLength.second}f".format(truncatedIntValue).let { string ->
                    val decimalPart = string.substringAfter('.').toIntOrNull()
                    if (string.contains('.') && decimalPart != null && decimalPart == 0) {
                        string.substringBefore('.')
                    } else {
                        // The regex only removes zeros at the end of the string, and it is reached
                        // only when a non-zero digit sits after the decimal point.
                        string.replace(Regex("0*$"), "")
                    }
                }
            }
            context.getString(
                R.string.Length_in_feet, truncatedString
            )
        } else {
            val truncatedIntValue = this
            val truncatedString = if (truncatedIntValue % 1 == 0.0) {
                "%.${fractionLength.first}f".format(truncatedIntValue)
            } else {
                "%.${fractionLength.second}f".format(truncatedIntValue).let { string ->
                    val decimalPart = string.substringAfter('.').toIntOrNull()
                    if (string.contains('.') && decimalPart != null && decimalPart == 0) {
                        string.substringBefore('.')
                    } else {
                        string.replace(Regex("0*$"), "")
                    }
                }
            }
            context.getString(
                R.string.Length_in_meters, truncatedString
            )
        }
    } else {
        val truncatedIntValue = this
        val truncatedString = if (truncatedIntValue % 1 == 0.0) {
            "%.${fractionLength.first}f".format(truncatedIntValue)
        } else {
            "%.${fractionLength.second}f".format(truncatedIntValue).let { string ->
                val decimalPart = string.substringAfter('.').toIntOrNull()
                if (string.contains('.') && decimalPart != null && decimalPart == 0) {
                    string.substringBefore('.')
                } else {
                    string.replace(Regex("0*$"), "")
                }
            }
        }
        context.getString(
            R.string.Length_in_meters, truncatedString
        )
    }
}

fun Double.computedLengthLabelByMeters(
    context: Context
): String {
    // Whole values get no decimals, and other values get at most two after trimming.
    return this.computeLengthLabelByMeters(context, Pair(0, 2))
}

val Double.string: String
    get() = this.toString()

val Double.formattedPercentage: String
    get() = "${(this * 100).roundedTo(1).format(Pair(0, 1))}%"

/**
 * roundToInt breaks ties toward positive infinity, so 2.25 with one decimal gives 22.5, which
 * rounds to 23, giving 2.3.
 */
fun Double.roundedTo(decimals: Int): Double {
    val multiplier = 10.0.pow(decimals)
    return (this * multiplier).roundToInt() / multiplier
}

/**
 * Same as the ranged formatter above but with grouping always off and no default range.
 */
fun Double.format(fractionLength: Pair<Int, Int>): String {
    val formatter = NumberFormat.getNumberInstance(Locale.getDefault())
    formatter.minimumFractionDigits = fractionLength.first
    formatter.maximumFractionDigits = fractionLength.second
    formatter.isGroupingUsed = false
    return formatter.format(this)
}

/**
 * Returns the value divided to fit a suffix. 1500.0 gives (1.5, "K") and 999.0 stays (999.0, "").
 * Checking abs() lets negatives pick the same suffix as their magnitude.
 */
val Double.scaled: Pair<Double, String>
    get() = when {
        abs(this) < 1_000 -> this to ""
        abs(this) < 1_000_000 -> this / 1_000 to "K"
        abs(this) < 1_000_000_000 -> this / 1_000_000 to "M"
        else -> this / 1_000_000_000 to "B"
    }

val Int.computedHHMMLabelByMinutes: String
    get() {
        val hours = this / 60
        val minutes = this % 60
        // Calendar is lenient by default, so hours past 23 roll into the next day. 1500 minutes
        // sets hour 25, which prints "01:00".
        val calendar = Calendar.getInstance().apply {
            set(Calendar.HOUR_OF_DAY, hours)
            set(Calendar.MINUTE, minutes)
            set(Calendar.SECOND, 0)
        }
        val format = SimpleDateFormat("HH:mm", Locale.US)
        return try {
            format.format(calendar.time)
        } catch (e: IllegalArgumentException) {
            return "N/A"
        }
    }

/**
 * Converts a pixel count to dp by dividing by the system display density, not the density of any
 * particular Context.
 */
fun Int.toDp() = (this / Resources.getSystem().displayMetrics.density).dp

fun Float.toDp() = (this / Resources.getSystem().displayMetrics.density).dp

/**
 * The top-level forms delegate to the extensions; the shared JVM name works because their
 * parameter types differ.
 */
@JvmName("toDpOf")
fun toDp(px: Int) = px.toDp()

@JvmName("toDpOf")
fun toDp(px: Float) = px.toDp()

/**
 * Units step up at 60 minutes and at one day. 90 gives "1.5" hours and 1500 gives "1" day, since
 * 1.04 rounds to one decimal and the trailing zero is dropped.
 */
fun Int.computedTimeLabelByMinutes(context: Context): String {
    return if (this < 60) context.getString(
        R.string.Date_in_minutes, this.toString()
    ) else if (this < 24 * 60) context.getString(
        R.string.Date_in_hours, (this.toDouble() / 60).format(Pair(0, 1))
    ) else context.getString(
        R.string.Date_in_days, (this.toDouble() / (24 * 60)).format(Pair(0, 1))
    )
}

/**
 * The value is in tenths of a second, so 15 shows "1.5" seconds.
 */
fun Int.computedTimeLabelOfDeciSeconds(context: Context): String {
    return context.getString(
        R.string.Date_in_seconds, (this.toDouble() / 10).format(Pair(0, 1))
    )
}

val Int.string: String
    get() = this.toString()

/**
 * Under a minute, the raw integer is shown. Above that, values are divided and shown with at most
 * one decimal, so 5400 gives "1.5" hours.
 */
fun Int.computedTimeLabelBySeconds(context: Context): String {
    return if (this < 60) context.getString(
        R.string.Date_in_seconds, this.toString()
    ) else if (this < 60 * 60) context.getString(
        R.string.Date_in_minutes, (this.toDouble() / 60).format(Pair(0, 1))
    ) else if (this < 24 * 60 * 60) context.getString(
        R.string.Date_in_hours, (this.toDouble() / (60 * 60)).format(Pair(0, 1))
    ) else context.getString(
        R.string.Date_in_days, (this.toDouble() / (24 * 60 * 60)).format(Pair(0, 1))
    )
}

/**
 * The day threshold 86,400,000 still fits in Int. 1500 gives "1.5" seconds and 90,000 gives "1.5"
 * minutes.
 */
fun Int.computedTimeLabelByMilliseconds(context: Context): String {
    return if (this < 1000) context.getString(
        R.string.Date_in_milliseconds, this.toString()
    ) else if (this < 60 * 1000) context.getString(
        R.string.Date_in_seconds, (this.toDouble() / 1000).format(Pair(0, 1))
    ) else if (this < 60 * 60 * 1000) context.getString(
        R.string.Date_in_minutes, (this.toDouble() / 60 / 1000).format(Pair(0, 1))
    ) else if (this < 24 * 60 * 60 * 1000) context.getString(
        R.string.Date_in_hours, (this.toDouble() / 3600 / 1000).format(Pair(0, 1))
    ) else context.getString(
        R.string.Date_in_days, (this.toDouble() / (24 * 60 * 60 * 1000)).format(Pair(0, 1))
    )
}

/**
 * Rounds up, so 61 seconds counts as 2 minutes and 0 stays 0.
 */
val Int.secondsToMinutes: Int
    get() = kotlin.math.ceil(this / 60.0).toInt()

val Int.computedDataSize: String
    get() {
        var num = this
        // The list is consumed from the end, so labels go from smallest to largest.
        var labelList = mutableListOf("T", "G", "MB", "KB", "bytes")
        var currentLabel: String = labelList.removeLastOrNull() ?: ""
        // Integer division drops the remainder, so 1536 becomes "1 KB". The loop stops at the last
        // label even when num is still 1024 or more.
        while (num >= 1024 && labelList.isNotEmpty()) {
            num /= 1024
            currentLabel = labelList.removeLastOrNull() ?: continue
        }
        return "${num} ${currentLabel}"
    }

val Int.asCharLabel: String get() {
    var index = this
    var result = ""
    // Uses bijective base-26 like spreadsheet columns, where 0 is "A", 25 is "Z", 26 is "AA" and
    // 27 is "AB". The minus one after each division is what makes "AA" follow "Z".
    do {
        result = ((index % 26) + 65).toChar() + result
        index = (index / 26) - 1
    } while (index >= 0)
    return result
}

val Double.celsiusToFahrenheit: Double
    get() = this * 9 / 5 + 32

val Int.hoursToMinutes: Int
    get() = this * 60

/**
 * Uses 3.28 as the factor, and feetToMeters divides by the same number, so a round trip returns
 * the starting value apart from floating-point error.
 */
val Double.metersToFeet: Double
    get() = this * 3.28

val Double.feetToMeters: Double
    get() = this / 3.28

val Int.minutesToSeconds: Int
    get() = this * 60

/**
 * Both bounds are inclusive.
 */
fun Int.isBetween(min: Int, max: Int): Boolean {
    return this in min..max
}

fun Int.isValidLoopTaskCounterMax(): Boolean {
    // Accepts 1 through 1,000,099,999 inclusive.
    return this.isBetween(1, 1_000_100_000 - 1)
}

/**
 * Zero counts as matching either sign, so 0.0 with -3.0 returns true, while 2.0 with -3.0 returns
 * false.
 */
fun Double.sameSignWith(other: Double): Boolean {
    return (this == 0.0 || other == 0.0)
            || (this < 0.0 && other < 0.0)
            || (this > 0.0 && other > 0.0)
}

fun Int.sameSignWith(other: Double): Boolean {
    return (this == 0 || other == 0.0)
            || (this < 0 && other < 0.0)
            || (this > 0 && other > 0.0)
}

fun Int.sameSignWith(other: Int): Boolean {
    return (this == 0 || other == 0)
            || (this < 0 && other < 0)
            || (this > 0 && other > 0)
}
