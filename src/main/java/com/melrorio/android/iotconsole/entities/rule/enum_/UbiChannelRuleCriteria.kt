/*
 * Lists the comparison operators a channel rule can apply to a field value, each tied to its
 * stored string. A nested Preset set covers fields whose condition must be picked from fixed
 * choices. isRequiredPresetOnly decides that case from the field's unit and the channel's product
 * family. Preset pairs a criteria with a fixed condition string and builds a display label for it.
 * FromCriteriaAndCondition maps a stored criteria and condition back to a preset.
 */
package com.melrorio.android.iotconsole.entities.rule.enum_

import android.content.Context
import com.melrorio.android.iotconsole.entities.channel.field.UbiChannelField
import com.melrorio.android.iotconsole.entities.channel.field.UbiChannelFieldUnit
import com.melrorio.android.iotconsole.entities.channel.field.unit
import com.melrorio.android.iotconsole.entities.channel.v2.UbiChannel
import com.melrorio.android.iotconsole.entities.channel.v2.qrcode
import com.melrorio.android.iotconsole.entities.product.UbiFamily

/**
 * The first six constants use symbol strings for numeric comparison. The rest use word strings for
 * text matching.
 */
enum class UbiChannelRuleCriteria(val rawValue: String) {
    EQ("=="),
    GE(">="),
    GT(">"),
    LT("<"),
    LE("<="),
    NE("!="),
    Equal("equal"),
    Contains("contains"),
    StartsWith("starts_with"),
    EndsWith("ends_with"),
    NotEqualCase("not_equal"),
    EqualIgnore("equal_ignore_case");


    companion object {
        fun fromValue(rawValue: String): UbiChannelRuleCriteria? {
            // find gives null when no constant has this exact string.
            return entries.find { it.rawValue == rawValue }
        }
    }

    /**
     * Returns the stored string unchanged, for example ">=" for GE.
     */
    fun getDescription(): String {
        return  rawValue
    }

    /**
     * The result does not depend on which criteria it is called on. Boolean units always need
     * presets. Length units need them only when the channel's product belongs to the LD1 family,
     * so a length field on another family gives false.
     */
    fun isRequiredPresetOnly(context: Context, channel: UbiChannel, field: UbiChannelField): Boolean {
        return when {
            field.unit.isBooleanUnit -> true
            channel.qrcode.productId(context).isBelongsTo(UbiFamily.LD1) &&
                    field.unit.isLengthUnit -> true
            else -> false
        }
    }

    enum class Preset {
        Boolean_True, Boolean_False, RopeOfLD1_Normal, RopeOfLD1_Leak;


        /**
         * Boolean_True means value > 0 and Boolean_False means value < 1. A field reading 1
         * therefore satisfies Boolean_True.
         */
        val criteria: UbiChannelRuleCriteria
            get() {
                return when (this) {
                    Boolean_True -> GT
                    Boolean_False -> LT
                    RopeOfLD1_Normal -> LT
                    RopeOfLD1_Leak -> GT
                }
            }

        companion object {
            /**
             * first throws when nothing matches, and the catch turns that into null. The four
             * criteria/condition pairs are all distinct, so at most one preset fits. For example,
             * (LT, "0.01") gives RopeOfLD1_Normal and (GT, "1") gives null.
             */
            fun FromCriteriaAndCondition(criteria: UbiChannelRuleCriteria, condition: String): Preset? {
                try {
                    return entries.first {
                        it.criteria == criteria && it.condition == condition
                    }
                } catch (err: Exception) {
                    return null
                }
            }
        }

        /**
         * Both rope presets share the 0.01 threshold and differ only by criteria: LT for normal,
         * GT for leak.
         */
        val condition: String
            get() {
                return when (this) {
                    Boolean_True -> "0"
                    Boolean_False -> "1"
                    RopeOfLD1_Normal -> "0.01"
                    RopeOfLD1_Leak -> "0.01"
                }
            }

        /**
         * Boolean presets format the field's own unit at 0.0 for False and 1.0 for True. Rope
         * presets instead format with a unit built from the first leak-detection state.
         */
        fun computeLabel(context: Context, channel: UbiChannel, field: UbiChannelField): String {
            if (criteria.isRequiredPresetOnly(context, channel, field)) {
                when (this) {
                    Boolean_False -> return field.unit.transformAndFormatValue(context, 0.0)
                    Boolean_True -> return field.unit.transformAndFormatValue(context, 1.0)
                    RopeOfLD1_Normal ->
                        return UbiChannelFieldUnit(UbiChannelFieldUnit.uListOfLeakDetectionState.first())
                            .transformAndFormatValue(context, 0.0)
                    RopeOfLD1_Leak ->
                        return UbiChannelFieldUnit(UbiChannelFieldUnit.uListOfLeakDetectionState.first())
                            .transformAndFormatValue(context, 1.0)
                }
            }

            // Returned whenever isRequiredPresetOnly is false. The text is a fixed string, not a
            // resource.
            return "This criteria/condition is no preset available."
        }

    }
}
