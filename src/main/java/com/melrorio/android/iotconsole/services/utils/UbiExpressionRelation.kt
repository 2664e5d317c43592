/*
 * Models how named product features relate, built as Inclusive, PlatformOnly, Exclusive or a
 * Compound of nested relations. Each leaf keeps raw names that are turned into
 * UbiProductProfile.Feature values on demand. processMetadata applies the relation to channel
 * metadata when one feature is the one held fixed. Compound runs the same operations over its
 * children in list order.
 */
package com.melrorio.android.iotconsole.services.utils

import com.melrorio.android.iotconsole.entities.channel.UbiChannelMetadata
import com.melrorio.android.iotconsole.entities.channel.UbiChannelMetadataKey
import com.melrorio.android.iotconsole.entities.channel.UbiChannelMetadataValue
import com.melrorio.android.iotconsole.entities.product_table.UbiProductProfile

sealed class UbiExpressionRelation {
    data class Inclusive(val objects: List<String>) : UbiExpressionRelation()
    data class PlatformOnly(val objects: List<String>) : UbiExpressionRelation()
    data class Exclusive(val objects: List<String>) : UbiExpressionRelation()
    data class Compound(val relations: List<UbiExpressionRelation>) : UbiExpressionRelation()

    /**
     * Collects all features named by this relation.
     *
     * This method recursively traverses the relation tree and gathers all [UbiProductProfile.Feature] objects
     * associated with the objects in this relation node.
     *
     * @param metadata The metadata object, passed along to nested relations.
     * @return Distinct list of [UbiProductProfile.Feature] objects relevant to this relation.
     */
    fun collectRelatedFeatures(metadata: UbiChannelMetadata): List<UbiProductProfile.Feature> {
        return when (this) {
            is Inclusive -> this.objects.mapNotNull { UbiProductProfile.Feature.valueOfOrNull(it) }.distinct()
            is PlatformOnly -> this.objects.mapNotNull { UbiProductProfile.Feature.valueOfOrNull(it) }.distinct()
            is Exclusive -> this.objects.mapNotNull { UbiProductProfile.Feature.valueOfOrNull(it) }.distinct()
            is Compound -> {
                // Children's results are concatenated first and de-duplicated once at the end. The
                // metadata argument is only handed down and is not read by any leaf.
                var features: List<UbiProductProfile.Feature> = emptyList()
                for (rel in this.relations) {
                    features += rel.collectRelatedFeatures(metadata)
                }
                features.distinct()
            }
        }
    }

    fun contains(feature: UbiProductProfile.Feature): Boolean {
        // Leaves convert names with fromString here, while the other methods use valueOfOrNull.
        // Compound is true if any child contains the feature.
        return when (this) {
            is Inclusive -> this.objects.map { UbiProductProfile.Feature.fromString(it) }.contains(feature)
            is PlatformOnly -> this.objects.map { UbiProductProfile.Feature.fromString(it) }.contains(feature)
            is Exclusive -> this.objects.map { UbiProductProfile.Feature.fromString(it) }.contains(feature)
            is Compound -> this.relations.any { it.contains(feature) }
        }
    }

    fun processMetadata(metadata: UbiChannelMetadata, featureFixed: UbiProductProfile.Feature): UbiChannelMetadata {
        // This names the same object, not a copy. Writes go to a separate map made by
        // toMutableMap, so the caller's metadata is left unchanged.
        val clone = metadata
        when (this) {
            is Exclusive -> {
                val otherFeatures = this.objects.mapNotNull { UbiProductProfile.Feature.valueOfOrNull(it) }

                // With a null dict, newDict is null, no puts happen, and the result keeps a null
                // dict.
                val newDict: MutableMap<UbiChannelMetadataKey, UbiChannelMetadataValue>? = clone.dict?.toMutableMap()
                for (otherFeature in otherFeatures) {
                    // featureFixed need not be in the list. If it is absent, every listed feature
                    // is affected.
                    if (featureFixed == otherFeature) {
                        // skip
                        continue
                    }
                    val targetMetadataKey = otherFeature.metadataKeys.firstOrNull()
                    if (targetMetadataKey != null) {
                        // Blanks the first metadata key of every other listed feature. For
                        // exclusive(A, B, C) with B fixed, the keys of A and C are set to "".
                        newDict?.put(targetMetadataKey, UbiChannelMetadataValue(targetMetadataKey, ""))
                    }
                }

                return UbiChannelMetadata(newDict?.toMap(), metadata.raw)
            }

            is Inclusive -> {
                val otherFeatures = this.objects.mapNotNull { UbiProductProfile.Feature.valueOfOrNull(it) }
                val newDict: MutableMap<UbiChannelMetadataKey, UbiChannelMetadataValue>? = clone.dict?.toMutableMap()

                for (otherFeature in otherFeatures) {
                    if (featureFixed == otherFeature) {
                        // skip
                        continue
                    }
                    val targetMetadataKey = otherFeature.metadataKeys.firstOrNull()
                    // Only the first key of each feature is used. If featureFixed has none,
                    // nothing is copied.
                    val thisMetadataKey = featureFixed.metadataKeys.firstOrNull()
                    if (targetMetadataKey != null && thisMetadataKey != null) {
                        // The value is read from the original dict, so earlier puts in this loop
                        // never change what is copied. For inclusive(A, B) with A fixed, B's first
                        // key gets A's value.
                        val value = clone.dict?.get(thisMetadataKey)?.value
                        newDict?.put(targetMetadataKey, UbiChannelMetadataValue(targetMetadataKey, value))
                    }
                }

                return UbiChannelMetadata(newDict?.toMap(), metadata.raw)
            }

            is PlatformOnly -> {
                // Returns the input unchanged, because PlatformOnly changes no metadata.
                return metadata
            }

            is Compound -> {
                var latestMetadata: UbiChannelMetadata = metadata
                for (rel in this.relations) {
                    // Each child receives the previous child's output, so the order of relations
                    // decides which value wins when two children write the same key.
                    latestMetadata = rel.processMetadata(latestMetadata, featureFixed)
                }
                return latestMetadata
            }
        }
    }

    internal fun describeRelation(): String {
        // E.g. Inclusive(["a", "b"]) gives "a, b are inclusive". Compound joins its children's
        // descriptions with "; ".
        return when (this) {
            is Exclusive -> this.objects.joinToString(", ") + " are exclusive"
            is Inclusive -> this.objects.joinToString(", ") + " are inclusive"
            is PlatformOnly -> this.objects.joinToString(", ") + " are platform only"
            is Compound -> this.relations.joinToString("; ") { it.describeRelation() }
        }
    }
}
