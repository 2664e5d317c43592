/*
 * Defines a private string callback whose invoke ignores its text and does nothing.
 */
package com.melrorio.android.iotconsole.views.pages.diagnose_device

private object DiagnoseDeviceUiStringCallback1 : Function1<String, Unit> {
    override fun invoke(text: String) {

    }
}
