package com.melrorio.android.iotconsole.views.pages.account

import android.content.Context
import androidx.compose.runtime.MutableState
import com.melrorio.android.iotconsole.entities.account.UbiAccount
import kotlinx.coroutines.CoroutineScope

class LoadAccountEffect(
    private val context: Context,
    private val account: MutableState<UbiAccount>
) {
    /**
     * The scope argument is unused; loading suspends the calling coroutine until loadData returns.
     */
    suspend operator fun invoke(scope: CoroutineScope) {
        loadData(account, context)
    }

}
