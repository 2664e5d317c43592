/*
 * Keeps the presentation state of the mobiles provider in state flows and lets a caller suspend
 * until an answer arrives. open sets the region, title and initial list on the main dispatcher,
 * marks the provider presented, then waits on the result flow; the first Submit or Cancel emitted
 * there hides the provider and becomes open's return value.
 */
package com.melrorio.android.iotconsole.components.ubi_mobiles_provider

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.collect
import kotlinx.coroutines.flow.takeWhile

class UbiMobilesProviderState {
    private val _isPresented = MutableStateFlow(false)
    var isPresented: StateFlow<Boolean> = _isPresented.asStateFlow()

    private val _title = MutableStateFlow("")
    val title = _title.asStateFlow()

    private val _region = MutableStateFlow<Region>(Region.International)
    val region = _region.asStateFlow()

    private val _initMobiles = MutableStateFlow<List<String>>(listOf())
    var initMobiles: StateFlow<List<String>> = _initMobiles.asStateFlow()

    /**
     * There is no replay, so a result reaches open only while waitResult is collecting.
     */
    val result = MutableSharedFlow<Result>()

    init {
        _isPresented.value = false
        _region.value = Region.International
        _title.value = ""
        _initMobiles.value = listOf()
    }

    // Suspends until the first result is emitted, hides the provider and returns that result.
    private suspend fun waitResult(): Result {
        var r: Result = Result.Cancel
        // Returning false on the first element stops collection after exactly one emission, once
        // the lambda has stored it.
        result.takeWhile{
            _isPresented.value = false
            r = it
            return@takeWhile false
        }.collect()
        return r
    }

    sealed class Result {
        data class Submit(val result: List<String>) : Result()
        data object Cancel : Result()
    }

    suspend fun open(region: Region, title: String, initMobiles: List<String>): Result {
        withContext(Dispatchers.Main) {
            _isPresented.value = true
            _region.value = region
            _title.value = title
            _initMobiles.value = initMobiles
        }
        return waitResult()
    }
}
