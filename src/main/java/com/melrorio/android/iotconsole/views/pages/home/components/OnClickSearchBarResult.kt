/*
 * Suspending CoroutineScope extension whose empty body does nothing and returns immediately.
 */
package com.melrorio.android.iotconsole.views.pages.home.components

import kotlinx.coroutines.CoroutineScope

suspend fun CoroutineScope.onClickSearchBarResult() {
}
