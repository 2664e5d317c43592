/*
 * Suspending loader that searches accounts using the search text held in shared Compose state, and
 * returns the matching accounts as a list.
 */
package com.melrorio.android.iotconsole.components.ubi_accounts_provider

import android.content.Context
import androidx.compose.runtime.MutableState
import com.melrorio.android.iotconsole.entities.account.UbiAccount
import com.melrorio.android.iotconsole.entities.account.searchAccount
import kotlinx.coroutines.CoroutineScope

internal class AccountSearchLoader(
    private val context: Context,
    private val searchText: MutableState<String>
) : suspend (CoroutineScope) -> List<UbiAccount> {
    override suspend fun invoke(scope: CoroutineScope): List<UbiAccount> {
        // The state is read on every call, so text written after construction is used.
        return UbiAccount.searchAccount(
            context,
            searchText.value
        )
    }
}
