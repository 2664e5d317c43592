/*
 * Builds preferences from a server settings object, with a region default for each field that
 * fails to match, and supplies a blank instance that carries no raw JSON.
 */
package com.melrorio.android.iotconsole.entities.account

import android.content.Context

import org.json.JSONObject

fun UbiAccountPreferences.Companion.fromJsonObject(context: Context, jsonObject: JSONObject): UbiAccountPreferences {
  // A missing key gives -1, while the empty instance uses 0.
  val v = jsonObject.optInt("v", -1)
  // optString returns an empty string for a missing key; that matches no enum entry, so the region
  // default applies.
  val datetimeFormat = jsonObject.optString("datetime_format")
  val invoiceInfo = jsonObject.optJSONObject("invoice_info")
  val tempScale = jsonObject.optString("temp_scale")
  val lengthUnit = jsonObject.optString("length_unit")
  return UbiAccountPreferences(
    jsonObject,
    v,
    // 无效的datetimeFormat默认使用区域设置
    UbiAccountPreferences.DatetimeFormat.fromRaw(datetimeFormat) ?: UbiAccountPreferences.DatetimeFormat.byRegion(context),
    invoiceInfo,
    // 无效的tempScale默认使用区域设置
    UbiAccountPreferences.TempScale.fromRaw(tempScale) ?: UbiAccountPreferences.TempScale.byRegion(context),
    // 无效的lengthUnit默认使用区域设置
    UbiAccountPreferences.LengthUnit.fromRaw(lengthUnit) ?: UbiAccountPreferences.LengthUnit.byRegion(context)
  )
}

val UbiAccountPreferences.Companion.empty: UbiAccountPreferences
  get() {
    // With raw null, asJSONObject starts from a new JSONObject, and the fixed defaults ignore the
    // server region.
    return UbiAccountPreferences(
      null,
      0,
      UbiAccountPreferences.DatetimeFormat.Style_1,
      null,
      UbiAccountPreferences.TempScale.Celsius,
      UbiAccountPreferences.LengthUnit.Meter
    )
  }
