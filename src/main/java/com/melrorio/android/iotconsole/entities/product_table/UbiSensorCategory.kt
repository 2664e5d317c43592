/*
 * Maps the sensor category codes "1" to "7" to named categories. fromRaw sends any other string,
 * including Unknown's own raw text, to Unknown. toString returns the code, so Temperature prints
 * as "1".
 */
package com.melrorio.android.iotconsole.entities.product_table

enum class UbiSensorCategory(@Suppress("PropertyName") private val raw: String)
{
    Unknown("Category(raw)"),

    Temperature("1"),
    Humidity("2"),
    Light("3"),

    Voltage("4"),
    SignalDBM("5"),

    Boolean("6"),

    Length("7");

    companion object
    {
        fun fromRaw(raw: String): UbiSensorCategory = when (raw)
        {
            "1" -> Temperature
            "2" -> Humidity
            "3" -> Light
            "4" -> Voltage
            "5" -> SignalDBM
            "6" -> Boolean
            "7" -> Length

            else -> Unknown
        }
    }

    override fun toString(): String = raw
}
