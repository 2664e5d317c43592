/*
 * Turns the product-profiles part of the product table JSON into UbiProductProfile values.
 * fromJSONAllDict walks each key of the dictionary, wraps it as a product id and passes its object
 * to fromJSONObject. fromJSONObject then reads the slot lists, features, power constants and
 * constraints, and uses empty collections for missing keys.
 */
package com.melrorio.android.iotconsole.entities.product_table

import com.melrorio.android.iotconsole.entities.product.UbiProductId
import org.json.JSONObject

fun UbiProductProfile.Companion.fromJSONObject(jsonObject: JSONObject): UbiProductProfile
{
    val slotsAvailable = jsonObject.optJSONArray("slots-available")
            ?.let { (0 until it.length()).map { index -> it.getString(index) } } ?: listOf()

    val slotsAlterable = jsonObject.optJSONArray("slots-alterable")
            ?.let { (0 until it.length()).map { index -> it.getString(index) } } ?: listOf()

    val featureStrings = jsonObject.optJSONArray("features")
            ?.let { (0 until it.length()).map { index -> it.getString(index) } } ?: listOf()

    // Strings that fromString does not recognize are dropped without error, so an unknown or
    // misspelled feature just leaves the list shorter.
    val features: List<UbiProductProfile.Feature> = featureStrings.mapNotNull {
        UbiProductProfile.Feature.fromString(it); }.toMutableList()

    // getInt throws JSONException when a value cannot be read as an int, which fails the whole
    // profile parse.
    val productConstants = jsonObject.optJSONObject("power-constants")
            ?.let { it.keys().asSequence().map { key -> key to it.getInt(key) }.toMap() } ?: mapOf()

    //Start: Constraints
    val constraintsString = jsonObject.optString("constraints")
    val constraintsArray = jsonObject.optJSONArray("constraints")

    // "constraints" may be a single string or an array. The string "x" gives ["x"], and the array
    // ["a", 2, "b"] gives ["a", "b"] because non-string elements are skipped. A missing key gives
    // an empty list.
    val constraints: List<String> = when
    {
        constraintsString != "" && constraintsArray == null ->
        { listOf(constraintsString) }

        else ->
        {
            val array = mutableListOf<String>()
            constraintsArray?.run { try { for (i in 0 until length()) (get(i) as? String)?.also { array += it } } catch (_: Exception) {} }
            array
        }
    }//End

    return UbiProductProfile(slotsAvailable, slotsAlterable, features.toList(), productConstants, constraints)
}

/**
 * getJSONObject throws when a value is not an object, so one bad entry fails the whole dictionary;
 * the keys become UbiProductId values unchanged.
 */
fun UbiProductProfile.Companion.fromJSONAllDict(jsonDict: JSONObject): Map<UbiProductId, UbiProductProfile>
{
    val dictionary = mutableMapOf<UbiProductId, UbiProductProfile>()

    val iids = jsonDict.keys()
    while(iids.hasNext())
    {
        val iid = iids.next()
        val obj = jsonDict.getJSONObject(iid)

        val productId = UbiProductId(iid)

        fromJSONObject(obj).let {
            dictionary[productId] = it;
        }
    }

    return dictionary
}
