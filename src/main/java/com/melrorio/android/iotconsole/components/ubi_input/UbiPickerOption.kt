/*
 * A picker choice exposing a string key, a label of any type, and an integer icon.
 */
package com.melrorio.android.iotconsole.components.ubi_input

interface UbiPickerOption {
  val key: String
  val label: Any
  val icon: Int
}
