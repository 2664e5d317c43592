package com.melrorio.android.iotconsole.components.ubi_dialogs.events

import android.content.Context
import com.melrorio.android.iotconsole.R
import com.melrorio.android.iotconsole.components.ubi_dialogs.definitions.UbiAlertDefinition
import com.melrorio.android.iotconsole.components.ubi_dialogs.definitions.UbiConfirmDefinition
import com.melrorio.android.iotconsole.components.ubi_dialogs.definitions.UbiLoadingDefinition
import com.melrorio.android.iotconsole.components.ubi_dialogs.definitions.UbiPromptDefinition
import com.melrorio.android.iotconsole.components.ubi_dialogs.definitions.UbiSnackDefinition

/**
 * Delegate Interface to interact with UbiDialogs through the UbiEventDispatcher
 * */
interface UbiDialogEventDelegate {
    /**
     * Event Action to show an UbiConfirm through UbiEventDispatcher
     * */
    suspend fun showConfirm(definition: UbiConfirmDefinition)

    /**
     * Event Action to receive a result from a UbiConfirm through UbiEventDispatcher
     * */
    suspend fun showConfirm(title: String? = "", message: String,
                            okButtonText: String,
                            cancelButtonText: Int = R.string.Cancel
    ) : Boolean

    /**
     * Event Action to show an UbiAlert through UbiEventDispatcher
     * */
    suspend fun showAlert(definition: UbiAlertDefinition)

    /**
     * Event Action to show an UbiAlert with a message through UbiEventDispatcher
     * */
    suspend fun showAlert(message: String)

    /**
     * Takes the title and message directly instead of a UbiAlertDefinition. onDismissText defaults
     * to null, so callers may leave out the dismiss button text.
     */
    suspend fun showAlertAsync(title: String,
                               message: String,
                               onDismissText: String? = null
    )

    /**
     * Event Action to show an UbiPrompt through UbiEventDispatcher
     * */
    suspend fun showPrompt(definition: UbiPromptDefinition)

    /**
     * Event Action to receive a result from a UbiPrompt through UbiEventDispatcher
     * */
    suspend fun showPrompt(message: String,
                           label: String = "",
                           value: String = "",
                           okButtonText: String = ""
    ) : String

    /**
     * Event Action to show an UbiLoading Dialog through UbiEventDispatcher
     * */
    suspend fun showLoading(definition: UbiLoadingDefinition)

    /**
     * Event Action to show an UbiLoading Dialog without a message through UbiEventDispatcher
     * */
    suspend fun showLoading()

    /**
     * Event Action to show an UbiLoading Dialog with a message through UbiEventDispatcher
     * */
    suspend fun showLoading(message: String)

    /**
     * Event Action to hide the UbiLoading Dialog through UbiEventDispatcher
     * */
    suspend fun hideLoading()

    /**
     * Event Action to show an UbiSnack through UbiEventDispatcher
     * */
    suspend fun showSnack(definition: UbiSnackDefinition)

    /**
     * Event Action to show an UbiSnack with a message through UbiEventDispatcher
     * */
    suspend fun showSnack(message: String)

    /**
     * Show an UbiAlert for errors
     * */
    suspend fun showError(context: Context, error: Exception)
}
