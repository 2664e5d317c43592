/*
 * Holds the observable state of a picker and lets a caller suspend until the user answers. open
 * writes the title, options, initial selection and a presented flag into state flows, then waits
 * on the shared result flow. The UI reads these flows and emits a Result. The first Result emitted
 * hides the picker and is returned to the caller of open.
 */
package com.melrorio.android.iotconsole.components.ubi_picker_provider

import java.util.UUID
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.collect
import kotlinx.coroutines.flow.takeWhile
import kotlinx.coroutines.launch

class UbiPickerProviderState {
    data class Option(
        val id: UUID = UUID.randomUUID(),
        val label: String,
        val icon: Int,
        val raw: Any? = null
    )

    sealed class Result {
        data object Cancel : Result()
        data class Submit(val option: Option) : Result()
    }

    private var _isPresented = MutableStateFlow(false)
    var isPresented: StateFlow<Boolean> = _isPresented.asStateFlow()

    private val _options = MutableStateFlow<List<Option>>(emptyList())
    val options = _options.asStateFlow()

    private val _initOption = MutableStateFlow<Option?>(null)
    val initOption = _initOption.asStateFlow()

    private val _title = MutableStateFlow("")
    val title = _title.asStateFlow()

    /**
     * No replay is set, so a Result emitted while no collector is active is not delivered to later
     * calls of open.
     */
    val result: MutableSharedFlow<Result> = MutableSharedFlow()

    init {
        _isPresented.value = false
        _title.value = ""
        _options.value = emptyList()
        _initOption.value = null
    }

    private suspend fun waitResult(): Result {
        var resultWait: Result = Result.Cancel
        // Take the first emitted result, hide the picker and stop collecting.
        result
            .takeWhile {
                // Returning false on the first element ends collection after exactly one Result,
                // so collect returns once an answer arrives.
                _isPresented.value = false
                resultWait = it
                false
            }
            .collect()

        return resultWait
    }

    suspend fun open(
        title: String,
        options: List<Option>,
        initOption: Option?,
    ): Result {
        // Update the picker state on the main thread.
        CoroutineScope(Dispatchers.Main).launch {
            _isPresented.value = true
            _title.value = title
            _options.value = options
            _initOption.value = initOption
        }

        return waitResult()
    }
}
