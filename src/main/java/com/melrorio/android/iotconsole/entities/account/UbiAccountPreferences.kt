/*
 * Holds an account's display preferences (date-time format, temperature scale and length unit) and
 * turns them back into JSON. Each enum matches a stored raw value exactly through fromRaw. Each
 * also has a byRegion default, picked from the current server, for when that match fails.
 * asJSONObject writes the three choices and a version key over the raw object the instance was
 * built from, so keys it does not model, such as invoice data, are carried through unchanged.
 */
package com.melrorio.android.iotconsole.entities.account

import android.content.Context

import androidx.annotation.StringRes

import com.melrorio.android.iotconsole.R
import com.melrorio.android.iotconsole.entities.UbiServer

import java.util.UUID

import org.json.JSONObject

data class UbiAccountPreferences(
  val raw: JSONObject?,
  val version: Int,
  var datetimeFormat: DatetimeFormat,
  val invoiceInfo: JSONObject?,
  var tempScale: TempScale,
  var lengthUnit: LengthUnit
) {

  /**
   * Not a constructor property, so equals, hashCode and copy ignore it; every instance, copies
   * included, gets a fresh random value.
   */
  val id: UUID = UUID.randomUUID()

  companion object {}

  enum class DatetimeFormat(
    val description: String,
    val string: String,
    val short: String,
    val time: String,
    val mmdd: String,
    val hhmm: String
  ) {
    Style_1("yyyy-MM-dd HH:mm:ss", "yyyy-MM-dd HH:mm:ss", "yyyy-MM-dd", "HH:mm:ss", "MM-dd", "HH:mm"),
    Style_2("MM/dd/yyyy HH:mm:ss", "MM/dd/yyyy HH:mm:ss", "MM/dd/yyyy", "HH:mm:ss", "MM/dd", "HH:mm"),
    Style_3("dd/MM/yyyy HH:mm:ss", "dd/MM/yyyy HH:mm:ss", "dd/MM/yyyy", "HH:mm:ss", "dd/MM", "HH:mm");

    companion object {
      /**
       * Matches on string; null or unknown text gives null, which callers then replace with a
       * default.
       */
      fun fromRaw(raw: String?): DatetimeFormat? {
        return entries.firstOrNull { it.string == raw }
      }

      /**
       * Looks up the server on every call: China gives Style_1, United Kingdom gives Style_3, and
       * any other server gives Style_2.
       */
      fun byRegion(context: Context): DatetimeFormat {
        val server = UbiServer.current(context)
        return when (server) {
          UbiServer.china -> Style_1
          UbiServer.unitedKingdom -> Style_3
          else -> Style_2
        }
      }
    }
  }

  enum class TempScale(val key: String, @StringRes val label: Int) {
    Celsius("celsius", R.string.TempScale_Celsius),
    Fahrenheit("fahrenheit", R.string.TempScale_Fahrenheit);

    val description: String
      get() {
        return this.key
      }

    companion object {
      fun fromRaw(raw: String?): TempScale? {
        return entries.firstOrNull { it.key == raw }
      }

      /**
       * Only the Hong Kong and United States servers get Fahrenheit; every other server gets
       * Celsius.
       */
      fun byRegion(context: Context): TempScale {
        val server = UbiServer.current(context)
        return when (server) {
          UbiServer.hongKong -> Fahrenheit
          UbiServer.unitedStates -> Fahrenheit
          else -> Celsius
        }
      }
    }
  }

  enum class LengthUnit(val key: String, @StringRes val label: Int) {
    Meter("meter", R.string.Length_Unit_Meter),
    Foot("foot", R.string.Length_Unit_Foot);

    val description: String
      get() {
        return this.key
      }

    companion object {
      fun fromRaw(raw: String?): LengthUnit? {
        return entries.firstOrNull { it.key == raw }
      }

      /**
       * Hong Kong, United States and United Kingdom servers get Foot, so the United Kingdom pairs
       * Foot with Celsius.
       */
      fun byRegion(context: Context): LengthUnit {
        val server = UbiServer.current(context)
        return when (server) {
          UbiServer.hongKong -> Foot
          UbiServer.unitedStates -> Foot
          UbiServer.unitedKingdom -> Foot
          else -> Meter
        }
      }
    }
  }

  fun asJSONObject(): JSONObject {
    // When raw is present, it is changed in place and returned, so the object given at parse time
    // also receives the new values.
    val json = this.raw ?: JSONObject()
    json.put("v", 2)
    json.put("datetime_format", this.datetimeFormat.string)
    json.put("temp_scale", this.tempScale.key)
    json.put("length_unit", this.lengthUnit.key)
    return json
  }

}
