/*
 * Holds the pending page's UI state as one string value.
 */
package com.melrorio.android.iotconsole.views.pages.pending

data class PendingUiState(val foo: String)
