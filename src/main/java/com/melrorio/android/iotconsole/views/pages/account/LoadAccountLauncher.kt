package com.melrorio.android.iotconsole.views.pages.account

import android.content.Context
import androidx.compose.runtime.MutableState
import com.melrorio.android.iotconsole.entities.account.UbiAccount
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

class LoadAccountLauncher(
    private val scope: CoroutineScope,
    private val context: Context,
    private val account: MutableState<UbiAccount>
) {
    suspend operator fun invoke(it: Context) {
        // Returns once the load is launched, not finished; the stored context is used, not the
        // argument.
        scope.launch {
            loadData(account, context)
        }
    }
}
