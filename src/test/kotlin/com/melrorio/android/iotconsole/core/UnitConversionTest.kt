/*
 * Checks how UbiChannelFieldUnit converts, labels and formats values under the account's
 * temperature scale and length unit, which it reads from the shared
 * UbiAuthService.shared()._accountPreferences. Each test writes the preferences before building
 * its units and calling them. The @After method resets the preferences to null, so one test's
 * scale never carries into the next.
 */
package com.melrorio.android.iotconsole.core

import android.app.Application
import androidx.test.core.app.ApplicationProvider
import com.melrorio.android.iotconsole.R
import com.melrorio.android.iotconsole.entities.account.UbiAccountPreferences
import com.melrorio.android.iotconsole.entities.channel.field.UbiChannelFieldUnit
import com.melrorio.android.iotconsole.services.auth.UbiAuthService
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class UnitConversionTest {
    private val context = ApplicationProvider.getApplicationContext<Application>()

    /**
     * Only the temperature scale and length unit vary; the other preference values are fixed.
     */
    private fun preferences(tempScale: UbiAccountPreferences.TempScale, lengthUnit: UbiAccountPreferences.LengthUnit) {
        UbiAuthService.shared()._accountPreferences.value = UbiAccountPreferences(
            null, 2, UbiAccountPreferences.DatetimeFormat.Style_1, null, tempScale, lengthUnit
        )
    }

    @After
    fun clearPreferences() {
        // UbiAuthService.shared() is one object across all tests in the process, so this reset
        // keeps each test independent.
        UbiAuthService.shared()._accountPreferences.value = null
    }

    @Test
    fun fahrenheitAndFeetAreShownAndTakenBackAsCelsiusAndMeters() {
        preferences(UbiAccountPreferences.TempScale.Fahrenheit, UbiAccountPreferences.LengthUnit.Foot)
        val temperature = UbiChannelFieldUnit(u = "1")
        val length = UbiChannelFieldUnit(u = "81")
        val humidity = UbiChannelFieldUnit(u = "3")

        // 20 °C becomes 20 × 9 / 5 + 32 = 68 °F, and the reverse brings 68 back to 20.
        assertEquals(68.0, temperature.transformValue(20.0), 1e-9)
        assertEquals(20.0, temperature.reverseTransformedValue(68.0), 1e-9)
        assertEquals("℉", temperature.label)

        // 10 m becomes 32.8 ft. With a 1e-9 tolerance, this pins the factor to exactly 3.28.
        assertEquals(32.8, length.transformValue(10.0), 1e-9)
        assertEquals(10.0, length.reverseTransformedValue(32.8), 1e-9)
        assertEquals("ft", length.label)

        // Neither scale touches other units, nor a custom unit whose text happens to be a code.
        assertEquals(55.0, humidity.transformValue(55.0), 1e-9)
        assertEquals(55.0, humidity.reverseTransformedValue(55.0), 1e-9)
        assertEquals("%", humidity.label)
        // A custom unit whose text is "1" is not treated as a temperature, so 20 stays 20.
        assertEquals(20.0, UbiChannelFieldUnit(u = "1", isCustom = true).transformValue(20.0), 1e-9)
    }

    @Test
    fun celsiusAndMetersLeaveValuesAsStored() {
        preferences(UbiAccountPreferences.TempScale.Celsius, UbiAccountPreferences.LengthUnit.Meter)
        val temperature = UbiChannelFieldUnit(u = "1")
        // Under Meter, the "82" unit reverses unchanged and is labelled "m".
        val length = UbiChannelFieldUnit(u = "82")

        assertEquals(20.0, temperature.transformValue(20.0), 1e-9)
        assertEquals(20.0, temperature.reverseTransformedValue(20.0), 1e-9)
        assertEquals("℃", temperature.label)
        assertEquals(10.0, length.reverseTransformedValue(10.0), 1e-9)
        assertEquals("m", length.label)
    }

    @Test
    fun formattedValuesConvertTrimAndNameStates() {
        preferences(UbiAccountPreferences.TempScale.Fahrenheit, UbiAccountPreferences.LengthUnit.Meter)
        val temperature = UbiChannelFieldUnit(u = "1")
        val voltage = UbiChannelFieldUnit(u = "5")

        // The converted 68.0 is shown without a trailing ".0".
        assertEquals("68", temperature.transformAndFormatValue(context, 20.0))
        // Values keep one decimal: 12.34 shows as "12.3", 12.04 drops its zero and shows as "12",
        // and -0.04 shows as "0" with no minus sign.
        assertEquals("12.3", voltage.transformAndFormatValue(context, 12.34))
        assertEquals("12", voltage.transformAndFormatValue(context, 12.04))
        assertEquals("0", voltage.transformAndFormatValue(context, -0.04))

        // The units "30", "80" and "601" show named state texts instead of numbers.
        assertEquals(
            context.getString(R.string.Unit_Value_HumanDetectionState_1),
            UbiChannelFieldUnit(u = "30").transformAndFormatValue(context, 1.0)
        )
        assertEquals(
            context.getString(R.string.Unit_Value_LeakDetectionState_0),
            UbiChannelFieldUnit(u = "80").transformAndFormatValue(context, 0.0)
        )
        assertEquals(
            context.getString(R.string.Unit_Value_SwitchState_1),
            UbiChannelFieldUnit(u = "601").transformAndFormatValue(context, 1.0)
        )
    }
}
