package com.melrorio.android.iotconsole.views.pages.account

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.sp

import com.melrorio.android.iotconsole.R

/**
 * ComposableSingletons 对象
 */
internal object ComposableSingletonsUbiAccountView {
    /**
     * 更新头像按钮的文字内容
     */
    @JvmField
    var `lambda-1`: @Composable RowScope.() -> Unit = {
        Text(
            text = stringResource(R.string.Account_Avatar_Operation_Update), style = TextStyle(fontSize = 14.sp),
            textAlign = TextAlign.Center, maxLines = 2
        )
    }
}
