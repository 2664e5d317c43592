/*
 * Lists the payment pages that handlePayRequest can build and open.
 */
package com.melrorio.android.iotconsole.views

enum class PayRequestModule {
    Recharge,
    Payment,
    AccountPackages,
    DataForward,
    AutomatedReport
}
