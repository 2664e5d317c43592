/*
 * Holds a channel's metadata as a map from known keys to values, plus the JSON object it was read
 * from, and applies constraint expressions to it. Each constraint string is parsed by
 * UbiExpressionInterpreter into a UbiExpressionRelation, and the methods below work from that
 * relation. constrain folds the relations over the metadata, isPlatformOnly tests PlatformOnly
 * relations against a feature, and the feature queries collect related features. Parse and
 * evaluation failures are swallowed: the metadata comes back unchanged, the check answers false,
 * or the feature list is empty.
 */
package com.melrorio.android.iotconsole.entities.channel

import com.melrorio.android.iotconsole.entities.product_table.UbiProductProfile
import com.melrorio.android.iotconsole.services.utils.UbiExpressionInterpreter
import com.melrorio.android.iotconsole.services.utils.UbiExpressionRelation
import org.json.JSONException
import org.json.JSONObject

/**
 * dict holds only keys from UbiChannelMetadataKey, while raw keeps the whole JSON object,
 * including fields no key matches; Empty has no raw.
 */
data class UbiChannelMetadata(val dict: Map<UbiChannelMetadataKey, UbiChannelMetadataValue>?, val raw: JSONObject?) {

    /// Constraints.

    fun constrain(constraints: List<String?>, featureFixed: UbiProductProfile.Feature): UbiChannelMetadata {
        var newMetadata = this
        // Each constraint is applied to the metadata returned by the one before, so with [a, b], b
        // sees a's changes; an empty list returns this.
        for (constraint in constraints) newMetadata = newMetadata.constrain(constraint, featureFixed)
        return newMetadata
    }

    fun constrain(constraint: String?, featureFixed: UbiProductProfile.Feature): UbiChannelMetadata {
        if (constraint == null) return this

        val relation: UbiExpressionRelation? = try {
            UbiExpressionInterpreter().parse(constraint)
        } catch (e: Exception) {
            null
        }

        // processMetadata may return null; then, as with a null or unparsable constraint, the
        // metadata is returned as it was.
        val newMetadata = relation?.processMetadata(this, featureFixed)

        return newMetadata ?: this
    }

    fun isPlatformOnly(constraints: List<String?>, feature: UbiProductProfile.Feature): Boolean {
        for (constraint in constraints)
            // Stops at the first PlatformOnly relation that contains the feature; other relation
            // kinds and unparsable strings count as false.
            if (isPlatformOnly(constraint, feature)) return true

        return false
    }

    private fun isPlatformOnly(rawInput: String?, feature: UbiProductProfile.Feature): Boolean {
        if (rawInput == null) return false

        val relation: UbiExpressionRelation? = try {
            UbiExpressionInterpreter().parse(rawInput)
        } catch (e: Exception) {
            null
        }

        if (relation is UbiExpressionRelation.PlatformOnly)
            return relation.contains(feature)

        return false
    }


    fun constrainedFeatures(constraints: List<String?>): List<UbiProductProfile.Feature> {
        val features = mutableListOf<UbiProductProfile.Feature>()
        for (item in constraints) features.addAll(groupConstrainedFeatures(item))
        // A feature named by several constraints appears once, in natural sort order.
        return features.distinct().sorted()
    }

    fun groupConstrainedFeatures(constraints: List<String?>): List<List<UbiProductProfile.Feature>> {
        val features = mutableListOf<List<UbiProductProfile.Feature>>()
        // The overload below never returns null, so there is one inner list per constraint, empty
        // for a null or failing one, keeping positions aligned with the input.
        for (item in constraints) {
            groupConstrainedFeatures(item)?.let {
                features.add(it)
            }
        }
        return features
    }

    private fun groupConstrainedFeatures(constraint: String?): List<UbiProductProfile.Feature> {
        if (constraint == null) return emptyList()

        val relation: UbiExpressionRelation? = try {
            UbiExpressionInterpreter().parse(constraint)
        } catch (e: UbiExpressionInterpreter.ExpressionError) {
            null
        } catch (e: Exception) {
            null
        }

        return try {
            relation?.collectRelatedFeatures(this) ?: emptyList()
        } catch (e: UbiExpressionInterpreter.ExpressionError) {
            emptyList()
        } catch (e: Exception) {
            emptyList()
        }
    }

    companion object {
        // A channel without metadata has none set yet: an empty dict, so settings can add the first one.
        val Empty = UbiChannelMetadata(mapOf(), null)

        @Throws(JSONException::class)
        fun fromJSONObject(raw: JSONObject): UbiChannelMetadata {
            val dict: MutableMap<UbiChannelMetadataKey, UbiChannelMetadataValue> = mutableMapOf()

            // Only the enum's keys are read, matched by their string; JSON fields with other names
            // stay only in raw.
            for (key in UbiChannelMetadataKey.values()) {
                if (raw.has(key.string)) {
                    val value = raw[key.string]
                    dict[key] = UbiChannelMetadataValue(key, value)
                }
            }

            return UbiChannelMetadata(dict, raw)
        }

        fun fromString(string: String?): UbiChannelMetadata {
            return try {
                string?.let {
                    // A null string and text that is not a valid JSON object both give Empty.
                    fromJSONObject(JSONObject(it))
                } ?: Empty
            } catch (e: Exception) {
                Empty
            }
        }
    }
}
