/*
 * Keeps the state of a channel selection panel and lets a suspending caller ask for a selection.
 * Each setting is held in a private MutableStateFlow and exposed read-only for the panel to
 * observe. open writes all settings and sets the presented flag on the main dispatcher, then
 * suspends on the shared result flow. The first Result the panel emits there hides the panel and
 * becomes the return value of open.
 */
package com.melrorio.android.iotconsole.components.ubi_channels_provider

import com.melrorio.android.iotconsole.entities.channel.v2.UbiChannel
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.collect
import kotlinx.coroutines.flow.takeWhile

class UbiChannelsProviderState {

    //是否展示面板
    private val _isPresented = MutableStateFlow(false)
    var isPresented = _isPresented.asStateFlow()
    /**
     * 模式
     */
    private val _mode = MutableStateFlow<UbiChannelsProviderPanelMode>(UbiChannelsProviderPanelMode.Multiple)
    var mode = _mode.asStateFlow()
    /***
     * 标题
     */
    private val _title = MutableStateFlow<String>("")
    val title = _title.asStateFlow()
    /***
     * 提示文本
     */
    private val _message = MutableStateFlow<String>("")
    val message = _message.asStateFlow()
    //初始化通道数据
    private val _initChannels = MutableStateFlow<List<UbiChannel>>(listOf())
    val initChannels = _initChannels.asStateFlow()
    /**
     * 通道筛选器
     */
    private val _filter = MutableStateFlow<(UbiChannel)->Boolean>( { true } )
    val filter = _filter.asStateFlow()
    /***
     * 确认按钮文本
     */
    private val _okButtonText = MutableStateFlow<String>("")
    val okButtonText = _okButtonText.asStateFlow()
    /***
     * 结果
     */
    sealed class Result {
        //取消
        data object Cancel: Result()
        //选中的通道
        data class Submit(val result: List<UbiChannel>): Result()
    }
    /**
     * The panel emits Cancel or Submit here. With no replay, a value emitted while no open call is
     * collecting is dropped, so a result reaches only a waiting open call.
     */
    val result: MutableSharedFlow<Result> = MutableSharedFlow()

    init {
        _isPresented.value = false
        _mode.value = UbiChannelsProviderPanelMode.Multiple
        _title.value = ""
        _message.value = ""
        _initChannels.value = listOf()
        _filter.value = { true }
        _okButtonText.value = ""
    }

    /***
     * 等待结果
     */
    private suspend fun waitResult(): Result {
        var resultWait: Result = Result.Cancel
        // The predicate returns false on the first value, so collection stops after exactly one
        // Result. As a side effect it records that Result and hides the panel.
        result.takeWhile {
            _isPresented.value = false
            resultWait = it
            false
        }.collect()
        return resultWait
    }

    /**
     * 打开通道选择面板
     * @param mode 面板模式
     * @param title 面板标题
     * @param message 面板提示文本
     * @param initChannels 初始渲染的通道列表
     * @param filter 通道筛选器
     * @param okButtonText 确认按钮文本
     * @return Result 返回结果 Cancel/Submit
     */
    suspend fun open(
        mode: UbiChannelsProviderPanelMode = UbiChannelsProviderPanelMode.Multiple,
        title: String,
        message: String ="",
        initChannels: List<UbiChannel>,
        filter: (UbiChannel)->Boolean = { true },
        okButtonText: String = "",
    ): Result {
        // Settings are written on the main dispatcher, and waiting for the result then continues
        // in the caller's context.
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
