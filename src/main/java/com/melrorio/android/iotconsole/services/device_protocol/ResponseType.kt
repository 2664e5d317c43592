/*
 * Two kinds of device reply: the answer to a request, or a tap event.
 */
package com.melrorio.android.iotconsole.services.device_protocol

sealed class ResponseType {
  data object Result : ResponseType()
  data object Tap : ResponseType()
}
