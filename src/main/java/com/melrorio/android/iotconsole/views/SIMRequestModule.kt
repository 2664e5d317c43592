/*
 * Lists the SIM card pages that handleSIMRequest can build and open.
 */
package com.melrorio.android.iotconsole.views

enum class SIMRequestModule {
    View,
    ChangePlan,
    Renew,
    Activate,
    Reactivate
}
