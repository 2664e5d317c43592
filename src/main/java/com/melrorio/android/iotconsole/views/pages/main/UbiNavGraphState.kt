/*
 * Immutable value holder with one string property, compared by value.
 */
package com.melrorio.android.iotconsole.views.pages.main

data class UbiNavGraphState(val foo: String)
