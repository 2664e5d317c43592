/*
 * Pairs one channel field with its sort position and a three-state visibility, forming one
 * editable row of view options. FieldVisible converts between its states and a nullable Boolean,
 * where null means Default, and draws the matching icon. asVPrefFieldProperties turns a row back
 * into the FieldProperties form. It takes the key from the field, sortIndex and visibility from
 * the row, and copies unit and boundaries from the field's existing vpref.
 */
package com.melrorio.android.iotconsole.components.ubi_channel_view_options_provider

import androidx.compose.foundation.layout.size
import androidx.compose.material.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp

import com.melrorio.android.iotconsole.R
import com.melrorio.android.iotconsole.entities.channel.UbiChannelVPref
import com.melrorio.android.iotconsole.entities.channel.field.UbiChannelField

data class ViewOptionRow(
    val sortIndex: Int,
    val visible: FieldVisible,
    val field: UbiChannelField,
) {
    /**
     * key and fromRaw are inverses: Default↔null, Visible↔true and Hidden↔false, so fromRaw(x).key
     * == x for every x.
     */
    enum class FieldVisible {
        Default,
        Visible,
        Hidden;

        val key: Boolean?
            get() {
                return when (this) {
                    Default -> null
                    Visible -> true
                    Hidden -> false
                }
            }

        /**
         * Each state draws a 20dp icon with its own drawable and tint and no content description.
         */
        @Composable
        fun VisibleIcon() {
            when (this) {
                Default -> {
                    Icon(
                        painter = painterResource(R.drawable.a_circle),
                        contentDescription = null,
                        modifier = Modifier.size(20.dp),
                        tint = colorResource(R.color.melroRioBlueColor)
                    )
                }

                Visible -> {
                    Icon(
                        painter = painterResource(R.drawable.eye),
                        contentDescription = null,
                        modifier = Modifier.size(20.dp),
                        tint = colorResource(R.color.melroRioGreenColor)
                    )
                }

                Hidden -> {
                    Icon(
                        painter = painterResource(R.drawable.eye_slash),
                        contentDescription = null,
                        modifier = Modifier.size(20.dp),
                        tint = colorResource(R.color.melroRioMutedColor)
                    )
                }
            }
        }

        companion object {
            /**
             * For example, fromRaw(null) gives Default and fromRaw(false) gives Hidden. A stored
             * null preference therefore stays distinct from an explicit hide.
             */
            fun fromRaw(raw: Boolean?): FieldVisible {
                return if (raw != null) {
                    if (raw) Visible else Hidden
                } else {
                    Default
                }
            }
        }
    }


    /**
     * When field.vpref is null, unit and both boundaries are passed as null. For example, a Hidden
     * row at sortIndex 3 yields FieldProperties(field.key, 3, false, null, null, null).
     */
    fun asVPrefFieldProperties(): UbiChannelVPref.Companion.FieldProperties {
        return field.vpref.let {
            UbiChannelVPref.Companion.FieldProperties(
                field.key,
                sortIndex,
                visible.key,
                it?.unit,
                it?.upperBoundary,
                it?.lowerBoundary
            )
        }
    }
}
