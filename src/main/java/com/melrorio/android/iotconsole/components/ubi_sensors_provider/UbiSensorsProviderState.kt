/*
 * Holds the state of a sensor-picking dialog and turns showing it into a suspend call that returns
 * the user's answer. open publishes the title, the choices and the initial pick on the main
 * dispatcher, then suspends until one Result arrives on the shared result flow, which also hides
 * the dialog.
 */
package com.melrorio.android.iotconsole.components.ubi_sensors_provider

import com.melrorio.android.iotconsole.entities.channel.UbiChannelSensor
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.collect
import kotlinx.coroutines.flow.takeWhile

class UbiSensorsProviderState {
    private val _isPresented = MutableStateFlow(false)
    var isPresented: StateFlow<Boolean> = _isPresented.asStateFlow()

    private val _title = MutableStateFlow("")
    val title = _title.asStateFlow()

    // 初始值
    private val _initChannelSensor = MutableStateFlow<UbiChannelSensor?>(null)
    val initChannelSensor = _initChannelSensor.asStateFlow()

    // 可选传感器列表
    private val _channelSensors = MutableStateFlow<List<UbiChannelSensor>>(listOf())
    val channelSensors = _channelSensors.asStateFlow()

    init {
        _isPresented.value = false
        _title.value = ""
        _initChannelSensor.value = null
        _channelSensors.value = listOf()
    }

    sealed class Result {
        data object Cancel : Result()
        data class Submit(val sensor: UbiChannelSensor?) : Result()
    }

    /**
     * With no replay buffer, a Result emitted while open is not waiting is dropped, so emit only
     * after open has been called.
     */
    val result = MutableSharedFlow<Result>()

    private suspend fun waitResult(): Result {
        var resultWait: Result = Result.Cancel
        // The predicate returns false on the first value, so collection ends after exactly one
        // Result, which is recorded and hides the dialog.
        result.takeWhile { result ->
            _isPresented.value = false
            resultWait = result

            // 等待一次
            false
        }.collect()

        return resultWait
    }

    /**
     * 打开
     */
    suspend fun open(
        title: String,
        channelSensors: List<UbiChannelSensor>,
        initChannelSensor: UbiChannelSensor?
    ): Result {
        // All four values are set on the main dispatcher before waiting begins.
        withContext(Dispatchers.Main) {
            _isPresented.value = true

            _title.value = title
            _channelSensors.value = channelSensors
            _initChannelSensor.value = initChannelSensor
        }

        return waitResult()
    }
}
