/*
 * Wraps a suspending call to createGroup, using the context and prompt provider state captured at
 * construction, so callers only need to invoke the object.
 */
package com.melrorio.android.iotconsole.views.pages.home.sub_views.my_groups

import android.content.Context
import com.melrorio.android.iotconsole.components.ubi_prompt_provider.UbiPromptProviderState

internal class CreateGroupCoroutine(
    private val context: Context,
    private val promptProviderState: UbiPromptProviderState,
) {
    suspend operator fun invoke() {
        createGroup(context, promptProviderState)
    }
}
