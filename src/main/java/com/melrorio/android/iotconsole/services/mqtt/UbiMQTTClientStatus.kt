/*
 * Models the MQTT client's connection state as one of four cases: Pending, Connected, Closed, or
 * Error, which carries a message. message() resolves a localized string resource for each state
 * and passes the error text into the Error string's format. label() builds a short Compose
 * AnnotatedString for display. Connected and Closed become a single symbol tinted with an app
 * color, while Pending and Error stay plain, unlocalized text.
 */
package com.melrorio.android.iotconsole.services.mqtt

import android.content.Context

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.withStyle
import androidx.core.content.ContextCompat

import com.melrorio.android.iotconsole.R

sealed class UbiMQTTClientStatus {

    data object Pending : UbiMQTTClientStatus() {

        override fun toString(): String = "Pending"
    }

    data object Connected : UbiMQTTClientStatus() {

        override fun toString(): String = "Connected"
    }

    data object Closed : UbiMQTTClientStatus() {

        override fun toString(): String = "Closed"
    }

    /**
     * msg is a var, so it can change after creation; data-class equality compares it, so two Error
     * values are equal only while their messages match.
     */
    data class Error(var msg: String) : UbiMQTTClientStatus()

    /**
     * The when is exhaustive over the sealed subclasses with no else branch, so adding a state
     * means adding a branch here and in label().
     */
    fun message(context: Context): String = when (this) {
        is Pending -> context.getString(R.string.MQTT_Status_Pending)
        is Connected -> context.getString(R.string.MQTT_Status_Connected)
        is Closed -> context.getString(R.string.MQTT_Status_Closed)
        is Error -> context.getString(R.string.MQTT_Status_Error, msg)
    }

    fun label(context: Context): AnnotatedString = when (this) {
        is Pending -> buildAnnotatedString { append("Pending") }
        is Connected -> buildAnnotatedString {
            // The color is read from app resources on every call as an ARGB int and wrapped in a
            // Compose Color, so it follows the Context's current theme and configuration.
            withStyle(
                SpanStyle(
                    color = Color(
                        ContextCompat.getColor(
                            context,
                            R.color.melroRioGreenColor
                        )
                    )
                )
            ) {
                append("\u2713")
            }
        }

        is Closed -> buildAnnotatedString {
            withStyle(
                SpanStyle(
                    color = Color(
                        ContextCompat.getColor(
                            context,
                            R.color.melroRioAccentColor
                        )
                    )
                )
            ) {
                append("\u2718")
            }
        }

        is Error -> buildAnnotatedString { append(msg) }
    }
}
