/*
 * Holds a panel's presentation state as read-only flows and lets a caller suspend until the panel
 * reports back. open publishes the mode, title, message, initial channels, filter and button text,
 * and marks the panel presented. It then waits on the result flow. The first Result emitted there
 * hides the panel and is returned to the caller, so a UI reading these flows must emit Cancel or
 * Submit to resume it.
 */
package com.melrorio.android.iotconsole.components.ubi_gateways_provider

import com.melrorio.android.iotconsole.entities.channel.v2.UbiChannel
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.collect
import kotlinx.coroutines.flow.takeWhile
import kotlinx.coroutines.withContext

class UbiGatewaysProviderState {
    /**
     * Result
     */
    sealed class Result {
        /**
         * Cancel
         */
        data object Cancel : Result()

        /**
         * Submit
         */
        data class Submit(val result: List<UbiChannel>) : Result()
    }

    // Presented State
    private val _isPresented = MutableStateFlow(false)
    var isPresented = _isPresented.asStateFlow()

    // Panel mode
    private val _mode = MutableStateFlow(UbiGatewaysProviderPanelMode.Multiple)
    val mode = _mode.asStateFlow()

    // Title
    private val _title = MutableStateFlow("")
    val title = _title.asStateFlow()

    // Message
    private val _message = MutableStateFlow("")
    val message = _message.asStateFlow()

    // Init channels
    private val _initChannels = MutableStateFlow(emptyList<UbiChannel>())
    val initChannels = _initChannels.asStateFlow()

    // Filter
    private val _filter = MutableStateFlow<(UbiChannel) -> Boolean>({ _ -> true })
    val filter = _filter.asStateFlow()

    // OkButtonText
    private val _okButtonText = MutableStateFlow("")
    val okButtonText = _okButtonText.asStateFlow()

    // Result
    val result = MutableSharedFlow<Result>()

    // Wait for Result
    private suspend fun waitResult(): Result {
        var ref: Result = Result.Cancel
        // The lambda returns false on the first emission, so takeWhile stops and collect returns
        // after exactly one Result; the panel is hidden in the same step.
        result.takeWhile { result ->
            _isPresented.value = false
            ref = result
            false
        }.collect()
        return ref
    }

    init {
        _isPresented.value = false
        _mode.value = UbiGatewaysProviderPanelMode.Multiple
        _title.value = ""
        _message.value = ""
        _initChannels.value = emptyList()
        _filter.value = { _ -> true }
        _okButtonText.value = ""
    }

    /**
     * Open
     *
     * @param mode Mode
     * @param title Title
     * @param message Message
     * @param initChannels Init channels
     * @param filter Filter function
     * @param okButtonText OK button text
     * @return Result
     */
    suspend fun open(
        mode: UbiGatewaysProviderPanelMode = UbiGatewaysProviderPanelMode.Multiple,
        title: String,
        message: String = "",
        initChannels: List<UbiChannel>,
        filter: (UbiChannel) -> Boolean = { _ -> true },
        okButtonText: String = "",
    ): Result {
        // The flow updates run on the main dispatcher, while the collection in waitResult
        // continues on the caller's context.
        withContext(Dispatchers.Main) {
            _isPresented.value = true
            _mode.value = mode
            _title.value = title
            _message.value = message
            _initChannels.value = initChannels
            _filter.value = filter
            _okButtonText.value = okButtonText
        }
        return waitResult()
    }
}
