/*
 * Builds a no-argument callback that launches a coroutine on the IO dispatcher to open the given
 * FAQ item's URL through the supplied context.
 */
package com.melrorio.android.iotconsole.views.pages.home.components.search_provider

import android.content.Context

import com.melrorio.android.iotconsole.entities.faq.UbiFAQItem

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

internal fun faqEntryAction(
    scope: CoroutineScope,
    option: UbiFAQItem,
    context: Context,
) = { ->
    scope.launch(Dispatchers.IO) {
        openFaqUrl(
            option = option,
            context = context,
        )
    }
    Unit
}
