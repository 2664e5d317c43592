package com.melrorio.android.iotconsole.components.ubi_prompt_provider

import androidx.compose.foundation.layout.size
import androidx.compose.material.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp

import com.melrorio.android.iotconsole.R
import com.melrorio.android.iotconsole.ui.theme.UbiAppStyle

/**
 * 编辑按钮使用的铅笔图标
 */
internal val lambda1: @Composable () -> Unit = {
    Icon(
        painter = painterResource(id = R.drawable.pencil),
        contentDescription = null,
        modifier = Modifier.size(20.dp),
        tint = UbiAppStyle.styleSheet.melroRioTextColor,
    )
}
