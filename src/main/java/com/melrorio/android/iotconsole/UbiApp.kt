/*
 * Application subclass that holds the dialog event dispatcher and one instance of each dialog
 * modifier kind (alert, confirm, loading, prompt, snack). At startup it stores the application
 * context in the shared injection registry, so other code can look it up by name and type.
 */
package com.melrorio.android.iotconsole

import android.app.Application
import android.content.Context
import com.melrorio.android.iotconsole.components.ubi_dialogs.events.UbiDialogEventDispatcher
import com.melrorio.android.iotconsole.components.ubi_dialogs.modifiers.UbiAlertDialogModifier
import com.melrorio.android.iotconsole.components.ubi_dialogs.modifiers.UbiConfirmDialogModifier
import com.melrorio.android.iotconsole.components.ubi_dialogs.modifiers.UbiLoadingDialogModifier
import com.melrorio.android.iotconsole.components.ubi_dialogs.modifiers.UbiPromptDialogModifier
import com.melrorio.android.iotconsole.components.ubi_dialogs.modifiers.UbiSnackDialogModifier
import com.melrorio.android.iotconsole.services.UbiInjectService

class UbiApp : Application() {
    /**
     * Refers to the dispatcher object itself rather than constructing one.
     */
    val dialogEventDispatcher = UbiDialogEventDispatcher
    val alertModifier: UbiAlertDialogModifier = UbiAlertDialogModifier()
    val confirmModifier: UbiConfirmDialogModifier = UbiConfirmDialogModifier()
    val loadingModifier: UbiLoadingDialogModifier = UbiLoadingDialogModifier()
    val promptModifier: UbiPromptDialogModifier = UbiPromptDialogModifier()
    val snackModifier = UbiSnackDialogModifier()

    companion object {
        // Built by a direct constructor call on first access to the companion; this code never
        // calls onCreate on it.
        val singleton = UbiApp()
    }

    override fun onCreate() {
        // The superclass setup runs before the context is registered.
        super.onCreate()
        // Register the application context in the injection registry, keyed by name and type
        UbiInjectService.dict[Pair("applicationContext", Context::class)] = applicationContext
    }
}
